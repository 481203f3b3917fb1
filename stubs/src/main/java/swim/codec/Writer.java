// Stand-in for the host's swim.codec.Writer (the host can't be had here): the outcome of a write.
package swim.codec;

public final class Writer<I, O> {

  private final boolean done;

  public Writer(boolean done) {
    this.done = done;
  }

  /**
   * False when the output had no room for all of it.
   */
  public boolean isDone() {
    return done;
  }

}
