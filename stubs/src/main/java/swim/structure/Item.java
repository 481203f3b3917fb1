// Stand-in for the host's swim.structure.Item (the host can't be had here).
package swim.structure;

/**
 * A member of a record: a value, or a slot that names one. Items are ordered first by kind, then
 * by content.
 */
public abstract class Item implements Comparable<Item> {

  Item() {
  }

  public abstract Value toValue();

  /**
   * The rank of this item's kind in the order of items.
   */
  abstract int kindOrder();

  /**
   * Compares with an item of the same kind.
   */
  abstract int compareSameKind(Item other);

  @Override
  public final int compareTo(Item other) {
    final int order = Integer.compare(kindOrder(), other.kindOrder());
    return order != 0 ? order : compareSameKind(other);
  }

}
