/*
 * Checks that BufferUtil.writeToBuffer stores a whole value, longer than the 16-byte buffer it is
 * handed, by parsing the returned bytes back as Recon.
 */
package nstream.persist.store.cassandra.inner;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

import swim.codec.Binary;
import swim.recon.Recon;
import swim.structure.Text;
import swim.structure.Value;

class BufferUtilTest {

  @Test
  void valueLargerThanTheBufferIsWrittenWhole() {
    final Value value = Text.from("a text much longer than sixteen bytes, \"quoted\" and in Ünïcode");
    final ByteBuffer buffer = BufferUtil.writeToBuffer(value, ByteBuffer.allocate(16));
    // The returned buffer, not the one passed in, is flipped and parsed, so its written bytes
    // become the readable range.
    buffer.flip();
    assertEquals(value, Recon.structureParser().parseBlock(Binary.inputBuffer(buffer)).bind());
  }

}
