/*
 * Derives a time-based one-time code locally from a shared secret and the clock.
 */
package com.lordevia.wrapper.otp;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * One-time codes made without a server.
 */
public class OtpHelper {

    /**
     * TOTP: HMAC-SHA1 keyed with the secret's UTF-8 bytes over the count of 30 s steps, truncated
     * to 6 digits. The code is returned without leading zeros.
     */
    public static String generateOtpOffline(String secret) throws NoSuchAlgorithmException, InvalidKeyException, IOException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA1"));
        // The step count goes in as an 8-byte big-endian long, so calls within one 30 s step
        // agree.
        byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30000).array());
        // The low 4 bits of the last byte pick an offset from 0 to 15; the 4 bytes there become an
        // int with the sign bit masked off.
        int offset = hash[hash.length - 1] & 0xF;
        int binary = ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7FFFFFFF;
        // 1234567890 gives "567890", but 12345 gives "12345", only five digits.
        return String.valueOf(binary % 1000000);
    }
}
