/*
 * Immutable settings for the Cassandra store, compared by value: an optional configuration path,
 * whether to create the schema, and an optional default replication.
 */
package nstream.persist.store.cassandra.inner;

import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

final class CassandraDbConfig {
    
    private final String configPath;
    private final boolean createSchema;
    private final int defaultReplication;

    /**
     * A null path gives an empty Optional.
     */
    Optional<String> getConfigPath() {
        return Optional.ofNullable(configPath);
    }

    boolean createSchema() {
        return createSchema;
    }

    /**
     * Only positive values count as set, so 0 and -1 both read as empty.
     */
    OptionalInt getDefaultReplication() {
        if (defaultReplication > 0) {
            return OptionalInt.of(defaultReplication);
        } else {
            return OptionalInt.empty();
        }
    }

    CassandraDbConfig(String configPath, boolean createSchema, int defaultReplication) {
        this.configPath = configPath;
        this.createSchema = createSchema;
        this.defaultReplication = defaultReplication;
    }
    
    /**
     * Stores -1 so getDefaultReplication reports no value.
     */
    CassandraDbConfig(String configPath, boolean createSchema) {
        this.configPath = configPath;
        this.createSchema = createSchema;
        this.defaultReplication = -1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CassandraDbConfig that = (CassandraDbConfig) o;
        // All three fields take part, matching hashCode, so configs that differ only in
        // replication are unequal.
        return createSchema == that.createSchema && defaultReplication == that.defaultReplication && Objects.equals(configPath, that.configPath);
    }

    @Override
    public int hashCode() {
        return Objects.hash(configPath, createSchema, defaultReplication);
    }
}
