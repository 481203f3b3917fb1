// Stand-in for the host's swim.structure.Slot (the host can't be had here).
package swim.structure;

import java.util.Objects;

/**
 * A record member that names a value by a key.
 */
public final class Slot extends Item {

  private final String key;
  private final Value value;

  private Slot(String key, Value value) {
    this.key = key;
    this.value = value;
  }

  public static Slot of(String key, Value value) {
    return new Slot(key, value);
  }

  public static Slot of(String key, String value) {
    return new Slot(key, Text.from(value));
  }

  public static Slot of(String key, boolean value) {
    return new Slot(key, Bool.from(value));
  }

  public static Slot of(String key, int value) {
    return new Slot(key, Num.from(value));
  }

  public static Slot of(String key, long value) {
    return new Slot(key, Num.from(value));
  }

  /**
   * Unlike the public Slot, whose key is a Value, this stub keeps its key as a plain String and
   * returns it as one.
   */
  public String key() {
    return key;
  }

  public Value value() {
    return value;
  }

  /**
   * The slot's value.
   */
  @Override
  public Value toValue() {
    return value;
  }

  @Override
  int kindOrder() {
    return 6;
  }

  @Override
  int compareSameKind(Item other) {
    final Slot that = (Slot) other;
    final int order = key.compareTo(that.key);
    return order != 0 ? order : value.compareTo(that.value);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Slot && key.equals(((Slot) o).key) && value.equals(((Slot) o).value);
  }

  @Override
  public int hashCode() {
    return Objects.hash(key, value);
  }

}
