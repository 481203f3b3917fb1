// Stand-in for the host's MapBackingStore (the host can't be had here).
package nstream.persist.api.cache;

import nstream.persist.api.StoreResource;
import swim.structure.Value;
import swim.util.OrderedMap;

public interface MapBackingStore extends OrderedMap<Value, Value>, StoreResource {

  /**
   * Returns the value that was replaced, or null.
   */
  Value put(Value key, Value value);

  Value remove(Object key);

  void clear();

  /**
   * Removes the first {@code lower} entries.
   */
  void dropPrefix(int lower);

  /**
   * Keeps only the first {@code keep} entries.
   */
  void takePrefix(int keep);

  OrderedMap<Value, Value> snapshot();

  boolean isTransient();

  void setIsTransient(boolean flag);

}
