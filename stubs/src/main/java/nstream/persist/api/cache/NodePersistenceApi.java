// Stand-in for the host's NodePersistenceApi (the host can't be had here).
package nstream.persist.api.cache;

import nstream.persist.api.StoreResource;

public interface NodePersistenceApi extends StoreResource {

  ValueBackingStore openValueStore(String lane);

  MapBackingStore openMapStore(String lane);

}
