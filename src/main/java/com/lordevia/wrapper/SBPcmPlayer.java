/*
 * Drains buffers from the Callback into one AudioTrack made in the constructor, handing each back
 * through freePlayData after writing it, with Listener calls before and after the loop.
 */
package com.lordevia.wrapper;

import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays the PCM buffers that the Callback hands over on a streaming AudioTrack of the music
 * stream. start() blocks until the Callback gives a null buffer or stop() is called.
 */
public class SBPcmPlayer {
    private static final String TAG = "SBPcmPlayer";

    public interface Callback {
        SBBufferData getPlayBuffer();

        void freePlayData(SBBufferData data);
    }

    public interface Listener {
        void onPlayStart();

        void onPlayStop();
    }

    private final Callback mCallback;
    private final AudioTrack mAudioTrack;
    private Listener mListener;
    /**
     * Volatile so a stop() from another thread is seen by the loop in start().
     */
    private volatile boolean mStopped;

    public SBPcmPlayer(Callback callback, int sampleRate, int channelConfig, int audioFormat, int bufferSizeInBytes) {
        mCallback = callback;
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, audioFormat, bufferSizeInBytes, AudioTrack.MODE_STREAM);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void start() {
        mStopped = false;
        mAudioTrack.play();
        if (null != mListener) {
            mListener.onPlayStart();
        }
        SBBufferData data;
        // The flag is checked only between buffers, so while getPlayBuffer blocks, stop() alone
        // does not end playback; the Callback has to return null.
        while (!mStopped && null != (data = mCallback.getPlayBuffer())) {
            // Only the filled part is written, so a buffer with size 0 writes nothing.
            mAudioTrack.write(data.mData, 0, data.getFilledSize());
            mCallback.freePlayData(data);
        }
        mAudioTrack.stop();
        SBLogHelper.d(TAG, "play end");
        if (null != mListener) {
            mListener.onPlayStop();
        }
    }

    public void stop() {
        mStopped = true;
    }
}
