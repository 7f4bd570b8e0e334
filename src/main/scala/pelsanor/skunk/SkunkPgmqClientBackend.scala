/*
 * Calls the pgmq SQL functions through Skunk to send, read, pop, archive, delete and re-time queue
 * messages, and to send to topics. Each method borrows a session from the pool, prepares one
 * statement, runs it and hands the session back when the effect completes. Calls that yield one
 * row use unique or option. Set-returning calls stream rows 64 at a time and collect them into a
 * list. Bodies and headers travel as text and are cast to jsonb in SQL, and the message and
 * headers columns are cast back to text for the RawMessage decoder.
 */
package pelsanor.skunk

import cats.effect.Temporal
import cats.effect.kernel.Resource
import cats.syntax.all.*
import pelsanor.PgmqClientBackend
import pelsanor.domain.RawMessage
import skunk.codec.all.*
import skunk.data.Arr
import skunk.implicits.*
import skunk.{~, Decoder, Session}

/**
 * pool.use releases the session once the inner effect finishes or fails, so no connection is held
 * between calls and concurrent calls each take their own session.
 */
class SkunkPgmqClientBackend[F[_]: Temporal](
    pool: Resource[F, Session[F]]
) extends PgmqClientBackend[F] {

  /**
   * unique raises an error unless the query yields exactly one row; the single bigint column is
   * decoded with int8.
   */
  def send(queue: String, body: String): F[Long] =
    pool.use { session =>
      val sql = sql"SELECT pgmq.send(${text}, ${text}::jsonb)".query(int8)
      session.prepare(sql).flatMap(_.unique((queue, body)))
    }

  /**
   * Postgres resolves the pgmq.send overload from the argument types, so the int4 third argument
   * here separates this call from the jsonb headers form below.
   */
  def send(queue: String, body: String, delay: Int): F[Long] =
    pool.use { session =>
      val sql = sql"SELECT pgmq.send(${text}, ${text}::jsonb, ${int4})".query(int8)
      session.prepare(sql).flatMap(_.unique((queue, body, delay)))
    }

  def send(queue: String, body: String, headers: String): F[Long] =
    pool.use { session =>
      val sql = sql"SELECT pgmq.send(${text}, ${text}::jsonb, ${text}::jsonb)".query(int8)
      session.prepare(sql).flatMap(_.unique((queue, body, headers)))
    }

  def send(queue: String, body: String, headers: String, delay: Int): F[Long] =
    pool.use { session =>
      val sql = sql"SELECT pgmq.send(${text}, ${text}::jsonb, ${text}::jsonb, ${int4})".query(int8)
      session.prepare(sql).flatMap(_.unique((queue, body, headers, delay)))
    }

  /**
   * Arr.fromFoldable builds a one-dimensional array that is sent as text[] and cast to jsonb[].
   * Each result row is one id, fetched 64 rows per round trip and gathered by compile.toList. An
   * empty bodies list is sent as an empty array.
   */
  def sendBatch(queue: String, bodies: List[String]): F[List[Long]] =
    pool.use { session =>
      val sql = sql"SELECT * FROM pgmq.send_batch(${text}, ${_text}::jsonb[])".query(int8)
      session.prepare(sql).flatMap(_.stream((queue, Arr.fromFoldable(bodies)), 64).compile.toList)
    }

  def sendBatch(queue: String, bodies: List[String], delay: Int): F[List[Long]] =
    pool.use { session =>
      val sql = sql"SELECT * FROM pgmq.send_batch(${text}, ${_text}::jsonb[], ${int4})".query(int8)
      session.prepare(sql).flatMap(_.stream((queue, Arr.fromFoldable(bodies), delay), 64).compile.toList)
    }

  /**
   * Bodies and headers go as two separate arrays, and any pairing between them is done by the SQL
   * function; their lengths are not compared here.
   */
  def sendBatch(queue: String, bodies: List[String], headers: List[String]): F[List[Long]] =
    pool.use { session =>
      val sql = sql"SELECT * FROM pgmq.send_batch(${text}, ${_text}::jsonb[], ${_text}::jsonb[])".query(int8)
      val pquery = session.prepare(sql)
      pquery.flatMap(_.stream((queue, Arr.fromFoldable(bodies), Arr.fromFoldable(headers)), 64).compile.toList)
    }

  def sendBatch(queue: String, bodies: List[String], headers: List[String], delay: Int): F[List[Long]] =
    pool.use { session =>
      val sql =
        sql"SELECT * FROM pgmq.send_batch(${text}, ${_text}::jsonb[], ${_text}::jsonb[], ${int4})".query(int8)
      val pquery = session.prepare(sql)
      pquery.flatMap(_.stream((queue, Arr.fromFoldable(bodies), Arr.fromFoldable(headers), delay), 64).compile.toList)
    }

  /**
   * The columns are listed explicitly in the order that rawMessageDecoder reads them. vt and qty
   * are both bound as int4, so read("q", 30, 5) binds ("q", 30, 5). Every returned row is streamed
   * and collected.
   */
  def read(queue: String, vt: Int, qty: Int): F[List[RawMessage]] =
    pool.use { session =>
      val sql =
        sql"""SELECT msg_id
                   , read_ct
                   , enqueued_at
                   , last_read_at
                   , vt
                   , message::text
                   , headers::text
                FROM pgmq.read(${text}, ${int4}, ${int4})""".query(SkunkCodecs.rawMessageDecoder)

      val pquery = session.prepare(sql)
      pquery.flatMap(_.stream((queue, vt, qty), 64).compile.toList)
    }

  /**
   * option yields None when pgmq.pop returns no row and raises an error if it returns more than
   * one.
   */
  def pop(queue: String): F[Option[RawMessage]] =
    pool.use { session =>
      val sql =
        sql"""SELECT msg_id
                   , read_ct
                   , enqueued_at
                   , last_read_at
                   , vt
                   , message::text
                   , headers::text
                FROM pgmq.pop(${text})""".query(SkunkCodecs.rawMessageDecoder)

      val pquery = session.prepare(sql)
      pquery.flatMap(_.option(queue))
    }

  /**
   * The function's boolean result is returned as is; unique still requires exactly one row.
   */
  def archive(queue: String, msgId: Long): F[Boolean] =
    pool.use { session =>
      val sql    = sql"SELECT pgmq.archive(${text}, ${int8})".query(bool)
      val pquery = session.prepare(sql)

      pquery.flatMap(_.unique((queue, msgId)))
    }

  /**
   * The second argument is a bigint[], so Postgres selects the array overload of pgmq.archive,
   * which returns a set of ids, one per row.
   */
  def archiveBatch(queue: String, msgIds: List[Long]): F[List[Long]] =
    pool.use { session =>
      val sql    = sql"SELECT * FROM pgmq.archive(${text}, ${_int8})".query(int8)
      val pquery = session.prepare(sql)

      pquery.flatMap(_.stream((queue, Arr.fromFoldable(msgIds)), 64).compile.toList)
    }

  /**
   * Uses the same single-row boolean pattern as archive.
   */
  def delete(queue: String, msgId: Long): F[Boolean] =
    pool.use { session =>
      val sql    = sql"SELECT pgmq.delete(${text}, ${int8})".query(bool)
      val pquery = session.prepare(sql)
      pquery.flatMap(_.unique((queue, msgId)))
    }

  /**
   * Selects the bigint[] overload of pgmq.delete and collects each returned id row.
   */
  def deleteBatch(queue: String, msgIds: List[Long]): F[List[Long]] =
    pool.use { session =>
      val sql    = sql"SELECT * FROM pgmq.delete(${text}, ${_int8})".query(int8)
      val pquery = session.prepare(sql)
      pquery.flatMap(_.stream((queue, Arr.fromFoldable(msgIds)), 64).compile.toList)
    }

  /**
   * vtOffset is bound as int4 after the bigint message id. No row gives None, and a row is decoded
   * like read's rows.
   */
  def setVisibilityTimeout(queue: String, msgId: Long, vtOffset: Int): F[Option[RawMessage]] =
    pool.use { session =>
      val sql =
        sql"""SELECT msg_id
                   , read_ct
                   , enqueued_at
                   , last_read_at
                   , vt
                   , message::text
                   , headers::text
                FROM pgmq.set_vt(${text}, ${int8}, ${int4})""".query(SkunkCodecs.rawMessageDecoder)
      val pquery = session.prepare(sql)
      pquery.flatMap(_.option((queue, msgId, vtOffset)))
    }

  // Rows of send_batch_topic: the queue name and the id of the message sent to it
  private val topicBatchDecoder: Decoder[(String, Long)] =
    (text ~ int8).map { case queueName ~ msgId => (queueName, msgId) }

  /**
   * The statement value is built before the session is borrowed; it is only a description, so
   * nothing touches the database until prepare runs. Unlike send, the result column is decoded as
   * int4.
   */
  def sendTopic(routingKey: String, body: String): F[Int] = {
    val sql = sql"SELECT pgmq.send_topic(${text}, ${text}::jsonb)".query(int4)
    pool.use { session =>
      session.prepare(sql).flatMap(_.unique((routingKey, body)))
    }
  }

  /**
   * The delay is bound as the third int4 argument, which distinguishes this call from the jsonb
   * form.
   */
  def sendTopic(routingKey: String, body: String, delay: Int): F[Int] = {
    val sql = sql"SELECT pgmq.send_topic(${text}, ${text}::jsonb, ${int4})".query(int4)
    pool.use { session =>
      session.prepare(sql).flatMap(_.unique((routingKey, body, delay)))
    }
  }

  /**
   * Binds headers as jsonb and then the delay as int4, in the order the SQL expects.
   */
  def sendTopic(routingKey: String, body: String, headers: String, delay: Int): F[Int] = {
    val sql = sql"SELECT pgmq.send_topic(${text}, ${text}::jsonb, ${text}::jsonb, ${int4})".query(int4)
    pool.use { session =>
      session.prepare(sql).flatMap(_.unique((routingKey, body, headers, delay)))
    }
  }

  /**
   * Each row becomes a (queue name, message id) pair through topicBatchDecoder, and rows keep the
   * order in which the function returns them.
   */
  override def sendBatchTopic(routingKey: String, bodies: List[String]): F[List[(String, Long)]] = {
    val sql = sql"SELECT * FROM pgmq.send_batch_topic(${text}, ${_text}::jsonb[])".query(topicBatchDecoder)

    pool.use { session =>
      session.prepare(sql).flatMap { preparedQuery =>
        preparedQuery.stream((routingKey, Arr.fromFoldable(bodies)), 64).compile.toList
      }
    }
  }

  /**
   * The delay is bound after the jsonb[] bodies array; the rows are decoded as in the overload
   * above.
   */
  override def sendBatchTopic(routingKey: String, bodies: List[String], delay: Int): F[List[(String, Long)]] = {
    val sql = sql"SELECT * FROM pgmq.send_batch_topic(${text}, ${_text}::jsonb[], ${int4})".query(topicBatchDecoder)

    pool.use { session =>
      session.prepare(sql).flatMap { preparedQuery =>
        preparedQuery.stream((routingKey, Arr.fromFoldable(bodies), delay), 64).compile.toList
      }
    }
  }

  /**
   * The headers array is bound as the third argument, with the same row decoding as the other
   * batch topic sends.
   */
  override def sendBatchTopic(
      routingKey: String,
      bodies: List[String],
      headers: List[String]
  ): F[List[(String, Long)]] = {
    val sql =
      sql"SELECT * FROM pgmq.send_batch_topic(${text}, ${_text}::jsonb[], ${_text}::jsonb[])".query(topicBatchDecoder)

    pool.use { session =>
      session.prepare(sql).flatMap { preparedQuery =>
        preparedQuery.stream((routingKey, Arr.fromFoldable(bodies), Arr.fromFoldable(headers)), 64).compile.toList
      }
    }
  }

  /**
   * All four parameters are bound in order: routing key, bodies array, headers array, then the
   * int4 delay.
   */
  override def sendBatchTopic(
      routingKey: String,
      bodies: List[String],
      headers: List[String],
      delay: Int
  ): F[List[(String, Long)]] = {
    val sql =
      sql"SELECT * FROM pgmq.send_batch_topic(${text}, ${_text}::jsonb[], ${_text}::jsonb[], ${int4})"
        .query(topicBatchDecoder)

    pool.use { session =>
      session.prepare(sql).flatMap { preparedQuery =>
        preparedQuery
          .stream((routingKey, Arr.fromFoldable(bodies), Arr.fromFoldable(headers), delay), 64)
          .compile
          .toList
      }
    }
  }
}
