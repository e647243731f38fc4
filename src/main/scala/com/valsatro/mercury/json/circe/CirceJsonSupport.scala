/*
 * Maps JSON-RPC 2.0 requests and responses to and from circe's Json. Bytes are decoded as UTF-8
 * before parsing. The lenses read method and id from any object, valid or not, while requestReader
 * checks a whole request and fails with the first broken rule.
 */
package com.valsatro.mercury.json.circe

import com.valsatro.mercury.{ErrorResponse, Id, Request, Response, SuccessResponse}
import com.valsatro.mercury.json.{JsonSupport, Reader, Writer}
import io.circe.Json

import java.nio.charset.StandardCharsets.UTF_8
import scala.util.Try

/** JSON-RPC 2.0 over circe's Json: import it where a Server[F, io.circe.Json, ...] is defined. */
implicit object CirceJsonSupport extends JsonSupport[Json] {

  def parse(bytes: IndexedSeq[Byte]): Try[Json] = io.circe.parser.parse(new String(bytes.toArray, UTF_8)).toTry

  def methodLens(json: Json): Option[String] = json.asObject.flatMap(_("method")).flatMap(_.asString)

  def idLens(json: Json): Option[Id] = json.asObject.flatMap(_("id")).flatMap(readId)

  /**
   * Each check throws through invalid, and Try turns it into a Failure carrying the reason. Checks
   * run in order: object, jsonrpc exactly the string "2.0", method, id, then params. An absent id
   * is a notification.
   */
  def requestReader[P](paramsReader: Reader[Option[Json], P]): Reader[Json, Request[P]] = json =>
    Try {
      val fields = json.asObject.getOrElse(invalid("A request must be an object"))
      if (!fields("jsonrpc").contains(Json.fromString("2.0"))) invalid("\"jsonrpc\" must be \"2.0\"")
      val method = methodLens(json).getOrElse(invalid("\"method\" must be a string"))
      val id = fields("id").map(readId(_).getOrElse(invalid("\"id\" must be a string or a number")))
      Request(method, paramsReader.read(fields("params")).get, id)
    }

  def stringWriter: Writer[String, Json] = Json.fromString(_)

  def optionWriter[A](writer: Writer[A, Json]): Writer[Option[A], Json] = _.fold(Json.Null)(writer.writeSome)

  def responseWriter[R, E](resultWriter: Writer[R, Json], errorWriter: Writer[E, Json]): Writer[Response[R, E], Json] = {
    case SuccessResponse(result, id) => response("result" -> resultWriter.writeSome(result), id)
    case ErrorResponse(error, id) =>
      // Only data that is already a circe Json is written; any other value leaves the data member
      // out.
      val data = error.data.collect { case data: Json => "data" -> data }
      response("error" -> Json.fromFields(Seq("code" -> Json.fromInt(error.code), "message" -> Json.fromString(error.message)) ++ data), id)
  }

  private def response(member: (String, Json), id: Option[Id]): Json =
    // An absent id is written as null.
    Json.obj("jsonrpc" -> Json.fromString("2.0"), member, "id" -> id.fold(Json.Null)(_.id.fold(Json.fromString, Json.fromBigDecimal)))

  private def readId(json: Json): Option[Id] =
    // Strings are tried before numbers, so "7" reads as Left("7") and 7 as Right(7).
    json.asString.map(Left(_)).orElse(json.asNumber.flatMap(_.toBigDecimal).map(Right(_))).map(Id(_))

  private def invalid(reason: String): Nothing = throw new IllegalArgumentException(reason)
}
