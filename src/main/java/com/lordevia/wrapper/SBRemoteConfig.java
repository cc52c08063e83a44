/*
 * Posts the host app's API key as JSON to the backend on an AsyncTask, and Gson reads the reply
 * into a fresh SBRemoteConfig by field name. onPostExecute copies company_id and app_id from that
 * object into this instance before it calls the listener, so both getters return null until the
 * listener has run. Any failure, including an error status, is only logged.
 */
package com.lordevia.wrapper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.lordevia.api.sender.SBAPISender;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

/**
 * Loads the company id and app id of the host app's "SonicboomApiKey" from the "/config"
 * endpoint. The listener is called on the main thread, and only when both came back.
 */
public class SBRemoteConfig {
    private static final String TAG = "SBRemoteConfig";

    public interface ConfigListener {
        void onConfigLoaded(SBRemoteConfig config);
    }

    /**
     * transient keeps Gson from filling this field, so the object Gson builds has no listener; the
     * listener of the instance that started the task is the one called.
     */
    private transient ConfigListener configListener;
    /**
     * These field names are the JSON keys Gson maps, so renaming a field breaks the mapping.
     */
    String company_id;
    String app_id;

    public SBRemoteConfig(ConfigListener configListener) {
        this.configListener = configListener;
    }

    public void init(Context context) {
        ApplicationInfo ai = null;
        try {
            ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // params[0] is the URL and params[1] the key, the order in which doInBackground reads
        // them.
        new ConfigTask().execute(SBAPISender.mBaseUrl + "/config", ai.metaData.get("SonicboomApiKey").toString());
    }

    public String getCompanyId() {
        return company_id;
    }

    public String getAppId() {
        return app_id;
    }

    private class ConfigTask extends AsyncTask<String, Void, SBRemoteConfig> {

        @Override
        protected SBRemoteConfig doInBackground(String... params) {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(params[0]).openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);

                Writer writer = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
                // The body is a JSON object with the single field api_key.
                writer.write(new Gson().toJson(Collections.singletonMap("api_key", params[1])));
                // Closing the writer finishes the request body before the response is read.
                writer.close();

                // An error status throws here, and so gives no config.
                Reader reader = new InputStreamReader(conn.getInputStream(), "UTF-8");
                try {
                    return new Gson().fromJson(reader, SBRemoteConfig.class);
                } finally {
                    reader.close();
                }
            } catch (Exception e) {
                SBLogHelper.d(TAG, "Config request failed: " + e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(SBRemoteConfig result) {
            // A reply that lacks either id, e.g. one with only company_id, is treated like a
            // failure and the listener is not called.
            if (result == null || result.company_id == null || result.app_id == null) {
                SBLogHelper.d(TAG, "No config loaded");
                return;
            }
            company_id = result.company_id;
            app_id = result.app_id;
            // The outer instance is passed, not result, because only the outer instance holds the
            // listener and now the ids.
            configListener.onConfigLoaded(SBRemoteConfig.this);
        }
    }
}
