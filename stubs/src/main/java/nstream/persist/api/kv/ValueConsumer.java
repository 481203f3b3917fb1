// Stand-in for the host's ValueConsumer (the host can't be had here).
package nstream.persist.api.kv;

import java.nio.ByteBuffer;

/**
 * Writes the bytes of a value into a buffer. When they do not fit it answers
 * {@link IoResult#BufferOverflow} and leaves the buffer as it found it.
 */
@FunctionalInterface
public interface ValueConsumer {

  IoResult consume(ByteBuffer buffer);

}
