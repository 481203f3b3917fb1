// Stand-in for the host's MapIterator (the host can't be had here).
package nstream.persist.api.kv;

import nstream.persist.api.PersistenceException;
import nstream.persist.api.StoreResource;

public interface MapIterator extends StoreResource {

  boolean hasCurrent();

  void advance() throws PersistenceException;

  /**
   * Reads the current entry into the buffers.
   */
  IterationStatus current(KeyValueBuffers buffers) throws PersistenceException;

}
