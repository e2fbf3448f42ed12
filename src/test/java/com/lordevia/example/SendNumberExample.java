/*
 * Runs the app's side end to end. A receiver is started first and queues each payloadValue it
 * hears. Then an SBAPISender is set up, its message-list callback marks it ready, the number is
 * sent, and onSendFinish marks the send done. The number heard within 3 s must equal the one sent,
 * and try-with-resources closes the Host even when an assertion fails.
 */
package com.lordevia.example;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.lordevia.Host;
import com.lordevia.api.receiver.SBReceiver;
import com.lordevia.api.sender.SBAPISender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The start: an app sends a number as sound and hears it back through the microphone.
 * Run it with: mvn -q test -Dtest=SendNumberExample -Dnumber=4321
 * Under Robolectric, Host does the host's part: the mic permission, the app's API key, the
 * stand-in API server, and the air between the speaker and the mic. The rest is the app's part.
 */
@RunWith(RobolectricTestRunner.class)
public class SendNumberExample {
    /**
     * Volatile, since these are set in the sender's callbacks and read by the polling lambdas,
     * which may run on other threads.
     */
    private volatile boolean ready;
    private volatile boolean finished;

    @Test
    public void sendANumber() throws Exception {
        // A -Dnumber that is not an integer stops the test with a NumberFormatException.
        int number = Integer.parseInt(System.getProperty("number", "1234"));
        Context context = RuntimeEnvironment.getApplication();
        try (Host host = new Host()) {
            BlockingQueue<Integer> received = new LinkedBlockingQueue<>();
            SBReceiver receiver = new SBReceiver();
            receiver.setListener((bandId, bandMaxMultiplier, bandBitsUsed, topicId, topicBitsUsed, payloadValue, payloadType,
                                  payloadCurrentRepeat, payloadNumOfRepeat, userId, errorCode) -> {
                System.out.println("received: payloadValue " + payloadValue + ", payloadType " + payloadType + ", bandId " + bandId);
                received.add(payloadValue);
            });
            receiver.init(context);
            receiver.start("example", "example", 0);

            SBAPISender sender = new SBAPISender(context, new SBAPISender.SenderCallback() {
                @Override
                public void onSendStart() {
                    System.out.println("send start");
                }

                @Override
                public void onSendFinish() {
                    System.out.println("send finish");
                    finished = true;
                }

                @Override
                public void onSendReady(boolean isInitSuccessfully) {
                    System.out.println("ready: " + isInitSuccessfully);
                }
            }, list -> {
                list.forEach(item -> System.out.println("message " + item.getMessageId() + " #" + item.getMessageNumber() + ": " + item.getMessage()));
                ready = true;
            });
            sender.initSender(context);
            // idleUntil's result is ignored here, so a timeout does not fail the run; the poll and
            // the final assertion decide.
            Host.idleUntil(() -> ready);

            System.out.println("sending " + number);
            sender.sendNumericMessage(number);
            Host.idleUntil(() -> finished);
            // Gives null after 3 s if nothing was heard, which fails the comparison below.
            Integer heard = received.poll(3, TimeUnit.SECONDS);
            receiver.stop();
            assertEquals((Integer) number, heard);
        }
    }
}
