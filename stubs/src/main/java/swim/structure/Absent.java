// Stand-in for the host's swim.structure.Absent (the host can't be had here): no value at all.
package swim.structure;

public final class Absent extends Value {

  static final Absent ABSENT = new Absent();

  private Absent() {
  }

  @Override
  int kindOrder() {
    return 0;
  }

  @Override
  int compareSameKind(Item other) {
    return 0;
  }

}
