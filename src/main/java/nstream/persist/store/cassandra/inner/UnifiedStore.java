package nstream.persist.store.cassandra.inner;

import nstream.persist.api.cache.PersistenceApi;
import nstream.persist.api.kv.KvStoreApi;

/**
 * A single store that serves the host both as a {@link KvStoreApi} and as a {@link PersistenceApi}.
 */
interface UnifiedStore extends KvStoreApi, PersistenceApi {

  /**
   * Wraps this store so that closing it also closes {@code after}.
   */
  default UnifiedStore closeAfter(AutoCloseable after) {
    return new CloseAfter(this, after);
  }

}
