/*
 * Checks the decoder's great-circle radius test just either side of one degree of longitude on the
 * equator, and checks distanceFromAP from (0, 0).
 */
package com.lordevia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoiceDecoderTest {

    @Test
    public void locationIsCheckedByGreatCircleDistance() {
        VoiceDecoder decoder = new VoiceDecoder(null);

        // one degree of longitude on the equator is 111195 m
        assertTrue(decoder.isWithinRadius(0, 0, 0, 1, 111200));
        // 111190 is 5 m short of 111195, so the point lies outside the radius.
        assertFalse(decoder.isWithinRadius(0, 0, 0, 1, 111190));
        assertEquals(111195, decoder.distanceFromAP(0, 0), 1);
    }
}
