/*
 * Keeps an in-memory ordered copy of one lane's map and writes changes back to the store
 * asynchronously. The contents are an immutable MapInner, loaded lazily on first access and
 * replaced by compare-and-set, so readers see a consistent snapshot and writers retry on conflict.
 * Each mutation marks keys dirty, and checkStartWrite then lets at most one flush chain run:
 * startWriting takes the dirty set and issues async clear, put and remove calls, and
 * handleComplete starts the next flush once they finish. A phaser counts in-flight flushes so
 * close can wait for them, and after a failed write later mutations throw.
 */
package nstream.persist.store.cassandra.inner;

import java.nio.ByteBuffer;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Phaser;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import nstream.persist.api.PersistenceException;
import nstream.persist.api.cache.MapBackingStore;
import nstream.persist.api.kv.IoResult;
import nstream.persist.api.kv.IterationStatus;
import nstream.persist.api.kv.KeyValueBuffers;
import nstream.persist.api.kv.MapIterator;

import swim.api.store.StoreException;
import swim.codec.Binary;
import swim.codec.Parser;
import swim.collections.BTree;
import swim.recon.Recon;
import swim.recon.ReconParser;
import swim.structure.Item;
import swim.structure.Value;
import swim.util.OrderedMap;
import swim.util.OrderedMapCursor;

class CassandraMap implements MapBackingStore {

    private final String laneName;
    /**
     * Starts at -1 and is filled by the first laneId() lookup.
     */
    private long laneId; //cached value
    private final DirectStore store;
    /**
     * When set, nothing is loaded from or written to the store.
     */
    private boolean isTransient;

    /**
     * Null until first access; after that it is only replaced through CONTENTS.
     */
    private volatile MapInner contents;
    /**
     * 0 when idle, 1 while a flush chain runs, 2 after a write failed.
     */
    private volatile int writing;
    /**
     * One party belongs to the map itself; each in-flight flush registers another.
     */
    private final Phaser pending;

    /**
     * Starting key and value buffer sizes for load, grown on overflow.
     */
    private static final int INIT_KEY_BUFFER = 128;
    private static final int INIT_VAL_BUFFER = 1024;

    /**
     * Starting size of the shared buffer that encodes keys and values during a flush.
     */
    private static final int INIT_BUFFER = 1024;
    
    CassandraMap(String laneName, DirectStore store) {
        this.laneName = laneName;
        this.store = store;
        this.laneId = -1L;
        this.isTransient = false;
        this.contents = null;
        this.writing = 0;
        this.pending = new Phaser();
        this.pending.register(); //register a non-moving party, only deregistered upon close
    }

    public void close() throws PersistenceException {
        // Arrives with the map's own party; the phase advances once every flush party has
        // deregistered, and a negative phase means the phaser already terminated.
        int phase = pending.arrive();
        if (phase >= 0) {
            try {
                pending.awaitAdvanceInterruptibly(phase, store.laneCloseTimeoutMs(), TimeUnit.MILLISECONDS);
            } catch(InterruptedException e) {
                // Terminating makes later pending.register() calls return negative, so
                // startWriting refuses new flushes.
                pending.forceTermination();
                throw new PersistenceException("Interrupted while waiting for map store to stop.", e);
            } catch (TimeoutException e) {
                pending.forceTermination();
                throw new PersistenceException("Shutting down map store timed out.", e);
            }
        }
    }

    public boolean isTransient() {
        return this.isTransient;
    }

    public void setIsTransient(boolean flag) {
        this.isTransient = flag;
    }

    private long laneId() throws PersistenceException {
        if (laneId < 0) {
            laneId = store.laneId(laneName);
        }
        return laneId;
    }

