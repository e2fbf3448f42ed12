/*
 * Drives VoiceEncoder through blocking sessions and adapts its buffer hooks to SBBufferData. Each
 * start overload runs only from the stopped state. It marks the encoder started, initialises and
 * starts the native encoder, then encodes one message per pass. Passes repeat while loop is set
 * and no stop has arrived, and teardown runs in reverse order at the end. stop(), called from
 * another thread while start blocks, flips the volatile state so that pending waits and the loop
 * end. Native buffer requests are served by Callback.getEncodeBuffer, and the filled length goes
 * back through freeEncodeBuffer. Listener hears once per session and once per message.
 */
package com.lordevia.wrapper;

import android.content.Context;
import android.util.Log;

import com.lordevia.core.VoiceEncoder;

public class SBEncoder implements VoiceEncoder.Callback {
    private final static String TAG = "SBEncoder";
    /**
     * Built with this object as its callback, so native buffer and token hooks arrive in the
     * overrides at the bottom of this class.
     */
    private VoiceEncoder mVoiceEncoder;
    private Callback mCallback;
    /**
     * Volatile so that a stop() on another thread is seen by the wait loops and the repeat loop
     * without locking.
     */
    private volatile int mState=SBCommon.DEFAULT_STATE_STOP;
    private Context mContext;
    private Listener mListener;
    /**
     * The wrapper last handed out by getVoiceEncoderBuffer. freeVoiceEncoderBuffer stamps the
     * filled size on it, so a successful get must precede each free.
     */
    private SBBufferData mBuf;


    public SBEncoder(Callback callback) {
        mCallback = callback;
        mVoiceEncoder = new VoiceEncoder(this);
    }

    public void setListener(Listener listener) {
        this.mListener = listener;
        SBLogHelper.d(TAG,"setListener onSinToken "+mListener);
    }

    /**
     * Must run before start, because every start overload passes mContext to initSB; until then
     * that argument is null.
     */
    public void init(Context context) {
        mContext = context;
    }

    public void uninit() {

    }

    public final boolean isStoped() {
        return  (SBCommon.DEFAULT_STATE_STOP==mState);
    }

    public int getMaxEncoderIndex() {
        return mVoiceEncoder.getMaxEncoderIndex();
    }

