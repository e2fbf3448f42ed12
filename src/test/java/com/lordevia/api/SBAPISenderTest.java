/*
 * Drives SBAPISender and SBAPIAuthSender end to end against a Host: each send is played through
 * the Host's audio loop into an SBReceiver, and the tests check the callback order and what the
 * receiver decoded. Callbacks append to events, so a test can assert the exact sequence and clear
 * it between steps.
 */
package com.lordevia.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lordevia.Host;
import com.lordevia.api.receiver.SBReceiver;
import com.lordevia.api.sender.SBAPIAuthSender;
import com.lordevia.api.sender.SBAPISender;
import com.lordevia.wrapper.SenderItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SBAPISenderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final BlockingQueue<Object[]> heard = new LinkedBlockingQueue<>();
    /**
     * Synchronized because callbacks may be added from a thread other than the test's.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final List<SenderItem> messages = new ArrayList<>();
    /**
     * A one-element array so the anonymous AuthCallback can store the generated key.
     */
    private final String[] authKey = new String[1];
    private Host host;
    private SBReceiver receiver;

    private final SBAPISender.SenderCallback senderCallback = new SBAPISender.SenderCallback() {
        @Override
        public void onSendStart() {
            events.add("start");
        }

        @Override
        public void onSendFinish() {
            events.add("finish");
        }

        @Override
        public void onSendReady(boolean isInitSuccessfully) {
            events.add("ready " + isInitSuccessfully);
        }
    };

    /**
     * Forwards the shared callbacks to senderCallback so both sender kinds write to the same
     * events list.
     */
    private final SBAPIAuthSender.AuthCallback authCallback = new SBAPIAuthSender.AuthCallback() {
        @Override
        public void onAuthKeyGenerated(String key) {
            authKey[0] = key;
        }

        @Override
        public void onSendStart() {
            senderCallback.onSendStart();
        }

        @Override
        public void onSendFinish() {
            senderCallback.onSendFinish();
        }

        @Override
        public void onSendReady(boolean isInitSuccessfully) {
            senderCallback.onSendReady(isInitSuccessfully);
        }
    };

    @After
    public void tearDown() {
        // receiver is only set by startReceiver, so tests that never start one skip this.
        if (null != receiver) {
            receiver.stop();
        }
        host.close();
    }

    private void startReceiver() {
        receiver = Host.receiver(heard);
        receiver.start("company", "key", 0);
    }

    /** Waits for the send to finish and gives what the receiver heard of it. */
    private Object[] heardOfSend() throws Exception {
        // Expects exactly start then finish; clearing afterwards means the next send is checked
        // from an empty list.
        assertTrue(Host.idleUntil(() -> events.contains("finish")));
        assertEquals(Arrays.asList("start", "finish"), events);
        events.clear();
        // Gives null if nothing is decoded within 3 seconds, which makes the array comparison
        // fail.
        return heard.poll(3, TimeUnit.SECONDS);
    }

    @Test
    public void senderGetsReadyWithTheMessageListAndSendsNumbers() throws Exception {
        host = new Host();
        SBAPISender sender = new SBAPISender(context, senderCallback, messages::addAll);
        sender.initSender(context);
        // The message list arrives asynchronously, and onSendReady(true) must have come before it.
        assertTrue(Host.idleUntil(() -> !messages.isEmpty()));
        assertEquals(Arrays.asList("ready true"), events);
        assertEquals("msg-2", messages.get(1).getMessageId());
        assertEquals(1002, messages.get(1).getMessageNumber());
        events.clear();
        startReceiver();
        // the app's send type and partner, as the stand-in's data gives them
        sender.sendNumericMessage(5150);
        // Order is bandId, bandMaxMultiplier, payloadValue, payloadType, current repeat, repeat
        // count, userId: band 42, type 18, number 5150, one of one, no user id.
        assertArrayEquals(new Object[]{42, 0, 5150, 18, 1, 1, null}, heardOfSend());
        sender.sendPromoMessage(77);
        // The promo send is expected on band 1 with the same type 18.
        assertArrayEquals(new Object[]{1, 0, 77, 18, 1, 1, null}, heardOfSend());
    }

    @Test
    public void authSenderPlaysTheOneTimeCodeThatItReports() throws Exception {
        host = new Host();
        SBAPIAuthSender sender = new SBAPIAuthSender(context, authCallback);
        sender.initAuthSender(context);
        assertTrue(Host.idleUntil(() -> events.contains("ready true")));
        events.clear();
        startReceiver();
        sender.sendAuthKey("shared secret");
        // Checks the six-digit format; the receiver's payloadValue is then compared with the key
        // parsed as an int.
        assertTrue(authKey[0].matches("\\d{6}"));
        assertEquals(Integer.parseInt(authKey[0]), heardOfSend()[2]);
    }

    @Test
    public void aMissingOrUnknownApiKeyIsReportedAndNothingIsBuilt() throws Exception {
        // Runs twice, first with no key in the meta-data, then with a key the server does not
        // accept; each round makes a new Host and closes it.
        for (String apiKey : new String[]{null, "unknown-key"}) {
            host = new Host(apiKey, true);
            // Cleared so the first "Sonicboom Library" log seen belongs to this round.
            ShadowLog.clear();
            if (null == apiKey) {
                new SBAPISender(context, senderCallback, messages::addAll).initSender(context);
            } else {
                new SBAPIAuthSender(context, authCallback).initAuthSender(context);
            }
            assertTrue(Host.idleUntil(() -> !ShadowLog.getLogsForTag("Sonicboom Library").isEmpty()));
            assertTrue(ShadowLog.getLogsForTag("Sonicboom Library").get(0).msg.contains("Invalid Api Key"));
            host.close();
        }
        // One "ready false" per round, and the message list callback never fired.
        assertEquals(Arrays.asList("ready false", "ready false"), events);
        assertTrue(messages.isEmpty());
    }
}
