/*
 * Wraps a UnifiedStore so that a second resource is closed together with it, passing every other
 * call straight through to the wrapped store.
 */
package nstream.persist.store.cassandra.inner;

import java.nio.ByteBuffer;

import nstream.persist.api.PersistenceException;
import nstream.persist.api.cache.NodePersistenceApi;
import nstream.persist.api.kv.Batch;
import nstream.persist.api.kv.MapIterator;

final class CloseAfter implements UnifiedStore {

  private final UnifiedStore inner;
  private final AutoCloseable after;

  CloseAfter(UnifiedStore inner, AutoCloseable after) {
    this.inner = inner;
    this.after = after;
  }
  
  @Override
  public void close() throws PersistenceException {
    Exception afterEx = null;
    try {
      inner.close();
    } finally {
      // Runs even when closing the inner store throws; in that case the inner exception propagates
      // and any exception caught here is discarded.
      try {
        after.close();
      } catch (Exception e) {
        afterEx = e;
      }
    }
    if (afterEx != null) {
      // Only reached when the inner store closed normally, so a failure of the second resource is
      // reported wrapped in a PersistenceException.
      throw new PersistenceException(afterEx);
    }
  }

  @Override
  public NodePersistenceApi forNode(final String node) throws PersistenceException {
    return inner.forNode(node);
  }

  @Override
  public long laneId(final String nodeUri, final String laneName) throws PersistenceException {
    return inner.laneId(nodeUri, laneName);
  }

  @Override
  public ByteBuffer getValue(final long laneId, final ByteBuffer valueBuffer) throws PersistenceException {
    return inner.getValue(laneId, valueBuffer);
  }

  @Override
  public MapIterator getMap(final long laneId) throws PersistenceException {
    return inner.getMap(laneId);
  }

  @Override
  public Batch createBatch() throws PersistenceException {
    return inner.createBatch();
  }
}
