/*
 * Constants shared by the wrapper: the stop and start state codes that SBEncoder compares, default
 * audio settings and the flag passed to initSB.
 */
package com.lordevia.wrapper;

public class SBCommon {


    public final static int DEFAULT_STATE_STOP=2;
    public final static int DEFAULT_STATE_START=1;
    public final static int DEFAULT_BUFFER_COUNT=3;
    public final static int DEFAULT_SAMPLE_RATE=44100;
    public static final int IS_DEV =0;
    public final static boolean USE_SWITCH=true;
}
