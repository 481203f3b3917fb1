package nstream.persist.store.cassandra.inner;

import java.util.ArrayList;

import swim.collections.BTree;
import swim.structure.Value;
import swim.util.Cursor;

/**
 * Immutable representation of a lane's {@link java.util.Map}.
 */
final class MapInner {

  public static final MapInner EMPTY = new MapInner(BTree.empty(), Dirty.NONE);

  /**
   * Contents of this map copy.
   */
  private final BTree<Value, Value> contents;

  /**
   * Record of the changes made since this map was last written to the backing store.
   */
  private final Dirty dirty;

  private MapInner(BTree<Value, Value> contents, Dirty dirty) {
    this.contents = contents;
    this.dirty = dirty;
  }

  MapInner(BTree<Value, Value> contents) {
    this.contents = contents;
    dirty = Dirty.NONE;
  }

  /**
   * Records the key even when the value is unchanged.
   */
  MapInner updated(Value key, Value value) {
    return new MapInner(
        contents.updated(key, value),
        dirty.added(key)
    );
  }

  MapInner removed(Value key) {
    // Removing an absent key returns this map and records nothing.
    if (contents.containsKey(key)) {
      return new MapInner(
          contents.removed(key),
          dirty.added(key)
      );
    }
    return this;
  }

  /**
   * Clearing drops earlier dirty keys, because the clear supersedes them. An already empty map
   * keeps its existing dirty record.
   */
  MapInner cleared() {
    if (contents.isEmpty()) {
      return this;
    } else {
      return new MapInner(BTree.empty(), Dirty.CLEARED);
    }
  }

  /**
   * Remove the first {@code n} keys from this map copy.
   */
  MapInner dropped(int n) {
    // Also covers n equal to the size. A negative n makes the ArrayList constructor throw.
    if (n >= contents.size()) {
      return cleared();
    }

    final Cursor<Value> it = contents.keyIterator();
    final ArrayList<Value> toRemove = new ArrayList<>(n);
    for (int i = 0; i < n; i++) {
      toRemove.add(it.next());
    }

    BTree<Value, Value> newContents = contents;
    Dirty newDirty = dirty;
    for (Value k : toRemove) {
      newContents = newContents.removed(k);
      newDirty = newDirty.added(k);
    }
    return new MapInner(newContents, newDirty);
  }

  /**
   * Keep only the first {@code n} keys of this map copy.
   */
  MapInner taken(int n) {
    if (n >= contents.size()) {
      return this;
    }

    // Removes keys from the end. With 5 keys, taken(2) removes the last 3.
    final int m = contents.size() - n;
    final Cursor<Value> it = contents.reverseKeyIterator();
    final ArrayList<Value> toRemove = new ArrayList<>(m);
    for (int i = 0; i < m; i++) {
      toRemove.add(it.previous());
    }

    BTree<Value, Value> newContents = contents;
    Dirty newDirty = dirty;
    for (Value k : toRemove) {
      newContents = newContents.removed(k);
      newDirty = newDirty.added(k);
    }
    return new MapInner(newContents, newDirty);
  }

  BTree<Value, Value> getMap() {
    return contents;
  }

  Dirty getDirty() {
    return dirty;
  }

  /**
   * Return a copy of this map with no recorded changes.
   */
  public MapInner clearDirty() {
    // Used after the recorded changes have been written to the store.
    return new MapInner(contents, Dirty.NONE);
  }
}
