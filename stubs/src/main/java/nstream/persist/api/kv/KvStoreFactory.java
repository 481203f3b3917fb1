// Stand-in for the host's KvStoreFactory (the host can't be had here).
package nstream.persist.api.kv;

import nstream.persist.api.PersistenceException;
import swim.concurrent.Stage;
import swim.structure.Value;

public interface KvStoreFactory {

  String getName();

  KvStoreApi openKvStore(String storeName, Value config, Stage stage) throws PersistenceException;

}
