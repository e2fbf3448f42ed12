/*
 * Reads the API key from the application's meta-data, posts it as JSON to the config endpoint on
 * an AsyncTask, and copies companyId, appId, sendType and partnerId from the JSON reply into this
 * object. The listener gets this object on success; any exception in the request or the parsing
 * gives null instead. Without a key the null is delivered at once, on the thread that called init,
 * before init returns.
 */
package com.lordevia.wrapper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The app's settings as the config endpoint serves them for the API key that the application's
 * meta-data gives. init asks for them off the main thread and reports on the main thread through
 * ConfigListener.onConfigLoaded: this config once loaded, or null when there is no key or the
 * endpoint refuses it.
 */
public class SBRemoteConfig {
    private static final String TAG = "SBRemoteConfig";
    private static final String CONFIG_URL = "https://api.sender.example/api/v1/config";
    private static final String API_KEY_META_DATA = "SonicboomApiKey";

    public interface ConfigListener {
        void onConfigLoaded(SBRemoteConfig sbRemoteConfig);

        void onConfigChanged(SBRemoteConfig newConfig);
    }

    private final ConfigListener mListener;
    /**
     * Null or 0 until ConfigTask reads them from a reply.
     */
    private String companyId;
    private String appId;
    private int sendType;
    private int partnerId;

    public SBRemoteConfig(ConfigListener listener) {
        mListener = listener;
    }

    public void init(Context context) {
        // Stays null if the package is not found, there is no meta-data bundle, or the name is
        // absent; any non-null value is sent as its toString().
        Object apiKey = null;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (null != ai.metaData) {
                apiKey = ai.metaData.get(API_KEY_META_DATA);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (null == apiKey) {
            mListener.onConfigLoaded(null);
            return;
        }
        new ConfigTask().execute(apiKey.toString());
    }

    private class ConfigTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... apiKey) {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(CONFIG_URL).openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    // The request body is the single JSON object {"apiKey": key}, as UTF-8.
                    out.write(new JSONObject().put("apiKey", apiKey[0]).toString().getBytes("UTF-8"));
                }
                StringBuilder sb = new StringBuilder();
                // getInputStream throws for an HTTP error status, so a refused key lands in the
                // catch below and the listener gets null.
                try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        // Lines are joined without separators, which JSON parsing does not need.
                        sb.append(line);
                    }
                }
                JSONObject config = new JSONObject(sb.toString());
                // getString and getInt throw when a key is missing or its value does not convert,
                // which also turns the load into a failure.
                companyId = config.getString("companyId");
                appId = config.getString("appId");
                sendType = config.getInt("sendType");
                partnerId = config.getInt("partnerId");
                return true;
            } catch (Exception e) {
                SBLogHelper.e(TAG, "config not loaded: " + e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean loaded) {
            // onPostExecute runs on the main thread, so after a task the listener is always called
            // there.
            mListener.onConfigLoaded(loaded ? SBRemoteConfig.this : null);
        }
    }

    public String getCompanyId() {
        return companyId;
    }

    public String getAppId() {
        return appId;
    }

    public int getSendType() {
        return sendType;
    }

    public int getPartnerId() {
        return partnerId;
    }

    /**
     * Returns the package name, not anything from the endpoint.
     */
    public String getInitCode(Context context) {
        return context.getPackageName();
    }
}
