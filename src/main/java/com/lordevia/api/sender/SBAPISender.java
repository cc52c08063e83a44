/*
 * Runs as a foreground service around a native sender, loaded in the static block, that plays
 * message numbers or text payloads. The start action stores the company id and runs Init, which
 * asks for the RECORD_AUDIO permission if it is missing. reInit then attaches the listener and
 * posts a JSON request for the "/list" endpoint on a background task; the parsed items go to the
 * static callback's getDataSender. AuthTask posts to "/broadcast" and reports the outcome through
 * onAuthorised. The static instance, callback and _context are shared with SBAPIAuthSender and
 * must be set before the service is started.
 */
package com.lordevia.api.sender;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.lordevia.api.receiver.SBNotification;
import com.lordevia.wrapper.SBLogHelper;
import com.lordevia.wrapper.SBSenderAuthRequest;
import com.lordevia.wrapper.SBSenderAuthResponse;
import com.lordevia.wrapper.SBSenderRequest;
import com.lordevia.wrapper.SBSenderResponse;
import com.lordevia.wrapper.SenderItem;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class SBAPISender extends Service implements SBSender.Listener {
    private static final String TAG = "SBAPISender";
    /**
     * Receives every play, list and auth event, and onSBSenderStart and onSBSenderEnd call it with
     * no null check. It is assigned by SBAPIAuthSender.startAuthSender or by the two-argument
     * constructor.
     */
    public static SBAPISenderCallBack SBAPISenderCallBack;
    /**
     * Set in onCreate and cleared by the stop action, so callers that reach the service through it
     * need a running service.
     */
    public static SBAPISender instance = null;
    private String mcompanyId;
    /**
     * "/list" and "/broadcast" are appended to this base.
     */
    public static String mBaseUrl = "https://sender.example/api/v1/message";

    public static final String ACTION_START_FOREGROUND_SERVICE = "ACTION_START_FOREGROUND_SERVICE";
    public static final String ACTION_STOP_FOREGROUND_SERVICE = "ACTION_STOP_FOREGROUND_SERVICE";

    /**
     * A single Encoding per service; SetCompanyId points its sender and context at the current
     * ones before each download.
     */
    private Encoding mEncoding = new Encoding();

    /**
     * Fraction of the stream's maximum volume. Example: 0.7 of a maximum of 15 is (int) 10.5,
     * which is 10.
     */
    private float constantVolume = 0.7f;
    /**
     * Music stream volume saved at play start and put back at play end.
     */
    private int lastVolume = 0;
    private boolean useConstantVolume = false;

    //sender
    private SBSender mSBSender;

    /**
     * Used for the permission checks, toasts and package-manager lookups. Init reads it, so it
     * must be set before the start action arrives.
     */
    public static Context _context;

    /**
     * The system needs this no-argument constructor to create the service.
     */
    public SBAPISender() {

    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only through start intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before the first onStartCommand, so instance is already set when
        // onSendReady is fired.
        instance = this;
    }

    //start the service
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only two actions are handled. The start action needs a "cid" string extra, which becomes
        // the company id used for the list download. A sticky restart brings a null intent.
        if (intent != null && intent.getAction().equals(ACTION_START_FOREGROUND_SERVICE)) {
            // The start intent must carry extras, because getExtras() is dereferenced here.
            mcompanyId = intent.getExtras().getString("cid");
            Init(mcompanyId);

            // Called right after Init so the foreground requirement of startForegroundService is
            // met.
            startForeground(SBNotification.getNotificationSenderId(), SBNotification.getNotificationSender(getApplicationContext()));

            // Only now can an auth sender's sendAuthKey reach this instance.
            if (SBAPISenderCallBack instanceof SBAPIAuthSender) {
                ((SBAPIAuthSender) SBAPISenderCallBack).authCallback.onSendReady();
            }

        } else if (intent != null && intent.getAction().equals(ACTION_STOP_FOREGROUND_SERVICE)) {
            stopForegroundService();
            // stopSelf has only been requested here; onDestroy releases the native sender later.
            instance = null;
        }

        // A sticky restart delivers a null intent, which both branches skip, so nothing is
        // re-initialised.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // mSBSender stays null when no start action ever arrived.
        if (mSBSender != null) {
            Uninit();
        }
        super.onDestroy();
    }

    //Method to stop foreground service
    private void stopForegroundService() {
        Log.d("Sender", "Stop foreground service.");

        // STOP_FOREGROUND_REMOVE on N and later matches stopForeground(true) on older versions;
        // both remove the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }

        stopSelf();
    }

    /**
     * Read in onSBSenderStart and onSBSenderEnd, so a change takes effect from the next play.
     */
    public void enableConstantVolume(boolean isContantVolumeEnabled) {
        this.useConstantVolume = isContantVolumeEnabled;
    }


    /**
     * Set constant value for volume, to setting volume percentage:
     * ex: 0.8 for 80%, 0.5 for 50%, etc
     *
     * @param volumePercent
     */
    public void setConstantVolume(Float volumePercent) {
        // Read only when playback starts, as a fraction of the stream's maximum volume.
        this.constantVolume = volumePercent;
    }

    public float getConstantVolume() {
        return this.constantVolume;
    }


    /**
     * @param context                 the context of the application
     * @param sbapiSenderCallBack the call back from SenderService to UI
     */
    public SBAPISender(Context context, SBAPISenderCallBack sbapiSenderCallBack) {
        _context = context;
        SBAPISenderCallBack = sbapiSenderCallBack;
    }


    /**
     * On grant, reInit finishes the setup that Init deferred. On denial, the new sender stays
     * created but is not initialised, has no listener and no list is downloaded.
     */
    private void getPermission() {
        //Asking permission for sender
        //permission listener ketika user tekan permission
        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                reInit();
                Toast.makeText(_context, "Permission Granted", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                Toast.makeText(_context, "Permission Denied\n" + deniedPermissions.toString(), Toast.LENGTH_SHORT).show();
            }
        };

        // check() shows the request only when RECORD_AUDIO is not already granted.
        TedPermission.with(_context)
                .setPermissionListener(permissionlistener)
                .setRationaleTitle("Permission required")
                .setRationaleMessage("we need permission for Microphone")
                .setDeniedTitle("Permission denied")
                .setDeniedMessage(
                        "If you reject permission,you can not use this service\n\nPlease turn on permissions at [Setting] > [Permission]")
                .setGotoSettingButtonText("bla bla")
                .setPermissions(Manifest.permission.RECORD_AUDIO)
                .check();

    }

    /**
     * True only when RECORD_AUDIO is granted for _context.
     */
    private boolean isRecordAudioAllowed() {
        //Getting the permission status
        int result = ContextCompat.checkSelfPermission(_context, Manifest.permission.RECORD_AUDIO);

        //If permission is granted returning true
        if (result == PackageManager.PERMISSION_GRANTED)
            return true;

        //If permission is not granted returning false
        return false;
    }

    /**
     * Creates a new SBSender on every call, after releasing the previous one. init and setListener
     * are deferred until permission is confirmed.
     */
    public void Init(String company_id) {
        //init for sender
        if (mSBSender != null) {
            // Releases the previous native sender before it is replaced.
            Uninit();
        }
        mSBSender = new SBSender();
        mcompanyId = company_id;


        // Without the permission, setup continues only from the listener's onPermissionGranted.
        if (!isRecordAudioAllowed()) {
            getPermission();
        } else {
            reInit();
        }
    }

    //re-init setelah permission diterima
    private void reInit() {
        // Order: initialise the native sender, attach this service as its listener, then start the
        // list download.
        mSBSender.init(this);
        mSBSender.setListener(this);
        // Cleared on each setup and set again once the list download completes.
        isMessageReceived = false;
        SetCompanyId(mcompanyId);
    }

    /**
     * Points Encoding at the current sender and context and reads the API key from the app's
     * manifest meta-data. It then starts the list download with a fixed user id and branch "1".
     */
    public void SetCompanyId(String companyId) {
        mEncoding.SBSender = mSBSender;
        mEncoding.context = _context;  //_context untuk mendapatkan context pada sender service
        ApplicationInfo ai = null;
        try {
            // Looks up this package's own meta-data. If the lookup fails, it is only logged and ai
            // stays null.
            ai = _context.getPackageManager().getApplicationInfo(_context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The app's manifest meta-data must hold this key, because its value is read with
        // toString.
        mEncoding.DlTask(mBaseUrl + "/list", companyId, "USER EXAMPLE", "1", ai.metaData.get("SonicboomApiKey").toString());

    }

    public void Uninit() {
        //Uninit for sender
        mSBSender.uninit();
    }

    /**
     * Each Play overload catches any Throwable and returns without a callback, including when
     * mSBSender is still null before Init.
     */
    public void Play(String companyId, String branchId, int messageNumber, String validationCode, String extraNum,
                     String extraString, String clientid) {
        try {
            SBLogHelper.d("sonicboom", "Play");
            mSBSender.play(companyId, branchId, messageNumber, false, 2000, validationCode, extraNum, extraString, clientid);
        } catch (Throwable e) {
            return;
        }
    }

    /**
     * SBAPIAuthSender plays its OTP through this overload, as the message number.
     */
    public void Play(String companyId, String branchId, int messageNumber) {
        try {
            SBLogHelper.d("sonicboom", "Play");
            mSBSender.play(companyId, branchId, messageNumber, false, 2000);
        } catch (Throwable e) {
            return;
        }
    }


    public void Play(String companyId, String branchId, String message, String validationCode) {
        try {
            int[] payload = null;
            byte[] bytes = message.getBytes("UTF8");
            int maxEncoderIndex = mSBSender.getMaxEncoderIndex();
            // When the encoder index tops out below 255, entries come from message characters
            // instead of bytes, one per character.
            int byteLength = maxEncoderIndex < 255 ? message.length() : bytes.length;
            // Example: "Hi" with a maximum index of 100 gives [72, 105], length 2. With 255 or
            // more, "é" gives its two UTF-8 bytes as signed values, -61 and -87.
            payload = new int[byteLength];
            for (int i = 0; i < byteLength; i++) {
                if (maxEncoderIndex < 255) {
                    payload[i] = message.charAt(i);
                } else {
                    payload[i] = bytes[i];
                }
            }
            mSBSender.play(companyId, branchId, payload, byteLength, false, 2000, validationCode);
        } catch (Throwable e) {
            return;
        }
    }

    //Method Stop
    public void Stop() {
        // Goes straight to mSBSender, so Init must have run first.
        mSBSender.stop();
    }


    /**
     * Runs the list download on an AsyncTask and hands the parsed items to the static callback.
     */
    public class Encoding {
        public SBSender SBSender;
        public Context context;
        public JSONArray jsonArray;
        public String thisContentAsString;

        /**
         * Each call creates and executes a new task, because an AsyncTask instance can run only
         * once.
         */
        public void DlTask(String url, String cid, String uid, String bid, String secret) {
            new DownloadTask(cid, uid, bid, secret).execute(url);
        }

        private class DownloadTask extends AsyncTask<String, Void, SBSenderResponse> {
            SBSenderRequest sbSenderRequest;
            String returnMessage;

            String userId;
            String companyId;
            String branchId;
            String secret;


            public DownloadTask(String cid, String uid, String bid, String secret) {
                companyId = cid;
                userId = uid;
                branchId = bid;
                this.secret = secret;
            }

            // Do the long-running work in here
            @Override
            protected SBSenderResponse doInBackground(String... urlParams) {
                // If building the request throws, sbSenderRequest stays null and the download is
                // still attempted.
                try {
                    sbSenderRequest = new SBSenderRequest(companyId, userId, branchId, secret);

                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (InvalidKeyException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    // An IOException gives a null result, and onPostExecute then fails on
                    // getItemList inside its own catch, so getDataSender is not called.
                    return downloadContent(urlParams[0], sbSenderRequest);
                } catch (IOException e) {
                    return null;
                }
            }

            // This is called when doInBackground() is finished
            @Override
            protected void onPostExecute(SBSenderResponse result) {

                try {
                    // Set before the callback, so it turns true even when the result is null.
                    isMessageReceived = true;
                    SBAPISenderCallBack.getDataSender(result.getItemList());

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }


        // Given a URL, establishes an HttpUrlConnection, posts the request
        // and parses the response body into an SBSenderResponse.
        private SBSenderResponse downloadContent(String myurl, SBSenderRequest sbSenderRequest) throws IOException {
            InputStream is = null;
            // This empty response is returned when the body cannot be parsed into an object.
            SBSenderResponse sbSenderResponse = new SBSenderResponse();


            StringBuilder sb = new StringBuilder();
            String contentAsString = "";
            thisContentAsString = "";
            // Serialised on the background thread before the connection is opened.
            String postData = new Gson().toJson(sbSenderRequest, SBSenderRequest.class);

            try {
                //Inisialisasi URL ke string dulu
                URL url = new URL(myurl);

                //inisialisasi HttpURLConnection untuk Koneksi ke Server
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                //Settingan untuk koneksi ke server
                conn.setReadTimeout(1800000 /* milliseconds */);

                // Timeouts of 120000 ms (2 minutes) to connect and 1800000 ms (30 minutes) to
                // read.
                conn.setConnectTimeout(120000 /* milliseconds */);

                conn.setRequestMethod("POST");

                conn.setDoInput(true);

                // getOutputStream below opens the connection itself, so the body is already sent
                // when conn.connect() is reached.
                conn.setDoOutput(true);

                //writing payload to server
                OutputStream os = new BufferedOutputStream(conn.getOutputStream());

                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

                writer.write(postData);

                writer.flush();

                writer.close();

                os.close();

                // Starts the query
                conn.connect();

                // resquest value
                int response = conn.getResponseCode();


                //InputStream to strings
                try {
                    is = conn.getInputStream();

                    BufferedReader br = new BufferedReader(new InputStreamReader(is));

                    String inputLine = "";


                    // readLine drops line breaks, so the lines are joined with no separator, which
                    // is harmless for JSON.
                    while ((inputLine = br.readLine()) != null) {
                        sb.append(inputLine);
                    }

                    contentAsString = sb.toString();

                } catch (Exception e) {
                    // Reached when getInputStream throws, as it does for HTTP error status codes.
                    // Null content makes Gson return a null response.
                    Log.i("ERR", "Error reading InputStream");
                    contentAsString = null;
                }


                try { //convert json to object

                    sbSenderResponse = new Gson().fromJson(contentAsString, SBSenderResponse.class);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } finally {
                // Only the input stream is closed here; the output side was closed after writing.
                if (is != null) {
                    is.close();
                }
            }
            return sbSenderResponse;
        }


        // Reads an InputStream and converts it to a String.
        public String convertInputStreamToString(InputStream stream, int len) throws IOException, UnsupportedEncodingException {
            // Does a single read of at most len chars, and the returned string is always len long.
            // Example: len 10 with "abc" gives "abc" followed by seven '\0' chars.
            Reader reader = new InputStreamReader(stream, "UTF-8");
            char[] buffer = new char[len];
            reader.read(buffer);
            return new String(buffer);
        }
    }


    /**
     * The volume is set before the UI is told that playback started.
     */
    @Override
    public void onSBSenderStart() {
        // override before lib call onSBSenderStart()
        if (this.useConstantVolume) {
            this.setAbsoluteVolume();
        }
        SBAPISenderCallBack.onStartPlay();
        SBLogHelper.d(TAG, "start play");
    }

    @Override
    public void onSBSenderEnd() {
        // The UI is told first, then the saved volume is put back.
        SBAPISenderCallBack.onStopPlay();
        SBLogHelper.d(TAG, "stop play");
        // override before on lib call onSBSenderEnd()
        if (this.useConstantVolume) {
            this.setPreviousVolume();
        }

    }

    /**
     * getDataSender and onAuthorised are called from onPostExecute on the main thread.
     */
    public interface SBAPISenderCallBack {
        public void onStartPlay();

        public void onStopPlay();

        public void onAuthorised(Boolean status, String selected_message_number, String otpNumber);

        public void getDataSender(List<SenderItem> senderResponse);
    }


    /**
     * Posts an auth request for one message. A status of "1" means authorised, and the message id
     * is then passed back with the returned OTP.
     */
    public class AuthTask extends AsyncTask<String, Void, SBSenderAuthResponse> {
        SBSenderAuthRequest sbSenderAuthRequest;
        String returnMessage;

        String userId;
        String companyId;
        String branchId;
        String messageId;


        public AuthTask(String cid, String uid, String bid, String mid) {
            companyId = cid;
            userId = uid;
            branchId = bid;
            messageId = mid;
        }

        // Do the long-running work in here
        @Override
        protected SBSenderAuthResponse doInBackground(String... urlParams) {
            try {
                ApplicationInfo ai = null;
                try {
                    ai = _context.getPackageManager().getApplicationInfo(_context.getPackageName(), PackageManager.GET_META_DATA);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // Uses the same manifest meta-data key as the list download.
                sbSenderAuthRequest = new SBSenderAuthRequest(companyId, userId, branchId, messageId, ai.metaData.get("SonicboomApiKey").toString());


            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            //downloadContent method referrence modified
            InputStream is = null;
            // Kept as the result when the body cannot be parsed.
            SBSenderAuthResponse sbSenderAuthResponse = new SBSenderAuthResponse();


            StringBuilder sb = new StringBuilder();
            String contentAsString = "";
            String postData = new Gson().toJson(sbSenderAuthRequest, SBSenderAuthRequest.class);

            try {
                //Inisialisasi URL ke string dulu
                URL url = new URL(urlParams[0]);

                //inisialisasi HttpURLConnection untuk Koneksi ke Server
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                //Settingan untuk koneksi ke server
                conn.setReadTimeout(1800000 /* milliseconds */);

                conn.setConnectTimeout(120000 /* milliseconds */);

                conn.setRequestMethod("POST");

                conn.setDoInput(true);

                conn.setDoOutput(true);

                //writing payload to server
                OutputStream os = new BufferedOutputStream(conn.getOutputStream());

                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

                writer.write(postData);

                writer.flush();

                writer.close();

                os.close();

                // Starts the query
                conn.connect();

                // resquest value
                int response = conn.getResponseCode();


                //InputStream to strings
                try {
                    is = conn.getInputStream();

                    BufferedReader br = new BufferedReader(new InputStreamReader(is));

                    String inputLine = "";


                    while ((inputLine = br.readLine()) != null) {
                        sb.append(inputLine);
                    }

                    contentAsString = sb.toString();

                } catch (Exception e) {
                    Log.i("ERR", "Error reading InputStream");
                    contentAsString = null;
                }


                try { //convert json to object

                    // A null content string makes Gson return null, and onPostExecute treats that
                    // as not authorised.
                    sbSenderAuthResponse = new Gson().fromJson(contentAsString, SBSenderAuthResponse.class);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {
                // Any failure while connecting or writing gives a null result, which is reported
                // as not authorised.
                e.printStackTrace();
                return null;
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return sbSenderAuthResponse;
        }

        // This is called when doInBackground() is finished
        @Override
        protected void onPostExecute(SBSenderAuthResponse result) {
            boolean authStatus = false;

            try {
                if (result != null) {

                    // Status is compared as the string "1". A null status throws inside the try,
                    // so no callback is made in that case.
                    if (result.getStatus().equals("1")) {
                        authStatus = true;
                        SBAPISenderCallBack.onAuthorised(authStatus, messageId, result.getOtp());
                    } else {
                        // Every failure path reports false with null number and null otp.
                        SBAPISenderCallBack.onAuthorised(authStatus, null, null);
                    }

                } else {
                    SBAPISenderCallBack.onAuthorised(authStatus, null, null);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Runs asynchronously; the outcome arrives only through SBAPISenderCallBack.onAuthorised.
     */
    public void authenticationTask(String cid, String uid, String bid, String mid) {
        AuthTask authTask = new AuthTask(cid, uid, bid, mid);

        authTask.execute(mBaseUrl + "/broadcast");
    }

    //Settingan Keperluan volume Block
    private void setAbsoluteVolume() {
        //set the absolute volume and then restore the old one at the end.
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Saved before changing the volume so setPreviousVolume can restore it.
        lastVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Truncated toward zero. Example: a maximum of 15 and 0.7 give 10; a maximum of 7 and 0.5
        // give 3.
        int relativeVolume = (int) (maxVolume * constantVolume);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, relativeVolume, 0);
    }

    private void setPreviousVolume() {
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Restores the level saved at play start, overwriting any change made while playing.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, lastVolume, 0);
    }



/*
load native library
*/

    static {
        // Runs once when the class is first loaded, before any native sender is created.
        System.loadLibrary("AVsonicboom");
    }

    /**
     * False from each reInit until the list download's onPostExecute runs.
     */
    private boolean isMessageReceived = false;
}
