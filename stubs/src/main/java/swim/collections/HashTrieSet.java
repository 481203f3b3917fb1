// Stand-in for the host's swim.collections.HashTrieSet (the host can't be had here): an immutable
// hash set, kept as a HashSet that every update copies.
package swim.collections;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

public final class HashTrieSet<T> implements Iterable<T> {

  private static final HashTrieSet<?> EMPTY = new HashTrieSet<>(new HashSet<>());

  private final HashSet<T> set;

  private HashTrieSet(HashSet<T> set) {
    this.set = set;
  }

  @SuppressWarnings("unchecked")
  public static <T> HashTrieSet<T> empty() {
    return (HashTrieSet<T>) EMPTY;
  }

  public boolean contains(Object elem) {
    return set.contains(elem);
  }

  public boolean isEmpty() {
    return set.isEmpty();
  }

  public HashTrieSet<T> added(T elem) {
    final HashSet<T> copy = new HashSet<>(set);
    copy.add(elem);
    return new HashTrieSet<>(copy);
  }

  @Override
  public Iterator<T> iterator() {
    return Collections.unmodifiableSet(set).iterator();
  }

}
