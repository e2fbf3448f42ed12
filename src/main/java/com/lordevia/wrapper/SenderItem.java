/*
 * Holds one message's id, number and text, read through getters.
 */
package com.lordevia.wrapper;

/**
 * One message of the downloaded list.
 */
public class SenderItem {
    String messageId;
    int messageNumber;
    String message;

    public String getMessageId() {
        return messageId;
    }

    public int getMessageNumber() {
        return messageNumber;
    }

    public String getMessage() {
        return message;
    }
}
