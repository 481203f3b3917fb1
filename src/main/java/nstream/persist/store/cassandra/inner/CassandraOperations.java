/*
 * Declares the storage operations for the Cassandra store: looking up and inserting node and lane
 * ids by name, and loading and writing lane values and map entries addressed by LaneKey. Writes
 * come in two forms, returning either a Deferred or a CompletionStage of Boolean.
 */
package nstream.persist.store.cassandra.inner;

import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletionStage;

import nstream.persist.api.PersistenceException;
import nstream.persist.api.StoreResource;
import nstream.persist.api.kv.MapIterator;

interface CassandraOperations extends StoreResource {

    Optional<UUID> tryLoadNodeId(String nodeName) throws PersistenceException;

    boolean insertNodeId(String nodeName, UUID nodeId) throws PersistenceException;

    boolean insertLaneId(UUID nodeId, String laneName, UUID laneId) throws PersistenceException;

    Optional<UUID> tryLoadLaneId(UUID nodeId, String laneName) throws PersistenceException;

    Optional<ByteBuffer> tryLoadValue(LaneKey key) throws PersistenceException;

    /**
     * Map contents come back as a MapIterator, the same type that CassandraMap.load walks entry by
     * entry.
     */
    MapIterator loadMap(LaneKey key) throws PersistenceException;

    Deferred putValue(LaneKey key, ByteBuffer value) throws PersistenceException;

    CompletionStage<Boolean> putValueAsync(LaneKey key, ByteBuffer value) throws PersistenceException;

    Deferred putMap(LaneKey key, ByteBuffer mapKey, ByteBuffer value) throws PersistenceException;

    Deferred removeMap(LaneKey key, ByteBuffer mapKey) throws PersistenceException;

    /**
     * Clearing addresses the whole map of a lane, with no map key.
     */
    Deferred clearMap(LaneKey key) throws PersistenceException;

    CompletionStage<Boolean> clearMapAsync(LaneKey key) throws PersistenceException;

    CompletionStage<Boolean> putMapAsync(LaneKey key, ByteBuffer mapKey, ByteBuffer value) throws PersistenceException;

    CompletionStage<Boolean> removeMapAsync(LaneKey key, ByteBuffer mapKey) throws PersistenceException;


}
