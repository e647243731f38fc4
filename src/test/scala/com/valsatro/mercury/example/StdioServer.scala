/*
 * Serves JSON-RPC over standard input and output: each line is handled as one request and each
 * answer is printed as compact json, while notifications print nothing.
 */
package com.valsatro.mercury.example

import com.valsatro.mercury._
import com.valsatro.mercury.json.circe.CirceJsonSupport
import io.circe.Json

import scala.util.Try

implicit val noHint: ServerTransportHint[Unit] = (_, _) => ()

/** Serves "sum" and "divide" of the numbers in the params, one JSON-RPC request a line of standard input. */
object StdioServer extends Server[Try, Json, Unit, Unit, Unit] {

  protected def handlers = Seq(handler("sum")(_.sum), handler("divide") {
    case List(a, b) if b != 0 => a / b
    // Any list other than two numbers with a nonzero divisor fails with code 1, with the numbers
    // joined as data; for example [1,0] gives "1 / 0".
    case numbers => throw UnexpectedError.fromData(1, "Cannot divide", numbers.mkString(" / "), CirceJsonSupport.stringWriter)
  })

  private def handler(name: String)(f: List[BigDecimal] => BigDecimal) = new Handler[Try, Json, Unit, Unit] {
    def method: Method = Method(name)

    def handle(request: Request[Option[Json]], connectionCtx: Unit, requestCtx: Unit) =
      // Missing params become null, which fails to decode as a list. The Try also catches the
      // error that divide throws.
      Try(f(request.params.getOrElse(Json.Null).as[List[BigDecimal]].toTry.get))
        .map(result => request.id.map(id => SuccessResponse(Some(Json.fromBigDecimal(result)), Some(id))))
  }

  def start: Unit = scala.io.Source.stdin.getLines().foreach { line =>
    handle(line.getBytes.toIndexedSeq, (), ()).get.foreach(response => println(response._1.noSpaces))
  }

  def main(args: Array[String]): Unit = start
}
