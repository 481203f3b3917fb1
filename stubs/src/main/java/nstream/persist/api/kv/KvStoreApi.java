// Stand-in for the host's KvStoreApi (the host can't be had here).
package nstream.persist.api.kv;

import java.nio.ByteBuffer;

import nstream.persist.api.PersistenceException;
import nstream.persist.api.StoreResource;

public interface KvStoreApi extends StoreResource {

  long laneId(String nodeUri, String laneName) throws PersistenceException;

  /**
   * Returns the buffer holding the stored bytes, or null if nothing is stored.
   */
  ByteBuffer getValue(long laneId, ByteBuffer valueBuffer) throws PersistenceException;

  MapIterator getMap(long laneId) throws PersistenceException;

  Batch createBatch() throws PersistenceException;

}
