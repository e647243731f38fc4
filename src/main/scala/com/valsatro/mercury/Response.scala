package com.valsatro.mercury

/** A JSON-RPC response: a result of type R, or an error whose data is of type E. */
sealed trait Response[+R, +E]

final case class SuccessResponse[+R](result: R, id: Option[Id]) extends Response[R, Nothing]

/** The id is None where it could not be read from the request. */
final case class ErrorResponse[+E](error: UnexpectedError, id: Option[Id]) extends Response[Nothing, E]
