// Stand-in for the host's swim.codec.Output (the host can't be had here): bytes written into the
// remaining space of a buffer.
package swim.codec;

import java.nio.ByteBuffer;

public final class Output {

  private final ByteBuffer buffer;

  Output(ByteBuffer buffer) {
    this.buffer = buffer;
  }

  /**
   * Writes all of {@code bytes} if they fit in the buffer's remaining space; otherwise writes none
   * and answers false.
   */
  public boolean write(byte[] bytes) {
    if (bytes.length > buffer.remaining()) {
      return false;
    }
    buffer.put(bytes);
    return true;
  }

}
