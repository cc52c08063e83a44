package com.lordevia.wrapper;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

/**
 * Body of the "/broadcast" request: the list request's fields and the message to authorise.
 */
public class SBSenderAuthRequest extends SBSenderRequest {
    String message_id;

    public SBSenderAuthRequest(String company_id, String user_id, String branch_id, String message_id, String secret) throws NoSuchAlgorithmException, InvalidKeyException, IOException {
        super(company_id, user_id, branch_id, secret);
        this.message_id = message_id;
    }
}
