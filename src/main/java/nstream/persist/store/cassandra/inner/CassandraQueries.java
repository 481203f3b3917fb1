/*
 * Runs the persistence store's Cassandra reads and writes through one shared CqlSession, preparing
 * every statement once in the constructor with a consistency level chosen per kind of work. Node
 * and lane names are turned into UUIDs by lookups and conditional inserts, and those UUIDs are
 * then bound into every value-lane and map-lane query. Reads return the first row or a result set.
 * Writes come in two forms: a Deferred that holds an already bound statement and runs it later, or
 * an Async variant that starts at once and yields a CompletionStage. Any DriverException is
 * rethrown as PersistenceException.
 */
package nstream.persist.store.cassandra.inner;

import com.datastax.oss.driver.api.core.CqlIdentifier;
import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.DefaultConsistencyLevel;
import com.datastax.oss.driver.api.core.DriverException;
import com.datastax.oss.driver.api.core.cql.AsyncResultSet;
import com.datastax.oss.driver.api.core.cql.BoundStatement;
import com.datastax.oss.driver.api.core.cql.PreparedStatement;
import com.datastax.oss.driver.api.core.cql.ResultSet;
import com.datastax.oss.driver.api.core.cql.Row;
import com.datastax.oss.driver.api.core.cql.SimpleStatement;
import com.datastax.oss.driver.api.querybuilder.QueryBuilder;

import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletionStage;

import nstream.persist.api.PersistenceException;

final class CassandraQueries implements CassandraOperations {

  /**
   * Not final because close sets it to null, and every query method reads it at call time.
   */
  private CqlSession session;

  /**
   * Each prepared statement is built once against the session, so later calls only bind values,
   * whose order must match the column order of the builder that made them.
   */
  private final PreparedStatement insertValue;
  private final PreparedStatement insertMap;

  private final PreparedStatement removeMap;

  private final PreparedStatement clearMap;

  private final PreparedStatement selectNodeId;
  private final PreparedStatement selectLaneId;
  private final PreparedStatement insertNodeId;
  private final PreparedStatement insertLaneId;

  private final PreparedStatement selectValue;
  private final PreparedStatement selectMap;

  /**
   * Binds node id, lane id and content in that order, which putValue and putValueAsync follow; a
   * CQL insert is an upsert, so a second write for the same lane replaces the stored content.
   */
  private static SimpleStatement createInsertValue(CqlIdentifier keyspace,
                                                   DefaultConsistencyLevel updateConsistency) {
    return QueryBuilder.insertInto(keyspace, SchemaConstants.VALUE_LANES_TABLE)
        .value(SchemaConstants.NODE_ID_FIELD, QueryBuilder.bindMarker())
        .value(SchemaConstants.LANE_ID_FIELD, QueryBuilder.bindMarker())
        .value(SchemaConstants.CONTENT_FIELD, QueryBuilder.bindMarker())
        .build()
        .setConsistencyLevel(updateConsistency);
  }

  /**
   * One row per map entry, bound as node id, lane id, key, value, which is the order putMap and
   * putMapAsync use.
   */
  private static SimpleStatement createInsertMap(CqlIdentifier keyspace,
                                                 DefaultConsistencyLevel updateConsistency) {
    return QueryBuilder.insertInto(keyspace, SchemaConstants.MAP_LANES_TABLE)
        .value(SchemaConstants.NODE_ID_FIELD, QueryBuilder.bindMarker())
        .value(SchemaConstants.LANE_ID_FIELD, QueryBuilder.bindMarker())
        .value(SchemaConstants.MAP_KEY_FIELD, QueryBuilder.bindMarker())
        .value(SchemaConstants.MAP_VALUE_FIELD, QueryBuilder.bindMarker())
        .build()
        .setConsistencyLevel(updateConsistency);
  }

  /**
   * Deletes the row matching all three bound columns, so it touches a single entry of one lane's
   * map.
   */
  private static SimpleStatement createRemoveMap(CqlIdentifier keyspace,
                                                 DefaultConsistencyLevel updateConsistency) {
    return QueryBuilder.deleteFrom(keyspace, SchemaConstants.MAP_LANES_TABLE)
        .whereColumn(SchemaConstants.NODE_ID_FIELD).isEqualTo(QueryBuilder.bindMarker())
        .whereColumn(SchemaConstants.LANE_ID_FIELD).isEqualTo(QueryBuilder.bindMarker())
        .whereColumn(SchemaConstants.MAP_KEY_FIELD).isEqualTo(QueryBuilder.bindMarker())
        .build()
        .setConsistencyLevel(updateConsistency);
  }

