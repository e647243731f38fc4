package com.valsatro.mercury.json

import scala.util.{Success, Try}

/** Reads an A from a Json. */
trait Reader[Json, A] {
  def read(json: Json): Try[A]
}

object Reader {

  def identity[Json]: Reader[Json, Json] = Success(_)

  /** Reads absent json as None. */
  def option[Json, A](reader: Reader[Json, A]): Reader[Option[Json], Option[A]] =
    json => Try(json.map(reader.read(_).get))
}
