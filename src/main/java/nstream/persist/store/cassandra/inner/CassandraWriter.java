/*
 * Collects the operations of one batch: each key or value is encoded into a shared data buffer,
 * the owner turns it into a Deferred write, and commit runs those writes in the order they were
 * added.
 */
package nstream.persist.store.cassandra.inner;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import nstream.persist.api.PersistenceException;
import nstream.persist.api.kv.Batch;
import nstream.persist.api.kv.IoResult;
import nstream.persist.api.kv.ValueConsumer;

final class CassandraWriter implements Batch {

  private CassandraStore owner;

  private ByteBuffer dataBuffer;

  private final ArrayList<Deferred> writes;

  CassandraWriter(CassandraStore owner, int bufferSize) {
    this.owner = owner;
    this.dataBuffer = ByteBuffer.allocate(bufferSize);
    this.writes = new ArrayList<>();
  }

  @Override
  public void close()  {
    owner = null;
  }

  /**
   * On overflow, retries the whole encoding in a larger fresh buffer, of twice the capacity of the
   * last one and at least 4096 bytes.
   */
  private static ByteBuffer writeToBuffer(ValueConsumer write, ByteBuffer buffer) {
    buffer.clear();
    IoResult result = write.consume(buffer);
    while (result == IoResult.BufferOverflow) {
      final int newSize = Math.max(buffer.capacity() * 2, 4096);
      buffer = ByteBuffer.allocate(newSize);
      result = write.consume(buffer);
    }
    return buffer;
  }

  @Override
  public void putValue(long laneId, ValueConsumer write) throws PersistenceException {
    final ByteBuffer buffer = writeToBuffer(write, dataBuffer);
    // The slice starts after the bytes just written, so the next encoding fills the rest of the
    // buffer without overwriting them; once no bytes are left, the next encoding overflows at once
    // and moves to a fresh 4096-byte buffer.
    dataBuffer = buffer.slice();
    // Flipping afterwards limits this buffer to the encoded bytes and rewinds it for reading; the
    // slice taken just before keeps its own position.
    buffer.flip();
    writes.add(owner.putValue(laneId, buffer));
  }

  @Override
  public void putMapEntry(long laneId, ValueConsumer writeKey, ValueConsumer writeValue) throws PersistenceException {
    ByteBuffer keyBuffer = writeToBuffer(writeKey, dataBuffer);
    dataBuffer = keyBuffer.slice();
    keyBuffer.flip();
    final ByteBuffer valueBuffer = writeToBuffer(writeValue, dataBuffer);
    dataBuffer = valueBuffer.slice();
    valueBuffer.flip();
    writes.add(owner.putMap(laneId, keyBuffer, valueBuffer));
  }

  @Override
  public void removeMapEntry(long laneId, ValueConsumer writeKey) throws PersistenceException {
    ByteBuffer keyBuffer = writeToBuffer(writeKey, dataBuffer);
    dataBuffer = keyBuffer.slice();
    keyBuffer.flip();
    writes.add(owner.removeMap(laneId, keyBuffer));
  }

  @Override
  public void clearMap(long laneId) throws PersistenceException {
    writes.add(owner.clearMap(laneId));
  }

  @Override
  public void commit() throws PersistenceException {
    try {
      for (Deferred write : writes) {
        write.apply();
      }
    } finally {
      // Clearing in a finally block drops the queued writes even when one of them throws, so a
      // failed commit leaves nothing to run again.
      writes.clear();
    }
  }
}
