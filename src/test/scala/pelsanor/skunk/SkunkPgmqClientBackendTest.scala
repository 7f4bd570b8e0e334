/*
 * Tests SkunkPgmqClientBackend against a live database, checking results by reading back through
 * the backend or by querying pgmq tables directly. One session pool is opened when the suite is
 * built and closed in afterAll, and both the backend and the SQL helpers use it. Every queue name
 * and routing key carries a per-run suffix, so leftover rows never match. Delay and visibility
 * checks depend on one-second timings and sleep just over a second.
 */
package pelsanor.skunk

import cats.effect.IO
import cats.effect.unsafe.implicits.global
import cats.syntax.all.*
import natchez.Trace.Implicits.noop
import skunk.Session
import skunk.codec.all.*
import skunk.implicits.*

// Runs against the PostgreSQL that .ci/run prepares, with stubs/pgmq.sql loaded
class SkunkPgmqClientBackendTest extends munit.FunSuite {
  private def setting(name: String, default: String) = sys.env.getOrElse(name, default)

  /**
   * allocated with unsafeRunSync opens the pool once for the whole suite, and closePool keeps its
   * finalizer for afterAll.
   */
  private val (pool, closePool) = Session
    .pooled[IO](
      host = setting("PGHOST", "localhost"),
      port = setting("PGPORT", "5432").toInt,
      user = setting("PGUSER", "postgres"),
      database = setting("PGDATABASE", "pgmq"),
      password = Some(setting("PGPASSWORD", "postgres")),
      max = 2
    )
    .allocated
    .unsafeRunSync()
  override def afterAll(): Unit = closePool.unsafeRunSync()

  private val backend = SkunkPgmqClientBackend[IO](pool)
  private val run     = s"r${System.nanoTime}" // the database keeps earlier runs' queues and bindings
  private val h       = List("""{"h": 1}""", """{"h": 2}""")

  /**
   * For example, q("send") with run r42 gives send-r42, so each test has its own queue.
   */
  private def q(name: String) = s"$name-$run"
  private def go[A](io: IO[A]): A = io.unsafeRunSync()
  /**
   * The 30-second vt keeps messages read here hidden, so a second call in the same test sees only
   * messages that were unread or have just come due.
   */
  private def read(queue: String) = go(backend.read(queue, 30, 10)).map(m => (m.msgId, m.message, m.headers))
  // Bodies in order, the first two sent without headers and the next two with h
  private def rows(ids: List[Long], bodies: String*) = ids.lazyZip(bodies).lazyZip(None :: None :: h.map(Some(_))).toList
  private def archived(queue: String) =
    // The query goes straight to the archive table because the backend has no call that reads
    // archived messages.
    go(pool.use(_.execute(sql"SELECT msg_id FROM pgmq.archived WHERE queue_name = $text ORDER BY 1".query(int8))(queue)))
  private def bind(bindings: (String, String)*) = go(pool.use { s =>
    bindings.toList.traverse_(s.execute(sql"INSERT INTO pgmq.topic_bindings VALUES ($text, $text)".command)(_))
  })

  test("send in each form; a delayed message is not read before it is due") {
    val queue = q("send")
    val plain = go(backend.send(queue, "1"))
    val withHeaders = go(backend.send(queue, "2", h(0)))
    val delayed = go(backend.send(queue, "3", 1))
    val both = go(backend.send(queue, "4", h(1), 1))
    assertEquals(read(queue), List((plain, "1", None), (withHeaders, "2", Some(h(0)))))
    // The 1-second delays keep 3 and 4 out of the first read, and after the sleep they are due
    // while 1 and 2 stay hidden.
    Thread.sleep(1100)
    assertEquals(read(queue), List((delayed, "3", None), (both, "4", Some(h(1)))))
  }

  test("sendBatch in each form gives one id per body, in order") {
    val queue = q("batch")
    val plain = go(backend.sendBatch(queue, List("1", "2")))
    val withHeaders = go(backend.sendBatch(queue, List("3", "4"), h))
    val delayed = go(backend.sendBatch(queue, List("5", "6"), 1))
    val both = go(backend.sendBatch(queue, List("7", "8"), h, 1))
    assertEquals(read(queue), rows(plain ++ withHeaders, "1", "2", "3", "4"))
    Thread.sleep(1100)
    assertEquals(read(queue), rows(delayed ++ both, "5", "6", "7", "8"))
  }

