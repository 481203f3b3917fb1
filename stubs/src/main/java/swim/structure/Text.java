// Stand-in for the host's swim.structure.Text (the host can't be had here).
package swim.structure;

public final class Text extends Value {

  private final String string;

  private Text(String string) {
    this.string = string;
  }

  public static Text from(String string) {
    return new Text(string);
  }

  @Override
  public String stringValue(String orElse) {
    return string;
  }

  @Override
  int kindOrder() {
    return 4;
  }

  @Override
  int compareSameKind(Item other) {
    return string.compareTo(((Text) other).string);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Text && string.equals(((Text) o).string);
  }

  @Override
  public int hashCode() {
    return string.hashCode();
  }

}
