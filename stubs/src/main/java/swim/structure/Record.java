// Stand-in for the host's swim.structure.Record (the host can't be had here).
package swim.structure;

import java.util.ArrayList;
import java.util.List;

import swim.util.Builder;

/**
 * An immutable sequence of items; its slots are read by key.
 */
public final class Record extends Value {

  private final List<Item> items;

  private Record(List<Item> items) {
    this.items = items;
  }

  public List<Item> items() {
    return items;
  }

  @Override
  public Value get(String key) {
    for (Item item : items) {
      if (item instanceof Slot && ((Slot) item).key().equals(key)) {
        return ((Slot) item).value();
      }
    }
    return Absent.ABSENT;
  }

  @Override
  int kindOrder() {
    return 5;
  }

  @Override
  int compareSameKind(Item other) {
    final List<Item> those = ((Record) other).items;
    for (int i = 0; i < items.size() && i < those.size(); i++) {
      final int order = items.get(i).compareTo(those.get(i));
      if (order != 0) {
        return order;
      }
    }
    return Integer.compare(items.size(), those.size());
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Record && items.equals(((Record) o).items);
  }

  @Override
  public int hashCode() {
    return items.hashCode();
  }

  static final class RecordBuilder implements Builder<Item, Value> {

    private final ArrayList<Item> items = new ArrayList<>();

    @Override
    public boolean add(Item item) {
      return items.add(item);
    }

    @Override
    public Value bind() {
      // Unlike the library's Record, which items can be added to, a record bound here stays fixed,
      // because bind copies the items into an unmodifiable list.
      return new Record(List.copyOf(items));
    }

  }

}
