/*
 * Bridges buffers to native code: start() passes each full buffer's filled bytes to recognize()
 * and hands it back through freeRecognitionBuffer. Native code calls the private onRecognition,
 * which filters by band before notifying the Listener. The two distance helpers use no instance
 * state.
 */
package com.lordevia.wrapper;

import android.content.Context;

/**
 * Thin Java face of the native recognizer. start() feeds the full buffers from the Callback to the
 * natives, which call onRecognition back for each message they hear; the Listener is told of each
 * one, unless a valid band id is set and the message is of another band.
 */
public class SBVoiceRecognition {
    private static final String TAG = "SBVoiceRecognition";
    /**
     * Mean Earth radius for the haversine formula in isWithinRadius.
     */
    private static final double EARTH_RADIUS_METRES = 6371000;

    public interface Callback {
        SBBufferData getRecognitionBuffer();

        void freeRecognitionBuffer(SBBufferData data);
    }

    public interface Listener {
        void onStartRecognition();

        void onRecognition(int bandId, int bandMaxMultiplier, int bandBitsUsed, int topicId, int topicBitsUsed, int payloadValue, int payloadType, int payloadCurrentRepeat, int payloadNumOfRepeat, String userId, String errorCode);

        void onStopRecognition();
    }

    public native void initJni(Context context, String companyId, String licenseKey);
    public native void uninit();
    public native int getMaxEncoderIndex();
    private native void recognize(byte[] data, int len);

    private final Callback mCallback;
    private final int mSampleRate;
    private long mNativeRecognizer;
    private Listener mListener;
    /**
     * Null means no band filter; once setValidBandId is called the filter stays, since nothing
     * sets it back to null.
     */
    private volatile Integer mValidBandId;
    private volatile boolean mStopped;

    public SBVoiceRecognition(Callback callback, int sampleRate) {
        mCallback = callback;
        mSampleRate = sampleRate;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void setValidBandId(int bandId) {
        mValidBandId = bandId;
    }

    public void init(Context context) {
        // Native init with a null company id and licence key.
        initJni(context, null, null);
    }

    /**
     * Blocks until stop() is called or the Callback has no full buffer to give.
     */
    public void start(String companyId, String licenseKey, int messageNumber) {
        mStopped = false;
        // companyId, licenseKey and messageNumber are only logged here; none of them reaches the
        // natives from start.
        SBLogHelper.d(TAG, "start " + companyId + " message " + messageNumber);
        if (null != mListener) {
            mListener.onStartRecognition();
        }
        SBBufferData data;
        // stop() takes effect only between buffers; while getRecognitionBuffer blocks, the
        // Callback must return null to end the loop.
        while (!mStopped && null != (data = mCallback.getRecognitionBuffer())) {
            recognize(data.mData, data.getFilledSize());
            mCallback.freeRecognitionBuffer(data);
        }
        if (null != mListener) {
            mListener.onStopRecognition();
        }
    }

    public void stop() {
        mStopped = true;
    }

    /**
     * Great-circle (haversine) distance between the two points, in metres, against distance.
     */
    public boolean isWithinRadius(float lat1, float lon1, float lat2, float lon2, float distance) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        // a = sin²(Δφ/2) + cos φ1·cos φ2·sin²(Δλ/2) and distance = 2R·asin(√a); for 52°,0° to
        // 52.009°,0°, Δφ is about 1.571e-4 rad, giving about 1000.8 m, so a limit of 1100 passes
        // and 900 fails.
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * EARTH_RADIUS_METRES * Math.asin(Math.sqrt(a)) <= distance;
    }

    /**
     * Free-space path loss distance in metres for a signal level in dB and a frequency in MHz.
     */
    public float distanceFromAP(float dbLevel, float frequency) {
        // The sign of dbLevel is dropped, so -60 and 60 agree: 27.55 − 20·log10(2412) + 60 ≈
        // 19.90, and 10^(19.90/20) ≈ 9.89 m.
        return (float) Math.pow(10, (27.55 - 20 * Math.log10(frequency) + Math.abs(dbLevel)) / 20);
    }

    private void onRecognition(int bandId, int bandMaxMultiplier, int bandBitsUsed, int topicId, int topicBitsUsed, int payloadValue, int payloadType, int payloadCurrentRepeat, int payloadNumOfRepeat, String userId, String errorCode) {
        // Drops the report when a band filter is set and bandId differs, or when no listener is
        // set; the Integer is unboxed for the comparison.
        if ((null != mValidBandId && bandId != mValidBandId) || null == mListener) {
            return;
        }
        mListener.onRecognition(bandId, bandMaxMultiplier, bandBitsUsed, topicId, topicBitsUsed, payloadValue, payloadType, payloadCurrentRepeat, payloadNumOfRepeat, userId, errorCode);
    }
}
