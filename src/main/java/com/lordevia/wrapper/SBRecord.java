/*
 * Opens a fresh AudioRecord on each start(), reads microphone PCM into each buffer the Callback
 * gives, records how many bytes arrived and hands the buffer back through freeRecordBuffer. The
 * recorder is stopped and released before the Listener hears onStopRecord.
 */
package com.lordevia.wrapper;

import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Records PCM from the microphone into the buffers that the Callback hands over. start() blocks
 * until stop() is called or the Callback has no buffer to give.
 */
public class SBRecord {
    private static final String TAG = "SBRecord";

    public interface Callback {
        SBBufferData getRecordBuffer();

        void freeRecordBuffer(SBBufferData data);
    }

    public interface Listener {
        void onStartRecord();

        void onStopRecord();
    }

    private final Callback mCallback;
    private final int mSampleRate;
    private final int mChannelConfig;
    private final int mAudioFormat;
    private final int mBufferSizeInBytes;
    private Listener mListener;
    /**
     * Volatile so a stop() from another thread reaches the read loop.
     */
    private volatile boolean mStopped;

    public SBRecord(Callback callback, int sampleRate, int channelConfig, int audioFormat, int bufferSizeInBytes) {
        mCallback = callback;
        mSampleRate = sampleRate;
        mChannelConfig = channelConfig;
        mAudioFormat = audioFormat;
        mBufferSizeInBytes = bufferSizeInBytes;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void start() {
        mStopped = false;
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, mSampleRate, mChannelConfig, mAudioFormat, mBufferSizeInBytes);
        record.startRecording();
        if (null != mListener) {
            mListener.onStartRecord();
        }
        SBBufferData data;
        // stop() is seen only between reads; a Callback blocked in getRecordBuffer must return
        // null for start() to end.
        while (!mStopped && null != (data = mCallback.getRecordBuffer())) {
            // Asks for a whole buffer; the read may return fewer bytes.
            int read = record.read(data.mData, 0, data.mData.length);
            // AudioRecord.read reports errors as negative numbers; clamping to 0 still passes such
            // a buffer on, marked as holding nothing.
            data.setFilledSize(Math.max(read, 0));
            mCallback.freeRecordBuffer(data);
        }
        record.stop();
        record.release();
        SBLogHelper.d(TAG, "record end");
        if (null != mListener) {
            mListener.onStopRecord();
        }
    }

    public void stop() {
        mStopped = true;
    }
}
