/*
 * Pairs a value with an atomic flag so that a writer takes each new value at most once; consumed
 * builds one that counts as already taken.
 */
package nstream.persist.store.cassandra.inner;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import swim.structure.Value;

final class FlaggedValue {

  private static final AtomicIntegerFieldUpdater<FlaggedValue> FLAGGED =
      AtomicIntegerFieldUpdater.newUpdater(FlaggedValue.class, "flagged");

  final Value value;

  private volatile int flagged;

  private FlaggedValue(Value value, int flagged) {
    this.value = value;
    this.flagged = flagged;
  }

  FlaggedValue(Value value) {
    this.value = value;
    flagged = 0;
  }

  static FlaggedValue consumed(Value value) {
    return new FlaggedValue(value, 1);
  }

  Value consume() {
    // The compare-and-set lets only the first caller get the value; later callers get null, as
    // does every caller when the value itself is null.
    if (FLAGGED.compareAndSet(this, 0, 1)) {
      return value;
    } else {
      return null;
    }
  }

  boolean checkFlag() {
    return FLAGGED.get(this) != 0;
  }

  Value get() {
    return value;
  }
}
