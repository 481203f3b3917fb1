// Stand-in for the host's swim.codec.Parser (the host can't be had here): the outcome of a parse.
package swim.codec;

public final class Parser<O> {

  private final O value;

  private Parser(O value) {
    this.value = value;
  }

  public static <O> Parser<O> done(O value) {
    return new Parser<>(value);
  }

  /**
   * A parse whose input ended early or did not follow the grammar.
   */
  public static <O> Parser<O> unfinished() {
    return new Parser<>(null);
  }

  public boolean isDone() {
    return value != null;
  }

  public O bind() {
    if (value == null) {
      throw new IllegalStateException("Parse is not done.");
    }
    return value;
  }

}
