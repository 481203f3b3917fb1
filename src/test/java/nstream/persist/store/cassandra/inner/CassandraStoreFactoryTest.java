/*
 * Opens stores through CassandraStoreFactory against the running Cassandra: a store is created
 * with createSchema and then reopened without it, a store that was never created is refused, and
 * driver settings are read from configurationPath.
 */
package nstream.persist.store.cassandra.inner;

import static nstream.persist.store.cassandra.inner.Stores.FACTORY;
import static nstream.persist.store.cassandra.inner.Stores.config;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import nstream.persist.api.PersistenceException;

class CassandraStoreFactoryTest {

  @Test
  void opensWithCreateSchemaThenWithout() throws PersistenceException {
    // Opening with createSchema first makes the schema exist, so the next line can open "factory"
    // with an empty config.
    FACTORY.openKvStore("factory", config("{createSchema: true, defaultReplication: 1}"), null).close();
    FACTORY.openPersistenceStore("factory", config("{}"), null).close();
  }

  @Test
  void unknownStoreWithoutCreateSchemaIsRefused() {
    assertThrows(PersistenceException.class, () -> FACTORY.openKvStore("never_created", config("{}"), null));
  }

  @Test
  void readsDriverSettingsFromConfigurationPath() throws PersistenceException {
    FACTORY.openPersistenceStore("factory",
        config("{configurationPath: \"cassandra/driver.conf\", createSchema: true, defaultReplication: 1}"), null).close();
    // Opening with the second driver file is expected to fail, with the error reported as a
    // PersistenceException.
    assertThrows(PersistenceException.class, () -> FACTORY.openPersistenceStore("factory",
        config("{configurationPath: \"src/test/resources/unreachable.conf\"}"), null));
  }

}
