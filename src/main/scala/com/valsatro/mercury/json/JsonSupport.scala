package com.valsatro.mercury.json

import com.valsatro.mercury.{Id, Request, Response}

import scala.util.Try

/** Integrates a JSON library: reads JSON-RPC requests from its Json type and writes responses to it. */
trait JsonSupport[Json] {

  def parse(bytes: IndexedSeq[Byte]): Try[Json]

  def methodLens(json: Json): Option[String]

  def idLens(json: Json): Option[Id]

  /** Fails with the reason where the json is not a valid request. Absent params are read as None. */
  def requestReader[P](paramsReader: Reader[Option[Json], P]): Reader[Json, Request[P]]

  def stringWriter: Writer[String, Json]

  def optionWriter[A](writer: Writer[A, Json]): Writer[Option[A], Json]

  /** The error data is written by UnexpectedError.fromData; errorWriter names its type. */
  def responseWriter[R, E](resultWriter: Writer[R, Json], errorWriter: Writer[E, Json]): Writer[Response[R, E], Json]
}
