package nstream.persist.store.cassandra.inner;

import java.nio.ByteBuffer;
import java.util.concurrent.Phaser;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import nstream.persist.api.PersistenceException;
import nstream.persist.api.cache.ValueBackingStore;

import swim.api.store.StoreException;
import swim.codec.Binary;
import swim.codec.Parser;
import swim.recon.Recon;
import swim.structure.Value;

/**
 * Caches one lane value in memory and persists it asynchronously. Only the thread that moves
 * writing from 0 to 1 issues a store write, so at most one write is in flight at a time.
 */
class CassandraValue implements ValueBackingStore {


  /**
   * Name of the lane whose value is represented by this object.
   */
  private final String laneName;

  /**
   * Internally assigned ID for the lane. Set to a negative value if the ID is not yet retrieved from the store.
   */
  private long laneId;

  /**
   * State of the value field in this object:
   * NULL - not yet initialized
   * non-NULL - the value returned by {@code get}
   * <p>
   * Each value is flagged with an integer, which
   * will be set to 1 when the value is consumed.
   */
  @SuppressWarnings("unused")
  private volatile FlaggedValue value;

  /**
   * State of updating the backing store:
   * 0 - free for writer to start,
   * 1 - writing in progress
   * 2 - terminated after encountering an error
   */
  @SuppressWarnings("unused")
  private volatile int writing;

  /**
   * Object responsible for direct access to the Cassandra Lane table entries.
   */
  private final DirectStore store;

  /**
   * This cached value will never be persisted. If clients attempt to set the value, it will be updated locally but
   * the updated value will not persist across re-activations of the node.
   */
  private boolean isTransient;

  /**
   * Holds a root party registered in the constructor, plus one party per in-flight write. close()
   * arrives on the root party and waits for the writes to arrive.
   */
  private final Phaser pending;

  /**
   * Initial size of a byte buffer used to store a single row attribute value obtained from the database.
   */
  private static final int INIT_BUFFER = 128;

  CassandraValue(String laneName, DirectStore store) {
    this.laneName = laneName;
    laneId = -1L;
    this.store = store;
    value = null;
    isTransient = false;
    pending = new Phaser();
    pending.register(); // root party for this phaser
  }

  /**
   * The ID is looked up once and then cached. The field is not synchronized, so concurrent first
   * calls may each query the store.
   */
  private long laneId() throws PersistenceException {
    if (laneId < 0) {
      laneId = store.laneId(laneName);
    }
    return laneId;
  }


  @Override
  public void close() throws PersistenceException {
    // A negative phase means the phaser was already force-terminated by an earlier close, so there
    // is nothing to wait for.
    final int phase = pending.arrive();
    if(phase >= 0) {
      try {
        pending.awaitAdvanceInterruptibly(phase, store.laneCloseTimeoutMs(), TimeUnit.MILLISECONDS);
      } catch (InterruptedException e) {
        // Terminating makes later register() calls return negative, so startWriting refuses new
        // writes after close.
        pending.forceTermination();
        throw new PersistenceException("Interrupted while waiting for value store to stop.", e);
      } catch (TimeoutException e) {
        // doesn't matter: from the perspective of the store this object is effectively stopped
        pending.forceTermination();
        throw new PersistenceException("Shutting down value store timed out.", e);
      }
    }
  }

  @Override
  public boolean isTransient() {
    return isTransient;
  }

  @Override
  public void setIsTransient(boolean flag) {
    isTransient = flag;
  }

  /**
   * A null buffer means nothing is stored and yields null. A parse that does not finish yields
   * Value.extant().
   */
  private static Value readFrom(ByteBuffer buffer) {
    if (buffer == null) {
      // attribute was not found
      return null;
    } else {
      final Parser<Value> parser = Recon.structureParser().parseBlock(Binary.inputBuffer(buffer));
      if (parser.isDone()) {
        return parser.bind();
      } else {
        return Value.extant();
      }
    }
  }

