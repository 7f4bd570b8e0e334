package pelsanor.domain

import java.time.OffsetDateTime

/**
 * One queue message as read from pgmq; message and headers are JSON text.
 */
final case class RawMessage(
    msgId: Long,
    readCt: Int,
    enqueuedAt: OffsetDateTime,
    lastReadAt: Option[OffsetDateTime],
    vt: OffsetDateTime,
    message: String,
    headers: Option[String]
)
