/*
 * Binds one node name to a shared CassandraStore and opens value and map stores for that node's
 * lanes. Lane stores call back into it as a DirectStore: laneId adds the node name to resolve an
 * id, and every other call forwards with that id unchanged.
 */
package nstream.persist.store.cassandra.inner;

import java.nio.ByteBuffer;
import java.util.concurrent.CompletionStage;

import nstream.persist.api.PersistenceException;
import nstream.persist.api.cache.MapBackingStore;
import nstream.persist.api.cache.NodePersistenceApi;
import nstream.persist.api.cache.ValueBackingStore;
import nstream.persist.api.kv.MapIterator;

final class CassandraNodeStore implements NodePersistenceApi, DirectStore {

    /**
     * Not final because close sets it to null; close does not close the shared store itself.
     */
    private CassandraStore store;
    
    private final String node;


    CassandraNodeStore(CassandraStore store, String node) {
        this.store = store;
        this.node = node;
    }

    @Override
    public void close() {
        this.store = null;
    }

    /**
     * Null lane names are rejected; each call returns a new store with no caching, so two opens of
     * one lane do not share contents.
     */
    @Override
    public ValueBackingStore openValueStore(String lane) {
        if (lane == null) {
            throw new IllegalArgumentException("Lane name must be non-null.");
        } else {
            return new CassandraValue(lane, this);
        }
    }

    @Override
    public MapBackingStore openMapStore(String lane) {
        if (lane == null) {
            throw new IllegalArgumentException("Lane name must be non-null.");
        } else {
            return new CassandraMap(lane, this);
        }
    }

    public long laneId(String laneName)throws PersistenceException {
        return store.laneId(node, laneName);
    }

    public ByteBuffer getValue(long laneId, ByteBuffer valueBuffer)throws PersistenceException {
        return store.getValue(laneId, valueBuffer);
    }

    public CompletionStage<Boolean> putValueAsync(long laneId, ByteBuffer value)throws PersistenceException {
        return store.putValueAsync(laneId, value);
    }

    public MapIterator getMap(long laneId)throws PersistenceException {
        return store.getMap(laneId);
    }

    public CompletionStage<Boolean> clearMapAsync(long laneId)throws PersistenceException {
        return store.clearMapAsync(laneId);
    }

    public CompletionStage<Boolean> removeMapAsync(long laneId, ByteBuffer key)throws PersistenceException {
        return store.removeMapAsync(laneId, key);
    }

    public CompletionStage<Boolean> putMapAsync(long laneId, ByteBuffer key, ByteBuffer value) throws PersistenceException{
        return store.putMapAsync(laneId, key, value);
    }

    /**
     * CassandraMap.close uses this as the limit on waiting for a lane's pending writes.
     */
    public long laneCloseTimeoutMs() {
        return store.laneCloseTimeoutMs();
    }
}
