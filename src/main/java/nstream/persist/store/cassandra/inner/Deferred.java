package nstream.persist.store.cassandra.inner;

import nstream.persist.api.PersistenceException;

/**
 * Represents a computation which may throw a {@link nstream.persist.api.PersistenceException}.
 */
@FunctionalInterface
interface Deferred {

  /**
   * Perform the operation.
   *
   * @throws PersistenceException if the operation fails
   */
  void apply() throws PersistenceException;

}