  /**
   * Restricts only node id and lane id, so every map row stored for that lane is removed in one
   * statement.
   */
  private static SimpleStatement createClearMap(CqlIdentifier keyspace,
                                                DefaultConsistencyLevel updateConsistency) {
    return QueryBuilder.deleteFrom(keyspace, SchemaConstants.MAP_LANES_TABLE)
        .whereColumn(SchemaConstants.NODE_ID_FIELD).isEqualTo(QueryBuilder.bindMarker())
        .whereColumn(SchemaConstants.LANE_ID_FIELD).isEqualTo(QueryBuilder.bindMarker())
        .build()
        .setConsistencyLevel(updateConsistency);
  }

  /**
   * Each prepare call goes to the cluster, so construction needs a live session, and a prepare
   * failure propagates out of the constructor. Updates use the update consistency, id lookups and
   * id inserts use their own two levels, and value and map reads use the read consistency.
   */
  CassandraQueries(CqlSession session,
                   CqlIdentifier keyspace,
                   ConsistencyConfiguration consistency) {
    this.session = session;

    this.insertValue = this.session.prepare(createInsertValue(keyspace, consistency.getUpdateConsistency()));
    this.insertMap = this.session.prepare(createInsertMap(keyspace, consistency.getUpdateConsistency()));
    this.removeMap = this.session.prepare(createRemoveMap(keyspace, consistency.getUpdateConsistency()));
    this.clearMap = this.session.prepare(createClearMap(keyspace, consistency.getUpdateConsistency()));

    this.selectNodeId = this.session.prepare(selectNodeIdStatement(keyspace, consistency.getIdReadConsistency()));
    this.selectLaneId = this.session.prepare(selectLaneIdStatement(keyspace, consistency.getIdReadConsistency()));
    this.insertNodeId = this.session.prepare(insertNodeIdStatement(keyspace, consistency.getIdUpdateConsistency()));
    this.insertLaneId = this.session.prepare(insertLaneIdStatement(keyspace, consistency.getIdUpdateConsistency()));

    this.selectValue = this.session.prepare(selectValueStatement(keyspace, consistency.getReadConsistency()));
    this.selectMap = this.session.prepare(selectMapStatement(keyspace, consistency.getReadConsistency()));

  }

  /**
   * The finally block clears the session even when closing throws, so a later close skips the
   * close call instead of repeating it.
   */
  @Override
  public void close() throws PersistenceException {
    try {
      if (this.session != null) {
        this.session.close();
      }
    } catch (Exception ex) {
      throw new PersistenceException("Failed to close Cassandra client.", ex);
    } finally {
      this.session = null;
    }
  }

  /**
   * Looks up the UUID stored for a node name; tryLoadNodeId binds the name as the only marker.
   */
  private static SimpleStatement selectNodeIdStatement(CqlIdentifier keyspace,
                                                       DefaultConsistencyLevel consistencyLevel) {
    return QueryBuilder.selectFrom(keyspace, SchemaConstants.NODE_IDS_TABLE)
        .column(SchemaConstants.NODE_ID_FIELD)
        .whereColumn(SchemaConstants.NODE_NAME_FIELD).isEqualTo(QueryBuilder.bindMarker())
        .build()
        .setConsistencyLevel(consistencyLevel);
  }

  /**
   * Lane ids are keyed by the owning node id plus the lane name, so the same lane name under two
   * nodes resolves to two separate rows.
   */
  private static SimpleStatement selectLaneIdStatement(CqlIdentifier keyspace,
                                                       DefaultConsistencyLevel consistencyLevel) {
    return QueryBuilder.selectFrom(keyspace, SchemaConstants.LANE_IDS_TABLE)
        .column(SchemaConstants.LANE_ID_FIELD)
        .whereColumn(SchemaConstants.NODE_ID_FIELD).isEqualTo(QueryBuilder.bindMarker())
        .whereColumn(SchemaConstants.LANE_NAME_FIELD).isEqualTo(QueryBuilder.bindMarker())
        .build()
        .setConsistencyLevel(consistencyLevel);
  }

