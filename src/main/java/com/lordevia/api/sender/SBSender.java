/*
 * Turns a message into one audio playback and ends it again. Each play overload checks the state,
 * readies the queue, starts one thread running the player and one running the encoder with that
 * play's arguments, then tells the listener that play has begun. The two threads meet only through
 * the four buffer callbacks at the end of the class. The player reports its end through
 * onPlayStop, which posts a message so that stop() runs on the Handler's thread. stop() halts both
 * sides, resets the queue, joins both threads and tells the listener that play has ended, while
 * init and uninit hand Context setup and teardown to the encoder.
 */
package com.lordevia.api.sender;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;

import com.lordevia.wrapper.SBBufferData;
import com.lordevia.wrapper.SBBufferQueue;
import com.lordevia.wrapper.SBCommon;
import com.lordevia.wrapper.SBEncoder;
import com.lordevia.wrapper.SBLogHelper;
import com.lordevia.wrapper.SBPcmPlayer;

/**
 * Bridges an encoder and a PCM player through one buffer queue. The encoder fills empty buffers
 * and hands them over as full; the player drains full ones and hands them back as empty. mState is
 * DEFAULT_STATE_STOP while idle and DEFAULT_STATE_START while a play runs, and play and stop each
 * act only from the other state.
 */
public class SBSender implements SBEncoder.Listener, SBEncoder.Callback, SBPcmPlayer.Listener, SBPcmPlayer.Callback {
    public static final int BITS_8 = 0x80;
    public static final int BITS_16 = 0x8000;

    /**
     * onSBSenderStart comes on the thread that called play, right after both worker threads are
     * started. onSBSenderEnd comes on whichever thread runs stop(), after both joins have
     * returned.
     */
    public interface Listener {
        void onSBSenderStart();
        void onSBSenderEnd();
    }

    private static final String TAG = "SBSenderAuthRequest";
    /**
     * The only message the Handler reacts to; receiving it calls stop().
     */
    private static final int MSG_END = 2;

    private int mSampleRate;
    private int mBufferSize;

    private int mState;
    private SBBufferQueue mBufferQueue;

    private SBPcmPlayer mPlayer;
    private SBEncoder mEncoder;
    private Listener mListener;
    private Handler mHandler;

    /**
     * Each play overload assigns both threads when it starts a run, and stop() sets each back to
     * null once it has been joined.
     */
    private Thread mPlayThread;
    private Thread mEncodeThread;


    public SBSender()
    {
        // Uses the shared default sample rate and buffer count from SBCommon.
        this(SBCommon.DEFAULT_SAMPLE_RATE, SBCommon.DEFAULT_BUFFER_COUNT);
    }

