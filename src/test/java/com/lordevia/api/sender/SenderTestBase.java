/*
 * Sets up the shared fixture for the sender tests. Each test gets a fresh BackendServer on a free
 * port, the library's base URL pointed at it, the API key in the meta-data, and a VoiceDecoder fed
 * from every AudioTrack write. Tests drive the library, then use drain or waitFor so that
 * background work and main-looper posts run before they assert on calls, heard and volumeAtStart.
 * calls and heard are synchronized lists because callbacks and the decoder add to them while the
 * test thread reads them.
 */
package com.lordevia.api.sender;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import com.lordevia.core.VoiceDecoder;
import com.lordevia.wrapper.SenderItem;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stub.BackendServer;

/**
 * Runs the library against the backend stand-in, as a host app with company 7's API key. Every
 * played sound is decoded into heard; the callbacks are recorded in calls.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SenderTestBase {
    static final String KEY = "12345678901234567890";

    final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Stream volume read inside onStartPlay, kept so a test can check it after the play.
     */
    int volumeAtStart;
    Application app;
    BackendServer backend;
    /**
     * Set by startService so that a test can deliver a later intent, such as the stop, to the same
     * service.
     */
    ServiceController<SBAPISender> controller;

    final SBAPISender.SBAPISenderCallBack callBack = new SBAPISender.SBAPISenderCallBack() {
        public void onStartPlay() {
            volumeAtStart = app.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC);
            calls.add("start");
        }

        public void onStopPlay() {
            calls.add("stop");
        }

        // Status, number and code are joined with spaces and nulls print as null, e.g. false null
        // null.
        public void onAuthorised(Boolean status, String messageNumber, String otp) {
            calls.add(status + " " + messageNumber + " " + otp);
        }

        public void getDataSender(List<SenderItem> items) {
            for (SenderItem item : items) {
                // One entry per item, number then text, e.g. 12 Welcome.
                calls.add(item.getMessage_number() + " " + item.getMessage_text());
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = new BackendServer(0, "stubs/backend/backend.json");
        // The field is static, so each test points it at its own server's port before any request.
        SBAPISender.mBaseUrl = backend.url();
        setApiKey(KEY);

        final VoiceDecoder decoder = new VoiceDecoder(new VoiceDecoder.Callback() {
            public void onVoiceDecoderResult(int userId, int messageNum, int bandId, String message, String validationToken) {
                // The order is user, band, number, message, token; an empty message and token
                // leave two trailing spaces, e.g. "7 3 12  ".
                heard.add(userId + " " + bandId + " " + messageNum + " " + message + " " + validationToken);
            }
        });
        decoder.initVR(app, null, null);
        decoder.startVR(VoiceDecoder.TYPE_1, 0);
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> decoder.decodeSB(data, 0));
    }

    @After
    public void tearDown() {
        // stop(0) closes the server without waiting for exchanges still open.
        backend.stop();
    }

    /**
     * The host app's "SonicboomApiKey" meta-data.
     */
    void setApiKey(String key) {
        Bundle metaData = new Bundle();
        metaData.putString("SonicboomApiKey", key);
        // The library reads meta-data from the package manager's application info, so the key is
        // written there rather than into a manifest.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
    }

    /**
     * Starts the sender service with intent, as Android would.
     */
    SBAPISender startService(Intent intent) {
        // create runs onCreate, then startCommand delivers the intent with start id 1, the order
        // Android uses.
        controller = Robolectric.buildService(SBAPISender.class, intent);
        return controller.create().startCommand(0, 1).get();
    }

    /**
     * Waits for the AsyncTasks started so far, then runs what they posted to the main thread.
     */
    static void drain() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this latch opens only after every
        // task queued before it; a task queued later by a post is not awaited, and after 30 s the
        // wait gives up without failing.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(30, TimeUnit.SECONDS);
        // idle then runs the onPostExecute calls and other posts that the finished tasks left on
        // the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about 10 s; on timeout it returns quietly, and the test's
        // asserts report the failure.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
