package nstream.persist.store.cassandra.inner;

import com.datastax.oss.driver.api.core.CqlIdentifier;
import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.CqlSessionBuilder;
import com.datastax.oss.driver.api.core.DriverException;
import com.datastax.oss.driver.api.core.config.DriverConfigLoader;
import com.datastax.oss.driver.api.core.cql.SimpleStatement;
import com.datastax.oss.driver.api.core.type.DataTypes;
import com.datastax.oss.driver.api.querybuilder.SchemaBuilder;
import com.datastax.oss.driver.internal.core.config.typesafe.DefaultDriverConfigLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import nstream.persist.api.PersistenceException;
import nstream.persist.api.PersistenceFactory;
import nstream.persist.api.cache.PersistenceApi;
import nstream.persist.api.kv.KvStoreApi;
import nstream.persist.api.kv.KvStoreFactory;

import swim.concurrent.Stage;
import swim.structure.Value;

/**
 * A {@link KvStoreFactory} and {@link PersistenceFactory} that can create a Cassandra-backed store.
 * This factory initializes its own schema only if asked to.
 *
 * The configuration form has fields:
 *  * {@code configurationPath}: the file to load the DataStax driver configuration from. This may be left
 *               unspecified if the default configuration values are sufficient.
 *  * {@code defaultReplication}: the default replication factor for all nodes. This defaults to 2 and is only
 *               used if a schema is created.
 *  * {@code createSchema}: if true, try to create the necessary keyspace and tables in the database, skipping
 *               any that already exist.
 *  * {@code readConsistency}: the consistency level to apply for regular read queries.
 *  * {@code updateConsistency}: the consistency level to apply for regular update queries.
 *  * {@code idReadConsistency}: the consistency level to apply for read queries for node and lane IDs.
 *  * {@code idUpdateConsistency}: the consistency level to apply for update queries for node and lane IDs.
 *  * {@code bufferSize}: the buffer size in bytes used by a batch.
 *  * {@code laneCloseTimeout}: the maximum time in milliseconds to wait for a lane to close.
 */
public class CassandraStoreFactory implements KvStoreFactory, PersistenceFactory {

    /**
     * The default replication factor we will allocate when initializing the database.
     */
    private static final int DEFAULT_REPLICATION = 2;
    /**
     * Capacity hint for the statement list. It matches the keyspace statement plus four tables
     * built in initKeyspace.
     */
    private static final int NUM_STATEMENTS = 5;

    @Override
    public String getName() {
        return "Cassandra";
    }

    /**
     * Both the key-value and persistence entry points share this method, so both get the same
     * store type and keyspace.
     */
    private UnifiedStore openStore(String storeName, Value def) throws PersistenceException {
        CassandraStoreConfig config = CassandraStoreConfig.FORM.cast(def);
        if(config == null) {
            throw new PersistenceException("Invalid configuration for a Cassandra key-value store.");
        } else {
            CassandraDbConfig dbConfig = config.getDbConfig();
            // fromInternal uses the name verbatim and case-sensitive. Store "Main" maps to
            // keyspace nstream_Main, which is distinct from nstream_main.
            CqlIdentifier ksName = CqlIdentifier.fromInternal(String.format("nstream_%s", storeName));
            Optional<File> configFile = dbConfig.getConfigPath().map(File::new);

            DriverConfigLoader configLoader = null;
            CqlSession session = null;
            try {
                CqlSessionBuilder builder = CqlSession.builder().withApplicationName(storeName);
                if (configFile.isPresent()) {
                    // The loader must outlive the session. closeAfter ties its closing to the
                    // store's close, which is why only this branch uses it.
                    configLoader = DefaultDriverConfigLoader.fromFile(configFile.get());
                    builder = builder.withConfigLoader(configLoader);
                    session = builder.build();
                    if (dbConfig.createSchema()) {
                        initKeyspace(ksName, dbConfig.getDefaultReplication().orElse(DEFAULT_REPLICATION), session);
                    }
                    CassandraQueries queries = new CassandraQueries(session, ksName, config.getConsistency());
                    return new CassandraStore(queries, config.getBufferSize(), config.getLaneCloseTimeout())
                            .closeAfter(configLoader);
                } else {
                    session = builder.build();
                    if (dbConfig.createSchema()) {
                        initKeyspace(ksName, dbConfig.getDefaultReplication().orElse(DEFAULT_REPLICATION), session);
                    }
                    CassandraQueries queries = new CassandraQueries(session, ksName, config.getConsistency());
                    return new CassandraStore(queries, config.getBufferSize(), config.getLaneCloseTimeout());
                }
            } catch (Exception ex) {
                // On any failure the session and the loader opened here are closed before rethrowing.
                // If a close also fails, its error becomes the main cause and the initialization
                // error is attached as suppressed.
                try {
                    if(session != null) {
                        session.close();
                    }
                    if(configLoader != null) {
                        configLoader.close();
                    }
                } catch (Exception ex2) {
                    PersistenceException overallEx = new PersistenceException("Failed to close session or configuration loader after failed initialization.", ex2);
                    overallEx.addSuppressed(ex);
                    throw overallEx;
                }
                throw new PersistenceException("Failed to initialize the Cassandra session.", ex);
            }
        }
    }

