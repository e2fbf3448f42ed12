/*
 * Records mono 16-bit PCM audio and runs it through SBVoiceRecognition, passing each decoded
 * result to a registered Listener. SBRecord and SBVoiceRecognition both receive this object as
 * callback, and the buffers travel through a shared SBBufferQueue. The record-side callbacks move
 * a buffer from the empty pool into the full pool, and the recognition-side callbacks move it back
 * to the empty pool. start launches recognition and then recording on two new threads; stop halts
 * both, resets the queue and joins the threads, with a two-value state making repeated start or
 * stop calls do nothing.
 */
package com.lordevia.api.receiver;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;

import com.lordevia.wrapper.SBBufferData;
import com.lordevia.wrapper.SBBufferQueue;
import com.lordevia.wrapper.SBCommon;
import com.lordevia.wrapper.SBLogHelper;
import com.lordevia.wrapper.SBRecord;
import com.lordevia.wrapper.SBVoiceRecognition;

public class SBReceiver implements SBRecord.Listener, SBRecord.Callback, SBVoiceRecognition.Listener, SBVoiceRecognition.Callback {
    private static final String TAG = "SBReceiver";
    // buffer queue
    private SBBufferQueue mBufferQueue;
    // voice recognition
    private SBVoiceRecognition mRecognition;
    private Thread mRecognitionThread;
    // MIC recorder
    private SBRecord mRecord;
    private Thread mRecordThread;
    // recognition listener
    private Listener mListener;
    // state
    private int mState = 2;

    static {
        // Runs once, when the class is initialised; if the native library cannot be found, the
        // class fails to load with an UnsatisfiedLinkError.
        System.loadLibrary("AVsonicboom");
    }

    public SBReceiver() {
        // Uses the default sample rate and buffer count from SBCommon.
        this(SBCommon.DEFAULT_SAMPLE_RATE, SBCommon.DEFAULT_BUFFER_COUNT);
    }

