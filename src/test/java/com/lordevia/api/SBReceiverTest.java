/*
 * Plays messages with SBSender through the Host's audio loop into an SBReceiver and checks the
 * values the receiver reports, band filtering, stop, and the distance helpers. setUp builds a
 * fresh Host, receiver and sender for each test; tearDown stops and uninitialises the receiver and
 * detaches the Host.
 */
package com.lordevia.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lordevia.Host;
import com.lordevia.api.receiver.SBReceiver;
import com.lordevia.api.sender.SBSender;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class SBReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final BlockingQueue<Object[]> heard = new LinkedBlockingQueue<>();
    private Host host;
    private SBReceiver receiver;
    private SBSender sender;
    /**
     * Volatile because onSBSenderEnd may run on a thread other than the one polling it in
     * idleUntil.
     */
    private volatile boolean sent;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        receiver = Host.receiver(heard);
        sender = new SBSender();
        sender.init(context);
        sender.setListener(new SBSender.Listener() {
            @Override
            public void onSBSenderStart() {
            }

            @Override
            public void onSBSenderEnd() {
                sent = true;
            }
        });
    }

    @After
    public void tearDown() {
        receiver.stop();
        receiver.uninit();
        host.close();
    }

    /** Plays one message to its end and gives what the receiver reports of it, or null. */
    private Object[] sendAndHear(Consumer<SBSender> play) throws Exception {
        // Reset before each play so the wait sees this message's end, not the previous one's.
        sent = false;
        play.accept(sender);
        assertTrue(Host.idleUntil(() -> sent));
        // A report may still be pending when playback ends, so this waits up to 3 seconds and
        // gives null if none comes.
        return heard.poll(3, TimeUnit.SECONDS);
    }

    @Test
    public void multipartMessagesComeBackWithWhatWasSent() throws Exception {
        receiver.init(context);
        receiver.start("company", "key", 0);
        // The arrays show play's argument mapping: 18 comes back as payloadType, 42 as bandId, 3
        // as bandMaxMultiplier, 1001 as payloadValue, then 1 and 2 as current repeat and repeat
        // count.
        assertArrayEquals(new Object[]{42, 3, 1001, 18, 1, 2, null},
                sendAndHear(s -> s.play("c", "a", 18, 42, 3, 1001, 1, 2, false, 0)));
        assertArrayEquals(new Object[]{7, 0, 77, 5, 2, 2, null},
                sendAndHear(s -> s.play("c", "a", 5, 7, 0, 77, 2, 2, false, 0)));
        assertEquals(255, receiver.getMaxEncoderIndex());
    }

    @Test
    public void textComesBackAsUserId() throws Exception {
        receiver.initWithoutRecording(context, "company", "key");
        receiver.start("company", "key", 0);
        // Index 6 of the report is userId.
        assertEquals("hello", sendAndHear(s -> s.play("hello", false, 0))[6]);
    }

    @Test
    public void messagesOfOtherBandsAreDroppedOnceAValidBandIsSet() throws Exception {
        receiver.setValidBandId(42);
        receiver.start("company", "key", 0);
        // Band 7 differs from the valid band 42, so nothing is reported and the poll times out to
        // null.
        assertNull(sendAndHear(s -> s.play("c", "a", 18, 7, 0, 70, 1, 1, false, 0)));
        assertEquals(42, sendAndHear(s -> s.play("c", "a", 18, 42, 0, 420, 1, 1, false, 0))[0]);
        // Also confirms the band-7 message did not arrive late, after the band-42 one.
        assertTrue(heard.isEmpty());
    }

    @Test
    public void stopEndsRecordingAndRecognition() throws Exception {
        receiver.start("company", "key", 0);
        // Stopped before anything is played, so the message is expected to go unreported.
        receiver.stop();
        assertNull(sendAndHear(s -> s.play("c", "a", 18, 42, 0, 1001, 1, 1, false, 0)));
    }

    @Test
    public void distancesAreInMetres() {
        // 0.009 degrees of latitude are about 1000.8 m
        assertTrue(receiver.isWithinRadius(52f, 0f, 52.009f, 0f, 1100f));
        assertFalse(receiver.isWithinRadius(52f, 0f, 52.009f, 0f, 900f));
        // free-space path loss: 60 dB at 2412 MHz is about 9.89 m
        assertEquals(9.89f, receiver.distanceFromAP(-60f, 2412f), 0.01f);
        // Same result as for -60, since distanceFromAP uses the absolute dB value.
        assertEquals(9.89f, receiver.distanceFromAP(60f, 2412f), 0.01f);
    }
}
