// Stand-in for the host's swim.util.Cursor (the host can't be had here).
package swim.util;

import java.util.Iterator;

/**
 * An iterator that can also step backwards.
 */
public interface Cursor<T> extends Iterator<T> {

  T previous();

}
