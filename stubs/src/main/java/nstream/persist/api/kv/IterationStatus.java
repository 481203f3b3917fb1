// Stand-in for the host's IterationStatus (the host can't be had here).
package nstream.persist.api.kv;

import java.util.OptionalInt;

/**
 * The outcome of reading one map entry: success, or which buffer overflowed and, where known, the
 * size that it needs.
 */
public final class IterationStatus {

  private IoResult result = IoResult.Success;
  private boolean keyOverflowed;
  private boolean valueOverflowed;
  private OptionalInt keyRequired = OptionalInt.empty();
  private OptionalInt valueRequired = OptionalInt.empty();

  public void reset() {
    result = IoResult.Success;
    keyOverflowed = false;
    valueOverflowed = false;
    keyRequired = OptionalInt.empty();
    valueRequired = OptionalInt.empty();
  }

  public IoResult getResult() {
    return result;
  }

  public boolean keyOverflowed() {
    return keyOverflowed;
  }

  public boolean valueOverflowed() {
    return valueOverflowed;
  }

  public OptionalInt getKeyRequired() {
    return keyRequired;
  }

  public OptionalInt getValueRequired() {
    return valueRequired;
  }

}
