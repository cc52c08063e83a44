/*
 * Starts the sender service and plays a one-time code from it. startAuthSender must come first: it
 * sets the static callback and context on SBAPISender and begins loading the remote config.
 * onConfigLoaded then starts the service with the company id, and the service answers with
 * onSendReady. After that, sendAuthKey computes an offline OTP, reports it, and plays it as a
 * message number through the static service instance. The service's play start and stop events
 * come back as onSendStart and onSendFinish.
 */
package com.lordevia.api.sender;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.lordevia.wrapper.SBRemoteConfig;
import com.lordevia.wrapper.SenderItem;
import com.lordevia.wrapper.otp.OtpHelper;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class SBAPIAuthSender implements SBAPISender.SBAPISenderCallBack, SBRemoteConfig.ConfigListener {
    AuthCallback authCallback;
    SBRemoteConfig sbRemoteConfig;
    Context context;

    @Override
    public void onConfigLoaded(SBRemoteConfig config) {
        // Keeps the loaded config so sendAuthKey can read the company and app ids from it.
        sbRemoteConfig = config;

        Intent serviceIntent = new Intent(context, SBAPISender.class);
        serviceIntent.setAction(SBAPISender.ACTION_START_FOREGROUND_SERVICE);
        serviceIntent.putExtra("cid", config.getCompanyId());

        // From Android O on, a background start needs startForegroundService, and the service must
        // then call startForeground, which onStartCommand does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        }
        else {
            context.startService(serviceIntent);
        }

        // The service calls onSendReady once it has handled this start action.
    }

    public interface AuthCallback {
        void onSendReady();

        void onSendStart();

        void onAuthKeyGenerated(String otp);

        void onSendFinish();
    }


    public SBAPIAuthSender(Context context, AuthCallback authCallback) {
        this.authCallback = authCallback;
    }


    //startSender method to start sender service
    public void startAuthSender(Context _context) {

        sbRemoteConfig = new SBRemoteConfig(this);
        sbRemoteConfig.init(_context);

        // The service is created by the system, not by this object, so this static field is how it
        // reaches this instance.
        SBAPISender.SBAPISenderCallBack = this;

        //Set value of _context in SBAPISender
        SBAPISender._context = _context;

        // onConfigLoaded builds the service intent from this stored context.
        context = _context;
    }

    //Method used to stop Sender Service
    public void stopAuthSender(Context context){

        //Create Intent with context and send the stop action, which stopService would not deliver
        Intent serviceIntent = new Intent(context, SBAPISender.class);
        // The service clears its static instance on this action, so sendAuthKey cannot be used
        // again until the service is restarted.
        serviceIntent.setAction(SBAPISender.ACTION_STOP_FOREGROUND_SERVICE);
        context.startService(serviceIntent);

    }

    public void sendAuthKey(String privateAuthKey) throws NoSuchAlgorithmException, InvalidKeyException, IOException {
        String otp = OtpHelper.generateOtpOffline(privateAuthKey);

        // Example: an OTP of "4821" becomes "004821". parseInt below drops the zeros again, so
        // only onAuthKeyGenerated sees the padded form and 4821 is played.
        while (otp.length() < 6) {
            // 0 pad
            otp = "0" + otp;
        }

        authCallback.onAuthKeyGenerated(otp);

        // Needs SBAPISender.instance, which is set only once the service exists, so call this only
        // after onSendReady.
        SBAPISender.instance.Play(sbRemoteConfig.getCompanyId(), sbRemoteConfig.getAppId(), Integer.parseInt(otp));
    }

    @Override
    public void onStartPlay() {
        authCallback.onSendStart();
    }

    @Override
    public void onStopPlay() {
        authCallback.onSendFinish();
    }

    @Override
    public void onAuthorised(Boolean authStatus, String mNumberSelected, String otp) {

    }

    @Override
    public void getDataSender(List<SenderItem> senderResponse) {

    }
}