    @Override
    public KvStoreApi openKvStore(String storeName, Value def, Stage stage) throws PersistenceException {
        return openStore(storeName, def);
    }

    @Override
    public PersistenceApi openPersistenceStore(String storeName, Value def, Stage stage) throws PersistenceException {
        return openStore(storeName, def);
    }

    /**
     * A replication factor below 1 throws IllegalArgumentException before any statement runs, not
     * a PersistenceException.
     */
    static void initKeyspace(CqlIdentifier ksName, int replication, CqlSession session) throws PersistenceException {
        if(replication < 1) {
            throw new IllegalArgumentException("Replication factor must be at least 1.");
        }
        List<SimpleStatement> statements = new ArrayList<>(NUM_STATEMENTS);
        // The keyspace must come first because every table is created inside it. With ifNotExists
        // an existing keyspace is kept unchanged, including its replication.
        statements.add(SchemaBuilder.createKeyspace(ksName).ifNotExists().withSimpleStrategy(replication).build());
        statements.add(SchemaBuilder.createTable(ksName, SchemaConstants.NODE_IDS_TABLE).ifNotExists()
                .withPartitionKey(SchemaConstants.NODE_NAME_FIELD, DataTypes.TEXT)
                .withColumn(SchemaConstants.NODE_ID_FIELD, DataTypes.UUID)
                .build());
        // Partitioned by node UUID with lane name as the clustering column, so all lane IDs of a
        // node sit in one partition. Each (node, lane name) pair holds a single lane UUID.
        statements.add(SchemaBuilder.createTable(ksName, SchemaConstants.LANE_IDS_TABLE).ifNotExists()
                .withPartitionKey(SchemaConstants.NODE_ID_FIELD, DataTypes.UUID)
                .withClusteringColumn(SchemaConstants.LANE_NAME_FIELD, DataTypes.TEXT)
                .withColumn(SchemaConstants.LANE_ID_FIELD, DataTypes.UUID)
                .build());
        // One row per lane, grouped by node. A write to the same node and lane overwrites the
        // content.
        statements.add(SchemaBuilder.createTable(ksName, SchemaConstants.VALUE_LANES_TABLE).ifNotExists()
                .withPartitionKey(SchemaConstants.NODE_ID_FIELD, DataTypes.UUID)
                .withClusteringColumn(SchemaConstants.LANE_ID_FIELD, DataTypes.UUID)
                .withColumn(SchemaConstants.CONTENT_FIELD, DataTypes.BLOB)
                .build());
        // All map entries of a node's lanes share one partition, ordered by lane UUID and then by
        // key bytes.
        statements.add(SchemaBuilder.createTable(ksName, SchemaConstants.MAP_LANES_TABLE).ifNotExists()
                .withPartitionKey(SchemaConstants.NODE_ID_FIELD, DataTypes.UUID)
                .withClusteringColumn(SchemaConstants.LANE_ID_FIELD, DataTypes.UUID)
                .withClusteringColumn(SchemaConstants.MAP_KEY_FIELD, DataTypes.BLOB)
                .withColumn(SchemaConstants.MAP_VALUE_FIELD, DataTypes.BLOB)
                .build());
        // Statements run one at a time in list order. A failure stops the rest, and anything
        // already created stays. Because of ifNotExists, a rerun completes the schema.
        try {
            for(SimpleStatement statement : statements) {
                session.execute(statement);
            }
        } catch (DriverException ex) {
            throw new PersistenceException("Failed to run initialization script.", ex);
        }
    }
}
