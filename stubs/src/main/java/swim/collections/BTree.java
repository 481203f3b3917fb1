// Stand-in for the host's swim.collections.BTree (the host can't be had here): an immutable map
// sorted by key, kept as a TreeMap that every update copies.
package swim.collections;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeMap;

import swim.util.Cursor;
import swim.util.OrderedMap;
import swim.util.OrderedMapCursor;

public final class BTree<K, V> implements OrderedMap<K, V> {

  private static final BTree<?, ?> EMPTY = new BTree<>(new TreeMap<>());

  private final TreeMap<K, V> tree;

  private BTree(TreeMap<K, V> tree) {
    this.tree = tree;
  }

  @SuppressWarnings("unchecked")
  public static <K, V> BTree<K, V> empty() {
    return (BTree<K, V>) EMPTY;
  }

  public static <K, V> BTree<K, V> from(Map<? extends K, ? extends V> map) {
    final TreeMap<K, V> tree = new TreeMap<>();
    tree.putAll(map);
    return new BTree<>(tree);
  }

  public BTree<K, V> updated(K key, V value) {
    // Each update copies the whole TreeMap, so it costs time in proportion to the map's size,
    // while the library's BTree shares the untouched pages between versions.
    final TreeMap<K, V> copy = new TreeMap<>(tree);
    copy.put(key, value);
    return new BTree<>(copy);
  }

  public BTree<K, V> removed(K key) {
    if (!tree.containsKey(key)) {
      return this;
    }
    final TreeMap<K, V> copy = new TreeMap<>(tree);
    copy.remove(key);
    return new BTree<>(copy);
  }

  @Override
  public boolean isEmpty() {
    return tree.isEmpty();
  }

  @Override
  public int size() {
    return tree.size();
  }

  @Override
  public boolean containsKey(Object key) {
    return tree.containsKey(key);
  }

  @Override
  public boolean containsValue(Object value) {
    return tree.containsValue(value);
  }

  @Override
  public V get(Object key) {
    return tree.get(key);
  }

  @SuppressWarnings("unchecked")
  @Override
  public int indexOf(Object key) {
    return tree.containsKey(key) ? tree.headMap((K) key).size() : -1;
  }

  @SuppressWarnings("unchecked")
  @Override
  public Map.Entry<K, V> getEntry(Object key) {
    return tree.containsKey(key) ? tree.floorEntry((K) key) : null;
  }

  @Override
  public Map.Entry<K, V> getIndex(int index) {
    // Reaching one index builds a list of every entry, so a lookup costs time in proportion to the
    // size, where the library's BTree finds it by descending its pages.
    return index >= 0 && index < tree.size() ? entries().get(index) : null;
  }

  @Override
  public Map.Entry<K, V> firstEntry() {
    return tree.firstEntry();
  }

  @Override
  public K firstKey() {
    return key(tree.firstEntry());
  }

  @Override
  public V firstValue() {
    return value(tree.firstEntry());
  }

  @Override
  public Map.Entry<K, V> lastEntry() {
    return tree.lastEntry();
  }

  @Override
  public K lastKey() {
    return key(tree.lastEntry());
  }

  @Override
  public V lastValue() {
    return value(tree.lastEntry());
  }

  @Override
  public Map.Entry<K, V> nextEntry(K key) {
    return tree.higherEntry(key);
  }

  @Override
  public K nextKey(K key) {
    return key(tree.higherEntry(key));
  }

  @Override
  public V nextValue(K key) {
    return value(tree.higherEntry(key));
  }

  @Override
  public Map.Entry<K, V> previousEntry(K key) {
    return tree.lowerEntry(key);
  }

  @Override
  public K previousKey(K key) {
    return key(tree.lowerEntry(key));
  }

  @Override
  public V previousValue(K key) {
    return value(tree.lowerEntry(key));
  }

  @Override
  public OrderedMapCursor<K, V> iterator() {
    // The cursor walks a list of all entries, copied when the cursor is made, instead of stepping
    // through the tree's pages as the library's cursor does.
    return new EntryCursor<>(entries().listIterator());
  }

  /**
   * A cursor over the keys from the first, stepped with {@code next()}.
   */
  public Cursor<K> keyIterator() {
    return new ListCursor<>(new ArrayList<>(tree.keySet()).listIterator());
  }

  /**
   * A cursor over the keys from the last, stepped with {@code previous()}.
   */
  public Cursor<K> reverseKeyIterator() {
    return new ListCursor<>(new ArrayList<>(tree.keySet()).listIterator(tree.size()));
  }

  @Override
  public Comparator<? super K> comparator() {
    return tree.comparator();
  }

  private List<Map.Entry<K, V>> entries() {
    final List<Map.Entry<K, V>> entries = new ArrayList<>(tree.size());
    for (Map.Entry<K, V> entry : tree.entrySet()) {
      entries.add(new AbstractMap.SimpleImmutableEntry<>(entry));
    }
    return entries;
  }

  private static <K> K key(Map.Entry<K, ?> entry) {
    return entry == null ? null : entry.getKey();
  }

  private static <V> V value(Map.Entry<?, V> entry) {
    return entry == null ? null : entry.getValue();
  }

  private static class ListCursor<T> implements Cursor<T> {

    private final ListIterator<T> it;

    ListCursor(ListIterator<T> it) {
      this.it = it;
    }

    @Override
    public boolean hasNext() {
      return it.hasNext();
    }

    @Override
    public T next() {
      return it.next();
    }

    @Override
    public T previous() {
      return it.previous();
    }

  }

  private static final class EntryCursor<K, V> extends ListCursor<Map.Entry<K, V>> implements OrderedMapCursor<K, V> {

    EntryCursor(ListIterator<Map.Entry<K, V>> it) {
      super(it);
    }

  }

}
