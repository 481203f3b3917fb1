// Stand-in for the host's PersistenceFactory (the host can't be had here).
package nstream.persist.api;

import nstream.persist.api.cache.PersistenceApi;
import swim.concurrent.Stage;
import swim.structure.Value;

public interface PersistenceFactory {

  String getName();

  PersistenceApi openPersistenceStore(String storeName, Value config, Stage stage) throws PersistenceException;

}
