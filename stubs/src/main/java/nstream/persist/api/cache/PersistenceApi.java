// Stand-in for the host's PersistenceApi (the host can't be had here).
package nstream.persist.api.cache;

import nstream.persist.api.PersistenceException;
import nstream.persist.api.StoreResource;

public interface PersistenceApi extends StoreResource {

  NodePersistenceApi forNode(String node) throws PersistenceException;

}
