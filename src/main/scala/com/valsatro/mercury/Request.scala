package com.valsatro.mercury

/** A JSON-RPC request id: a string (Left) or a number (Right). */
final case class Id(id: Either[String, BigDecimal]) {
  def idToString: String = id.merge.toString
}

/** A JSON-RPC request. Without an id, it is a notification. */
final case class Request[+P](method: String, params: P, id: Option[Id])