  /**
   * IF NOT EXISTS makes this a lightweight transaction, and its result row carries the applied
   * flag as its first column, which insertNodeId reads.
   */
  private static SimpleStatement insertNodeIdStatement(CqlIdentifier keyspace,
                                                       DefaultConsistencyLevel consistencyLevel) {
    return QueryBuilder.insertInto(keyspace, SchemaConstants.NODE_IDS_TABLE)
        .value(SchemaConstants.NODE_NAME_FIELD, QueryBuilder.bindMarker())
        .value(SchemaConstants.NODE_ID_FIELD, QueryBuilder.bindMarker())
        .ifNotExists()
        .build()
        .setConsistencyLevel(consistencyLevel);
  }

  /**
   * Same conditional insert for lanes, bound as node id, lane name, new lane id.
   */
  private static SimpleStatement insertLaneIdStatement(CqlIdentifier keyspace,
                                                       DefaultConsistencyLevel consistencyLevel) {
    return QueryBuilder.insertInto(keyspace, SchemaConstants.LANE_IDS_TABLE)
        .value(SchemaConstants.NODE_ID_FIELD, QueryBuilder.bindMarker())
        .value(SchemaConstants.LANE_NAME_FIELD, QueryBuilder.bindMarker())
        .value(SchemaConstants.LANE_ID_FIELD, QueryBuilder.bindMarker())
        .ifNotExists()
        .build()
        .setConsistencyLevel(consistencyLevel);
  }


  /**
   * Reads the single content column of a value lane, keyed by node id and lane id.
   */
  private static SimpleStatement selectValueStatement(CqlIdentifier keyspace,
                                                      DefaultConsistencyLevel consistencyLevel) {
    return QueryBuilder.selectFrom(keyspace, SchemaConstants.VALUE_LANES_TABLE)
        .column(SchemaConstants.CONTENT_FIELD)
        .whereColumn(SchemaConstants.NODE_ID_FIELD).isEqualTo(QueryBuilder.bindMarker())
        .whereColumn(SchemaConstants.LANE_ID_FIELD).isEqualTo(QueryBuilder.bindMarker())
        .build()
        .setConsistencyLevel(consistencyLevel);
  }

  /**
   * Selects key and value columns for every entry of one lane; the rows are passed unchanged to
   * ResultSetMapIterator.
   */
  private static SimpleStatement selectMapStatement(CqlIdentifier keyspace,
                                                    DefaultConsistencyLevel consistencyLevel) {
    return QueryBuilder.selectFrom(keyspace, SchemaConstants.MAP_LANES_TABLE)
        .column(SchemaConstants.MAP_KEY_FIELD)
        .column(SchemaConstants.MAP_VALUE_FIELD)
        .whereColumn(SchemaConstants.NODE_ID_FIELD).isEqualTo(QueryBuilder.bindMarker())
        .whereColumn(SchemaConstants.LANE_ID_FIELD).isEqualTo(QueryBuilder.bindMarker())
        .build()
        .setConsistencyLevel(consistencyLevel);
  }

  /**
   * Only the first row is read through one(), which returns null when the query matched nothing.
   */
  @Override
  public Optional<UUID> tryLoadNodeId(String node) throws PersistenceException {
    final BoundStatement selectQuery = this.selectNodeId.bind(node);

    final Row queryResult;
    try {
      queryResult = this.session.execute(selectQuery).one();
    } catch (DriverException ex) {
      throw new PersistenceException("Failed to load node ID from Cassandra.", ex);
    }

    if (queryResult == null) {
      return Optional.empty();
    }
    // Empty both when no row exists and when the stored id column is null.
    return Optional.ofNullable(queryResult.getUuid(0));
  }

  /**
   * Returns true only when this call created the mapping; false means a mapping was already
   * present and newId was not stored, so the stored id has to be read back with tryLoadNodeId.
   */
  @Override
  public boolean insertNodeId(String node, UUID newId) throws PersistenceException {
    final BoundStatement insertStatement = this.insertNodeId.bind(node, newId);

    final Row result;
    try {
      result = this.session.execute(insertStatement).one();
    } catch (DriverException ex) {
      throw new PersistenceException("Failed to insert node ID into Cassandra.", ex);
    }

    // With no result row the insert is reported as not applied.
    if (result == null) {
      return false;
    }
    return result.getBoolean(0);
  }

