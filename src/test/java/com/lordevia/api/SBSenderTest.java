/*
 * Robolectric tests of SBSender played directly: setUp loads the native library, makes a Host, and
 * gives the sender a listener that logs 'start' and 'end'. tearDown stops the sender before
 * closing the Host. playToEnd runs one play, waits for its end and returns the PCM the Host took,
 * so tests can compare the sound of plays that differ in one input.
 */
package com.lordevia.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lordevia.Host;
import com.lordevia.api.sender.SBSender;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class SBSenderTest {
    private Host host;
    private SBSender sender;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Throws UnsatisfiedLinkError if AVsonicboom is not on java.library.path, which fails
        // every test here in setUp.
        System.loadLibrary("AVsonicboom");
        host = new Host();
        sender = new SBSender();
        sender.init(RuntimeEnvironment.getApplication());
        sender.setListener(new SBSender.Listener() {
            @Override
            public void onSBSenderStart() {
                events.add("start");
            }

            @Override
            public void onSBSenderEnd() {
                events.add("end");
            }
        });
    }

    @After
    public void tearDown() {
        sender.stop();
        host.close();
    }

    /** Plays one message to its end and gives the PCM that it wrote. */
    private byte[] playToEnd(Consumer<SBSender> play) throws Exception {
        events.clear();
        // Drains sound left from earlier plays, so the returned bytes belong to this play only.
        host.takePlayed();
        play.accept(sender);
        assertTrue(Host.idleUntil(() -> events.contains("end")));
        assertEquals(Arrays.asList("start", "end"), events);
        byte[] pcm = host.takePlayed();
        boolean sound = false;
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            // Reads little-endian signed 16-bit samples. For example, bytes 0xE8, 0x03 give 1000,
            // which is not loud enough. A trailing odd byte is skipped.
            sound |= Math.abs((short) ((pcm[i] & 0xFF) | pcm[i + 1] << 8)) > 1000;
        }
        assertTrue(sound);
        return pcm;
    }

    @Test
    public void eachPlayFormWritesSoundOfItsInputsAndEndsByItself() throws Exception {
        List<Consumer<SBSender>[]> forms = Arrays.asList(
                new Consumer[]{s -> sender.play("hello", false, 0), s -> sender.play("world", false, 0)},
                new Consumer[]{s -> sender.play(new int[]{1, 2, 3}, 3, "0"), s -> sender.play(new int[]{1, 2, 4}, 3, "0")},
                new Consumer[]{s -> sender.play("c", "a", 7, false, 0, "123456", "555", "x", "2027"),
                        s -> sender.play("c", "a", 8, false, 0, "123456", "555", "x", "2027")},
                new Consumer[]{s -> sender.play("c", "a", 18, 42, 0, 1001, 1, 1, false, 0),
                        s -> sender.play("c", "a", 18, 42, 0, 1002, 1, 1, false, 0)});
        for (Consumer<SBSender>[] form : forms) {
            // Within each pair only one input differs, so identical PCM would mean that input was
            // not encoded.
            assertFalse(Arrays.equals(playToEnd(form[0]), playToEnd(form[1])));
        }
        assertEquals(255, sender.getMaxEncoderIndex());
    }

    @Test
    public void repeatingTextPlayKeepsWritingUntilStop() throws Exception {
        byte[] once = playToEnd(s -> sender.play("again", false, 0));
        events.clear();
        sender.play("again", true, 0);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("start"), events);
        // Still no 'end' after 300 ms, and more than two single plays' worth of sound written, so
        // the repeat is running.
        assertTrue(host.takePlayed().length > 2 * once.length);
        sender.stop();
        assertEquals(Arrays.asList("start", "end"), events);
        host.takePlayed();
        // After Stop and a drain, nothing more may be written.
        Thread.sleep(100);
        assertEquals(0, host.takePlayed().length);
    }
}
