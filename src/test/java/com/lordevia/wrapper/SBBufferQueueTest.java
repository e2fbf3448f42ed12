/*
 * Tests how SBBufferQueue hands buffers over. set opens it, empty buffers go out and come back
 * full, null marks the end of data, and reset closes it until the next set.
 */
package com.lordevia.wrapper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SBBufferQueueTest {

    @Test
    public void endOfDataComesAfterTheBuffersPutBeforeIt() {
        SBBufferQueue queue = new SBBufferQueue(2, 8);
        queue.set();
        SBBufferData first = queue.getEmpty();
        SBBufferData second = queue.getEmpty();
        assertTrue(queue.putFull(first));
        assertTrue(queue.putFull(second));
        // The null queued after the two buffers comes out only after them, and getFull then keeps
        // giving null.
        assertTrue(queue.putFull(null));
        assertSame(first, queue.getFull());
        assertSame(second, queue.getFull());
        assertNull(queue.getFull());
        assertNull(queue.getFull());
    }

    @Test
    public void resetWakesBlockedGettersAndRefusesUntilTheNextSet() throws Exception {
        SBBufferQueue queue = new SBBufferQueue(1, 8);
        queue.set();
        SBBufferData[] got = {new SBBufferData(1)};
        Thread waiter = new Thread(() -> got[0] = queue.getFull());
        waiter.start();
        // Lets the waiter block in getFull on the empty queue before reset wakes it with null.
        Thread.sleep(100);
        queue.reset();
        waiter.join(5000);
        assertFalse(waiter.isAlive());
        assertNull(got[0]);
        assertNull(queue.getEmpty());
        assertFalse(queue.putEmpty(new SBBufferData(8)));
        queue.set();
        SBBufferData buffer = queue.getEmpty();
        assertTrue(queue.putFull(buffer));
        assertSame(buffer, queue.getFull());
    }
}
