/*
 * Carries the status and one-time code of an authorisation reply, read through getters.
 */
package com.lordevia.wrapper;

public class SBSenderAuthResponse {
    String status;
    String otp;

    public String getStatus() {
        return status;
    }

    public String getOtp() {
        return otp;
    }
}
