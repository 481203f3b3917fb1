/*
 * Immutable index of node and lane IDs: every insert returns a new IdStore sharing the unchanged
 * map, nodes are looked up by name, and lanes by internal ID, which gives the UUIDs of their node
 * and lane.
 */
package nstream.persist.store.cassandra.inner;

import java.util.UUID;

import swim.collections.HashTrieMap;

final class IdStore {

  private final HashTrieMap<String, NodeRecord> nodes;

  private final HashTrieMap<Long, LaneKey> laneIds;

  private IdStore(HashTrieMap<String, NodeRecord> nodes, HashTrieMap<Long, LaneKey> laneIds) {
    this.nodes = nodes;
    this.laneIds = laneIds;
  }

  IdStore() {
    this(HashTrieMap.empty(), HashTrieMap.empty());
  }

  NodeRecord getNode(String nodeName) {
    if (nodeName == null) {
      throw new IllegalArgumentException("Node name must be non-null");
    }
    return nodes.get(nodeName);
  }

  IdStore insertNode(String nodeName, UUID nodeId) {
    // Replaces any record already held for the name with one that has no lanes; the laneIds
    // entries of its old lanes stay.
    return new IdStore(nodes.updated(nodeName, new NodeRecord(nodeName, nodeId)), laneIds);
  }

  IdStore insertLane(String nodeName, String laneName, UUID laneId, long internalId) {
    if (nodeName == null || laneName == null || laneId == null || internalId < 0) {
      throw new IllegalArgumentException("Node name, lane name and lane ID must all be non-null and the internal " +
          "ID must be non-negative.");
    }
    // Checks run in this order: the node must be known, the lane name new within that node, and
    // the internal ID not used by any node.
    final NodeRecord record = nodes.get(nodeName);
    if (record == null) {
      throw new IllegalStateException(String.format("Store does not contain a record for: %s", nodeName));
    }
    if (record.getLane(laneName).isPresent()) {
      throw new IllegalStateException(String.format("Lane '%s' already exists.", laneName));
    }
    if (laneIds.containsKey(internalId)) {
      throw new IllegalStateException(String.format("Lane internal ID %d already used.", internalId));
    }

    final NodeRecord newRecord = record.withLane(laneName, laneId, internalId);
    return new IdStore(
        nodes.updated(nodeName, newRecord),
        laneIds.updated(internalId, new LaneKey(record.getId(), laneId))
    );
  }

  public LaneKey getLaneId(long internalId) {
    return laneIds.get(internalId);
  }
}
