/*
 * Immutable record of a node's name, UUID and lanes keyed by lane name; adding a lane yields a new
 * record and leaves this one as it was.
 */
package nstream.persist.store.cassandra.inner;

import java.util.Optional;
import java.util.UUID;

import swim.collections.HashTrieMap;

public class NodeRecord {

  private final String name;

  private final UUID id;

  private final HashTrieMap<String, LaneRecord> laneIds;

  private NodeRecord(String name, UUID id, HashTrieMap<String, LaneRecord> laneIds) {
    if (name == null || id == null) {
      throw new IllegalArgumentException("Name and ID must be non-null.");
    }

    this.name = name;
    this.id = id;
    this.laneIds = laneIds;
  }

  public NodeRecord(String name, UUID id) {
    this(name, id, HashTrieMap.empty());
  }

  public String getName() {
    return name;
  }

  public UUID getId() {
    return id;
  }

  /**
   * An empty Optional means the node has no lane of that name.
   */
  public Optional<LaneRecord> getLane(String laneName) {
    return Optional.ofNullable(laneIds.get(laneName));
  }

  public NodeRecord withLane(String name, UUID id, long internalId) {
    // A lane with the same name replaces the earlier entry.
    return new NodeRecord(this.name, this.id, laneIds.updated(name, new LaneRecord(name, id, internalId)));
  }

}
