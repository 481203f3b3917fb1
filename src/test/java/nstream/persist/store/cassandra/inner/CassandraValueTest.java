/*
 * Tests value lane stores by setting values through one opened "values" store, closing it, then
 * reading the lane through a newly opened store. The node URI holds a random UUID per test
 * instance. The last test drives CassandraValue directly on the Stores.writingAtOnce proxy, so
 * 70000 writes run quickly.
 */
package nstream.persist.store.cassandra.inner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import nstream.persist.api.PersistenceException;
import nstream.persist.api.cache.NodePersistenceApi;
import nstream.persist.api.cache.PersistenceApi;
import nstream.persist.api.cache.ValueBackingStore;

import swim.structure.Num;
import swim.structure.Text;
import swim.structure.Value;

class CassandraValueTest {

  private final String node = "/values/" + UUID.randomUUID();

  private Value setThenReopen(String lane, boolean isTransient, Value... values) throws PersistenceException {
    try (PersistenceApi store = Stores.open("values"); NodePersistenceApi nodeStore = store.forNode(node);
         ValueBackingStore value = nodeStore.openValueStore(lane)) {
      // The flag is set before any value, so a transient lane is expected to write nothing.
      value.setIsTransient(isTransient);
      for (Value v : values) {
        value.set(v);
      }
    }
    try (PersistenceApi store = Stores.open("values"); ValueBackingStore value = store.forNode(node).openValueStore(lane)) {
      return value.get();
    }
  }

  @Test
  void storedValueIsReadBack() throws PersistenceException {
    // Three values are set in order, the first a number; the reopened lane must give back only the
    // last, "third".
    assertEquals(Text.from("third"), setThenReopen("lane", false, Num.from(1), Text.from("second"), Text.from("third")));
  }

  @Test
  void transientValueIsNotStored() throws PersistenceException {
    // A transient lane reads back as null from a new store, showing nothing was stored.
    assertNull(setThenReopen("transient", true, Text.from("kept in memory")));
  }

  @Test
  void valueKeepsBeingWrittenAfter65535Writes() throws PersistenceException {
    // Each write is completed at once by the proxy, so the test passes if 70000 sets and the close
    // all finish without throwing.
    try (CassandraValue value = new CassandraValue("lane", Stores.writingAtOnce())) {
      for (int i = 0; i < 70000; i += 1) {
        value.set(Num.from(i));
      }
    }
  }

}
