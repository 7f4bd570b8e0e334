/*
 * Decodes one seven-column pgmq row into RawMessage; last_read_at and headers may be null, so they
 * decode through .opt as Option.
 */
package pelsanor.skunk

import pelsanor.domain.RawMessage
import skunk.codec.all.*
import skunk.{~, Decoder}

object SkunkCodecs {

  // By position: msg_id, read_ct, enqueued_at, last_read_at, vt, message::text, headers::text
  val rawMessageDecoder: Decoder[RawMessage] =
    (int8 ~ int4 ~ timestamptz ~ timestamptz.opt ~ timestamptz ~ text ~ text.opt).map {
      case msgId ~ readCt ~ enqueuedAt ~ lastReadAt ~ vt ~ message ~ headers =>
        RawMessage(msgId, readCt, enqueuedAt, lastReadAt, vt, message, headers)
    }
}
