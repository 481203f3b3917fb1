/*
 * Checks how CassandraStoreConfig.FORM reads Recon config records: the values an empty record
 * yields, when a default replication is kept, how consistency names are matched, and that mold
 * followed by cast gives an equal config.
 */
package nstream.persist.store.cassandra.inner;

import static com.datastax.oss.driver.api.core.DefaultConsistencyLevel.ALL;
import static com.datastax.oss.driver.api.core.DefaultConsistencyLevel.ONE;
import static com.datastax.oss.driver.api.core.DefaultConsistencyLevel.QUORUM;
import static nstream.persist.store.cassandra.inner.CassandraStoreConfig.FORM;
import static nstream.persist.store.cassandra.inner.Stores.config;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.OptionalInt;

import org.junit.jupiter.api.Test;

class CassandraStoreConfigFormTest {

  @Test
  void missingFieldsTakeTheDefaults() {
    // An empty record yields these values, so they are what the form uses for every field that is
    // left out.
    assertEquals(new CassandraStoreConfig(new ConsistencyConfiguration(ONE, ONE, ALL, ALL),
            new CassandraDbConfig(null, false), 67174400, 5000),
        FORM.cast(config("{}")));
  }

  @Test
  void replicationIsReadOnlyWithCreateSchemaAndAboveZero() {
    // defaultReplication is dropped without createSchema, and a value of 0 is dropped even with
    // it, giving the same config as leaving it out.
    assertEquals(OptionalInt.empty(), FORM.cast(config("{defaultReplication: 3}")).getDbConfig().getDefaultReplication());
    assertEquals(OptionalInt.of(3),
        FORM.cast(config("{createSchema: true, defaultReplication: 3}")).getDbConfig().getDefaultReplication());
    assertEquals(new CassandraDbConfig(null, true),
        FORM.cast(config("{createSchema: true, defaultReplication: 0}")).getDbConfig());
  }

  @Test
  void unknownOrLowerCaseConsistencyKeepsTheDefault() {
    // Lower-case "quorum" and unknown "MOST" keep their defaults; only the upper-case
    // idReadConsistency takes effect, changing the fourth level from ALL to QUORUM.
    assertEquals(new ConsistencyConfiguration(ONE, ONE, ALL, QUORUM),
        FORM.cast(config("{readConsistency: quorum, updateConsistency: MOST, idReadConsistency: QUORUM}")).getConsistency());
  }

  @Test
  void moldThenCastGivesAnEqualConfig() {
    // Several fields are set away from their defaults, so the round trip checks that mold writes
    // them and cast reads them back.
    final CassandraStoreConfig config = FORM.cast(config("{configurationPath: \"driver.conf\", createSchema: true, "
        + "defaultReplication: 3, updateConsistency: QUORUM, bufferSize: 10, laneCloseTimeout: 7}"));
    assertEquals(config, FORM.cast(FORM.mold(config)));
  }

}
