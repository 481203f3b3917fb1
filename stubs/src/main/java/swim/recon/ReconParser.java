// Stand-in for the host's swim.recon.ReconParser (the host can't be had here).
package swim.recon;

import swim.codec.Input;
import swim.codec.Parser;

/**
 * Parses text into values of type {@code V} made of items of type {@code I}. Reusable.
 */
public abstract class ReconParser<I, V> {

  /**
   * Parses all of the input as one value; the parser is not done if the input ends early or holds
   * anything else.
   */
  public abstract Parser<V> parseBlock(Input input);

}