  test("read returns at most qty, oldest first, and hides them for vt") {
    val queue = q("read")
    val ids = go(backend.sendBatch(queue, List("1", "2", "3")))
    // qty 2 takes the two oldest and hides them for about a second, so the next read gets only the
    // third.
    val first = go(backend.read(queue, 1, 2))
    assertEquals(first.map(m => (m.msgId, m.readCt)), List(ids(0) -> 1, ids(1) -> 1))
    assert(first.forall(m => m.lastReadAt.isDefined && m.vt.isAfter(m.enqueuedAt)))
    assertEquals(go(backend.read(queue, 1, 5)).map(_.msgId), List(ids(2)))
    assertEquals(go(backend.read(queue, 1, 5)), Nil)
    Thread.sleep(1100)
    assertEquals(go(backend.read(queue, 1, 5)).map(m => (m.msgId, m.readCt)), ids.map(_ -> 2))
  }

  test("pop removes the oldest message; an empty queue gives None") {
    val queue = q("pop")
    val ids = go(backend.sendBatch(queue, List("1", "2")))
    val popped = go(backend.pop(queue))
    // A popped message was never read, so readCt is 0 and lastReadAt is None.
    assertEquals(popped.map(m => (m.msgId, m.message, m.readCt, m.lastReadAt)), Some((ids(0), "1", 0, None)))
    assertEquals(go(backend.pop(queue)).map(_.msgId), Some(ids(1)))
    assertEquals(go(backend.pop(queue)), None)
  }

  test("archive and delete, one or a batch, take messages out; only archive keeps them; an unknown id gives false") {
    val queue = q("archive")
    val ids = go(backend.sendBatch(queue, List("1", "2", "3", "4", "5", "6")))
    assert(go(backend.archive(queue, ids(0))))
    assert(!go(backend.archive(queue, ids(0))))
    // The id -1 matches nothing and is left out, and sorting makes the check ignore the order of
    // the returned ids.
    assertEquals(go(backend.archiveBatch(queue, List(ids(1), ids(2), -1L))).sorted, ids.slice(1, 3))
    assert(go(backend.delete(queue, ids(3))))
    assert(!go(backend.delete(queue, ids(3))))
    assertEquals(go(backend.deleteBatch(queue, List(ids(4), ids(5), -1L))).sorted, ids.drop(4))
    assertEquals(read(queue), Nil)
    assertEquals(archived(queue), ids.take(3))
  }

  test("setVisibilityTimeout makes a read message visible again; an unknown id gives None") {
    val queue = q("vt")
    val id = go(backend.send(queue, "1"))
    assertEquals(read(queue).map(_._1), List(id))
    // An offset of 0 makes the message visible at once, and readCt stays 1 because this call is
    // not a read.
    assertEquals(go(backend.setVisibilityTimeout(queue, id, 0)).map(m => (m.msgId, m.readCt)), Some(id -> 1))
    assertEquals(read(queue).map(_._1), List(id))
    assertEquals(go(backend.setVisibilityTimeout(queue, -1L, 0)), None)
  }

  test("a body that is not JSON fails in F") {
    // attempt turns the failure into Left, which shows that it was raised inside IO.
    assert(go(backend.send(q("json"), "not json").attempt).isLeft)
  }

  test("sendTopic in each form reaches the queues whose bindings match the routing key") {
    val (a, b, key) = (q("topic-a"), q("topic-b"), q("topic"))
    bind(s"$key.orders.*" -> a, s"$key.#" -> b)
    // orders.* needs exactly one more word, while # takes any suffix, so orders.new reaches both
    // queues and users reaches only b.
    assertEquals(go(backend.sendTopic(s"$key.orders.new", "1")), 2)
    assertEquals(go(backend.sendTopic(s"$key.users", "2", 1)), 1)
    assertEquals(go(backend.sendTopic(s"$key.orders.old", "3", h(0), 1)), 2)
    assertEquals(go(backend.sendTopic(s"x$key.orders.new", "4")), 0)
    // Messages 2 and 3 were delayed and are not yet due, so each queue holds only "1".
    assertEquals(read(a).map(_._2), List("1"))
    assertEquals(read(b).map(_._2), List("1"))
  }

  test("sendBatchTopic in each form pairs each queue reached with the id sent to it") {
    val (a, b, key) = (q("btopic-a"), q("btopic-b"), q("btopic"))
    bind(s"$key.batch.*" -> a, s"$key.batch.#" -> b)
    val plain = go(backend.sendBatchTopic(s"$key.batch.x", List("1", "2")))
    assertEquals(plain.map(_._1), List(a, a, b, b))
    // With no word after batch, only b's # pattern matches.
    val withHeaders = go(backend.sendBatchTopic(s"$key.batch", List("3", "4"), h))
    assertEquals(withHeaders.map(_._1), List(b, b))
    assertEquals(go(backend.sendBatchTopic(s"$key.batch.x", List("5", "6"), 1)).map(_._1), List(a, a, b, b))
    assertEquals(go(backend.sendBatchTopic(s"$key.batch", List("7", "8"), h, 1)).map(_._1), List(b, b))
    assertEquals(read(b), rows((plain.drop(2) ++ withHeaders).map(_._2), "1", "2", "3", "4"))
  }
}
