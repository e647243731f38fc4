package com.valsatro.mercury

import com.valsatro.mercury.json.{JsonSupport, Reader, Writer}
import cats._
import cats.implicits._
import com.typesafe.scalalogging.LazyLogging

/**
  * Serves Mercury handlers.
  *
  * @tparam F                      The effect type in which handlers are evaluated. Its MonadException evidence allows
  *                                reporting/recovering exceptions in F as well as lifting pure values.
  * @tparam Json                   The json type used by the JsonSupport[Json] evidence (JSON library integration).
  * @tparam Hint                   The type of the metadata hint produced by the ServerTransportHint[Hint] evidence.
  *                                The hint can then be used by the transport layer to create appropriate related
  *                                metadata for the response (e.g. the HTTP transport uses the hint to set the status
  *                                code appropriate to the response type, avoiding the need to parse the response body).
  * @tparam CCtx                   The type of the connection context taken by handlers.
  * @tparam RCtx                   The type of the request context taken by handlers
  */
abstract class Server[
    F[+_]: MonadException: Applicative,
    Json: JsonSupport,
    Hint: ServerTransportHint,
    CCtx,
    RCtx]
    extends LazyLogging {

  protected def handlers: Seq[Handler[F, Json, CCtx, RCtx]]

  protected def middleware: Seq[Server.Middleware[F, Json, CCtx, RCtx]] = Nil

  /**
   * Folds so the first middleware in the sequence is outermost: each one's inner continuation runs
   * the next, and the last calls the handler. With no middleware, the handler is called directly
   * with the incoming tuple.
   */
  private lazy val _middleware = middleware.reduceOption { (lft, rgt) => (incoming, inner) =>
    lft(incoming, (r, c, q) => rgt((r, c, q), inner))
  }.getOrElse((incoming, inner) => inner.tupled(incoming))

  /**
   * Lazy so that the abstract handlers are read only after a subclass has initialised them. With
   * duplicate method names, the last handler wins.
   */
  protected lazy val _handlers: Map[String, Handler[F, Json, CCtx, RCtx]] =
    handlers.map(h => h.method.method -> h).toMap

  protected def handle(json: Json, connectionCtx: CCtx, requestCtx: RCtx): F[Option[(Json, Hint)]] = {

    // A def, so the lookup runs only once the request has parsed. An invalid request therefore
    // reports -32600 rather than -32601.
    def errorOrHandler =
      jsonSupport
        .methodLens(json)
        .flatMap(method => _handlers.get(method))
        .toRight(
          ErrorResponse(
            UnexpectedError.fromData(
              -32601,
              "Method not found",
              "The method does not exist / is not available.",
              jsonSupport.stringWriter),
            jsonSupport.idLens(json)
          )
        )

    val errorOrRequest =
      jsonSupport.requestReader(Reader.option(Reader.identity[Json])).read(json).toEither.leftMap { e =>
        ErrorResponse(
          UnexpectedError.fromData(-32600, "Invalid Request", e.getMessage, jsonSupport.stringWriter),
          jsonSupport.idLens(json)
        )
      }

    // Each step short-circuits on the first Left, so request validation comes before method
    // lookup.
    val errorOrResult = for {
      request <- errorOrRequest
      handler <- errorOrHandler
      result <- Right(_middleware((request, connectionCtx, requestCtx), handler.handle _))

      logError = (e: Throwable) =>
        logger.error(
          s"Exception in handler for ${handler.method.method} " +
            s"for${request.id.map(_ => "").getOrElse(" notification")} " +
            s"request ${request.id.map(_.idToString).getOrElse("")}",
          e)

    } yield
      // Only a failed F is recovered here. A Left error response is serialised separately.
      result.recover {
        case e: UnexpectedError =>
          logError(e)
          // If there is no request id, this is a notification, so no error should be returned
          request.id.map(id => ErrorResponse(e, Some(id)))
        // Any non-UnexpectedError becomes -32000 with no data, so exception details stay in the
        // log. For a notification (no id) the result is None.
        case e =>
          logError(e)
          // Internal error - no details returned to caller
          request.id
            .map { id =>
              ErrorResponse(UnexpectedError(-32000, "Internal error", None), Some(id))
            }
      }

    // The request is passed to the hint only if it parsed. Otherwise the hint sees None.
    mergeErrorOrResult(errorOrRequest.toOption, errorOrResult)
  }

  protected def handle(jsonString: IndexedSeq[Byte], connectionCtx: CCtx, requestCtx: RCtx): F[Option[(Json, Hint)]] = {
    val errorOrJson: Either[ErrorResponse[String], Json] = jsonSupport.parse(jsonString).toEither.leftMap { e =>
      // A parse error carries no id, since none could be read from the input.
      ErrorResponse(UnexpectedError.fromData(-32700, "Parse error", e.getMessage, jsonSupport.stringWriter), None)
    }

    serializeAndHintError(errorOrJson.map(json => handle(json, connectionCtx, requestCtx))).merge
  }

  // Captures errors that should only be sent to the server transport layer, e.g. an http status code, not in any
  // response body
  private def serializeAndHintError[A](errorOr: Either[ErrorResponse[String], A]): Either[F[Some[(Json, Hint)]], A] =
    errorOr
      .leftMap(response =>
        (
            jsonSupport.responseWriter(jsonSupport.stringWriter, jsonSupport.stringWriter).writeSome(response),
            transportHint.hint(None, response)
        ))
      .leftMap(Some(_: (Json, Hint)))
      .leftMap(_.pure[F])

  // Serializes and hints the handler's response, or the error that prevented handling
  private def mergeErrorOrResult(
      maybeRequest: Option[Request[Any]],
      errorOrResult: Either[ErrorResponse[String], F[Option[Response[Option[Json], Json]]]]
  ): F[Option[(Json, Hint)]] =
    serializeAndHintError(errorOrResult)
      .map(_.map(_.map { response =>
        (
            jsonSupport
              .responseWriter(jsonSupport.optionWriter(Writer.identity[Json]), Writer.identity[Json])
              .writeSome(response),
            transportHint.hint(maybeRequest, response)
        )
      }))
      .merge

  private val jsonSupport = implicitly[JsonSupport[Json]]
  private val transportHint = implicitly[ServerTransportHint[Hint]]

  def start: Any
}

object Server {

  /**
    * Middleware can be used to execute effects during handling, process requests and associated contexts before they
    * are passed to the handler, or translate errors;
    */
  type Middleware[F[_], Json, CCtx, RCtx] = (
      (Request[Option[Json]], CCtx, RCtx),
      (Request[Option[Json]], CCtx, RCtx) => F[Option[Response[Option[Json], Json]]]) => F[
    Option[Response[Option[Json], Json]]]

}
