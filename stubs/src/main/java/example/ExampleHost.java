// Example host: a stand-in for the host platform (which can't be had here). It loads the plug-in
// as the host does, then runs one value lane and one map lane against the local Cassandra.
package example;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.ServiceLoader;

import nstream.persist.api.PersistenceException;
import nstream.persist.api.PersistenceFactory;
import nstream.persist.api.cache.MapBackingStore;
import nstream.persist.api.cache.NodePersistenceApi;
import nstream.persist.api.cache.PersistenceApi;
import nstream.persist.api.cache.ValueBackingStore;
import swim.codec.Binary;
import swim.codec.Parser;
import swim.recon.Recon;
import swim.structure.Value;

public final class ExampleHost {

  private ExampleHost() {
  }

  /**
   * Arguments: a config file, a node URI, a lane name, a key and a value (the key and the value in
   * the text form of the values).
   */
  public static void main(String[] args) {
    if (args.length != 5) {
      System.err.println("Arguments: <config file> <node uri> <lane> <key> <value>");
      System.exit(2);
    }
    try {
      run(args[0], args[1], args[2], parse(args[3]), parse(args[4]));
    } catch (Exception e) {
      System.err.println(e.getMessage() + (e.getCause() == null ? "" : " Cause: " + e.getCause().getMessage()));
      System.exit(1);
    }
    System.exit(0);
  }

  private static void run(String configFile, String nodeUri, String lane, Value key, Value value) throws Exception {
    final Value config = parse(Files.readString(Path.of(configFile)));
    PersistenceFactory factory = null;
    for (PersistenceFactory found : ServiceLoader.load(PersistenceFactory.class)) {
      if ("Cassandra".equals(found.getName())) {
        factory = found;
      }
    }
    if (factory == null) {
      throw new PersistenceException("No persistence factory named Cassandra is registered.");
    }
    // Passing Runnable::run as the stage makes every task handed to it run at once in the calling
    // thread, where the host passes the factory a stage of its own.
    final PersistenceApi store = factory.openPersistenceStore("example", config, Runnable::run);
    final NodePersistenceApi node = store.forNode(nodeUri);

    final ValueBackingStore valueStore = node.openValueStore(lane);
    final Value old = valueStore.get();
    System.out.println("value lane " + lane + " held: " + (old == null ? "nothing" : text(old)));
    valueStore.set(value);
    System.out.println("value lane " + lane + " set to: " + text(value));

    final MapBackingStore mapStore = node.openMapStore(lane);
    mapStore.put(key, value);
    System.out.println("map lane " + lane + " holds:");
    for (Map.Entry<Value, Value> entry : mapStore) {
      System.out.println("  " + text(entry.getKey()) + ": " + text(entry.getValue()));
    }

    valueStore.close();
    mapStore.close();
    node.close();
    store.close();
  }

  private static Value parse(String text) {
    final ByteBuffer bytes = ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
    final Parser<Value> parser = Recon.structureParser().parseBlock(Binary.inputBuffer(bytes));
    if (!parser.isDone()) {
      throw new IllegalArgumentException("Not a value: " + text);
    }
    return parser.bind();
  }

  private static String text(Value value) {
    final ByteBuffer buffer = ByteBuffer.allocate(1 << 16);
    Recon.structureWriter().writeValue(Binary.outputBuffer(buffer), value);
    return new String(buffer.array(), 0, buffer.position(), StandardCharsets.UTF_8);
  }

}
