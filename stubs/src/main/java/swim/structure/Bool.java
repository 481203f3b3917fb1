// Stand-in for the host's swim.structure.Bool (the host can't be had here).
package swim.structure;

public final class Bool extends Value {

  private static final Bool TRUE = new Bool(true);
  private static final Bool FALSE = new Bool(false);

  private final boolean value;

  private Bool(boolean value) {
    this.value = value;
  }

  public static Bool from(boolean value) {
    return value ? TRUE : FALSE;
  }

  @Override
  public boolean booleanValue(boolean orElse) {
    return value;
  }

  @Override
  int kindOrder() {
    return 2;
  }

  @Override
  int compareSameKind(Item other) {
    return Boolean.compare(value, ((Bool) other).value);
  }

}
