// Stand-in for the host's swim.structure.Num (the host can't be had here): a whole number.
package swim.structure;

public final class Num extends Value {

  /**
   * Only a long, where the library's Num also holds floating-point values.
   */
  private final long number;

  private Num(long number) {
    this.number = number;
  }

  public static Num from(long number) {
    return new Num(number);
  }

  @Override
  public int intValue(int orElse) {
    return (int) number;
  }

  @Override
  public long longValue(long orElse) {
    return number;
  }

  @Override
  int kindOrder() {
    return 3;
  }

  @Override
  int compareSameKind(Item other) {
    return Long.compare(number, ((Num) other).number);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Num && number == ((Num) o).number;
  }

  @Override
  public int hashCode() {
    return Long.hashCode(number);
  }

}
