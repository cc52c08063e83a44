/*
 * Tests SBAPISender on its own. startSender starts it by hand with the start action and company id
 * 7, against the backend from SenderTestBase. The list comes back through getDataSender, and each
 * play comes back as start and stop callbacks and as a decoded line in heard. The authorisation
 * task reports through onAuthorised.
 */
package com.lordevia.api.sender;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.AudioManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SBAPISenderTest extends SenderTestBase {

    private SBAPISender startSender(boolean granted) throws InterruptedException {
        if (granted) {
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        }
        new SBAPISender(app, callBack);
        SBAPISender service = startService(new Intent(app, SBAPISender.class)
                .setAction(SBAPISender.ACTION_START_FOREGROUND_SERVICE).putExtra("cid", "7"));
        // drain waits for the list download, so its items are in calls before the test checks
        // them.
        drain();
        return service;
    }

    @Test
    public void startDownloadsTheCompanyListInTheForeground() throws Exception {
        SBAPISender service = startSender(true);

        // One entry per item, number then text, in the order of the backend data for company 7.
        assertEquals(asList("12 Welcome", "34 Doors are closing"), calls);
        assertEquals(SBAPISender.instance, service);
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
    }

    @Test
    public void listRefusedForAnotherCompanysKeyCallsNothing() throws Exception {
        // This key is not one of company 7's keys, so the backend rejects the code derived from
        // it; the list request is refused and no item is recorded.
        setApiKey("other-company-key");
        startSender(true);

        assertEquals(emptyList(), calls);
    }

    @Test
    public void withoutPermissionToastsAndPlaysNothing() throws Exception {
        SBAPISender service = startSender(false);
        service.Play("7", "3", 12);
        drain();

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Permission Denied"));
        assertEquals(emptyList(), calls);
        assertEquals(emptyList(), heard);
    }

    @Test
    public void playedNumbersAreHeard() throws Exception {
        SBAPISender service = startSender(true);
        calls.clear();
        service.Play("7", "3", 12);
        // The second play starts only after the first has stopped, so the two don't overlap in
        // heard.
        waitFor(() -> calls.contains("stop"));
        service.Play("7", "3", 34, "123456", "5", "extra", "99");
        // Four calls means the second play has stopped as well.
        waitFor(() -> calls.size() == 4);

        // Only the validation code reaches the decoder, as the token; extraNum, extraString and
        // clientId appear nowhere in what is heard.
        assertEquals(asList("7 3 12  ", "7 3 34  123456"), heard);
        assertEquals(asList("start", "stop", "start", "stop"), calls);
    }

    @Test
    public void playedTextIsHeard() throws Exception {
        SBAPISender service = startSender(true);
        // Text is sent with message number 0, and the non-ASCII characters come through intact.
        service.Play("7", "3", "Grüße", "654321");
        waitFor(() -> calls.contains("stop"));

        assertEquals(asList("7 3 0 Grüße 654321"), heard);
    }

    @Test
    public void stopEndsThePlay() throws Exception {
        SBAPISender service = startSender(true);
        calls.clear();
        service.Play("7", "3", 12);
        // Stopping right after Play still gives both callbacks, but the sound ends before the
        // decoder gets a whole frame, so nothing is heard.
        service.Stop();
        waitFor(() -> calls.contains("stop"));

        assertEquals(asList("start", "stop"), calls);
        assertEquals(emptyList(), heard);
    }

    @Test
    public void constantVolumeHoldsWhilePlaying() throws Exception {
        AudioManager audio = app.getSystemService(AudioManager.class);
        // The music stream starts at 3; the test expects 7 during the play at constant volume 0.5
        // and 3 again afterwards.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        SBAPISender service = startSender(true);
        service.enableConstantVolume(true);
        service.setConstantVolume(0.5f);
        service.Play("7", "3", 12);
        waitFor(() -> calls.contains("stop"));

        // volumeAtStart is read inside onStartPlay, so it shows the volume the sender set for the
        // play.
        assertEquals(7, volumeAtStart);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void broadcastAuthorisedOnlyForAKnownMessage() throws Exception {
        SBAPISender sender = new SBAPISender(app, callBack);
        // Company 7 has message 12 but not 99; the backend answers status 1 with a six-digit code
        // only for a known message.
        sender.authenticationTask("7", "USER EXAMPLE", "3", "12");
        drain();
        sender.authenticationTask("7", "USER EXAMPLE", "3", "99");
        drain();

        assertTrue(calls.get(0), calls.get(0).matches("true 12 \\d{6}"));
        // A refused message gives false, with null for both the number and the code.
        assertEquals("false null null", calls.get(1));
    }
}
