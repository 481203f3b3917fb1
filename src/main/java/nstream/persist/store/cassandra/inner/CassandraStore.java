package nstream.persist.store.cassandra.inner;

import com.fasterxml.uuid.Generators;
import com.fasterxml.uuid.impl.TimeBasedEpochGenerator;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicLongFieldUpdater;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import nstream.persist.api.PersistenceException;
import nstream.persist.api.cache.NodePersistenceApi;
import nstream.persist.api.kv.Batch;
import nstream.persist.api.kv.MapIterator;

/**
 * A {@link UnifiedStore} that is backed by <a href="https://cassandra.apache.org">Apache Cassandra</a>.
 *
 * Each lane is identified locally by a {@code long} internal ID, handed out from a counter, which maps to the
 * UUIDs of its node and lane in the database.
 */
class CassandraStore implements UnifiedStore {
    /**
     * Generates time-ordered (epoch-based) UUIDs for new node and lane rows. The random bits come
     * from a SecureRandom, so two stores creating the same name at once do not produce the same
     * ID.
     */
    private final TimeBasedEpochGenerator uuidGenerator;
    /**
     * Each IdStore is replaced and never changed in place. Writers build a new one with insertNode
     * or insertLane and swap it in through NODES, while readers just read this volatile field.
     */
    private volatile IdStore nodes;
    /**
     * The source of internal lane IDs. It is only advanced through COUNTER, so every addLaneRecord
     * call gets a distinct value starting from 0. These IDs mean nothing outside this instance.
     */
    private volatile long counter;
    private CassandraOperations queries;
    private final int bufferSize;
    private final long laneCloseTimeoutMs;

    CassandraStore(CassandraOperations queries, int bufferSize, long laneCloseTimeoutMs) {
        this.bufferSize = bufferSize;
        nodes = new IdStore();
        uuidGenerator = Generators.timeBasedEpochGenerator(new SecureRandom());
        this.queries = queries;
        this.laneCloseTimeoutMs = laneCloseTimeoutMs;
    }

    @Override
    public void close() throws PersistenceException {
        try {
            // The field is cleared in the finally block even if the client's close throws, so a
            // second close call does nothing.
            if(queries != null) {
                queries.close();
            }
        } catch (Exception ex) {
            throw new PersistenceException("Failed to close Cassandra client.", ex);
        } finally {
            queries = null;
        }
    }

    /**
     * Returns the ID for {@code node}.
     *
     * Attempts to load the existing node ID and if it does not exist, create a new ID and insert it, allowing for
     * concurrent updates.
     */
    private UUID getOrAddNode(String node) throws PersistenceException {
        // Load first and insert only on a miss. insertNodeId returns false when a row already
        // exists, so an instance that loses the race re-reads and adopts the winner's ID. All
        // instances therefore agree on one UUID per node.
        Optional<UUID> existing = queries.tryLoadNodeId(node);
        if (existing.isPresent()) {
            return existing.get();
        } else {
            UUID newId = uuidGenerator.generate();
            boolean inserted = queries.insertNodeId(node, newId);
            if(inserted) {
                // successfully created node ID and it did not already exist
                return newId;
            } else {
                // the node ID was created by someone else between our first check and this check,
                // but we know that it exists now so we can attempt to load it again

                Optional<UUID> newExisting = queries.tryLoadNodeId(node);
                if (newExisting.isEmpty()) {
                    // the insert failed but no node ID is present either
                    throw new PersistenceException("Insertion of node ID failed but no existing node ID was returned.");
                } else {
                    return newExisting.get();
                }
            }
        }
    }

    /**
     * Returns the node record for {@code node} if it exists in the database or creates and inserts a new one.
     */
    private NodeRecord getNodeRecord(String node) throws PersistenceException {
        // Only the local cache is checked here, so a cached node costs no database round trip.
        IdStore nodes = NODES.get(this);
        NodeRecord record = nodes.getNode(node);
        if(record != null) {
            // the node already exists in the cache
            return record;
        }
        // the node does not exist in the cache
        UUID newId = getOrAddNode(node);
        IdStore oldNodes;
        IdStore newNodes;
        // Retry against the latest snapshot until the swap succeeds. Otherwise a node or lane
        // added concurrently by another thread would be dropped from the cache.
        do {
            oldNodes = NODES.get(this);
            newNodes = oldNodes.insertNode(node, newId);
        } while (!NODES.compareAndSet(this, oldNodes, newNodes));
        return newNodes.getNode(node);
    }

    /**
     * Returns the internal ID for {@code node} and {@code laneName} if it exists in the database or creates and inserts
     * a new one.
     *
     * Allows for the lane ID to be created concurrently as per {@link #getOrAddNode(String)}
     */
    private long addLaneRecord(NodeRecord record, String laneName) throws PersistenceException {
        // see getOrAddNode for specific documentation about creating an ID and inserting it into the database
        Optional<UUID> existing = queries.tryLoadLaneId(record.getId(), laneName);
        UUID id;
        if(existing.isPresent()) {
            id = existing.get();
        } else {
            UUID newId = uuidGenerator.generate();
            boolean inserted = queries.insertLaneId(record.getId(), laneName, newId);
            if(inserted) {
                id = newId;
            } else {
                Optional<UUID> newExisting = queries.tryLoadLaneId(record.getId(), laneName);
                if (newExisting.isEmpty()) {
                    throw new PersistenceException("Insertion of node ID failed but no existing node ID was returned.");
                } else {
                    id = newExisting.get();
                }
            }
        }
        // create record in internal representation
        long internalId = COUNTER.getAndIncrement(this);
        IdStore oldNodes;
        IdStore newNodes;
        do {
            oldNodes = NODES.get(this);
            newNodes = oldNodes.insertLane(record.getName(), laneName, id, internalId);
        } while(!NODES.compareAndSet(this, oldNodes, newNodes));
        return internalId;
    }

