package com.lordevia.wrapper;

import com.lordevia.wrapper.otp.OtpHelper;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

/**
 * Body of the "/list" request. The secret only derives the one-time code; it is not sent.
 */
public class SBSenderRequest {
    String company_id;
    String user_id;
    String branch_id;
    String otp;

    public SBSenderRequest(String company_id, String user_id, String branch_id, String secret) throws NoSuchAlgorithmException, InvalidKeyException, IOException {
        this.company_id = company_id;
        this.user_id = user_id;
        this.branch_id = branch_id;
        this.otp = OtpHelper.generateOtpOffline(secret);
    }
}