  /**
   * Same conditional-insert contract as insertNodeId, scoped to one node id; the flag in column 0
   * tells whether newId was stored.
   */
  @Override
  public boolean insertLaneId(UUID nodeId, String laneName, UUID newId) throws PersistenceException {
    final BoundStatement insertStatement = this.insertLaneId.bind(nodeId, laneName, newId);

    final Row result;
    try {
      result = this.session.execute(insertStatement).one();
    } catch (DriverException ex) {
      throw new PersistenceException("Failed to insert lane ID into Cassandra.", ex);
    }

    if (result == null) {
      return false;
    }
    return result.getBoolean(0);
  }

  /**
   * Mirrors tryLoadNodeId, with the node id and lane name both bound as keys.
   */
  @Override
  public Optional<UUID> tryLoadLaneId(UUID nodeId, String laneName) throws PersistenceException {
    final BoundStatement selectQuery = this.selectLaneId.bind(nodeId, laneName);

    final Row queryResult;
    try {
      queryResult = this.session.execute(selectQuery).one();

    } catch (DriverException ex) {
      throw new PersistenceException("Failed to load lane ID from Cassandra.", ex);
    }

    if (queryResult == null) {
      return Optional.empty();
    }
    return Optional.ofNullable(queryResult.getUuid(0));
  }

  /**
   * Empty when the lane has no row or when its content column is null; otherwise the first
   * column's buffer is returned.
   */
  @Override
  public Optional<ByteBuffer> tryLoadValue(LaneKey id) throws PersistenceException {
    final BoundStatement select = this.selectValue.bind(id.getNodeId(), id.getLaneId());

    final Row queryResult;
    try {
      queryResult = this.session.execute(select).one();
    } catch (DriverException ex) {
      throw new PersistenceException(String.format(
          "Failed to read value for %s from Cassandra.", id), ex);
    }
    // Query returned nothing
    if (queryResult == null) {
      return Optional.empty();
    }
    return Optional.ofNullable(queryResult.getByteBuffer(0));
  }

  /**
   * Only the initial execute is covered by the catch; the returned ResultSet may fetch further
   * pages from the cluster while ResultSetMapIterator walks it.
   */
  @Override
  public ResultSetMapIterator loadMap(LaneKey id) throws PersistenceException {
    final BoundStatement select = this.selectMap.bind(id.getNodeId(), id.getLaneId());
    final ResultSet queryResult;
    try {
      queryResult = this.session.execute(select);
    } catch (DriverException ex) {
      throw new PersistenceException(String.format(
          "Failed to read map for %s from Cassandra.", id), ex);
    }
    return new ResultSetMapIterator(queryResult);
  }

  /**
   * Binding happens now, so an argument the statement rejects fails at this call as
   * PersistenceException, while the write itself waits until the Deferred is run. Each run
   * executes the same bound statement again.
   */
  @Override
  public Deferred putValue(LaneKey id, ByteBuffer value) throws PersistenceException {
    final BoundStatement statement;
    try {
      statement = this.insertValue.bind(id.getNodeId(), id.getLaneId(), value);
    } catch (IllegalArgumentException ex) {
      throw new PersistenceException("Failed to bind values to insertion statement.", ex);
    }
    return () -> {
      try {
        session.execute(statement);
      } catch (DriverException ex) {
        throw new PersistenceException("Failed to perform insertion.", ex);
      }
    };
  }

  /**
   * Starts the write at once; a DriverException thrown while submitting is wrapped here, but
   * failures during execution complete the returned stage exceptionally instead. For this
   * unconditional insert wasApplied is true on success.
   */
  @Override
  public CompletionStage<Boolean> putValueAsync(LaneKey id, ByteBuffer value) throws PersistenceException {

    final BoundStatement statement;
    try {
      statement = this.insertValue.bind(id.getNodeId(), id.getLaneId(), value);
    } catch (IllegalArgumentException ex) {
      throw new PersistenceException("Failed to bind values to insertion statement.", ex);
    }
    try {
      return session.executeAsync(statement).thenApply(AsyncResultSet::wasApplied);
    } catch (DriverException ex) {
      throw new PersistenceException("Failed to perform insertion.", ex);
    }
  }

