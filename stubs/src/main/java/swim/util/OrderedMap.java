// Stand-in for the host's swim.util.OrderedMap (the host can't be had here).
package swim.util;

import java.util.Comparator;
import java.util.Map;

/**
 * A map whose entries are ordered by key, and can be read by position and by neighbour.
 */
public interface OrderedMap<K, V> extends Iterable<Map.Entry<K, V>> {

  boolean isEmpty();

  int size();

  boolean containsKey(Object key);

  boolean containsValue(Object value);

  V get(Object key);

  /**
   * The position of {@code key} in key order, or -1 if it is absent.
   */
  int indexOf(Object key);

  Map.Entry<K, V> getEntry(Object key);

  Map.Entry<K, V> getIndex(int index);

  Map.Entry<K, V> firstEntry();

  K firstKey();

  V firstValue();

  Map.Entry<K, V> lastEntry();

  K lastKey();

  V lastValue();

  Map.Entry<K, V> nextEntry(K key);

  K nextKey(K key);

  V nextValue(K key);

  Map.Entry<K, V> previousEntry(K key);

  K previousKey(K key);

  V previousValue(K key);

  @Override
  OrderedMapCursor<K, V> iterator();

  /**
   * Null when the keys are in their natural order.
   */
  Comparator<? super K> comparator();

}
