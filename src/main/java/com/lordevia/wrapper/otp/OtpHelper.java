package com.lordevia.wrapper.otp;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Time-based one-time codes: HMAC-SHA1 of the key over the count of 30-second steps since the
 * epoch, cut to six digits.
 */
public class OtpHelper {
    public static final long STEP_MILLIS = 30000;

    /**
     * The code of the current step, as its number: leading zeros are not kept.
     */
    public static String generateOtpOffline(String key) throws NoSuchAlgorithmException, InvalidKeyException, IOException {
        return generateOtp(key, System.currentTimeMillis() / STEP_MILLIS);
    }

    public static String generateOtp(String key, long step) throws NoSuchAlgorithmException, InvalidKeyException, IOException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
        byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());

        // dynamic truncation: the low nibble of the last byte picks four bytes
        int offset = hash[hash.length - 1] & 0xf;
        int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
        return String.valueOf(binary % 1000000);
    }
}
