package nstream.persist.store.cassandra.inner;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import nstream.persist.api.PersistenceException;
import nstream.persist.api.cache.PersistenceApi;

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

}
