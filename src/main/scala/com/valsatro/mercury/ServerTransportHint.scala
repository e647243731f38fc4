package com.valsatro.mercury

/** Gives the transport its metadata for a response, such as an HTTP status code. */
trait ServerTransportHint[Hint] {

  /** The request is None for an error answered before any handler ran. */
  def hint(request: Option[Request[Any]], response: Response[Any, Any]): Hint
}
