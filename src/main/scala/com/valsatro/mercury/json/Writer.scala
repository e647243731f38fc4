package com.valsatro.mercury.json

/** Writes an A as Json. */
trait Writer[-A, +Json] {
  def writeSome(a: A): Json
}

object Writer {

  def identity[Json]: Writer[Json, Json] = json => json
}
