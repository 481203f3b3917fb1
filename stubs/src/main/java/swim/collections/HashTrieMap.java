// Stand-in for the host's swim.collections.HashTrieMap (the host can't be had here): an immutable
// hash map, kept as a HashMap that every update copies.
package swim.collections;

import java.util.HashMap;

public final class HashTrieMap<K, V> {

  private static final HashTrieMap<?, ?> EMPTY = new HashTrieMap<>(new HashMap<>());

  private final HashMap<K, V> map;

  private HashTrieMap(HashMap<K, V> map) {
    this.map = map;
  }

  @SuppressWarnings("unchecked")
  public static <K, V> HashTrieMap<K, V> empty() {
    return (HashTrieMap<K, V>) EMPTY;
  }

  public V get(Object key) {
    return map.get(key);
  }

  public boolean containsKey(Object key) {
    return map.containsKey(key);
  }

  public HashTrieMap<K, V> updated(K key, V value) {
    final HashMap<K, V> copy = new HashMap<>(map);
    copy.put(key, value);
    return new HashTrieMap<>(copy);
  }

}
