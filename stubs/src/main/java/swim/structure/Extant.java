// Stand-in for the host's swim.structure.Extant (the host can't be had here): a value that is
// there but holds nothing.
package swim.structure;

public final class Extant extends Value {

  static final Extant EXTANT = new Extant();

  private Extant() {
  }

  @Override
  int kindOrder() {
    return 1;
  }

  @Override
  int compareSameKind(Item other) {
    return 0;
  }

}
