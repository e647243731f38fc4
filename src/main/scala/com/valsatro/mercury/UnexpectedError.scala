package com.valsatro.mercury

import com.valsatro.mercury.json.Writer

/** Raised in F by a handler to answer with a JSON-RPC error; its data is the json that fromData's writer wrote. */
final case class UnexpectedError(code: Int, message: String, data: Option[Any]) extends Exception(message)

object UnexpectedError {

  def fromData[A, Json](code: Int, message: String, data: A, writer: Writer[A, Json]): UnexpectedError =
    UnexpectedError(code, message, Some(writer.writeSome(data)))
}
