/*
 * Holds the fields of an authorisation request with their signature, computed once in the
 * constructor by SBSenderRequest.sign over companyId|userId|branchId|messageId, keyed with the API
 * key.
 */
package com.lordevia.wrapper;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

/**
 * Body of a broadcast authorisation request, signed with the app's API key like SBSenderRequest.
 */
public class SBSenderAuthRequest {
    String companyId;
    String userId;
    String branchId;
    String messageId;
    String signature;

    public SBSenderAuthRequest(String companyId, String userId, String branchId, String messageId, String apiKey) throws NoSuchAlgorithmException, InvalidKeyException, IOException {
        this.companyId = companyId;
        this.userId = userId;
        this.branchId = branchId;
        this.messageId = messageId;
        // The signature is not recomputed, so changing a field afterwards leaves it describing the
        // old values.
        this.signature = SBSenderRequest.sign(apiKey, companyId, userId, branchId, messageId);
    }
}
