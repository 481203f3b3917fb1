package nstream.persist.store.cassandra.inner;

import java.nio.ByteBuffer;
import java.util.concurrent.CompletionStage;

import nstream.persist.api.PersistenceException;
import nstream.persist.api.kv.MapIterator;

/**
 * Object responsible for performing direct operations against the Cassandra tables
 * storing node/lane tuples and values/map/queues.
 */
interface DirectStore {

    /**
     * Obtain the internally assigned ID of the lane <code>laneName</code>.
     *
     * @param laneName name of the lane.
     * @return internal backing store ID for {@code laneName}
     * @throws PersistenceException
     */
    long laneId(String laneName) throws PersistenceException;

    /**
     * Read the stored value of {@code laneId}.
     * @param laneId internally assigned lane ID
     * @param valueBuffer buffer into which the bytes encoding the value may be read
     * @return buffer containing the bytes encoding the value
     * @throws PersistenceException
     */
    ByteBuffer getValue(long laneId, ByteBuffer valueBuffer) throws PersistenceException;

    /**
     * Asynchronously store the value as the value of {@code laneId}.
     *
     * @param laneId       internally assigned lane ID
     * @param valueBuffer  buffer storing bytes encoding the value
     * @return {@code CompletionStage} of the result of performing this operation
     * @throws PersistenceException
     */
    CompletionStage<Boolean> putValueAsync(long laneId, ByteBuffer valueBuffer) throws PersistenceException;

    /**
     * Obtain a cursor over the key-value pairs of the map of the lane with the internal id of {@code laneId}.
     *
     * @param laneId internal id of the map lane
     * @return cursor over the entries of the map
     * @throws PersistenceException
     */
    MapIterator getMap(long laneId) throws PersistenceException;

    /**
     * Asynchronously clear the contents of the map belonging to lane {@code laneId}.
     *
     * @param laneId internally assigned lane ID
     * @return a {@link CompletionStage} instance that will complete when operation is finished
     * @throws PersistenceException
     */
    CompletionStage<Boolean> clearMapAsync(long laneId) throws PersistenceException;

    /**
     * Asynchronously remove entries with key buffers matching {@code keyBuffer} from the map belonging
     * to the lane with ID {@code laneId}.
     *
     * @param laneId internally assigned lane ID
     * @param keyBuffer contents of serialized form of a key that uniquely identifies a single element in the map
     * @return a {@link CompletionStage} instance that will complete when operation is finished
     * @throws PersistenceException
     */
    CompletionStage<Boolean> removeMapAsync(long laneId, ByteBuffer keyBuffer) throws PersistenceException;

    /**
     * Asynchronously add a new element to the map.
     *
     * @param laneId internally assigned lane ID
     * @param keyBuffer contents of serialized form of a key that uniquely identifies the added element
     * @param valueBuffer serialized contents of the value of the added element
     * @return a {@link CompletionStage} instance that will complete when operation is finished
     * @throws PersistenceException
     */
    CompletionStage<Boolean> putMapAsync(long laneId, ByteBuffer keyBuffer, ByteBuffer valueBuffer)
        throws PersistenceException;

    /**
     * Time to wait for pending write operations of a lane to complete when the lane is closed.
     *
     * @return timeout in milliseconds for waiting for pending write operations to complete
     */
    long laneCloseTimeoutMs();

}
