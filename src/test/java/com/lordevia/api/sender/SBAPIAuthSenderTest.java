/*
 * Tests SBAPIAuthSender against the backend set up in SenderTestBase. Starting loads the config
 * and then sends a start intent for the service; an unknown key sends none. A code from
 * sendAuthKey is played and heard, and stopping ends the foreground service. The callback records
 * each call in calls and, when keyOnReady is set, sends that key as soon as the service reports
 * ready, which is how the play test gets from start to sound.
 */
package com.lordevia.api.sender;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Service;
import android.content.Intent;

import com.lordevia.wrapper.otp.OtpHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SBAPIAuthSenderTest extends SenderTestBase {
    private String keyOnReady;
    /**
     * Built with a null context; the tests pass app to startAuthSender and stopAuthSender instead.
     */
    private final SBAPIAuthSender sender = new SBAPIAuthSender(null, new SBAPIAuthSender.AuthCallback() {
        public void onSendReady() {
            calls.add("ready");
            if (keyOnReady != null) {
                try {
                    sender.sendAuthKey(keyOnReady);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }

        public void onSendStart() {
            calls.add("send start");
        }

        public void onAuthKeyGenerated(String otp) {
            calls.add("code " + otp);
        }

        public void onSendFinish() {
            calls.add("send finish");
        }
    });

    /**
     * startAuthSender, then the service started from the intent it sent, with the permission.
     */
    private SBAPISender startAuthSender() throws InterruptedException {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        sender.startAuthSender(app);
        // drain lets the config request finish and its onPostExecute run, and that is what sends
        // the start intent.
        drain();
        return startService(shadowOf(app).getNextStartedService());
    }

    @Test
    public void startLoadsTheConfigThenStartsTheService() throws Exception {
        sender.startAuthSender(app);
        drain();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SBAPISender.ACTION_START_FOREGROUND_SERVICE, started.getAction());
        assertEquals("7", started.getStringExtra("cid"));
        // Loading the config calls nothing: onSendReady comes only once the service has run.
        assertEquals(emptyList(), calls);
        startService(started);
        assertEquals(asList("ready"), calls);
    }

    @Test
    public void unknownKeyStartsNothing() throws Exception {
        // The backend finds no app with this key and answers /config with 403, so no config loads
        // and no service starts.
        setApiKey("unknown");
        sender.startAuthSender(app);
        drain();

        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(emptyList(), calls);
    }

    @Test
    public void authKeyIsPaddedAndPlayed() throws Exception {
        // a key whose code has fewer than six digits in this step and the next
        long step = System.currentTimeMillis() / OtpHelper.STEP_MILLIS;
        String key = "k";
        // Longer keys are tried until one gives a code below 100000 both in this step and the
        // next, so the test can't cross into a step whose code has six digits.
        while (OtpHelper.generateOtp(key, step).length() == 6 || OtpHelper.generateOtp(key, step + 1).length() == 6) {
            key += "k";
        }
        keyOnReady = key;
        startAuthSender();
        waitFor(() -> calls.contains("send finish"));

        // The code callback comes second, between ready and send start.
        String code = calls.get(1).substring("code ".length());
        assertTrue(code, code.matches("0\\d{5}"));
        assertEquals(asList("ready", "send start", "send finish"), asList(calls.get(0), calls.get(2), calls.get(3)));
        // The decoder hears a number, so the leading zero is gone (081804 is heard as 81804); the
        // two trailing spaces are an empty message and an empty token.
        assertEquals(asList("7 3 " + Integer.parseInt(code) + "  "), heard);
    }

    @Test
    public void stopRemovesTheForegroundServiceAndInstance() throws Exception {
        SBAPISender service = startAuthSender();
        sender.stopAuthSender(app);
        // The stop intent that stopAuthSender sent goes to the same service instance with start id
        // 2.
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);

        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(SBAPISender.instance);
        // a sticky restart brings no intent
        assertEquals(Service.START_STICKY, Robolectric.buildService(SBAPISender.class).create().get().onStartCommand(null, 0, 1));
    }
}
