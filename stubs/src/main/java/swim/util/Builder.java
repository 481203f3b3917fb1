// Stand-in for the host's swim.util.Builder (the host can't be had here).
package swim.util;

/**
 * Collects items of type {@code I} into a result of type {@code T}.
 */
public interface Builder<I, T> {

  boolean add(I item);

  T bind();

}
