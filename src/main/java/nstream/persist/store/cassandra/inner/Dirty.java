package nstream.persist.store.cassandra.inner;

import swim.collections.HashTrieSet;
import swim.structure.Value;

/**
 *
 * Structure describing a {@link MapInner}'s recent mutations.
 *
 */
final class Dirty {

  /**
   * Empty record: no mutations.
   */
  static final Dirty NONE = new Dirty(false, HashTrieSet.empty());

  /**
   * State in which all existing entries have been cleared and no keys have been changed since.
   */
  static final Dirty CLEARED = new Dirty(true, HashTrieSet.empty());

  /**
   * {@code true} if all existing entries have been cleared.
   */
  private final boolean cleared;

  /**
   * Set of keys which need to be synced with the underlying store.
   */
  private final HashTrieSet<Value> changed;

  /**
   * The two parts are independent. cleared with changed keys means clear everything first, then
   * sync those keys.
   */
  Dirty(boolean cleared, HashTrieSet<Value> changed) {
    this.cleared = cleared;
    this.changed = changed;
  }

  /**
   * Record a changed key. Overwrites, removals and insertions after {@link #CLEARED} are all recorded
   * this way.
   * <p>
   * Returns this object if the key is already recorded.
   */
  Dirty added(Value key) {
    // The set is persistent, so an already recorded key costs no allocation.
    if (changed.contains(key)) {
      return this;
    } else {
      return new Dirty(cleared, changed.added(key));
    }
  }

  /**
   * {@code true} if there are no mutations to sync.
   */
  public boolean isEmpty() {
    // CLEARED counts as not empty even though it records no keys.
    return !cleared && changed.isEmpty();
  }

  public boolean needsClear() {
    return cleared;
  }

  public Iterable<Value> getChanged() {
    return changed;
  }

}
