/*
 * Tests map lane stores against the running Cassandra by reloading each lane through a newly
 * opened "maps" store, so only what reached the database is seen. Each test instance uses a node
 * URI with a random UUID, which keeps runs apart in the shared store. The last test drives
 * CassandraMap directly on the Stores.writingAtOnce proxy, so many puts can be made quickly.
 */
package nstream.persist.store.cassandra.inner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import nstream.persist.api.PersistenceException;
import nstream.persist.api.cache.MapBackingStore;
import nstream.persist.api.cache.NodePersistenceApi;
import nstream.persist.api.cache.PersistenceApi;

import swim.structure.Num;
import swim.structure.Text;
import swim.structure.Value;

class CassandraMapTest {

  private final String node = "/maps/" + UUID.randomUUID();

  /**
   * Makes the changes through one store, closes it, and answers the lane as a new store loads it.
   */
  private MapBackingStore reopened(String lane, Consumer<MapBackingStore> changes) throws PersistenceException {
    try (PersistenceApi store = Stores.open("maps"); NodePersistenceApi nodeStore = store.forNode(node);
         MapBackingStore map = nodeStore.openMapStore(lane)) {
      changes.accept(map);
    }
    // When this method returns, the map has been closed by try-with-resources and its store by
    // finally, so the tests read only what size() loaded.
    final PersistenceApi store = Stores.open("maps");
    try (MapBackingStore map = store.forNode(node).openMapStore(lane)) {
      map.size(); // loads the contents while the store is open
      return map;
    } finally {
      store.close();
    }
  }

  private static List<String> entries(MapBackingStore map) {
    final List<String> entries = new ArrayList<>();
    for (Map.Entry<Value, Value> entry : map) {
      // A number key prints as itself and a text value as its string, so 2 with "v2" becomes
      // "2=v2"; any other key gives -1 and any other value gives null.
      entries.add(entry.getKey().longValue(-1) + "=" + entry.getValue().stringValue(null));
    }
    return entries;
  }

  @Test
  void changesAreStoredInKeyOrder() throws PersistenceException {
    // Trace: keys 1 to 7, then 4 becomes "four", 3 is removed (1,2,4,5,6,7), dropPrefix(1) removes
    // 1 and takePrefix(3) keeps 2,4,5, so 4 is at index 1 and is followed by 5.
    final MapBackingStore map = reopened("lane", m -> {
      for (int k : new int[] {5, 3, 1, 6, 2, 4, 7}) {
        m.put(Num.from(k), Text.from("v" + k));
      }
      m.put(Num.from(4), Text.from("four"));
      m.remove(Num.from(3));
      m.dropPrefix(1);
      m.takePrefix(3);
    });
    assertEquals(List.of("2=v2", "4=four", "5=v5"), entries(map));
    assertEquals(1, map.indexOf(Num.from(4)));
    assertEquals(Num.from(5), map.nextKey(Num.from(4)));
  }

  @Test
  void clearedMapIsStoredEmpty() throws PersistenceException {
    reopened("cleared", m -> m.put(Num.from(1), Text.from("v1")));
    // The first pass stores one entry and the second clears it, so the reloaded map is empty only
    // if the clear was stored.
    assertTrue(reopened("cleared", MapBackingStore::clear).isEmpty());
  }

  @Test
  void transientMapIsNotStored() throws PersistenceException {
    assertTrue(reopened("transient", m -> {
      // The flag is set before the put, so the entry is expected never to reach the database.
      m.setIsTransient(true);
      m.put(Num.from(1), Text.from("v1"));
    }).isEmpty());
  }

  @Test
  void mapKeepsBeingWrittenAfter65535Flushes() throws PersistenceException {
    // Each of the 70000 puts, more than 65535, is completed at once by the proxy, so the test
    // passes if no put and no close throws.
    try (CassandraMap map = new CassandraMap("lane", Stores.writingAtOnce())) {
      for (int i = 0; i < 70000; i += 1) {
        map.put(Num.from(1), Num.from(i));
      }
    }
  }

}