    /**
     * Parses one Recon block from the buffer; if the bytes do not form a complete value, the
     * result is Value.extant() rather than an error.
     */
    private static Value parseFrom(ReconParser<Item, Value> parser, ByteBuffer buffer) {
        Parser<Value> after = parser.parseBlock(Binary.inputBuffer(buffer));
        if (after.isDone()) {
            return after.bind();
        } else {
            return Value.extant();
        }
    }
    private MapInner load() throws PersistenceException {
        ReconParser<Item, Value> parser = Recon.structureParser();
        MapIterator it = store.getMap(laneId());
        TreeMap<Value, Value> builder = new TreeMap<>();
        KeyValueBuffers buffers = new KeyValueBuffers(ByteBuffer.allocate(INIT_KEY_BUFFER), ByteBuffer.allocate(INIT_VAL_BUFFER));
        while(it.hasCurrent()) {
            IterationStatus status;
            do {
                // Retries the same entry until it fits: an overflow grows the key and/or value
                // buffer to the required size when the status reports one, and by the no-argument
                // grow otherwise.
                status = it.current(buffers);
                if (status.getResult() == IoResult.BufferOverflow) {
                    if (status.keyOverflowed()) {
                        status.getKeyRequired().ifPresentOrElse(buffers::growKey, buffers::growKey);
                    }
                    if (status.valueOverflowed()) {
                        status.getValueRequired().ifPresentOrElse(buffers::growValue, buffers::growValue);
                    }
                }
            } while (status.getResult() != IoResult.Success);

            Value key = parseFrom(parser, buffers.getKeyBuffer());
            Value value = parseFrom(parser, buffers.getValueBuffer());
            builder.put(key, value);

            it.advance();
        }
        return new MapInner(BTree.from(builder));
    }

    /**
     * A transient map starts empty without touching the store.
     */
    private MapInner init() throws PersistenceException {
        MapInner initial;

        if (isTransient) {
            initial = MapInner.EMPTY;
        } else {
            initial = load();
        }

        // If another thread installed contents first, its copy wins and this load is discarded, so
        // all callers share one MapInner.
        if (CONTENTS.compareAndSet(this, null, initial)) {
            return initial;
        } else {
            return CONTENTS.get(this);
        }
    }

    private MapInner getContents() {
        MapInner c = CONTENTS.get(this);
        if (c == null) {
            try {
                return init();
            } catch (PersistenceException e) {
                // Wrapped unchecked because the map interface methods cannot throw
                // PersistenceException.
                throw new StoreException(e);
            }
        } else {
            return c;
        }
    }

    private void checkStartWrite() {
        if (!isTransient) {
            // Whoever moves writing from 0 to 1 becomes the single flusher; at 1 the running chain
            // picks up the new dirty keys in handleComplete, and at 2 the change stays in memory
            // but the call fails.
            if (WRITING.compareAndSet(this, 0, 1)) {
                startWriting();
            } else if (WRITING.get(this) > 1) {
                throw new StoreException("Writing to the store failed.");
            }
        }
    }

    /**
     * Atomically swaps in contents with an empty dirty set and returns the previous contents,
     * whose map and dirty set match each other exactly.
     */
    private MapInner takeDirty() {
        MapInner oldContents;
        MapInner newContents;
        do {
            oldContents = getContents();
            newContents = oldContents.clearDirty();
        } while (!CONTENTS.compareAndSet(this, oldContents, newContents));
        return oldContents;
    }