  private Value init() throws PersistenceException {
    // A transient value never reads the store and installs nothing, so every get() before a set()
    // returns null.
    if (isTransient) {
      return null;
    }

    ByteBuffer buffer = ByteBuffer.allocate(INIT_BUFFER);
    buffer = store.getValue(laneId(), buffer);
    final Value v = readFrom(buffer);
    // Marked consumed so that startWriting does not write back the value just read.
    final FlaggedValue flagged = FlaggedValue.consumed(v);

    // Installs the loaded value only if no set() or other init() has installed one meanwhile.
    if (VALUE.compareAndSet(this, null, flagged)) {
      return v;
    } else {
      // Race condition lost
      return VALUE.get(this).get();
    }
  }

  @Override
  public Value get() {
    final FlaggedValue current = VALUE.get(this);
    if (current == null) {
      try {
        return init();
      } catch (PersistenceException e) {
        throw new StoreException(e);
      }
    } else {
      return current.get();
    }
  }

  /**
   * Change the state of the {@link #writing} field after an attempt to persist the value has terminated.
   *
   * @param applied {@code true} if the put operation was successful
   * @param t       error thrown during the operation; {@code null} if successful
   */
  boolean handleComplete(Boolean applied, Throwable t) {
    try {
      // A failure leaves writing at 2, so every later set() throws.
      if (t != null || !applied) {
        WRITING.set(this, 2);
        return false;
      } else {
        // writing is still 1 here. startWriting writes any newer unconsumed value, or resets writing
        // to 0.
        final boolean resumeResult = startWriting();
        if (!resumeResult) {
          // check if the value was updated while we were writing it
          final FlaggedValue current = VALUE.get(this);
          if (!current.checkFlag()) {
            // the new value may have come after we checked current value but before we
            // set {@link #writing} field to 0; in that case the same thread that set the new value
            // could have observed that {@link #writing} was set to 1, so we need to perform
            // the analogous check of our own
            if (WRITING.compareAndSet(this, 0, 1)) {
              return startWriting();
            }
          }
        }
        return true;
      }
    } finally {
      // Deregisters the party that startWriting registered for this write. It comes after the next
      // write, if any, has registered, so that close() waits for that one too.
      pending.arriveAndDeregister();
    }
  }

  boolean startWriting() {
    // consume() hands out each value at most once. A null result means this value was already
    // written or taken by another writer.
    final Value v = VALUE.get(this).consume();
    if (v == null) {
      // backing store is caught up with the in-memory value;
      WRITING.set(this, 0);
      return false;
    }

    ByteBuffer buffer = ByteBuffer.allocate(INIT_BUFFER);
    buffer = BufferUtil.writeToBuffer(v, buffer);
    buffer.flip();
    try {
      // Registers before issuing the write so that close() waits for it.
      if(pending.register() < 0) {
        throw new StoreException("Value is already closed.");
      }
      store.putValueAsync(laneId(), buffer).handle(this::handleComplete);
    } catch (PersistenceException e) {
      // if we failed to start writing simply reset the writing status; error will be thrown
      pending.arriveAndDeregister();
      WRITING.set(this, 0);
      throw new StoreException(e);
    }
    return true;
  }

  @Override
  public Value set(Value newValue) {
    // Loads the stored value first, so the returned old value reflects the store on first access.
    Value old = get();

    final FlaggedValue replaced = VALUE.getAndSet(this, new FlaggedValue(newValue));
    if (replaced != null) {
      old = replaced.get();
    }
    if (!isTransient) {
      // If a write is already running, its completion handler picks up this unconsumed value.
      if (WRITING.compareAndSet(this, 0, 1)) {
        startWriting();
      } else if (WRITING.get(this) > 1) {
        throw new StoreException("Writing to the store failed.");
      }
    }
    return old;
  }

  private static final AtomicReferenceFieldUpdater<CassandraValue, FlaggedValue> VALUE =
      AtomicReferenceFieldUpdater.newUpdater(CassandraValue.class, FlaggedValue.class, "value");
  private static final AtomicIntegerFieldUpdater<CassandraValue> WRITING =
      AtomicIntegerFieldUpdater.newUpdater(CassandraValue.class, "writing");
}
