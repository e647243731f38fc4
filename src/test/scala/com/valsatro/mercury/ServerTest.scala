/*
 * Checks a Server over Try, circe Json and string contexts by feeding it request lines and
 * comparing each answer, rendered as compact json followed by the hint, with an expected string.
 * Three handlers echo their inputs, raise an UnexpectedError, or throw another exception. Tagging
 * middleware marks the data on the way in and on the way out to show the nesting order.
 */
package com.valsatro.mercury

import com.valsatro.mercury.json.circe.CirceJsonSupport
import io.circe.Json
import org.junit.Assert.assertEquals
import org.junit.Test

import scala.util.{Failure, Success, Try}

/** Each answer is the written json, then the hint. */
class ServerTest {

  /**
   * The hint is the method of the request passed in, or "none" without one, so it shows whether an
   * answer got past request checking.
   */
  implicit val hint: ServerTransportHint[String] = (request, _) => request.fold("none")(_.method)

  class TestHandler(name: String) extends Handler[Try, Json, String, String] {
    def method: Method = Method(name)

    /**
     * Only a Success is mapped, and a notification's result becomes None.
     */
    def handle(request: Request[Option[Json]], connectionCtx: String, requestCtx: String) = (name match {
      case "echo" => Success(Json.arr(request.params.getOrElse(Json.Null), Json.fromString(connectionCtx), Json.fromString(requestCtx)))
      case "reject" => Failure(UnexpectedError.fromData[String, Json](1, "Rejected", connectionCtx, c => Json.obj("why" -> Json.fromString(c))))
      case _ => Failure(new IllegalStateException("crashed"))
    }).map(result => request.id.map(id => SuccessResponse(Some(result), Some(id))))
  }

  /** Appends its tag to the params and contexts before the handler, and to the result after it. */
  def tagging(tag: String): Server.Middleware[Try, Json, String, String] = { case ((request, c, r), inner) =>
    // mapArray leaves non-array json as it is, and absent params stay None.
    val append = (json: Json) => json.mapArray(_ :+ Json.fromString(tag))
    inner(request.copy(params = request.params.map(append)), c + tag, r + tag).map(_.map {
      case SuccessResponse(result, id) => SuccessResponse(result.map(append), id)
      case response => response
    })
  }

  class TestServer(override val middleware: Seq[Server.Middleware[Try, Json, String, String]])
      extends Server[Try, Json, String, String, String] {
    protected def handlers = Seq("echo", "reject", "crash").map(TestHandler(_))
    def call(line: String) = handle(line.getBytes.toIndexedSeq, "c", "r").get.map(r => s"${r._1.noSpaces} ${r._2}")
    def start: Any = ()
  }

  /**
   * members is spliced in raw, so it must start with a comma; tags become middleware in the given
   * order.
   */
  def call(method: String, members: String, tags: String*) =
    TestServer(tags.map(tagging)).call(s"""{"jsonrpc":"2.0","method":"$method"$members}""")

  /**
   * id is spliced in raw, so a string id must be passed already quoted.
   */
  def error(code: Int, message: String, data: String, id: Any, hint: String) =
    Some(s"""{"jsonrpc":"2.0","error":{"code":$code,"message":"$message"$data},"id":$id} $hint""")

  @Test def aRequestIsAnsweredByItsHandlerWithItsIdAndHintedWithIt(): Unit =
    assertEquals(Some("""{"jsonrpc":"2.0","result":[[1],"c","r"],"id":7} echo"""), call("echo", ""","params":[1],"id":7"""))

  @Test def aNotificationIsNotAnsweredEvenWhenItsHandlerFails(): Unit = {
    assertEquals(None, call("reject", ""))
    assertEquals(None, call("crash", ""))
  }

  /**
   * The invalid request is still expected to answer with its id 1.
   */
  @Test def errorsBeforeTheHandlerAreAnsweredAndHintedWithoutTheRequest(): Unit = {
    assertEquals(error(-32700, "Parse error", ""","data":"expected json value got 'oops' (line 1, column 1)"""", null, "none"),
      TestServer(Nil).call("oops"))
    assertEquals(error(-32600, "Invalid Request", ""","data":"\"jsonrpc\" must be \"2.0\""""", 1, "none"),
      TestServer(Nil).call("""{"jsonrpc":"1.0","method":"echo","id":1}"""))
    assertEquals(error(-32601, "Method not found", ""","data":"The method does not exist / is not available."""", "\"b\"", "none"),
      call("nope", ""","id":"b""""))
  }

  @Test def aFailingHandlerIsAnsweredWithItsErrorOrAnInternalError(): Unit = {
    assertEquals(error(1, "Rejected", ""","data":{"why":"c"}""", "\"a\"", "reject"), call("reject", ""","id":"a""""))
    assertEquals(error(-32000, "Internal error", "", 4, "crash"), call("crash", ""","id":4"""))
  }

  /**
   * With tags a then b, params [0] reach the handler as [0,"a","b"] and the contexts as "cab" and
   * "rab". The result then gets "b" appended before "a", so a wraps b.
   */
  @Test def theFirstMiddlewareIsOutermost(): Unit =
    assertEquals(Some("""{"jsonrpc":"2.0","result":[[0,"a","b"],"cab","rab","b","a"],"id":1} echo"""),
      call("echo", ""","params":[0],"id":1""", "a", "b"))
}
