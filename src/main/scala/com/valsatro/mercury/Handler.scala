package com.valsatro.mercury

/** The name of a JSON-RPC method. */
final case class Method(method: String)

/** Handles one method's requests; for a notification (no request id), it gives None. */
trait Handler[F[_], Json, CCtx, RCtx] {

  def method: Method

  def handle(request: Request[Option[Json]], connectionCtx: CCtx, requestCtx: RCtx): F[Option[Response[Option[Json], Json]]]
}
