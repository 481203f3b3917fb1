// Stand-in for the host's Recon parser (the host can't be had here): reads the text that
// ReconWriter writes, and config files with bare names.
package swim.recon;

import swim.codec.Input;
import swim.codec.Parser;
import swim.structure.Bool;
import swim.structure.Item;
import swim.structure.Num;
import swim.structure.Slot;
import swim.structure.Text;
import swim.structure.Value;
import swim.util.Builder;

final class ReconStructureParser extends ReconParser<Item, Value> {

  @Override
  public Parser<Value> parseBlock(Input input) {
    final Source source = new Source(input.readText());
    try {
      final Value value = source.atEnd() ? Value.absent() : source.value();
      return source.atEnd() ? Parser.done(value) : Parser.unfinished();
    } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
      return Parser.unfinished();
    }
  }

  /**
   * Reads one text from its start; each read skips the white space before it.
   */
  private static final class Source {

    private final String text;
    private int index;

    Source(String text) {
      this.text = text;
    }

    boolean atEnd() {
      return peek() < 0;
    }

    private int peek() {
      while (index < text.length() && Character.isWhitespace(text.charAt(index))) {
        index++;
      }
      return index < text.length() ? text.charAt(index) : -1;
    }

    private void expect(char c) {
      if (peek() != c) {
        throw new IllegalArgumentException("Expected " + c);
      }
      index++;
    }

    Value value() {
      final int c = peek();
      if (c == '{') {
        return record();
      } else if (c == '"') {
        return Text.from(quoted());
      } else if (c == '(') {
        index++;
        expect(')');
        return Value.extant();
      } else if (c == '-' || Character.isDigit(c)) {
        // Only whole numbers are read here, so text such as 1.5 or 1e3 leaves input unread and the
        // parse ends unfinished, whereas the public Recon parser reads such text as numbers.
        final int start = index++;
        while (index < text.length() && Character.isDigit(text.charAt(index))) {
          index++;
        }
        return Num.from(Long.parseLong(text.substring(start, index)));
      } else if (c == '_' || Character.isLetter(c)) {
        final int start = index;
        while (index < text.length() && isNamePart(text.charAt(index))) {
          index++;
        }
        final String name = text.substring(start, index);
        return "true".equals(name) || "false".equals(name) ? Bool.from("true".equals(name)) : Text.from(name);
      }
      throw new IllegalArgumentException("Unexpected input at " + index);
    }

    private static boolean isNamePart(char c) {
      return c == '_' || c == '-' || Character.isLetterOrDigit(c);
    }

    private String quoted() {
      final StringBuilder string = new StringBuilder();
      index++;
      char c;
      while ((c = text.charAt(index++)) != '"') {
        string.append(c == '\\' ? text.charAt(index++) : c);
      }
      return string.toString();
    }

    private Value record() {
      final Builder<Item, Value> builder = Value.builder();
      expect('{');
      if (peek() == '}') {
        index++;
        return builder.bind();
      }
      builder.add(item());
      while (peek() == ',') {
        index++;
        builder.add(item());
      }
      expect('}');
      return builder.bind();
    }

    private Item item() {
      final Value value = value();
      if (peek() == ':' && value instanceof Text) {
        index++;
        final int next = peek();
        return Slot.of(value.stringValue(null), next == ',' || next == '}' ? Value.absent() : value());
      }
      return value;
    }

  }

}
