package com.valsatro.mercury

import cats.MonadError

/** Raises and recovers Throwables in F, and lifts pure values into it. */
type MonadException[F[_]] = MonadError[F, Throwable]
