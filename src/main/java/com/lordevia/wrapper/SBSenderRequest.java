/*
 * Builds the signed body of a message list request; the static sign method is shared with
 * SBSenderAuthRequest, so both bodies are signed the same way.
 */
package com.lordevia.wrapper;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Body of a message list request. The signature is an HMAC-SHA256 of the fields, made with the
 * secret; the secret itself is not sent.
 */
public class SBSenderRequest {
    String companyId;
    String userId;
    String branchId;
    String signature;

    public SBSenderRequest(String companyId, String userId, String branchId, String secret) throws NoSuchAlgorithmException, InvalidKeyException, IOException {
        this.companyId = companyId;
        this.userId = userId;
        this.branchId = branchId;
        this.signature = sign(secret, companyId, userId, branchId);
    }

    /**
     * Hex HMAC-SHA256, keyed with the secret's UTF-8 bytes, of the fields joined by '|'.
     */
    static String sign(String secret, String... fields) throws NoSuchAlgorithmException, InvalidKeyException, IOException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        // Fields are joined in the order given, so ("c", "u", "b") is signed as the text "c|u|b".
        for (byte b : mac.doFinal(String.join("|", fields).getBytes("UTF-8"))) {
            // Each of the 32 MAC bytes becomes two lowercase hex digits, %02x printing a negative
            // byte as its unsigned value (-1 as "ff"), so the result is always 64 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