    /**
     * Returns false after releasing writing when nothing was dirty, and true once writes have been
     * issued; only the thread holding writing at 1 calls it.
     */
    private boolean startWriting() {
        MapInner snapshot = takeDirty();
        BTree<Value, Value> map = snapshot.getMap();
        Dirty dirty = snapshot.getDirty();

        if (dirty.isEmpty()) {
            //we only want a single writer to the store, if there's nothing to persist
            //clear down 'writing' and see if new data has been inserted concurrently
            //if it has, then writing can be enabled again
            WRITING.set(this, 0);
            return false;
        } else {
            try {
                //increment so pending writers won't terminate immediately if this map is closed
                if (pending.register() < 0) {
                    throw new StoreException("Map is already closed.");
                }
                long id = laneId();
                ByteBuffer buffer = ByteBuffer.allocate(INIT_BUFFER);
                CompletableFuture<Boolean> futures;

                //a pending clear is issued before any of the changed entries
                if (dirty.needsClear()) {
                    futures = store.clearMapAsync(id).toCompletableFuture();
                } else {
                    futures = CompletableFuture.completedFuture(true);
                }

                for (Value key: dirty.getChanged()) {
                    Value value = map.get(key);

                    ByteBuffer keyBuffer = BufferUtil.writeToBuffer(key, buffer);
                    // Slicing leaves the key's bytes in place and hands the rest of the buffer to
                    // the next encoding; e.g. a 10-byte key in a 1024-byte buffer leaves a
                    // 1014-byte slice, and flip makes the key readable from 0 to 10.
                    buffer = keyBuffer.slice();
                    keyBuffer.flip();

                    // A key missing from the snapshot map was removed, so it becomes a delete;
                    // otherwise its current value is written.
                    if (value == null) {
                        CompletionStage<Boolean> f = store.removeMapAsync(id, keyBuffer);
                        // Results are ANDed, so the flush counts as applied only if every call
                        // returns true; an exceptional completion reaches handleComplete as t.
                        futures = futures.thenCombine(f, (left, right) -> left && right);
                    } else{
                        ByteBuffer valueBuffer = BufferUtil.writeToBuffer(value, buffer);
                        buffer = valueBuffer.slice();
                        valueBuffer.flip();
                        CompletionStage<Boolean> f = store.putMapAsync(id, keyBuffer, valueBuffer);
                        futures = futures.thenCombine(f, (left, right) -> left && right);
                    }
                }

                futures.handle(this::handleComplete);
                return true;
            } catch (PersistenceException ex) {
                // Deregisters the party registered above and resets writing so that a later change
                // can start a flush again.
                pending.arriveAndDeregister();
                WRITING.set(this, 0);
                throw new StoreException(ex);
            }
        }
    }

    /*
     * Callback that is run when async writes to the store completed.
     * Deregisters this flush's party from the pending phaser,
     * and determines whether writing should be resumed.
     */
    private boolean handleComplete(Boolean applied, Throwable t) {
        try {
            if (t == null && applied) {
                // On success the chain goes on with whatever became dirty during this write;
                // writing is still 1, so no other thread has started a flush.
                boolean resumeResult = startWriting();
                if (!resumeResult && !getContents().getDirty().isEmpty()) {
                    //try again, this is *that* case we're trying to catch, where writing ends but other dirty entries have
                    //come in at the same time
                    if (WRITING.compareAndSet(this, 0, 1)) {
                        return startWriting();
                    }
                }
                return true;
            } else {
                // With writing at 2, checkStartWrite makes every later mutation throw, and no
                // further flush starts.
                WRITING.set(this, 2);
                return false;
            }
        } finally {
            // Deregisters only once the next flush, if any, has registered, so close waits for it too.
            pending.arriveAndDeregister();
        }
    }
    /**
     * Each mutator follows the same pattern: read the contents, derive a new MapInner, retry if
     * another thread swapped contents in between, then start a flush if needed.
     */
    public void dropPrefix(int lower) {
        MapInner oldInner;
        MapInner newInner;
        do {
            oldInner = getContents();
            newInner = oldInner.dropped(lower);
        } while(!CONTENTS.compareAndSet(this, oldInner, newInner));
        checkStartWrite();
    }

    /**
     * Same retry loop as dropPrefix, applying taken(keep).
     */
    public void takePrefix(int keep) {
        MapInner oldInner;
        MapInner newInner;
        do {
            oldInner = getContents();
            newInner = oldInner.taken(keep);
        } while(!CONTENTS.compareAndSet(this, oldInner, newInner));
        checkStartWrite();
    }

    /**
     * Returns the map of the current contents; later mutations install a new MapInner instead of
     * changing this one.
     */
    public OrderedMap<Value, Value> snapshot() {
        return this.getContents().getMap();
    }

    /**
     * Every read below works on the contents current at the call, loading them first if needed, so
     * two reads can see different snapshots.
     */
    @Override
    public boolean isEmpty() {
        return this.getContents().getMap().isEmpty();
    }

    @Override
    public int size() {
        return this.getContents().getMap().size();
    }

