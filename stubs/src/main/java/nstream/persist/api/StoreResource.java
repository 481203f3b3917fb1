// Stand-in for the host's StoreResource (the host can't be had here).
package nstream.persist.api;

public interface StoreResource extends AutoCloseable {

  @Override
  void close() throws PersistenceException;

}