    /**
     * Blocks the calling thread for the whole session. Each pass re-sends the same token array.
     */
    public void start(int sampleRate, int bufferCount, String companyId, String appId, int[] token, int tokenLen, int interval, boolean loop, String proToken) {
        SBLogHelper.d(TAG,"start");
        // Only a stopped encoder starts, so a second call during a session just logs and returns.
        if (SBCommon.DEFAULT_STATE_STOP==mState) {
            mState =SBCommon.DEFAULT_STATE_START;


            mVoiceEncoder.initSB(mContext,companyId,appId,SBCommon.IS_DEV);
            SBLogHelper.d("sonicboom","encode start SV");
            boolean first = false;
            mVoiceEncoder.startSB(sampleRate, bufferCount);
            if (null != mListener) {
                mListener.onBeginEncode();
            }
            // The do-while sends at least one message even when loop is false. With loop true it
            // repeats until stop() changes the state.
            do {
                SBLogHelper.d(TAG,"encode start");

                encode(token, tokenLen, interval, first);
                first = loop;
                SBLogHelper.d(TAG,"encode end");
            } while (loop&& SBCommon.DEFAULT_STATE_START==mState);
            // If an outside stop() already ran, this call does nothing, so freeEncodeBuffer(null)
            // fires once per session. The native encoder is stopped before the finish notice and
            // is uninitialised last.
            stop();
            mVoiceEncoder.stopSB();
            if (null != mListener) {
                mListener.onFinishEncode();
            }
            mVoiceEncoder.uninitSB();
        }
        SBLogHelper.d(TAG,"stop");
    }
    /**
     * token must hold at least tokenLen entries, or the logging loop throws before anything is
     * encoded.
     */
    private void encode(int[] token, int tokenLen, int interval, boolean first) {
        // A pass that begins after a stop is skipped entirely, including the listener calls.
        if (SBCommon.DEFAULT_STATE_START==mState) {
            if (null != mListener) {
                mListener.onStartEncode();
            }
            for(int i=0;i<tokenLen;i++){
                SBLogHelper.d("SBEncoder/","send i"+i+"  token:" + token[i] + ", token char : " + ((char) token[i]) + "int : " + token[i]);
            }
            SBLogHelper.d("SBEncoder/","  token:" + token + ", token len : " + tokenLen);
            // Hands token and tokenLen to the native encoder as one message before the wait
            // begins.
            mVoiceEncoder.encodeMsgSB(token,tokenLen);
            int time = 0;

            // Wait out the mute interval in 20 ms steps unless stopped
            if (interval > 0) {
                while (SBCommon.DEFAULT_STATE_START==mState) {
                    if (time < interval) {
                        time += 20;
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            // An interrupt only cuts the current sleep short. time still advances
                            // by 20 and the wait carries on.
                            e.printStackTrace();
                        }
                    } else {
                        break;
                    }
                }
            }
            // A stop during the wait is only logged; onEndEncode still fires afterwards.
            if(SBCommon.DEFAULT_STATE_START!=mState){
                SBLogHelper.d(TAG,"encode force stop");
            }
            if (null != mListener) {
                mListener.onEndEncode();
            }
        }
    }


    /**
     * Same session flow as the token overload, but each pass sends a validation message. companyId
     * reaches initSB, and inside encode it only appears in a log line.
     */
    public void start(int sampleRate, int bufferCount, String companyId, String appId, int messageNumber, int interval, boolean loop, String applicationCode, String sbValidationPhoneNumber, String sbValidationMessage, String sbValidationExpiry) {
        SBLogHelper.d(TAG,"start");
        if (SBCommon.DEFAULT_STATE_STOP==mState) {
            mState =SBCommon.DEFAULT_STATE_START;

            Log.d("sonicboom","initSB (Context: " + mContext + ", Company Id: " + companyId + ", App Id: " + appId);
            mVoiceEncoder.initSB(mContext, companyId, appId, SBCommon.IS_DEV);
            SBLogHelper.d("sonicboom","encode start SB (sampleRate: " + sampleRate + ", bufferSize: " + bufferCount);
            boolean first = false;
            mVoiceEncoder.startSB(sampleRate, bufferCount);
            if (null != mListener) {
                mListener.onBeginEncode();
            }
            do {
                SBLogHelper.d(TAG,"encode start");

                encode(companyId, messageNumber, interval, applicationCode,sbValidationPhoneNumber,sbValidationMessage,sbValidationExpiry);
                first = loop;
                SBLogHelper.d(TAG,"encode end");
            } while (loop&& SBCommon.DEFAULT_STATE_START==mState);
            stop();
            mVoiceEncoder.stopSB();
            if (null != mListener) {
                mListener.onFinishEncode();
            }
            mVoiceEncoder.uninitSB();
        }
        SBLogHelper.d(TAG,"stop");
    }

    /**
     * Same session flow; each pass sends the six message fields through encodeSB.
     */
    public void start(int sampleRate, int bufferCount, String companyId, String appId,
                      int messageType, int partnerId, int messageMult,
                      int messageNum, int partNum, int totalParts, int interval, boolean loop) {
        SBLogHelper.d(TAG,"start");
        if (SBCommon.DEFAULT_STATE_STOP==mState) {
            mState =SBCommon.DEFAULT_STATE_START;

            Log.d("sonicboom","initSB (Context: " + mContext + ", Company Id: " + companyId + ", App Id: " + appId);
            mVoiceEncoder.initSB(mContext, companyId, appId, SBCommon.IS_DEV);
            SBLogHelper.d("sonicboom","encode start SB (sampleRate: " + sampleRate + ", bufferSize: " + bufferCount);
            boolean first = false;
            mVoiceEncoder.startSB(sampleRate, bufferCount);
            if (null != mListener) {
                mListener.onBeginEncode();
            }
            do {
                SBLogHelper.d(TAG,"encode start");

                encode(messageType, partnerId, messageMult, messageNum, partNum, totalParts,
                        interval,first);
                first = loop;
                SBLogHelper.d(TAG, "encode end");
            } while (loop&& SBCommon.DEFAULT_STATE_START==mState);
            stop();
            mVoiceEncoder.stopSB();
            if (null != mListener) {
                mListener.onFinishEncode();
            }
            mVoiceEncoder.uninitSB();
        }
        SBLogHelper.d(TAG,"stop");
    }

    private void encode(int messageType, int partnerId, int messageMultiplier, int messageNumber,
                        int partNum, int totalParts, int interval, boolean first) {
        if (SBCommon.DEFAULT_STATE_START==mState) {
            if (null != mListener) {
                mListener.onStartEncode();
            }
            Log.d("bbbtext","msg num : " + messageNumber);
            mVoiceEncoder.encodeSB(messageType, partnerId, messageMultiplier, messageNumber,
                    partNum, totalParts);
            int time = 0;

            // The wait rounds up to whole 20 ms steps. With interval 50, it sleeps at time 0, 20
            // and 40 and breaks at 60, so it waits 60 ms. A stop ends the wait within one step,
            // and zero or a negative value skips it.
            if (interval > 0) {
                while (SBCommon.DEFAULT_STATE_START==mState) {
                    if (time < interval) {
                        time += 20;
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        break;
                    }
                }
            }
            if(SBCommon.DEFAULT_STATE_START!=mState){
                Log.d(TAG,"encode force stop");
            }
            if (null != mListener) {
                mListener.onEndEncode();
            }
        }
    }

    private void encode(String companyId, int messageNumber,int interval,String applicationCode, String sbValidationPhoneNumber, String sbValidationMessage, String sbValidationExpiry) {

        if (SBCommon.DEFAULT_STATE_START==mState) {
            if (null != mListener) {
                mListener.onStartEncode();
            }

            SBLogHelper.d("sonicboom","EncodeSB (companyId: " + companyId + ", messageNumber: " + messageNumber + ")");

            // Arguments are matched by position: messageNumber becomes phoneValue, the phone
            // number becomes redirectionNumber, the message becomes customClause and
            // applicationCode becomes redeemCode.
            mVoiceEncoder.encodeValidationSB(messageNumber, sbValidationPhoneNumber, sbValidationMessage, applicationCode, sbValidationExpiry);

            int time = 0;

            if (interval > 0) {
                while (SBCommon.DEFAULT_STATE_START==mState) {
                    if (time < interval) {
                        time += 20;
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        break;
                    }
                }
            }

            if(SBCommon.DEFAULT_STATE_START!=mState){
                SBLogHelper.d(TAG,"encode force stop");
            }
            if (null != mListener) {
                mListener.onEndEncode();
            }
        }
    }



    /**
     * Acts only from the started state, so calls after the first do nothing.
     */
    public void stop() {
        SBLogHelper.d(TAG,"stop start");

        if (SBCommon.DEFAULT_STATE_START==mState) {
            mState = SBCommon.DEFAULT_STATE_STOP;
            SBLogHelper.d("sonicboom","encode stop SV");


            // The callback receives null here instead of a filled buffer, so freeEncodeBuffer must
            // accept null data.
            mCallback.freeEncodeBuffer(null);

        }
        SBLogHelper.d(TAG,"stop end");
    }

    /**
     * Supplies the buffers the native encoder fills. freeEncodeBuffer gets each one back with its
     * filled size set, plus one null per stopped session.
     */
    public interface Callback {
        SBBufferData getEncodeBuffer();

        void freeEncodeBuffer(SBBufferData data);
    }

    /**
     * onBeginEncode and onFinishEncode bracket a whole start session. onStartEncode and
     * onEndEncode bracket each message pass, including passes cut short by a stop.
     */
    public interface Listener {
        void onStartEncode();
        void onBeginEncode();
        void onEndEncode();
        void onFinishEncode();
    }


    /**
     * Records the byte count the native encoder reports on the wrapper from the last
     * getVoiceEncoderBuffer call, then returns that wrapper to the callback.
     */
    @Override
    public void freeVoiceEncoderBuffer(int len) {
        if (null != mCallback) {
            SBLogHelper.d(TAG,"onFreeBuffer start");

            mBuf.setFilledSize(len);
            mCallback.freeEncodeBuffer(mBuf);
            SBLogHelper.d(TAG,"onFreeBuffer end ");

        }
    }

    /**
     * Returns the backing array and keeps its wrapper for the matching free. It returns null when
     * there is no callback or no buffer, and mBuf then keeps its previous value.
     */
    @Override
    public byte[] getVoiceEncoderBuffer() {
        SBLogHelper.d(TAG,"onGetBuffer");

        if (null != mCallback) {
            SBLogHelper.d(TAG,"onGetBuffer start");

            SBBufferData data = mCallback.getEncodeBuffer();
            if (null != data) {
                mBuf = data;
                SBLogHelper.d(TAG,"onGetBuffer end :" + data.mData + "   len:" + data.mData.length);

                return data.mData;
            }
        }
        return null;
    }

    /**
     * Tokens are only logged, with the length logged only when a listener is set; the listener is
     * not notified.
     */
    @Override
    public void onVoiceEncoderToken(int[] token) {
        SBLogHelper.d(TAG,"onSinToken");

        if (null != token && null != mListener) {
            SBLogHelper.d(TAG,"onSinToken "+token.length);
        }
    }
}
