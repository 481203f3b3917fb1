// Stand-in for the host's swim.structure.Form (the host can't be had here).
package swim.structure;

/**
 * Converts between objects of type {@code T} and structure items.
 */
public abstract class Form<T> {

  public abstract Class<?> type();

  public abstract Item mold(T object);

  /**
   * Returns null when the item does not describe a {@code T}.
   */
  public abstract T cast(Item item);

}