    @Override
    public boolean containsKey(Object o) {
        return this.getContents().getMap().containsKey(o);
    }

    @Override
    public boolean containsValue(Object o) {
        return this.getContents().getMap().containsValue(o);
    }

    @Override
    public int indexOf(Object o) {
        return this.getContents().getMap().indexOf(o);
    }

    @Override
    public Value get(Object key) {
        return this.getContents().getMap().get(key);
    }

    @Override
    public Map.Entry<Value, Value> getEntry(Object o) {
        return this.getContents().getMap().getEntry(o);
    }

    @Override
    public Map.Entry<Value, Value> getIndex(int i) {
        return this.getContents().getMap().getIndex(i);
    }

    @Override
    public Map.Entry<Value, Value> firstEntry() {
        return this.getContents().getMap().firstEntry();
    }

    @Override
    public Value firstKey() {
        return this.getContents().getMap().firstKey();
    }

    @Override
    public Value firstValue() {
        return this.getContents().getMap().firstValue();
    }

    @Override
    public Map.Entry<Value, Value> lastEntry() {
        return this.getContents().getMap().lastEntry();
    }

    @Override
    public Value lastKey() {
        return this.getContents().getMap().lastKey();
    }

    @Override
    public Value lastValue() {
        return this.getContents().getMap().lastValue();
    }

    @Override
    public Map.Entry<Value, Value> nextEntry(Value key) {
        return this.getContents().getMap().nextEntry(key);
    }

    @Override
    public Value nextKey(Value key) {
        return this.getContents().getMap().nextKey(key);
    }

    @Override
    public Value nextValue(Value key) {
        return this.getContents().getMap().nextValue(key);
    }

    @Override
    public Map.Entry<Value, Value> previousEntry(Value key) {
        return this.getContents().getMap().previousEntry(key);
    }

    @Override
    public Value previousKey(Value key) {
        return this.getContents().getMap().previousKey(key);
    }

    @Override
    public Value previousValue(Value key) {
        return this.getContents().getMap().previousValue(key);
    }

    @Override
    public Value put(Value key, Value value) {
        MapInner oldInner;
        Value old;
        MapInner newInner;
        do {
            oldInner = getContents();
            // The old value comes from the same snapshot that the swap replaces, so it is exactly
            // the value overwritten.
            old = oldInner.getMap().get(key);
            newInner = oldInner.updated(key, value);
        } while(!CONTENTS.compareAndSet(this, oldInner, newInner));
        checkStartWrite();
        return old;
    }

    @Override
    public Value remove(Object key) {
        // Keys that are not Values cannot be stored, so nothing changes and null is returned.
        if (key instanceof Value) {
            Value valKey = (Value) key;
            MapInner oldInner;
            Value old;
            MapInner newInner;
            do {
                oldInner = getContents();
                old = oldInner.getMap().get(key);
                newInner = oldInner.removed(valKey);
            } while (!CONTENTS.compareAndSet(this, oldInner, newInner));
            checkStartWrite();
            return old;
        } else {
            return null;
        }
    }

    @Override
    public void clear() {
        MapInner oldInner;
        MapInner newInner;
        do {
            oldInner = getContents();
            newInner = oldInner.cleared();
        } while(!CONTENTS.compareAndSet(this, oldInner, newInner));
        checkStartWrite();
    }

    @Override
    public OrderedMapCursor<Value, Value> iterator() {
        return this.getContents().getMap().iterator();
    }

    @Override
    public Comparator<? super Value> comparator() {
        return this.getContents().getMap().comparator();
    }

    /**
     * Field updaters give compare-and-set on the volatile fields without an atomic object per map.
     */
    private static final AtomicReferenceFieldUpdater<CassandraMap, MapInner> CONTENTS
            = AtomicReferenceFieldUpdater.newUpdater(CassandraMap.class, MapInner.class, "contents");
    private static final AtomicIntegerFieldUpdater<CassandraMap> WRITING
            = AtomicIntegerFieldUpdater.newUpdater(CassandraMap.class, "writing");
}
