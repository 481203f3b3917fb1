/*
 * Holds the names of four tables and seven columns as driver CQL identifiers, built once when the
 * class loads. The private constructor keeps the class from being instantiated.
 */
package nstream.persist.store.cassandra.inner;

import com.datastax.oss.driver.api.core.CqlIdentifier;

/**
 * Names of the tables and columns in a store's keyspace.
 */
final class SchemaConstants {

  private SchemaConstants() {
    //static
  }

  /**
   * fromCql reads each name as CQL text, so these unquoted lower-case names stand for the same
   * lower-case identifiers in the keyspace.
   */
  static final CqlIdentifier NODE_IDS_TABLE = CqlIdentifier.fromCql("node_ids");
  static final CqlIdentifier LANE_IDS_TABLE = CqlIdentifier.fromCql("lane_ids");
  static final CqlIdentifier VALUE_LANES_TABLE = CqlIdentifier.fromCql("value_lanes");
  static final CqlIdentifier MAP_LANES_TABLE = CqlIdentifier.fromCql("map_lanes");

  static final CqlIdentifier NODE_NAME_FIELD = CqlIdentifier.fromCql("node_name");
  static final CqlIdentifier NODE_ID_FIELD = CqlIdentifier.fromCql("node_id");
  static final CqlIdentifier LANE_NAME_FIELD = CqlIdentifier.fromCql("lane_name");
  static final CqlIdentifier LANE_ID_FIELD = CqlIdentifier.fromCql("lane_id");
  static final CqlIdentifier CONTENT_FIELD = CqlIdentifier.fromCql("content");
  static final CqlIdentifier MAP_KEY_FIELD = CqlIdentifier.fromCql("map_key");
  static final CqlIdentifier MAP_VALUE_FIELD = CqlIdentifier.fromCql("map_value");

}
