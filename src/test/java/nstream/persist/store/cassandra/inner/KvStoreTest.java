/*
 * Tests the key-value side of the store: ids from laneId, batches of value and map writes that
 * another store sees only after commit, reads through buffers, and refusal of ids laneId never
 * gave. Each test instance uses a node URI with a random UUID.
 */
package nstream.persist.store.cassandra.inner;

import static nstream.persist.store.cassandra.inner.Stores.FACTORY;
import static nstream.persist.store.cassandra.inner.Stores.config;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import nstream.persist.api.PersistenceException;
import nstream.persist.api.kv.Batch;
import nstream.persist.api.kv.IoResult;
import nstream.persist.api.kv.KeyValueBuffers;
import nstream.persist.api.kv.KvStoreApi;
import nstream.persist.api.kv.MapIterator;
import nstream.persist.api.kv.ValueConsumer;

class KvStoreTest {

  private final String node = "/kv/" + UUID.randomUUID();

  /**
   * A batch buffer of 8 bytes, so that the longer entries below must grow it.
   */
  private static KvStoreApi open() throws PersistenceException {
    return FACTORY.openKvStore("kv", config("{createSchema: true, defaultReplication: 1, bufferSize: 8}"), null);
  }

  private static ValueConsumer bytes(String text) {
    final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    // Like an encoder, it writes what fits before it reports an overflow.
    return buffer -> {
      // Example: "first key" is 9 bytes, so an 8-byte buffer takes 8 of them and the result is
      // BufferOverflow.
      final int fits = Math.min(buffer.remaining(), bytes.length);
      buffer.put(bytes, 0, fits);
      return fits < bytes.length ? IoResult.BufferOverflow : IoResult.Success;
    };
  }

  private static String string(ByteBuffer buffer) {
    // A duplicate is decoded so the buffer's own position is left alone; a missing value stays
    // null.
    return buffer == null ? null : StandardCharsets.UTF_8.decode(buffer.duplicate()).toString();
  }

  private static List<String> map(KvStoreApi store, long laneId) throws PersistenceException {
    final List<String> entries = new ArrayList<>();
    // current may put larger buffers in place, so the buffers are fetched again after each call
    // rather than held.
    final KeyValueBuffers buffers = new KeyValueBuffers(ByteBuffer.allocate(16), ByteBuffer.allocate(16));
    try (MapIterator it = store.getMap(laneId)) {
      for (; it.hasCurrent(); it.advance()) {
        it.current(buffers);
        entries.add(string(buffers.getKeyBuffer()) + "=" + string(buffers.getValueBuffer()));
      }
    }
    return entries;
  }

  @Test
  void batchIsWrittenOnCommitAndReadFromAnotherStore() throws PersistenceException {
    // The reader is a second store on the same schema, so it sees only what the writer's batch has
    // committed.
    try (KvStoreApi writer = open(); KvStoreApi reader = open(); Batch batch = writer.createBatch()) {
      final long value = writer.laneId(node, "value");
      final long map = writer.laneId(node, "map");
      batch.putValue(value, bytes("a value longer than the buffer"));
      batch.putMapEntry(map, bytes("first key"), bytes("first value"));
      batch.putMapEntry(map, bytes("second key"), bytes("second value"));
      // The first key is removed in the same batch after it was put, so only the second entry is
      // expected after commit.
      batch.removeMapEntry(map, bytes("first key"));
      // Before commit the reader finds no value and gets null.
      assertNull(reader.getValue(reader.laneId(node, "value"), ByteBuffer.allocate(8)));
      batch.commit();

      // The 30-byte value is expected back whole although the reader passes an 8-byte buffer.
      assertEquals("a value longer than the buffer",
          string(reader.getValue(reader.laneId(node, "value"), ByteBuffer.allocate(8))));
      assertEquals(List.of("second key=second value"), map(reader, reader.laneId(node, "map")));

      // The batch is used again after its first commit; the clear is expected to be visible only
      // after this second commit.
      batch.clearMap(map);
      batch.commit();
      assertEquals(List.of(), map(reader, reader.laneId(node, "map")));
    }
  }

  @Test
  @Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
  void valueOfMoreThan4096BytesIsWritten() throws PersistenceException {
    // 10000 bytes, more than 4096, pushed through an 8-byte starting buffer; the timeout, run on a
    // separate thread, ends the test if the write never finishes.
    final String text = "x".repeat(10000);
    try (KvStoreApi store = open(); Batch batch = store.createBatch()) {
      final long lane = store.laneId(node, "long value");
      batch.putValue(lane, bytes(text));
      batch.commit();
      assertEquals(text, string(store.getValue(lane, ByteBuffer.allocate(8))));
    }
  }

  @Test
  void idThatLaneIdNeverGaveIsRefused() throws PersistenceException {
    try (KvStoreApi store = open()) {
      final long given = store.laneId(node, "lane");
      // This store has handed out only one id, so given + 1 is expected to be refused by reads and
      // by a batch alike.
      assertThrows(PersistenceException.class, () -> store.getValue(given + 1, ByteBuffer.allocate(8)));
      assertThrows(PersistenceException.class, () -> store.getMap(given + 1));
      assertThrows(PersistenceException.class, () -> store.createBatch().clearMap(given + 1));
    }
  }

}
