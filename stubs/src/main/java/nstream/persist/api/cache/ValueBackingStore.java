// Stand-in for the host's ValueBackingStore (the host can't be had here).
package nstream.persist.api.cache;

import nstream.persist.api.StoreResource;
import swim.structure.Value;

public interface ValueBackingStore extends StoreResource {

  Value get();

  /**
   * Returns the value that was replaced.
   */
  Value set(Value value);

  boolean isTransient();

  void setIsTransient(boolean flag);

}
