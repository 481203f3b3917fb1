// Stand-in for the host's swim.api.store.StoreException (the host can't be had here).
package swim.api.store;

public class StoreException extends RuntimeException {

  public StoreException(String message) {
    super(message);
  }

  public StoreException(Throwable cause) {
    super(cause);
  }

}
