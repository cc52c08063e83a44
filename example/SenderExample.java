/*
 * Runs one full send under Robolectric. It points the library at a local BackendServer, puts the
 * API key into the app's meta-data, grants the record permission and passes every AudioTrack write
 * to a VoiceDecoder. startAuthSender loads the config; run() then turns the main looper until a
 * service start appears, builds SBAPISender from that intent and waits until the callbacks record
 * onSendFinish. The callbacks share state with run() through fields: they append to said and write
 * generated and heard, which run() reads at the end.
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.lordevia.api.sender.SBAPIAuthSender;
import com.lordevia.api.sender.SBAPISender;
import com.lordevia.core.VoiceDecoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stub.BackendServer;

/**
 * Plays the host's part under Robolectric: an app with company 7's API key sends a one-time code
 * as sound through the backend stand-in, a receiver decodes it, and the sender stops.
 * Run: mvn -q test -Dtest=SenderExample
 */
@RunWith(RobolectricTestRunner.class)
public class SenderExample {
    private static final String API_KEY = "12345678901234567890";
    /**
     * Synchronized because say appends from callbacks while waitFor polls it on the test thread.
     */
    private final List<String> said = Collections.synchronizedList(new ArrayList<String>());
    private String generated;
    private String heard;
    private SBAPIAuthSender sender;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Port 0 lets the server take a free port; the real address is then read back through
        // url().
        BackendServer backend = new BackendServer(0, "stubs/backend/backend.json");
        // SBRemoteConfig builds the /config URL from this static field, so it must be set before
        // startAuthSender.
        SBAPISender.mBaseUrl = backend.url();
        Bundle metaData = new Bundle();
        metaData.putString("SonicboomApiKey", API_KEY);
        // SBRemoteConfig reads the key from the package manager's application info, so the key is
        // written into that meta-data.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);

        // The decoder reports the message number as an int; %06d restores the leading zeros a code
        // below 100000 loses, e.g. 81804 prints as 081804.
        VoiceDecoder decoder = new VoiceDecoder((userId, messageNum, bandId, message, token) -> heard = String.format("%06d", messageNum));
        decoder.initVR(app, null, null);
        decoder.startVR(VoiceDecoder.TYPE_1, 0);
        // Each buffer the sender writes to an AudioTrack is decoded here, which is how the played
        // code ends up in heard.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> decoder.decodeSB(data, 0));

        sender = new SBAPIAuthSender(app, new SBAPIAuthSender.AuthCallback() {
            public void onSendReady() {
                say("onSendReady");
                try {
                    // The code is sent as soon as the service reports ready; the checked exception
                    // is rethrown unchecked because the callback can't declare it.
                    sender.sendAuthKey(API_KEY);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            public void onSendStart() {
                say("onSendStart");
            }

            public void onAuthKeyGenerated(String otp) {
                generated = otp;
                say("onAuthKeyGenerated " + otp);
            }

            public void onSendFinish() {
                say("onSendFinish");
            }
        });
        sender.startAuthSender(app);
        // At most 1000 rounds of 10 ms: the config request finishes off the main thread, and its
        // result only arrives when idle() runs the main looper.
        for (int i = 0; i < 1000 && shadowOf(app).peekNextStartedService() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Android starts the service from the intent that the library sent once the config loaded;
        // the service then calls onSendReady, which sends the code
        ServiceController<SBAPISender> service = Robolectric.buildService(SBAPISender.class, shadowOf(app).getNextStartedService());
        // Start id 1 is used here; the stop intent is delivered later with id 2.
        service.create().startCommand(0, 1);
        // waitFor returns quietly after about 10 s, so a send that never finishes shows up as null
        // codes in the printout.
        waitFor("onSendFinish");
        System.out.println("code generated " + generated + ", code heard " + heard);

        sender.stopAuthSender(app);
        // stopAuthSender only queues an intent; handing it to the running service is what makes
        // that service act on it.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        System.out.println("SBAPISender.instance is null: " + (SBAPISender.instance == null));
        backend.stop();
    }

    private void say(String call) {
        System.out.println(call);
        said.add(call);
    }

    private void waitFor(String call) throws InterruptedException {
        for (int i = 0; i < 1000 && !said.contains(call); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
