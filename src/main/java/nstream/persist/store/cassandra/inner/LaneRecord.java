/*
 * Immutable entry for one lane within a NodeRecord: its name, its UUID and the numeric internal ID
 * that maps back to it in IdStore.
 */
package nstream.persist.store.cassandra.inner;

import java.util.Objects;
import java.util.UUID;

public class LaneRecord {

  private final String name;

  private final UUID laneId;

  private final long internalId;

  /**
   * Only name and UUID are checked here; a negative internal ID is accepted, and
   * IdStore.insertLane is what rejects it.
   */
  LaneRecord(String name, UUID laneId, long internalId) {
    if (name == null || laneId == null) {
      throw new IllegalArgumentException("Name and ID must be non-null.");
    }
    this.name = name;
    this.laneId = laneId;
    this.internalId = internalId;
  }

  public String getName() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    LaneRecord that = (LaneRecord) o;
    return internalId == that.internalId &&
        Objects.equals(name, that.name) &&
        Objects.equals(laneId, that.laneId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, laneId, internalId);
  }

  public UUID getLaneId() {
    return laneId;
  }

  public long getInternalId() {
    return internalId;
  }
}