    public SBReceiver(int sampleRateInHz, int bufferCount) {
        // The minimum AudioRecord buffer size for this rate, mono and 16-bit PCM; the same size is
        // given to both the queue and the recorder, so their buffers agree in length.
        int bufferSizeInByte = AudioRecord.getMinBufferSize(sampleRateInHz, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        SBLogHelper.d(TAG, "AudioRecordMinBufferSize:" + bufferSizeInByte + "  sampleRate:" + sampleRateInHz );
        // Creates bufferCount buffers, each bufferSizeInByte long, which all recorded audio cycles
        // through.
        mBufferQueue = new SBBufferQueue(bufferCount, bufferSizeInByte);
        // mic record
        mRecord = new SBRecord(this, sampleRateInHz, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSizeInByte);
        // This object is both the recorder's callback, which supplies buffers, and its listener,
        // which receives start and stop events.
        mRecord.setListener(this);
        // voice recognition
        mRecognition = new SBVoiceRecognition(this, sampleRateInHz);
        mRecognition.setListener(this);
    }

    // set valid band id
    public void setValidBandId(int bandId) {
        mRecognition.setValidBandId(bandId);
    }
    
    /**
     * Delegates directly to the recognizer, as do distanceFromAP, init, uninit and
     * getMaxEncoderIndex.
     */
    public boolean isWithinRadius(float lat1, float lon1, float lat2, float lon2, float distance) {
        return mRecognition.isWithinRadius(lat1, lon1, lat2, lon2, distance);
    }

    public float distanceFromAP(float dbLevel, float frequency) {
        return mRecognition.distanceFromAP(dbLevel, frequency);
    }

    // recognition listener
    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * 不启动录音而仅初始化语音识别
     *
     * @param context    context
     * @param companyId  companyId
     * @param licenseKey licenseKey
     */
    public void initWithoutRecording(Context context, String companyId, String licenseKey) {
        // 语音识别初始化
        mRecognition.initJni(context, companyId, licenseKey);
    }
    
    public void init(Context context){
        mRecognition.init(context);
    }
    
    public void uninit(){
        mRecognition.uninit();
    }

    /**
     * 开始语音识别
     *
     * @param companyId  companyId
     * @param licenseKey licenseKey
     */
    public void start(final String companyId, final String licenseKey, final int messageNumber) {
        // Only acts when stopped; a second start while already running is ignored.
        if (STATE_STOP == mState) {
           
            // The state is set before the threads are created, so a call made meanwhile finds
            // STATE_START and returns at once.
            mState = STATE_START;
            // buffer queue
            mBufferQueue.set();
            // voice recognition        
            mRecognitionThread = new Thread() {
                @Override
                public void run() {
                    // Runs on its own thread so start returns without waiting; the recognition
                    // thread is started before the record thread.
                    mRecognition.start(companyId, licenseKey, messageNumber);
                }
            };

            if (null != mRecognitionThread) {
                mRecognitionThread.start();
            }

            mRecordThread = new Thread() {
                @Override
                public void run() {
                    // mRecord.start runs on a second thread, so recording and recognition proceed
                    // side by side.
                    mRecord.start();
                }
            };

            if (null != mRecordThread) {
                mRecordThread.start();
            }
        }
    }

    /**
     * 关闭语音识别
     */
    public void stop() {
        // Only acts when started; calling stop on a stopped receiver does nothing.
        if (STATE_START == mState) {
            mState = STATE_STOP;
            SBLogHelper.d(TAG, "stop start");
            // mic record
            mRecord.stop();
            // voice recognition
            mRecognition.stop();
            // buffer queue
            mBufferQueue.reset();
            // Both threads are joined only after their stop calls and the queue reset, so stop
            // blocks until both run methods have returned.
            if (null != mRecordThread) {
                try {
                    SBLogHelper.d(TAG, "wait record thread exit");
                    // The reference is cleared in finally because a Java Thread cannot be started
                    // twice; the next start creates new threads.
                    mRecordThread.join();
                } catch (InterruptedException e) {
                    // An interrupt here is printed, the reference is still cleared, and the
                    // recognition thread is still joined.
                    e.printStackTrace();
                } finally {
                    mRecordThread = null;
                }
            }

            if (null != mRecognitionThread) {
                try {
                    SBLogHelper.d(TAG, "wait recognition thread exit");
                    mRecognitionThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    mRecognitionThread = null;
                }
            }

            SBLogHelper.d(TAG, "stop end");
        }
    }

    // mic record
    @Override
    public void onStartRecord() {
        SBLogHelper.d(TAG, "start record");
    }

    @Override
    public void onStopRecord() {
        SBLogHelper.d(TAG, "stop record");
    }

    @Override
    public SBBufferData getRecordBuffer() {
        // Returns null when no empty buffer is available; the null is logged and passed back to
        // the caller unchanged.
        SBBufferData data = mBufferQueue.getEmpty();
        if (null == data) {
            SBLogHelper.e(TAG, "get null empty buffer");
        }

        return data;
    }

    @Override
    public void freeRecordBuffer(SBBufferData data) {
        if (null != data) {
            // If putFull fails, the buffer is logged and not queued anywhere by this method.
            if (!mBufferQueue.putFull(data)) {
                SBLogHelper.e(TAG, "put full buffer failed");
            }
        }
    }

    // voice recognition
    @Override
    public SBBufferData getRecognitionBuffer() {
        // Takes a filled buffer for recognition; a null result is logged and returned as is.
        SBBufferData data = mBufferQueue.getFull();
        if (null == data) {
            SBLogHelper.e(TAG, "get null full buffer");
        }

        return data;
    }

    @Override
    public void freeRecognitionBuffer(SBBufferData data) {
        if (null != data) {
            // Puts the buffer back into the empty pool for reuse in recording; a failure is only
            // logged.
            if (!mBufferQueue.putEmpty(data)) {
                SBLogHelper.e(TAG, "put empty buffer failed");
            }
        }
    }

    @Override
    public void onStartRecognition() {
        SBLogHelper.d(TAG, "start recognition");
    }

    @Override
    public void onRecognition(int bandId, int bandMaxMultiplier, int bandBitsUsed, int topicId, int topicBitsUsed, int payloadValue, int payloadType, int payloadCurrentRepeat, int payloadNumOfRepeat, String userId, String errorCode) {
        // Passes all eleven values to the listener unchanged; with no listener set, the result is
        // dropped after logging.
        SBLogHelper.d(TAG, "recognition:" + userId);
        // call listener
        if (null != mListener) {
            mListener.onSBReceiver(bandId, bandMaxMultiplier, bandBitsUsed, topicId, topicBitsUsed, payloadValue,payloadType,
                    payloadCurrentRepeat, payloadNumOfRepeat, userId, errorCode);
        }
    }

    @Override
    public void onStopRecognition() {
        SBLogHelper.d(TAG, "stop recognition");
    }

    public int getMaxEncoderIndex() {
        return mRecognition.getMaxEncoderIndex();
    }

    // recognition listener
    public interface Listener {
        /**
         * Receives the same values, in the same order, that onRecognition gets.
         */
        public void onSBReceiver(int bandId, int bandMaxMultiplier, int bandBitsUsed, int topicId, int topicBitsUsed, int payloadValue, int payloadType,
                                                        int payloadCurrentRepeat, int payloadNumOfRepeat, String userId, String errorCode);
    }

    /**
     * Instance fields, not static constants; mState starts at 2, equal to STATE_STOP, so a new
     * receiver begins stopped and the first start proceeds.
     */
    private int STATE_START = 1;
    private int STATE_STOP = 2;
}
