/*
 * Holds one reusable byte array, fixed in length at construction, and a count of how many leading
 * bytes currently carry data.
 */
package com.lordevia.wrapper;

/**
 * One PCM buffer of a SBBufferQueue: the bytes and how many of them hold data.
 */
public class SBBufferData {
    public byte[] mData;
    private int mFilledSize;

    public SBBufferData(int sizeInBytes) {
        mData = new byte[sizeInBytes];
    }

    public void setFilledSize(int filledSize) {
        mFilledSize = filledSize;
    }

    public int getFilledSize() {
        return mFilledSize;
    }
}
