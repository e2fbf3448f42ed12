/*
 * Passes a fixed pool of SBBufferData between two threads through an empty list and a full list,
 * both guarded by the queue's monitor. set() must come first: it opens the queue with the whole
 * pool empty, and reset() closes it again.
 */
package com.lordevia.wrapper;

import java.util.LinkedList;

/**
 * A fixed set of buffers passed between a producer and a consumer: the producer takes empty
 * buffers and puts them back full, the consumer takes full ones and puts them back empty. The get
 * calls block until a buffer is there. putFull(null) marks the end of data: getFull returns the
 * buffers put before it, then null. After reset() every get returns null and every put false,
 * until the next set().
 */
public class SBBufferQueue {
    /**
     * Allocated once in the constructor; set() puts these same buffers back into mEmpty, so
     * buffers are reused, never reallocated.
     */
    private final SBBufferData[] mBuffers;
    private final LinkedList<SBBufferData> mEmpty = new LinkedList<>();
    private final LinkedList<SBBufferData> mFull = new LinkedList<>();
    private boolean mActive = false;

    public SBBufferQueue(int count, int sizeInBytes) {
        mBuffers = new SBBufferData[count];
        for (int i = 0; i < count; i++) {
            mBuffers[i] = new SBBufferData(sizeInBytes);
        }
    }

    /**
     * Drops any buffers or end mark left in the lists and zeroes sizes; with count 4, four
     * getEmpty calls then return at once and a fifth blocks.
     */
    public synchronized void set() {
        mEmpty.clear();
        mFull.clear();
        for (SBBufferData buffer : mBuffers) {
            buffer.setFilledSize(0);
            mEmpty.add(buffer);
        }
        mActive = true;
    }

    public synchronized void reset() {
        mActive = false;
        notifyAll();
    }

    public synchronized SBBufferData getEmpty() {
        return get(mEmpty);
    }

    public synchronized SBBufferData getFull() {
        return get(mFull);
    }

    public synchronized boolean putEmpty(SBBufferData data) {
        return put(mEmpty, data);
    }

    public synchronized boolean putFull(SBBufferData data) {
        return put(mFull, data);
    }

    private SBBufferData get(LinkedList<SBBufferData> list) {
        try {
            // A loop, because notifyAll from a put to either list, or a spurious wakeup, can wake
            // a caller whose own list is still empty.
            while (mActive && list.isEmpty()) {
                wait();
            }
        } catch (InterruptedException e) {
            return null;
        }
        // The end-of-data mark stays at the head, so every later get sees it too.
        if (!mActive || null == list.peek()) {
            return null;
        }
        return list.poll();
    }

    private boolean put(LinkedList<SBBufferData> list, SBBufferData data) {
        if (!mActive) {
            return false;
        }
        list.add(data);
        notifyAll();
        return true;
    }
}