    /**
     * The node must be resolved first because lane rows are keyed by the node's UUID.
     */
    @Override
    public long laneId(String nodeUri, String laneName) throws PersistenceException {
        // make sure that the node is persisted and get node ID record
        NodeRecord node = getNodeRecord(nodeUri);

        // create a new lane if needed
        Optional<LaneRecord> laneRecord = node.getLane(laneName);
        if (laneRecord.isPresent()) {
            return laneRecord.get().getInternalId();
        } else {
            return addLaneRecord(node, laneName);
        }
    }

    @Override
    public ByteBuffer getValue(long laneId, ByteBuffer valueBuffer) throws PersistenceException {
        // An internal ID not handed out by laneId throws, rather than returning an empty result. A
        // lane with no stored value returns null.
        LaneKey id = nodes.getLaneId(laneId);
        if (id == null) {
            throw new PersistenceException(String.format("Invalid lane ID: %d", laneId));
        } else {
            return queries.tryLoadValue(id).orElse(null);
        }
    }

    @Override
    public MapIterator getMap(long laneId) throws PersistenceException {
        // retrieve lane
        LaneKey id = nodes.getLaneId(laneId);
        if (id == null) {
            throw new PersistenceException(String.format("Invalid lane ID: %d", laneId));
        } else {
            // start iteration
            return queries.loadMap(id);
        }
    }

    @Override
    public Batch createBatch() {
        // The writer calls back into the package-private put, clear and remove methods below,
        // buffering up to bufferSize bytes.
        return new CassandraWriter(this, bufferSize);
    }

    /**
     * Writes a single value for the lane to this Cassandra store.
     */
    Deferred putValue(long laneId, ByteBuffer value) throws PersistenceException {
        LaneKey id = nodes.getLaneId(laneId);
        if (id == null) {
            throw new PersistenceException(String.format("Invalid lane ID: %d", laneId));
        } else {
            return queries.putValue(id, value);
        }
    }

    CompletionStage<Boolean> putValueAsync(long laneId, ByteBuffer value) throws PersistenceException {
        LaneKey id = nodes.getLaneId(laneId);
        if (id == null) {
            throw new PersistenceException(String.format("Invalid lane ID: %d", laneId));
        } else {
            return queries.putValueAsync(id, value);
        }
    }

    /**
     * Writes a single map entry for the lane to this Cassandra store.
     */
    Deferred putMap(long laneId, ByteBuffer key, ByteBuffer value) throws PersistenceException {
        LaneKey id = nodes.getLaneId(laneId);
        if (id == null) {
            throw new PersistenceException(String.format("Invalid lane ID: %d", laneId));
        } else {
            return queries.putMap(id, key, value);
        }
    }

    /**
     * Clears the map of the lane in this Cassandra store.
     */
    Deferred clearMap(long laneId) throws PersistenceException {
        LaneKey id = nodes.getLaneId(laneId);
        if (id == null) {
            throw new PersistenceException(String.format("Invalid lane ID: %d", laneId));
        } else {
            return queries.clearMap(id);
        }
    }

    CompletionStage<Boolean> clearMapAsync(long laneId) throws PersistenceException {
        LaneKey id = nodes.getLaneId(laneId);
        if (id == null) {
            throw new PersistenceException(String.format("Invalid lane ID: %d", laneId));
        } else {
            return queries.clearMapAsync(id);
        }
    }

    /**
     * Removes a single map entry of the lane from this Cassandra store.
     */
    Deferred removeMap(long laneId, ByteBuffer key) throws PersistenceException {
        LaneKey id = nodes.getLaneId(laneId);
        if (id == null) {
            throw new PersistenceException(String.format("Invalid lane ID: %d", laneId));
        } else {
            return queries.removeMap(id, key);
        }
    }

    CompletionStage<Boolean> putMapAsync(long laneId, ByteBuffer key, ByteBuffer value) throws PersistenceException {
        LaneKey id = nodes.getLaneId(laneId);
        if (id == null) {
            throw new PersistenceException(String.format("Invalid lane ID: %d", laneId));
        } else {
            return queries.putMapAsync(id, key, value);
        }
    }

    CompletionStage<Boolean> removeMapAsync(long laneId, ByteBuffer key) throws PersistenceException {
        LaneKey id = nodes.getLaneId(laneId);
        if (id == null) {
            throw new PersistenceException(String.format("Invalid lane ID: %d", laneId));
        } else {
            return queries.removeMapAsync(id, key);
        }
    }

    /**
     * A field updater needs a volatile long field with exactly this name. Renaming or retyping the
     * counter field fails when the class is initialized.
     */
    private static final AtomicLongFieldUpdater<CassandraStore> COUNTER =
            AtomicLongFieldUpdater.newUpdater(CassandraStore.class, "counter");

    /**
     * The updater requires nodes to stay a volatile field of type IdStore.
     */
    private static final AtomicReferenceFieldUpdater<CassandraStore, IdStore> NODES =
            AtomicReferenceFieldUpdater.newUpdater(CassandraStore.class, IdStore.class, "nodes");

    /**
     * Adapts this unified store to the view of a single node.
     */
    @Override
    public NodePersistenceApi forNode(String node) {
        // A null node is rejected here, so the node view never carries a null name.
        if(node == null) {
            throw new IllegalArgumentException("Node name must be non-null.");
        } else {
            return new CassandraNodeStore(this, node);
        }
    }

    /**
     * Milliseconds. The default is 5000 when the configuration omits it.
     */
    public long laneCloseTimeoutMs() {
        return laneCloseTimeoutMs;
    }
}
