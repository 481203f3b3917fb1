/*
 * Walks the rows of a driver ResultSet as map entries, reading column 0 as the key and column 1 as
 * the value; the first row is fetched in the constructor so hasCurrent is correct before any
 * advance.
 */
package nstream.persist.store.cassandra.inner;

import com.datastax.oss.driver.api.core.cql.ResultSet;
import com.datastax.oss.driver.api.core.cql.Row;

import nstream.persist.api.PersistenceException;
import nstream.persist.api.kv.IterationStatus;
import nstream.persist.api.kv.KeyValueBuffers;
import nstream.persist.api.kv.MapIterator;

public class ResultSetMapIterator implements MapIterator {

  private ResultSet results;

  private Row current;

  private final IterationStatus status;

  public ResultSetMapIterator(ResultSet results) {
    this.results = results;
    this.current = this.results.one();
    this.status = new IterationStatus();
  }

  @Override
  public void close() {
    results = null;
    current = null;
  }

  @Override
  public boolean hasCurrent() {
    return current != null;
  }

  @Override
  public void advance() throws PersistenceException {
    if (results == null) {
      throw new PersistenceException("Map iterator used after it was exhausted.");
    }
    // one() returns null once rows run out, which makes hasCurrent false; calling advance again
    // then leaves it null without throwing.
    current = results.one();
  }

  @Override
  public IterationStatus current(KeyValueBuffers buffers) throws PersistenceException {
    if (current == null) {
      throw new PersistenceException("Map iterator used after it was exhausted.");
    }
    // The same status object is reset and returned on every call.
    status.reset();
    try {
      buffers.setKeyBuffer(current.getByteBuffer(0));
      buffers.setValueBuffer(current.getByteBuffer(1));
    } catch (Exception ex) {
      throw new PersistenceException("Failed to read row as a binary key-value pair.", ex);
    }
    return status;
  }
}
