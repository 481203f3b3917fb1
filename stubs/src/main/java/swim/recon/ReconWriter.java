// Stand-in for the host's Recon writer (the host can't be had here): writes a value as UTF-8 text.
package swim.recon;

import java.nio.charset.StandardCharsets;

import swim.codec.Output;
import swim.codec.Writer;
import swim.structure.Bool;
import swim.structure.Extant;
import swim.structure.Item;
import swim.structure.Num;
import swim.structure.Record;
import swim.structure.Slot;
import swim.structure.Text;
import swim.structure.Value;

public final class ReconWriter {

  /**
   * The writer is done only if the whole text fit into the output; otherwise nothing is written.
   */
  public Writer<Item, Value> writeValue(Output output, Value value) {
    final StringBuilder text = new StringBuilder();
    write(text, value);
    // The library's writer would instead write as much as fits and carry on from there on a later
    // call.
    return new Writer<>(output.write(text.toString().getBytes(StandardCharsets.UTF_8)));
  }

  private static void write(StringBuilder text, Item item) {
    if (item instanceof Slot) {
      writeText(text, ((Slot) item).key());
      text.append(':');
      write(text, ((Slot) item).value());
    } else if (item instanceof Record) {
      text.append('{');
      String separator = "";
      for (Item member : ((Record) item).items()) {
        text.append(separator);
        write(text, member);
        separator = ",";
      }
      text.append('}');
    } else if (item instanceof Text) {
      writeText(text, ((Text) item).stringValue(null));
    } else if (item instanceof Num) {
      text.append(((Num) item).longValue(0));
    } else if (item instanceof Bool) {
      text.append(((Bool) item).booleanValue(false));
    } else if (item instanceof Extant) {
      text.append("()");
    }
  }

  private static void writeText(StringBuilder text, String string) {
    // Every string is quoted here, while library Recon writes identifier-like text bare.
    text.append('"');
    for (int i = 0; i < string.length(); i++) {
      final char c = string.charAt(i);
      if (c == '"' || c == '\\') {
        text.append('\\');
      }
      text.append(c);
    }
    text.append('"');
  }

}
