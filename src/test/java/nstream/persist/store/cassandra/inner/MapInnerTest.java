/*
 * Tests MapInner, a map from Value keys to values that records which keys changed and whether a
 * clear is pending. Each change returns the MapInner to use next. The helper of builds one from
 * int keys, each with the value "v" plus the key, then calls clearDirty, so each test sees only
 * its own changes.
 */
package nstream.persist.store.cassandra.inner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import swim.structure.Num;
import swim.structure.Text;
import swim.structure.Value;

class MapInnerTest {

  private static MapInner of(int... keys) {
    MapInner map = MapInner.EMPTY;
    for (int k : keys) {
      map = map.updated(Num.from(k), Text.from("v" + k));
    }
    return map.clearDirty();
  }

  private static List<Long> keys(MapInner map) {
    final List<Long> keys = new ArrayList<>();
    for (Map.Entry<Value, Value> entry : map.getMap()) {
      // A number key gives its long value, and any other key gives -1.
      keys.add(entry.getKey().longValue(-1));
    }
    return keys;
  }

  private static Set<Long> changed(MapInner map) {
    final Set<Long> changed = new TreeSet<>();
    map.getDirty().getChanged().forEach(k -> changed.add(k.longValue(-1)));
    return changed;
  }

  @Test
  void updatesAndRemovalsMarkTheirKeys() {
    // From {1,2}, adding 3 and removing 1 leaves keys 2,3 with 1 and 3 changed; removing 9, which
    // is absent, returns the same object.
    final MapInner map = of(1, 2).updated(Num.from(3), Text.from("v3")).removed(Num.from(1));
    assertEquals(List.of(2L, 3L), keys(map));
    assertEquals(Set.of(1L, 3L), changed(map));
    assertFalse(map.getDirty().needsClear());
    assertSame(map, map.removed(Num.from(9)));
  }

  @Test
  void clearSupersedesEarlierChanges() {
    // The clear replaces the recorded change to 3 with a pending clear; clearing the empty map
    // records nothing at all.
    final MapInner map = of(1, 2).updated(Num.from(3), Text.from("v3")).cleared();
    assertEquals(List.of(), keys(map));
    assertTrue(map.getDirty().needsClear());
    assertEquals(Set.of(), changed(map));
    assertTrue(MapInner.EMPTY.cleared().getDirty().isEmpty());
  }

  @Test
  void dropAndTakeRemoveFromEitherEnd() {
    // dropped(2) removes the two lowest keys and marks 1,2; taken(2) keeps the two lowest and
    // marks 3,4,5.
    final MapInner dropped = of(1, 2, 3, 4, 5).dropped(2);
    assertEquals(List.of(3L, 4L, 5L), keys(dropped));
    assertEquals(Set.of(1L, 2L), changed(dropped));
    final MapInner taken = of(1, 2, 3, 4, 5).taken(2);
    assertEquals(List.of(1L, 2L), keys(taken));
    assertEquals(Set.of(3L, 4L, 5L), changed(taken));
    // Dropping 3 from a map of two empties it and is recorded as a clear; taking 3 from a map of
    // two keeps both keys.
    assertTrue(of(1, 2).dropped(3).getDirty().needsClear());
    assertEquals(List.of(1L, 2L), keys(of(1, 2).taken(3)));
  }

}
