/*
 * Binds a native voice encoder to Java. The native methods set up, feed, run and tear down the
 * encoder, and the Callback interface carries buffer requests, filled-buffer notices and tokens
 * back to the owner. The buffer and token hooks forward to the Callback given to the constructor,
 * and return null or do nothing when it is null. Init results go to whichever sender singletons
 * exist.
 */
package com.lordevia.core;

import android.content.Context;
import android.util.Log;

import com.lordevia.api.sender.SBAPIAuthSender;
import com.lordevia.api.sender.SBAPISender;

public class VoiceEncoder {
    public static final int TYPE_2 = 2;
    public static final int TYPE_1 = 1;
    private static final String TAG = "VoiceEncoder";

    public native void initSB(Context context, String companyId, String appId);
    public native void initSB(Context context, String companyId, String appId, int useFast);
    public native void uninitSB();
    public native void encodeMsgSB(int[] token, int tokenLen);
    public native void encodeSB(
            int messageType, int partnerId, int messageMultiplier, int messageNumber, int partNum, int totalParts
    );
    public native void encodeValidationSB(int phoneValue, String redirectionNumber, String customClause, String redeemCode,
                                          String expirationTime);
    public native void startSB(int sampleRate, int bufferCount);
    public native void stopSB();

    public native int getMaxEncoderIndex();



    public interface Callback{
        byte[] getVoiceEncoderBuffer();
        void freeVoiceEncoderBuffer(int len);
        void onVoiceEncoderToken(int[] token);
    }
    private Callback mCallback;
    private long mNativeEncoder;
    public VoiceEncoder(Callback callback){
        mCallback = callback;
    }

    /**
     * Passes the init result to each non-null sender singleton, but only when a Callback was
     * supplied; otherwise the result is only logged.
     */
    public void onInitSenderCallback(int retCode, int accessLevel) {
        Log.i("Sender Init", "Status Code " + retCode + ", Access Level: " + accessLevel);
        if (null != mCallback) {
            if(null!= SBAPISender.instance){
                SBAPISender.instance.onInitSuccess(retCode, accessLevel);
            }
            if(null!= SBAPIAuthSender.instance){
                SBAPIAuthSender.instance.onInitSuccess(retCode, accessLevel);
            }
        }
    }

    /**
     * Returns the Callback's byte array for the encoder to fill, or null when there is no
     * Callback.
     */
    private byte[] onGetBuffer(){
        if(null!=mCallback){
            return mCallback.getVoiceEncoderBuffer();
        }
        return null;
    }

    private void onFreeBuffer(int filledBytesSize){
        if(null!=mCallback){
            mCallback.freeVoiceEncoderBuffer(filledBytesSize);
        }
    }

    /**
     * A null token is dropped rather than passed to the Callback.
     */
    private void onSinToken(int[]token){
        if(null!=token&&null!=mCallback) {
            mCallback.onVoiceEncoderToken(token);
        }
    }
 }
