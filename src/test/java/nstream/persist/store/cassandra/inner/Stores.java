package nstream.persist.store.cassandra.inner;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import nstream.persist.api.PersistenceException;
import nstream.persist.api.cache.PersistenceApi;
import nstream.persist.api.kv.MapIterator;

import swim.codec.Binary;
import swim.recon.Recon;
import swim.structure.Value;

/**
 * Opens stores as the host does, on the Cassandra that cassandra/start runs.
 */
final class Stores {

  static final CassandraStoreFactory FACTORY = new CassandraStoreFactory();

  private Stores() {
  }

  static Value config(String text) {
    return Recon.structureParser()
        .parseBlock(Binary.inputBuffer(ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8)))).bind();
  }

  static PersistenceApi open(String name) throws PersistenceException {
    return FACTORY.openPersistenceStore(name, config("{createSchema: true, defaultReplication: 1}"), null);
  }

  /**
   * A lane's view of a store in which every lane starts empty and every write is applied at once,
   * in the writing thread, so that a test can make many writes quickly.
   */
  static DirectStore writingAtOnce() {
    final MapIterator empty = (MapIterator) Proxy.newProxyInstance(MapIterator.class.getClassLoader(),
        new Class<?>[] {MapIterator.class}, (proxy, method, args) -> false);
    return (DirectStore) Proxy.newProxyInstance(DirectStore.class.getClassLoader(),
        new Class<?>[] {DirectStore.class}, (proxy, method, args) -> switch (method.getName()) {
          case "laneId", "laneCloseTimeoutMs" -> 1000L;
          case "getValue" -> null;
          case "getMap" -> empty;
          default -> CompletableFuture.completedFuture(true);
        });
  }

}
