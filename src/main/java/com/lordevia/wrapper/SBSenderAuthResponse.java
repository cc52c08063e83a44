/*
 * Gson-filled reply of the authorisation request: a status and a code.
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
