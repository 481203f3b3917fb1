/*
 * Encodes a structure value as Recon bytes, retrying into larger buffers until the whole encoding
 * fits.
 */
package nstream.persist.store.cassandra.inner;

import java.nio.ByteBuffer;

import swim.codec.Binary;
import swim.codec.Writer;
import swim.recon.Recon;
import swim.structure.Value;

final class BufferUtil {

    private BufferUtil() {
        //static
    }

    /**
     * The returned buffer may be a new one, positioned after the written bytes, so callers flip it
     * before reading.
     */
    static ByteBuffer writeToBuffer(Value value, ByteBuffer buffer) {
        buffer.clear();
        boolean done;
        //keep writing and growing the buffer until there's enough space
        do {
            Writer<?, ?> out = Recon.structureWriter().writeValue(Binary.outputBuffer(buffer), value);
            done = out.isDone();
            if (!done) {
                // Each retry restarts in a fresh buffer of double capacity, e.g. 1024 to 2048; a
                // zero-capacity buffer becomes 2.
                buffer = ByteBuffer.allocate(Math.max(1, buffer.capacity()) * 2);
            }
        } while (!done);
        return buffer;
    }
}
