// Stand-in for the host's swim.util.OrderedMapCursor (the host can't be had here).
package swim.util;

import java.util.Map;

/**
 * A cursor over the entries of an ordered map, in key order.
 */
public interface OrderedMapCursor<K, V> extends Cursor<Map.Entry<K, V>> {
}
