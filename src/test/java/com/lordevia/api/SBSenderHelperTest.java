/*
 * Robolectric tests of SBSenderHelper that observe it only through its SBAPISenderCallBack, which
 * logs play start, stop and refused lists, samples the music volume at start, queues authorisation
 * answers and collects messages. Each test must make a Host first and then build the helper with
 * loadedHelper, which waits for SBRemoteConfig to load. tearDown closes that Host, so a test that
 * never sets one fails there.
 */
package com.lordevia.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import com.lordevia.Host;
import com.lordevia.api.receiver.SBReceiver;
import com.lordevia.api.sender.SBSenderHelper;
import com.lordevia.wrapper.SBRemoteConfig;
import com.lordevia.wrapper.SenderItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SBSenderHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    /**
     * Ordered log of 'start', 'stop' and 'no list'. Tests compare it with exact lists, so it is
     * cleared after each checked play.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final List<SenderItem> messages = new ArrayList<>();
    /**
     * Holds one entry of isAuthorised, messageId and OTP per answer. authorisation() removes one
     * each time, so a later request never reads an older answer.
     */
    private final BlockingQueue<Object[]> authorised = new LinkedBlockingQueue<>();
    /**
     * Read in onStartPlay, so the constant-volume test can still see the level during the play
     * after Stop has put the old level back.
     */
    private int volumeDuringPlay;
    private Host host;

    private final SBSenderHelper.SBAPISenderCallBack callBack = new SBSenderHelper.SBAPISenderCallBack() {
        @Override
        public void onStartPlay() {
            volumeDuringPlay = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            events.add("start");
        }

        @Override
        public void onStopPlay() {
            events.add("stop");
        }

        @Override
        public void onAuthorised(Boolean isAuthorised, String messageId, String OTP) {
            authorised.add(new Object[]{isAuthorised, messageId, OTP});
        }

        @Override
        public void getDataSender(List<SenderItem> obj) {
            // A null list is how a refused list request reaches the app; it is logged rather than
            // added, so messages stays empty.
            if (null == obj) {
                events.add("no list");
            } else {
                messages.addAll(obj);
            }
        }
    };

    @After
    public void tearDown() {
        host.close();
    }

    /** A helper as SBAPISender builds one, once the remote config is loaded. */
    private SBSenderHelper loadedHelper() throws Exception {
        // A one-element array, since the anonymous listener can only hand the config back through
        // a final variable.
        SBRemoteConfig[] loaded = new SBRemoteConfig[1];
        new SBRemoteConfig(new SBRemoteConfig.ConfigListener() {
            @Override
            public void onConfigLoaded(SBRemoteConfig sbRemoteConfig) {
                loaded[0] = sbRemoteConfig;
            }

            @Override
            public void onConfigChanged(SBRemoteConfig newConfig) {
            }
        }).init(context);
        // Fails the test if the config has not arrived by the time idleUntil gives up.
        assertTrue(Host.idleUntil(() -> null != loaded[0]));
        return new SBSenderHelper(context, callBack, loaded[0]);
    }

    @Test
    public void initDownloadsTheListOnlyOnceTheMicIsGranted() throws Exception {
        host = new Host(Host.API_KEY, false);
        SBSenderHelper helper = loadedHelper();
        helper.Init();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Permission Denied"));
        // The wait and the idle give any list download time to arrive; messages staying empty
        // shows that no list was fetched without the mic.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(messages.isEmpty());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        helper.Init();
        assertTrue(Host.idleUntil(() -> !messages.isEmpty()));
        assertEquals("msg-1", messages.get(0).getMessageId());
        assertEquals("Welcome to the store", messages.get(0).getMessage());
        // a list request that the server refuses still reaches the app, with no list
        SBSenderHelper.mBaseUrl = "https://api.sender.example/api/v1/none";
        helper.Init();
        assertTrue(Host.idleUntil(() -> events.contains("no list")));
    }

    @Test
    public void eachPlayFormIsHeard() throws Exception {
        host = new Host();
        SBSenderHelper helper = loadedHelper();
        helper.Init();
        BlockingQueue<Object[]> heard = new LinkedBlockingQueue<>();
        SBReceiver receiver = Host.receiver(heard);
        receiver.start("company", "key", 0);
        helper.Play("c", "a", 31337, "424242", "555", "clause", "2027");
        // The 31337 given comes back third and '424242' last. In the next form, the 18 passed
        // first comes back fourth, after 42, 3 and 1001.
        assertArrayEquals(new Object[]{0, 0, 31337, 1, 0, 0, "424242"}, heardOfPlay(heard));
        helper.Play("c", "a", 18, 42, 3, 1001, 1, 2);
        assertArrayEquals(new Object[]{42, 3, 1001, 18, 1, 2, null}, heardOfPlay(heard));
        helper.Play("c", "a", "hi there", "0");
        assertEquals("hi there", heardOfPlay(heard)[6]);
        receiver.stop();
        helper.Uninit();
    }

    /**
     * Waits for 'stop' and checks that exactly one start and one stop were logged. It then clears
     * the log for the next play and waits up to 3 s for what the receiver heard; an empty queue
     * gives null, which fails the caller's assertion.
     */
    private Object[] heardOfPlay(BlockingQueue<Object[]> heard) throws Exception {
        assertTrue(Host.idleUntil(() -> events.contains("stop")));
        assertEquals(Arrays.asList("start", "stop"), events);
        events.clear();
        return heard.poll(3, TimeUnit.SECONDS);
    }

    @Test
    public void stopEndsAPlayAndTheConstantVolumeHoldsOnlyDuringIt() throws Exception {
        host = new Host();
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        SBSenderHelper helper = loadedHelper();
        helper.Init();
        helper.enableConstantVolume(true);
        helper.setConstantVolume(0.5f);
        helper.Play("c", "a", 18, 42, 0, 1001, 1, 1);
        // Both callbacks must have run by the time Stop returns, since the next line checks the
        // log without waiting.
        helper.Stop();
        assertEquals(Arrays.asList("start", "stop"), events);
        // The level is the given share of the maximum, truncated: a maximum of 15 gives 7 during
        // the play. The 3 set above must return after Stop.
        assertEquals((int) (audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.5f), volumeDuringPlay);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void broadcastIsAuthorisedOnlyForASignedRequestOfAKnownMessage() throws Exception {
        host = new Host();
        SBSenderHelper helper = loadedHelper();
        helper.authenticationTask("demo-company", "user", "1", "msg-1");
        Object[] answer = authorisation();
        assertEquals(Arrays.asList(true, "msg-1"), Arrays.asList(answer[0], answer[1]));
        assertTrue(((String) answer[2]).matches("\\d{6}"));
        // The same kind of request for a message id the server does not list, so the message alone
        // makes it fail.
        helper.authenticationTask("demo-company", "user", "1", "msg-9");
        assertArrayEquals(new Object[]{false, null, null}, authorisation());
        host.close();
        // signed with another API key than the app's
        host = new Host("other-api-key", true);
        helper.authenticationTask("demo-company", "user", "1", "msg-1");
        assertArrayEquals(new Object[]{false, null, null}, authorisation());
        host.close();
        // no API key in the app's manifest
        host = new Host(null, true);
        helper.authenticationTask("demo-company", "user", "1", "msg-1");
        assertArrayEquals(new Object[]{false, null, null}, authorisation());
    }

    private Object[] authorisation() throws Exception {
        assertTrue(Host.idleUntil(() -> !authorised.isEmpty()));
        return authorised.poll();
    }
}
