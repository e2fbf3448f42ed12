/*
 * Wires Robolectric shadows into a loop: every AudioTrack write is saved for takePlayed and queued
 * as a copy, and every AudioRecord read is served from that queue, so what a sender plays is what
 * a receiver records. The constructor also sets the mic permission and the API key meta-data and
 * starts ApiServer; close() detaches the audio hooks.
 */
package com.lordevia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Looper;

import com.lordevia.api.receiver.SBReceiver;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubserver.ApiServer;

/**
 * The host's part under Robolectric: the mic permission, the app's API key meta-data, the
 * stand-in API server, and the air that carries what any AudioTrack plays to the AudioRecord.
 */
public class Host implements ShadowAudioTrack.OnAudioDataWrittenListener, ShadowAudioRecord.AudioRecordSource, AutoCloseable {
    public static final String API_KEY = "demo-api-key";

    /**
     * Everything played since the last takePlayed, guarded by the instance monitor.
     */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    /**
     * One entry per AudioTrack write, consumed in order by readInByteArray.
     */
    private final BlockingQueue<byte[]> air = new LinkedBlockingQueue<>();
    /**
     * The entry being read when a read asks for less than all of it; chunkOffset is how far into
     * it reads have got.
     */
    private byte[] chunk;
    private int chunkOffset;

    public Host(String apiKey, boolean grantMic) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (grantMic) {
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        } else {
            shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        }
        Bundle metaData = new Bundle();
        // With a null key the bundle stays empty, so the app finds meta-data without a key.
        if (apiKey != null) {
            metaData.putString("SonicboomApiKey", apiKey);
        }
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        ApiServer.start();
        ShadowAudioTrack.addAudioDataListener(this);
        ShadowAudioRecord.setSource(this);
    }

    public Host() throws Exception {
        this(API_KEY, true);
    }

    @Override
    public void close() {
        ShadowAudioTrack.removeAudioDataListener(this);
        ShadowAudioRecord.clearSource();
    }

    /** All the PCM played so far; taken, so the next call gives only what is played after it. */
    public synchronized byte[] takePlayed() {
        byte[] pcm = played.toByteArray();
        played.reset();
        return pcm;
    }

    @Override
    public synchronized void onAudioDataWritten(AudioTrack audioTrack, byte[] audioData, AudioFormat format) {
        played.write(audioData, 0, audioData.length);
        // Copied so later changes to the caller's array cannot alter queued audio.
        air.add(audioData.clone());
    }

    @Override
    public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
        try {
            // With no entry in progress, waits at most 20 ms for the next write and otherwise
            // returns 0 bytes rather than block indefinitely.
            if (chunk == null && (chunk = air.poll(20, TimeUnit.MILLISECONDS)) == null) {
                return 0;
            }
        } catch (InterruptedException e) {
            return 0;
        }
        // A read never spans two entries: a 4096-byte entry read 1024 bytes at a time gives four
        // reads of 1024, and the fourth clears chunk.
        int n = Math.min(sizeInBytes, chunk.length - chunkOffset);
        System.arraycopy(chunk, chunkOffset, audioData, offsetInBytes, n);
        chunkOffset += n;
        if (chunkOffset == chunk.length) {
            chunk = null;
            chunkOffset = 0;
        }
        return n;
    }

    /**
     * A receiver, as an app makes one, whose reports go to heard as {bandId, bandMaxMultiplier,
     * payloadValue, payloadType, payloadCurrentRepeat, payloadNumOfRepeat, userId}.
     */
    public static SBReceiver receiver(BlockingQueue<Object[]> heard) {
        SBReceiver receiver = new SBReceiver();
        // Only seven of the eleven values are kept; index 0 is bandId, 2 payloadValue and 6
        // userId, the ones the tests pick out.
        receiver.setListener((bandId, bandMaxMultiplier, bandBitsUsed, topicId, topicBitsUsed, payloadValue, payloadType,
                              payloadCurrentRepeat, payloadNumOfRepeat, userId, errorCode) -> heard.add(new Object[]{
                bandId, bandMaxMultiplier, payloadValue, payloadType, payloadCurrentRepeat, payloadNumOfRepeat, userId}));
        return receiver;
    }

    /** Idles the main looper, as the app's main thread would run, until done holds or 20 s pass. */
    public static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Each pass runs the main looper's queued tasks, such as AsyncTask results, then
            // sleeps 10 ms so background threads can progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checked once more, so a condition that came true just at the deadline still counts.
        return done.getAsBoolean();
    }
}
