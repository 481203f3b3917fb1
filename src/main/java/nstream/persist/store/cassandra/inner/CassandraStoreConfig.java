/*
 * Holds the settings for one Cassandra store: the consistency levels, the database connection
 * settings, the batch buffer size and the lane close timeout. CassandraStoreConfigForm builds it
 * in cast and turns it back into a record in mold. Equality and hashing cover all four fields.
 */
package nstream.persist.store.cassandra.inner;

import java.util.Objects;

import swim.structure.Form;
import swim.structure.Kind;

/**
 * The configuration/command definition for a {@link CassandraStore}.
 * See {@link CassandraStoreFactory} for details of each field.
 */
final class CassandraStoreConfig {
    private final ConsistencyConfiguration consistency;
    private final CassandraDbConfig dbConfig;
    private final int bufferSize;
    /**
     * In milliseconds; the factory passes it to CassandraStore as its lane close timeout.
     */
    private final long laneCloseTimeout;


    CassandraDbConfig getDbConfig() {
        return dbConfig;
    }

    ConsistencyConfiguration getConsistency() {
        return consistency;
    }

    int getBufferSize() {
        return bufferSize;
    }

    CassandraStoreConfig(ConsistencyConfiguration consistency, CassandraDbConfig dbConfig, int bufferSize,
                                long laneCloseTimeout) {
        this.consistency = consistency;
        this.dbConfig = dbConfig;
        this.bufferSize = bufferSize;
        this.laneCloseTimeout = laneCloseTimeout;
    }

    /**
     * The factory casts its configuration value through this form and rejects a null result as an
     * invalid configuration.
     */
    @Kind
    public static final Form<CassandraStoreConfig> FORM = new CassandraStoreConfigForm();

    public long getLaneCloseTimeout() {
        return laneCloseTimeout;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class comparison, so an instance of a different class never equals this one.
        if (o == null || getClass() != o.getClass()) return false;
        CassandraStoreConfig that = (CassandraStoreConfig) o;
        return bufferSize == that.bufferSize && laneCloseTimeout == that.laneCloseTimeout
                && Objects.equals(consistency, that.consistency) && Objects.equals(dbConfig, that.dbConfig);
    }

    @Override
    public int hashCode() {
        return Objects.hash(consistency, dbConfig, bufferSize, laneCloseTimeout);
    }
}
