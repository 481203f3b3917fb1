/*
 * Converts between a swim structure record and a CassandraStoreConfig. mold writes each setting as
 * a named slot. cast reads the same slot names back and falls back to a default for any field that
 * is absent or cannot be parsed. The field-name constants are shared by both directions, so a
 * renamed field stays consistent.
 */
package nstream.persist.store.cassandra.inner;

import com.datastax.oss.driver.api.core.DefaultConsistencyLevel;

import java.util.Optional;

import swim.structure.Form;
import swim.structure.Item;
import swim.structure.Slot;
import swim.structure.Value;
import swim.util.Builder;

/**
 * A {@link Form} for configuring a {@link CassandraStore}.
 */
final class CassandraStoreConfigForm extends Form<CassandraStoreConfig> {
    private static final String CONFIG_PATH_FIELD = "configurationPath";
    private static final String CREATE_SCHEMA_FIELD = "createSchema";
    private static final String DEFAULT_REPL_FIELD = "defaultReplication";
    private static final String READ_CONSISTENCY_FIELD = "readConsistency";
    private static final String UPDATE_CONSISTENCY_FIELD = "updateConsistency";
    private static final String ID_READ_CONSISTENCY_FIELD = "idReadConsistency";
    private static final String ID_UPDATE_CONSISTENCY_FIELD = "idUpdateConsistency";
    private static final String BUFFER_SIZE_FIELD = "bufferSize";
    private static final String LANE_CLOSE_TIMEOUT_FIELD = "laneCloseTimeout";

    /**
     * 2^26 + 2^16 = 67,108,864 + 65,536 = 67,174,400 bytes, used when bufferSize is absent.
     */
    private static final int DEFAULT_BUFFER_SIZE = (1 << 26) + (1 << 16);
    /**
     * Milliseconds, used when laneCloseTimeout is absent.
     */
    private static final long DEFAULT_LANE_CLOSE_TIMEOUT = 5000;

    public Class<?> type() {
        return CassandraStoreConfig.class;
    }

    @Override
    public Item mold(CassandraStoreConfig cassandraStoreConfig) {
        CassandraDbConfig dbConfig = cassandraStoreConfig.getDbConfig();
        ConsistencyConfiguration consistency = cassandraStoreConfig.getConsistency();
        Builder<Item, Value> builder = Value.builder();
        // The configuration path and replication slots are written only when present, so cast
        // finds them absent and uses its fallbacks.
        dbConfig.getConfigPath().ifPresent(p -> builder.add(Slot.of(CONFIG_PATH_FIELD, p)));
        builder.add(Slot.of(CREATE_SCHEMA_FIELD, dbConfig.createSchema()));
        dbConfig.getDefaultReplication().ifPresent(n -> builder.add(Slot.of(DEFAULT_REPL_FIELD, n)));
        // cast parses these strings back with DefaultConsistencyLevel.valueOf, which matches enum
        // constant names exactly.
        builder.add(Slot.of(READ_CONSISTENCY_FIELD, consistency.getReadConsistency().toString()));
        builder.add(Slot.of(UPDATE_CONSISTENCY_FIELD, consistency.getUpdateConsistency().toString()));
        builder.add(Slot.of(ID_READ_CONSISTENCY_FIELD, consistency.getIdReadConsistency().toString()));
        builder.add(Slot.of(ID_UPDATE_CONSISTENCY_FIELD, consistency.getIdUpdateConsistency().toString()));
        builder.add(Slot.of(BUFFER_SIZE_FIELD,  cassandraStoreConfig.getBufferSize()));
        builder.add(Slot.of(LANE_CLOSE_TIMEOUT_FIELD, cassandraStoreConfig.getLaneCloseTimeout()));
        return builder.bind();
    }

    /**
     * Returns empty when the field is missing or not a string, or when the name matches no
     * constant; for example, lowercase "quorum" fails because valueOf is case-sensitive. The
     * caller then keeps the ConsistencyConfiguration default for that level.
     */
    private static Optional<DefaultConsistencyLevel> consistencyOf(Value value) {
        String str = value.stringValue(null);
        if(str == null) {
            return Optional.empty();
        } else {
            try {
                return Optional.of(DefaultConsistencyLevel.valueOf(str));
            } catch (IllegalArgumentException ex) {
                return Optional.empty();
            }
        }
    }

    @Override
    public CassandraStoreConfig cast(Item item) {
        Value value = item.toValue();
        // Null when no configuration path is given.
        String configPath = value.get(CONFIG_PATH_FIELD).stringValue(null);
        boolean createSchema = value.get(CREATE_SCHEMA_FIELD).booleanValue(false);

        int defaultReplication;
        // The replication factor is read only when schema creation is requested; otherwise -1
        // marks it as unset.
        if(createSchema) {
            defaultReplication = value.get(DEFAULT_REPL_FIELD).intValue(-1);
        } else {
            defaultReplication = -1;
        }

        CassandraDbConfig dbConfig;
        // Only a positive replication factor selects the three-argument constructor. For example,
        // createSchema true with defaultReplication 3 gives (path, true, 3), while 0, a negative
        // value or the -1 fallback gives (path, createSchema).
        if(defaultReplication > 0) {
            dbConfig = new CassandraDbConfig(configPath, true, defaultReplication);
        } else {
            dbConfig = new CassandraDbConfig(configPath, createSchema);
        }

        ConsistencyConfiguration consistency = new ConsistencyConfiguration();
        consistencyOf(value.get(READ_CONSISTENCY_FIELD)).ifPresent(consistency::setReadConsistency);
        consistencyOf(value.get(UPDATE_CONSISTENCY_FIELD)).ifPresent(consistency::setUpdateConsistency);
        consistencyOf(value.get(ID_READ_CONSISTENCY_FIELD)).ifPresent(consistency::setIdReadConsistency);
        consistencyOf(value.get(ID_UPDATE_CONSISTENCY_FIELD)).ifPresent(consistency::setIdUpdateConsistency);

        int bufferSize = value.get(BUFFER_SIZE_FIELD).intValue(DEFAULT_BUFFER_SIZE);
        long laneCloseTimeout = value.get(LANE_CLOSE_TIMEOUT_FIELD).longValue(DEFAULT_LANE_CLOSE_TIMEOUT);
        return new CassandraStoreConfig(consistency, dbConfig, bufferSize,
                laneCloseTimeout);
    }
}
