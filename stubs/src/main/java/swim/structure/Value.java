// Stand-in for the host's swim.structure.Value (the host can't be had here).
package swim.structure;

import swim.util.Builder;

/**
 * An immutable value. Each reader answers the given default when the value is of another kind.
 */
public abstract class Value extends Item {

  Value() {
  }

  /**
   * Builds a record of the items added.
   */
  public static Builder<Item, Value> builder() {
    return new Record.RecordBuilder();
  }

  public static Value extant() {
    return Extant.EXTANT;
  }

  public static Value absent() {
    return Absent.ABSENT;
  }

  @Override
  public Value toValue() {
    return this;
  }

  /**
   * The value of the record's slot named {@code key}, else absent.
   */
  public Value get(String key) {
    return Absent.ABSENT;
  }

  public String stringValue(String orElse) {
    return orElse;
  }

  public boolean booleanValue(boolean orElse) {
    return orElse;
  }

  public int intValue(int orElse) {
    return orElse;
  }

  public long longValue(long orElse) {
    return orElse;
  }

}