  /**
   * Deferred single-entry map write; the bound key and value are captured in the closure and
   * written only when it is run.
   */
  @Override
  public Deferred putMap(LaneKey id, ByteBuffer key, ByteBuffer value) throws PersistenceException {
    final BoundStatement statement;
    try {
      statement = this.insertMap.bind(id.getNodeId(), id.getLaneId(), key, value);
    } catch (IllegalArgumentException ex) {
      throw new PersistenceException("Failed to bind values to insertion statement.", ex);
    }
    return () -> {
      try {
        session.execute(statement);
      } catch (DriverException ex) {
        throw new PersistenceException("Failed to perform insertion.", ex);
      }
    };
  }

  /**
   * Deferred delete of one map entry, following the same bind-now, execute-later split as putMap.
   */
  @Override
  public Deferred removeMap(LaneKey id, ByteBuffer key) throws PersistenceException {
    final BoundStatement statement;
    try {
      statement = this.removeMap.bind(id.getNodeId(), id.getLaneId(), key);
    } catch (IllegalArgumentException ex) {
      throw new PersistenceException("Failed to bind values to insertion statement.", ex);
    }
    return () -> {
      try {
        session.execute(statement);
      } catch (DriverException ex) {
        throw new PersistenceException("Failed to perform insertion.", ex);
      }
    };
  }

  /**
   * Deferred removal of a lane's entire map, binding only node id and lane id.
   */
  @Override
  public Deferred clearMap(LaneKey id) throws PersistenceException {
    final BoundStatement statement;
    try {
      statement = this.clearMap.bind(id.getNodeId(), id.getLaneId());
    } catch (IllegalArgumentException ex) {
      throw new PersistenceException("Failed to bind values to insertion statement.", ex);
    }
    return () -> {
      try {
        session.execute(statement);
      } catch (DriverException ex) {
        throw new PersistenceException("Failed to perform insertion.", ex);
      }
    };
  }

  /**
   * Asynchronous form of clearMap; submission errors are wrapped here, execution errors arrive
   * through the returned stage.
   */
  @Override
  public CompletionStage<Boolean> clearMapAsync(LaneKey id) throws PersistenceException {

    final BoundStatement statement;
    try {
      statement = this.clearMap.bind(id.getNodeId(), id.getLaneId());
    } catch (IllegalArgumentException ex) {
      throw new PersistenceException("Failed to bind values to insertion statement.", ex);
    }
    try {
      return session.executeAsync(statement).thenApply(AsyncResultSet::wasApplied);
    } catch (DriverException ex) {
      throw new PersistenceException("Failed to perform insertion.", ex);
    }
  }


  /**
   * Asynchronous form of putMap, binding the same four values in the same order.
   */
  @Override
  public CompletionStage<Boolean> putMapAsync(LaneKey id, ByteBuffer key, ByteBuffer value) throws PersistenceException {
    final BoundStatement statement;
    try {
      statement = this.insertMap.bind(id.getNodeId(), id.getLaneId(), key, value);
    } catch (IllegalArgumentException ex) {
      throw new PersistenceException("Failed to bind values to insertion statement.", ex);
    }
    try {
      return session.executeAsync(statement).thenApply(AsyncResultSet::wasApplied);
    } catch (DriverException ex) {
      throw new PersistenceException("Failed to perform insertion.", ex);
    }
  }

  /**
   * Asynchronous form of removeMap; the stage completes with wasApplied, which is true once the
   * delete succeeds.
   */
  @Override
  public CompletionStage<Boolean> removeMapAsync(LaneKey id, ByteBuffer key) throws PersistenceException {
    final BoundStatement statement;
    try {
      statement = this.removeMap.bind(id.getNodeId(), id.getLaneId(), key);
    } catch (IllegalArgumentException ex) {
      throw new PersistenceException("Failed to bind values to insertion statement.", ex);
    }
    try {
      return session.executeAsync(statement).thenApply(AsyncResultSet::wasApplied);
    } catch (DriverException ex) {
      throw new PersistenceException("Failed to perform insertion.", ex);
    }
  }

}
