// Stand-in for the host's IoResult (the host can't be had here).
package nstream.persist.api.kv;

public enum IoResult {
  Success,
  BufferOverflow
}
