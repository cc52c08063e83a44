/*
 * Plain unit tests, without Robolectric, of SBVersion's support check and of how OtpHelper cuts a
 * code.
 */
package com.lordevia.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lordevia.wrapper.otp.OtpHelper;

import org.junit.Test;

public class WrapperTest {

    @Test
    public void versionSupportedUnlessForcedAndNotListed() {
        assertTrue(new SBVersion("no", "21531", null).isVersionSupported());
        assertTrue(new SBVersion("yes", "21531", "21529;21530").isVersionSupported());
        // This list differs from the one before only by a space after the semicolon, and the
        // result changes with it.
        assertFalse(new SBVersion("yes", "21531", "21529; 21530").isVersionSupported());
    }

    @Test
    public void otpIsSixDigitsWithoutLeadingZeros() throws Exception {
        // RFC 6238's SHA-1 key at steps 1 and 37037036: 94287082 and 07081804 cut to six digits
        assertEquals("287082", OtpHelper.generateOtp("12345678901234567890", 1));
        // The cut value 081804 comes back as 81804 because the code is returned as a number with
        // no padding.
        assertEquals("81804", OtpHelper.generateOtp("12345678901234567890", 37037036));
    }
}
