/*
 * Holds the four DataStax driver consistency levels used by the store: one pair for reading and
 * updating lane data, one pair for reading and updating lane IDs. All four can be changed through
 * setters, and equality and hashing cover all four.
 */
package nstream.persist.store.cassandra.inner;

import com.datastax.oss.driver.api.core.DefaultConsistencyLevel;

import java.util.Objects;

/**
 * Specifies which consistency levels should be used for lane update and read operations.
 */
final class ConsistencyConfiguration {

  private DefaultConsistencyLevel updateConsistency;

  private DefaultConsistencyLevel readConsistency;

  private DefaultConsistencyLevel idUpdateConsistency;
  
  private DefaultConsistencyLevel idReadConsistency;

  public DefaultConsistencyLevel getUpdateConsistency() {
    return updateConsistency;
  }

  public DefaultConsistencyLevel getReadConsistency() {
    return readConsistency;
  }

  public DefaultConsistencyLevel getIdUpdateConsistency() {
    return idUpdateConsistency;
  }

  public DefaultConsistencyLevel getIdReadConsistency() {
    return idReadConsistency;
  }

  public void setUpdateConsistency(DefaultConsistencyLevel updateConsistency) {
    this.updateConsistency = updateConsistency;
  }

  public void setReadConsistency(DefaultConsistencyLevel readConsistency) {
    this.readConsistency = readConsistency;
  }

  public void setIdUpdateConsistency(DefaultConsistencyLevel idUpdateConsistency) {
    this.idUpdateConsistency = idUpdateConsistency;
  }

  public void setIdReadConsistency(DefaultConsistencyLevel idReadConsistency) {
    this.idReadConsistency = idReadConsistency;
  }

  ConsistencyConfiguration(DefaultConsistencyLevel updateConsistency, DefaultConsistencyLevel readConsistency,
                           DefaultConsistencyLevel idUpdateConsistency, DefaultConsistencyLevel idReadConsistency) {
    this.updateConsistency = updateConsistency;
    this.readConsistency = readConsistency;
    this.idUpdateConsistency = idUpdateConsistency;
    this.idReadConsistency = idReadConsistency;
  }

  /**
   * Defaults favour speed for lane data, where ONE waits for a single replica, and agreement for
   * IDs, where ALL waits for every replica to answer.
   */
  ConsistencyConfiguration() {
    this(DefaultConsistencyLevel.ONE, DefaultConsistencyLevel.ONE,
        DefaultConsistencyLevel.ALL, DefaultConsistencyLevel.ALL);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ConsistencyConfiguration that = (ConsistencyConfiguration) o;
    // Enum constants are singletons, so comparing with == is enough here, and two null levels
    // compare equal.
    return updateConsistency == that.updateConsistency &&
        readConsistency == that.readConsistency &&
        idUpdateConsistency == that.idUpdateConsistency &&
        idReadConsistency == that.idReadConsistency;
  }

  @Override
  public int hashCode() {
    // The hash follows the current field values, so a setter call changes it for an object already
    // held as a hash key.
    return Objects.hash(updateConsistency, readConsistency, idUpdateConsistency, idReadConsistency);
  }
}
