/*
 * Checks IdStore's rules for adding a lane: its node must already be inserted, its name must be
 * new under that node, and its number must be unused; each refusal throws IllegalStateException.
 */
package nstream.persist.store.cassandra.inner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class IdStoreTest {

  @Test
  void lanesMustBeUniqueUnderAKnownNode() {
    final UUID node = UUID.randomUUID();
    final UUID lane = UUID.randomUUID();
    final IdStore ids = new IdStore().insertNode("/n", node).insertLane("/n", "a", lane, 0);
    // Number 0 maps back to the pair of node and lane UUIDs it was inserted with.
    assertEquals(new LaneKey(node, lane), ids.getLaneId(0));
    assertThrows(IllegalStateException.class, () -> ids.insertLane("/unknown", "b", UUID.randomUUID(), 1));
    assertThrows(IllegalStateException.class, () -> ids.insertLane("/n", "a", UUID.randomUUID(), 1));
    assertThrows(IllegalStateException.class, () -> ids.insertLane("/n", "b", UUID.randomUUID(), 0));
  }

}
