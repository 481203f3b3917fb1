// Stand-in for the host's swim.codec.Binary (the host can't be had here).
package swim.codec;

import java.nio.ByteBuffer;

public final class Binary {

  private Binary() {
    //static
  }

  public static Output outputBuffer(ByteBuffer buffer) {
    return new Output(buffer);
  }

  public static Input inputBuffer(ByteBuffer buffer) {
    return new Input(buffer);
  }

}
