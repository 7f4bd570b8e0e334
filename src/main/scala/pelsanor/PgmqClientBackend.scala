/*
 * Declares, for any effect F, the calls a pgmq client makes: sending one or many messages to a
 * queue or by routing key, reading or popping messages, archiving or deleting by id, and moving a
 * message's visibility time. The overloads of each send differ only in whether headers and a delay
 * in seconds are given. In the tests, batch headers pair with bodies by position.
 */
package pelsanor

import pelsanor.domain.RawMessage

/**
 * The calls a pgmq client makes on its database; bodies and headers are JSON text.
 */
trait PgmqClientBackend[F[_]] {
  def send(queue: String, body: String): F[Long]
  def send(queue: String, body: String, delay: Int): F[Long]
  def send(queue: String, body: String, headers: String): F[Long]
  def send(queue: String, body: String, headers: String, delay: Int): F[Long]

  def sendBatch(queue: String, bodies: List[String]): F[List[Long]]
  def sendBatch(queue: String, bodies: List[String], delay: Int): F[List[Long]]
  def sendBatch(queue: String, bodies: List[String], headers: List[String]): F[List[Long]]
  def sendBatch(queue: String, bodies: List[String], headers: List[String], delay: Int): F[List[Long]]

  /**
   * vt is how long, in seconds, the returned messages stay hidden, and qty is the most to return;
   * in the tests a read with vt 1 hides messages for about a second.
   */
  def read(queue: String, vt: Int, qty: Int): F[List[RawMessage]]
  def pop(queue: String): F[Option[RawMessage]]

  /**
   * In the tests an id that is not in the queue gives false, and the batch forms return only the
   * ids that were actually removed.
   */
  def archive(queue: String, msgId: Long): F[Boolean]
  def archiveBatch(queue: String, msgIds: List[Long]): F[List[Long]]
  def delete(queue: String, msgId: Long): F[Boolean]
  def deleteBatch(queue: String, msgIds: List[Long]): F[List[Long]]

  def setVisibilityTimeout(queue: String, msgId: Long, vtOffset: Int): F[Option[RawMessage]]

  /**
   * The result counts the queues whose bindings matched routingKey; the tests expect 0 when none
   * match.
   */
  def sendTopic(routingKey: String, body: String): F[Int]
  def sendTopic(routingKey: String, body: String, delay: Int): F[Int]
  def sendTopic(routingKey: String, body: String, headers: String, delay: Int): F[Int]

  /**
   * Each queue reached gets every body, and each pair holds that queue's name with the id sent
   * there.
   */
  def sendBatchTopic(routingKey: String, bodies: List[String]): F[List[(String, Long)]]
  def sendBatchTopic(routingKey: String, bodies: List[String], delay: Int): F[List[(String, Long)]]
  def sendBatchTopic(routingKey: String, bodies: List[String], headers: List[String]): F[List[(String, Long)]]
  def sendBatchTopic(
      routingKey: String,
      bodies: List[String],
      headers: List[String],
      delay: Int
  ): F[List[(String, Long)]]
}
