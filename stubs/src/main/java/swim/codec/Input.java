// Stand-in for the host's swim.codec.Input (the host can't be had here): UTF-8 text read from a
// buffer, from its position to its limit.
package swim.codec;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public final class Input {

  private final ByteBuffer buffer;

  Input(ByteBuffer buffer) {
    this.buffer = buffer;
  }

  public String readText() {
    return StandardCharsets.UTF_8.decode(buffer).toString();
  }

}
