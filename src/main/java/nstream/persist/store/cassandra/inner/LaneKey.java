/*
 * Immutable pair of a node UUID and a lane UUID, which IdStore returns for an internal lane ID;
 * equality and hash cover both parts.
 */
package nstream.persist.store.cassandra.inner;

import java.util.Objects;
import java.util.UUID;

final class LaneKey {
  private final UUID nodeId;
  private final UUID laneId;

  LaneKey(UUID nodeId, UUID laneId) {
    this.nodeId = nodeId;
    this.laneId = laneId;
  }

  UUID getNodeId() {
    return nodeId;
  }

  UUID getLaneId() {
    return laneId;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    LaneKey laneKey = (LaneKey) o;
    // Objects.equals lets either UUID be null without throwing.
    return Objects.equals(nodeId, laneKey.nodeId) && Objects.equals(laneId, laneKey.laneId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(nodeId, laneId);
  }

  @Override
  public String toString() {
    return "LaneKey{" +
        "nodeId=" + nodeId +
        ", laneId=" + laneId +
        '}';
  }
}