    public SBSender(int sampleRate, int buffCount)
    {
        mState = SBCommon.DEFAULT_STATE_STOP;
        // Minimum AudioTrack buffer size in bytes for mono 16-bit PCM at this rate. The queue, the
        // player and every encoder start call all receive this same size.
        int bufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        SBLogHelper.d(TAG, "AudioTrackMinBufferSize: " + bufferSize + "  sampleRate:" + sampleRate);
        mBufferQueue = new SBBufferQueue(buffCount, bufferSize);

        mSampleRate = sampleRate;
        mBufferSize = bufferSize;

        mEncoder = new SBEncoder(this);
        mEncoder.setListener(this);

        mPlayer = new SBPcmPlayer(this, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        mPlayer.setListener(this);

        // A Handler built without arguments binds to the Looper of the constructing thread, so an
        // SBSender must be created on a thread that has one, and stop() for MSG_END runs there.
        mHandler = new Handler()
        {
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case MSG_END:
                    {
                        stop();
                    }break;
                }
            }
        };
    }


    public void init(Context context)
    {
        mEncoder.init(context);
    }

    public void uninit()
    {
        mEncoder.uninit();
    }

    public void setListener(Listener listener)
    {
        mListener = listener;
    }


    /**
     * Each UTF-16 char becomes one token holding its code unit, so "Hi" gives tokens {72, 105}
     * with length 2; a null or empty message starts nothing. The tokens go out under fixed
     * company, app and validation strings, and repeat and muteInterval pass through unchanged.
     */
    public void play(String theMessage, boolean repeat, int muteInterval)
    {
        int[] tokens = null;
        if (null != theMessage)
        {
            int len = theMessage.length();
            if (len > 0)
            {
                tokens = new int[len];
                int i;
                for (i = 0; i < len; i++)
                {
                    tokens[i] = theMessage.charAt(i);
                }

                if (i >= len)
                {
                    String companyId = "com.app.sonicboom";
                    String appId = "Sonicboom";
                    String validationCode = "000000";

                    play(companyId, appId, tokens, len, repeat, muteInterval, validationCode);
                }
            }
        }
    }

    /**
     * Plays payload with length size once, with no repeat and a zero mute interval, under the same
     * fixed company, app and validation strings as the String overload.
     */
    public void play(int[] payload, int size, String code)
    {
        String companyId = "com.app.sonicboom";
        String appId = "Sonicboom";
        String validationCode = "000000";

        play(companyId, appId, payload, size, false, 0, validationCode);
    }

    /**
     * Does nothing unless idle. The state flips to start before any thread exists, so a second
     * play call made during this run is ignored until stop() has run.
     */
    public void play(final String companyId, final String appId, final int[] theMessage, final int length, final boolean repeat, final int muteInterval, final String validationCode)
    {
        if (SBCommon.DEFAULT_STATE_STOP == mState)
        {
            SBLogHelper.d(TAG, "play start");
            mState = SBCommon.DEFAULT_STATE_START;

            // The queue is readied before either thread exists, so it is set up before the first
            // buffer callback can run.
            mBufferQueue.set();

            // The player thread starts first and draws the full buffers that the encoder thread
            // goes on to fill.
            mPlayThread = new Thread(){
                @Override
                public void run(){
                    mPlayer.start();
                }
            };

            if (null != mPlayThread)
                mPlayThread.start();

            mEncodeThread = new Thread(){
                @Override
                public void run(){
                    mEncoder.start(mSampleRate, mBufferSize, companyId, appId, theMessage, length, muteInterval, repeat, validationCode);
                }
            };

            if (null != mEncodeThread)
            {
                mEncodeThread.start();
                SBLogHelper.d("sonicboom","encode start");
            }

            SBLogHelper.d(TAG, "play end");

            // Fires on the caller's thread as soon as both threads are started, not when sound is
            // first heard.
            if (null != mListener)
                mListener.onSBSenderStart();
        }
    }



    /**
     * Same sequence as the token overload; only the encoder arguments differ, here a message
     * number with validation, preset, extra and expiration strings.
     */
    public void play(final String companyId, final String appId, final int messageNum, final boolean repeat, final int muteInterval, final String validationCode, final String presetNumber, final String extraNumber, final String expirationDate)
    {
        if (SBCommon.DEFAULT_STATE_STOP == mState)
        {
            SBLogHelper.d(TAG, "play start");
            mState = SBCommon.DEFAULT_STATE_START;

            mBufferQueue.set();

            mPlayThread = new Thread(){
                @Override
                public void run(){
                    mPlayer.start();
                }
            };

            if (null != mPlayThread)
                mPlayThread.start();

            mEncodeThread = new Thread(){
                @Override
                public void run(){
                    mEncoder.start(mSampleRate, mBufferSize, companyId, appId, messageNum, muteInterval, repeat, validationCode, presetNumber, extraNumber, expirationDate);
                }
            };

            if (null != mEncodeThread)
            {
                mEncodeThread.start();
                SBLogHelper.d("sonicboom","encode start");
            }

            SBLogHelper.d(TAG, "play end");

            if (null != mListener)
                mListener.onSBSenderStart();
        }
    }

    /**
     * Same sequence again, but the encoder receives a typed, multi-part message description
     * instead of tokens.
     */
    public void play(final String companyId, final String appId, final int messageType, final int partnerId,
                     final int messageMult, final int messageNum, final int partNum, final int totalParts,
                     final boolean repeat, final int muteInterval)
    {
        if (SBCommon.DEFAULT_STATE_STOP == mState)
        {
            SBLogHelper.d(TAG, "play start");
            mState = SBCommon.DEFAULT_STATE_START;

            mBufferQueue.set();

            mPlayThread = new Thread(){
                @Override
                public void run(){
                    mPlayer.start();
                }
            };

            if (null != mPlayThread)
                mPlayThread.start();

            mEncodeThread = new Thread(){
                @Override
                public void run(){
                    mEncoder.start(mSampleRate, mBufferSize, companyId, appId, messageType, partnerId, messageMult, messageNum, partNum, totalParts, muteInterval, repeat);
                }
            };

            if (null != mEncodeThread)
            {
                mEncodeThread.start();
                SBLogHelper.d("sonicboom","encode start");
            }

            SBLogHelper.d(TAG, "play end");

            if (null != mListener)
                mListener.onSBSenderStart();
        }
    }





    /**
     * Delegates to the encoder; SBSenderHelper reads this value to choose between char tokens and
     * UTF-8 byte tokens.
     */
    public int getMaxEncoderIndex()
    {
        return mEncoder.getMaxEncoderIndex();
    }

    /**
     * Acts only while a play runs. mState changes first, so a later call returns at once, such as
     * the MSG_END posted after a manual stop.
     */
    public void stop()
    {
        if (SBCommon.DEFAULT_STATE_START == mState)
        {
            mState = SBCommon.DEFAULT_STATE_STOP;
            SBLogHelper.d(TAG, "stop start");
            // Both sides are told to stop and the queue is reset before the joins, since each join
            // waits for that thread's start() call to return.
            mEncoder.stop();
            mPlayer.stop();
            mBufferQueue.reset();

            if (null != mPlayThread)
            {
                try
                {
                    SBLogHelper.d(TAG, "wait for player thread exit");
                    // Blocks the calling thread until the player thread ends. An interrupt is only
                    // printed, and the reference is cleared either way.
                    mPlayThread.join();
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

                mPlayThread = null;
            }

            if (null != mEncodeThread)
            {
                try
                {
                    SBLogHelper.d(TAG, "wait for encode thread exit");
                    mEncodeThread.join();
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

                mEncodeThread = null;
            }

            // Reached after both joins, so the listener hears of the end only once the worker
            // threads have been waited for.
            if (null != mListener)
                mListener.onSBSenderEnd();

            SBLogHelper.d(TAG, "stop end");
        }
    }

    @Override
    public void freeEncodeBuffer(SBBufferData buffer)
    {
        // The encoder returns a buffer it has filled, and the buffer enters the full side for
        // getPlayBuffer.
        mBufferQueue.putFull(buffer);
    }

    @Override
    public SBBufferData getEncodeBuffer()
    {
        // The encoder asks for an empty buffer to fill.
        return mBufferQueue.getEmpty();
    }

    @Override
    public SBBufferData getPlayBuffer()
    {
        // The player asks for the next filled buffer to output.
        return mBufferQueue.getFull();
    }

    @Override
    public void freePlayData(SBBufferData data)
    {
        // The player returns a drained buffer, and it goes back to the empty side for the encoder
        // to reuse.
        mBufferQueue.putEmpty(data);
    }

    @Override
    public void onPlayStart()
    {
        SBLogHelper.d(TAG, "onPlayStart");
    }

    @Override
    public void onPlayStop()
    {
        SBLogHelper.d(TAG, "onPlayStop");
        // Posting instead of calling stop() directly moves it onto the Handler's thread. stop()
        // joins mPlayThread, and that join would wait on itself if stop() ran on that same thread.
        mHandler.sendEmptyMessage(MSG_END);
    }

    // for encoder
    @Override
    public void onBeginEncode()
    {
        // The four encoder notifications only log.
        SBLogHelper.d(TAG, "onBeginGen");
    }

    @Override
    public void onFinishEncode()
    {
        SBLogHelper.d(TAG, "onFinishGen");
    }

    @Override
    public void onStartEncode()
    {
        SBLogHelper.d(TAG, "onStartGen");
    }

    @Override
    public void onEndEncode()
    {
        SBLogHelper.d(TAG, "onEndcode End");
    }
}
