-- Stand-in for pgmq, PostgreSQL's message-queue extension, which no registry here serves: only the
-- functions SkunkPgmqClientBackend calls, on one table of messages for all queues (none needs creating).
-- Topic routing: INSERT INTO pgmq.topic_bindings VALUES (pattern, queue_name); see README.md.
CREATE SCHEMA IF NOT EXISTS pgmq;

CREATE TABLE IF NOT EXISTS pgmq.messages (
  msg_id bigserial PRIMARY KEY,
  read_ct integer NOT NULL DEFAULT 0,
  enqueued_at timestamptz NOT NULL DEFAULT now(),
  last_read_at timestamptz,
  vt timestamptz NOT NULL,
  message jsonb NOT NULL,
  headers jsonb,
  queue_name text NOT NULL
);
CREATE TABLE IF NOT EXISTS pgmq.archived (LIKE pgmq.messages, archived_at timestamptz NOT NULL DEFAULT now());
CREATE TABLE IF NOT EXISTS pgmq.topic_bindings (pattern text, queue_name text, PRIMARY KEY (pattern, queue_name));

CREATE OR REPLACE FUNCTION pgmq.send(queue text, msg jsonb, headers jsonb DEFAULT NULL, delay integer DEFAULT 0)
RETURNS bigint LANGUAGE sql AS $$
  INSERT INTO pgmq.messages (queue_name, vt, message, headers)
  VALUES (queue, now() + delay * interval '1 second', msg, headers) RETURNING msg_id
$$;
CREATE OR REPLACE FUNCTION pgmq.send(queue text, msg jsonb, delay integer)
RETURNS bigint LANGUAGE sql AS $$ SELECT pgmq.send(queue, msg, NULL, delay) $$;

-- One id per body, in the order of the bodies
CREATE OR REPLACE FUNCTION pgmq.send_batch(queue text, msgs jsonb[], headers jsonb[] DEFAULT NULL, delay integer DEFAULT 0)
RETURNS SETOF bigint LANGUAGE sql AS $$
  SELECT pgmq.send(queue, m.msg, headers[m.i], delay) FROM unnest(msgs) WITH ORDINALITY AS m(msg, i) ORDER BY m.i
$$;
CREATE OR REPLACE FUNCTION pgmq.send_batch(queue text, msgs jsonb[], delay integer)
RETURNS SETOF bigint LANGUAGE sql AS $$ SELECT * FROM pgmq.send_batch(queue, msgs, NULL, delay) $$;

-- Up to qty visible messages, oldest first, each hidden for vt seconds
CREATE OR REPLACE FUNCTION pgmq.read(queue text, vt integer, qty integer)
RETURNS SETOF pgmq.messages LANGUAGE sql AS $$
  WITH r AS (
    UPDATE pgmq.messages m SET read_ct = m.read_ct + 1, last_read_at = now(), vt = now() + read.vt * interval '1 second'
     WHERE m.msg_id IN (SELECT msg_id FROM pgmq.messages WHERE queue_name = queue AND vt <= now()
                        ORDER BY msg_id LIMIT qty FOR UPDATE SKIP LOCKED)
    RETURNING m.*)
  SELECT * FROM r ORDER BY msg_id
$$;

CREATE OR REPLACE FUNCTION pgmq.pop(queue text)
RETURNS SETOF pgmq.messages LANGUAGE sql AS $$
  DELETE FROM pgmq.messages
   WHERE msg_id = (SELECT msg_id FROM pgmq.messages WHERE queue_name = queue AND vt <= now()
                   ORDER BY msg_id LIMIT 1 FOR UPDATE SKIP LOCKED)
  RETURNING *
$$;

CREATE OR REPLACE FUNCTION pgmq.archive(queue text, msg_ids bigint[])
RETURNS SETOF bigint LANGUAGE sql AS $$
  WITH a AS (DELETE FROM pgmq.messages WHERE queue_name = queue AND msg_id = ANY (msg_ids) RETURNING *)
  INSERT INTO pgmq.archived SELECT * FROM a RETURNING msg_id
$$;
CREATE OR REPLACE FUNCTION pgmq.archive(queue text, msg_id bigint)
RETURNS boolean LANGUAGE sql AS $$ SELECT EXISTS (SELECT FROM pgmq.archive(queue, ARRAY[msg_id])) $$;

CREATE OR REPLACE FUNCTION pgmq.delete(queue text, msg_ids bigint[])
RETURNS SETOF bigint LANGUAGE sql AS $$
  DELETE FROM pgmq.messages WHERE queue_name = queue AND msg_id = ANY (msg_ids) RETURNING msg_id
$$;
CREATE OR REPLACE FUNCTION pgmq.delete(queue text, msg_id bigint)
RETURNS boolean LANGUAGE sql AS $$ SELECT EXISTS (SELECT FROM pgmq.delete(queue, ARRAY[msg_id])) $$;

CREATE OR REPLACE FUNCTION pgmq.set_vt(queue text, msg_id bigint, vt integer)
RETURNS SETOF pgmq.messages LANGUAGE sql AS $$
  UPDATE pgmq.messages m SET vt = now() + set_vt.vt * interval '1 second'
   WHERE m.queue_name = queue AND m.msg_id = set_vt.msg_id
  RETURNING m.*
$$;

-- Each body goes once to every queue bound by a pattern that matches the routing key
CREATE OR REPLACE FUNCTION pgmq.send_batch_topic(routing_key text, msgs jsonb[], headers jsonb[] DEFAULT NULL,
                                                 delay integer DEFAULT 0)
RETURNS TABLE (queue_name text, msg_id bigint) LANGUAGE sql AS $$
  SELECT b.queue_name, pgmq.send(b.queue_name, m.msg, headers[m.i], delay)
    FROM (SELECT DISTINCT t.queue_name FROM pgmq.topic_bindings t
           WHERE '.' || routing_key ~ ('^' || (
                   SELECT string_agg(CASE p.w WHEN '*' THEN '\.[^.]+' WHEN '#' THEN '(\.[^.]+)*'
                                     ELSE '\.' || regexp_replace(p.w, '\W', '\\\&', 'g') END, '' ORDER BY p.i)
                     FROM unnest(string_to_array(t.pattern, '.')) WITH ORDINALITY AS p(w, i)) || '$')) b,
         unnest(msgs) WITH ORDINALITY AS m(msg, i)
   ORDER BY b.queue_name, m.i
$$;
CREATE OR REPLACE FUNCTION pgmq.send_batch_topic(routing_key text, msgs jsonb[], delay integer)
RETURNS TABLE (queue_name text, msg_id bigint) LANGUAGE sql AS $$
  SELECT * FROM pgmq.send_batch_topic(routing_key, msgs, NULL, delay)
$$;

-- The number of queues the message went to
CREATE OR REPLACE FUNCTION pgmq.send_topic(routing_key text, msg jsonb, headers jsonb DEFAULT NULL, delay integer DEFAULT 0)
RETURNS integer LANGUAGE sql AS $$
  SELECT count(*)::integer FROM pgmq.send_batch_topic(routing_key, ARRAY[msg], ARRAY[headers], delay)
$$;
CREATE OR REPLACE FUNCTION pgmq.send_topic(routing_key text, msg jsonb, delay integer)
RETURNS integer LANGUAGE sql AS $$ SELECT pgmq.send_topic(routing_key, msg, NULL, delay) $$;
