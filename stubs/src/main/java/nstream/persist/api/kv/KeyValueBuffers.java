// Stand-in for the host's KeyValueBuffers (the host can't be had here).
package nstream.persist.api.kv;

import java.nio.ByteBuffer;

/**
 * The pair of buffers into which a map entry's key and value are read. Growing one puts a larger,
 * empty buffer in its place.
 */
public final class KeyValueBuffers {

  private ByteBuffer keyBuffer;
  private ByteBuffer valueBuffer;

  public KeyValueBuffers(ByteBuffer keyBuffer, ByteBuffer valueBuffer) {
    this.keyBuffer = keyBuffer;
    this.valueBuffer = valueBuffer;
  }

  public ByteBuffer getKeyBuffer() {
    return keyBuffer;
  }

  public void setKeyBuffer(ByteBuffer keyBuffer) {
    this.keyBuffer = keyBuffer;
  }

  public ByteBuffer getValueBuffer() {
    return valueBuffer;
  }

  public void setValueBuffer(ByteBuffer valueBuffer) {
    this.valueBuffer = valueBuffer;
  }

  public void growKey() {
    growKey(keyBuffer.capacity() * 2);
  }

  public void growKey(int required) {
    keyBuffer = ByteBuffer.allocate(Math.max(required, keyBuffer.capacity()));
  }

  public void growValue() {
    growValue(valueBuffer.capacity() * 2);
  }

  public void growValue(int required) {
    valueBuffer = ByteBuffer.allocate(Math.max(required, valueBuffer.capacity()));
  }

}
