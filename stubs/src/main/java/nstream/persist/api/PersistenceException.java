// Stand-in for the host's PersistenceException (the host can't be had here).
package nstream.persist.api;

public class PersistenceException extends Exception {

  public PersistenceException(String message) {
    super(message);
  }

  public PersistenceException(String message, Throwable cause) {
    super(message, cause);
  }

  public PersistenceException(Throwable cause) {
    super(cause);
  }

}
