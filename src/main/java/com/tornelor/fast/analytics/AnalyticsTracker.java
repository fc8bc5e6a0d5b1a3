/*
 * Sends analytics hits over HTTP. Each hit is a pipe-separated list of keys and values, prefixed
 * with a per-install client id kept in shared preferences. The hit is split into segments and
 * handed to HttpRequestSender with the collect URL. getInstance hands out a single shared
 * instance. startSession reports an app-start page view named after the app label, and
 * trackActivityStop runs an end page view in SendPageViewTask on a new thread. Responses come back
 * through ResponseCallbackListener, which reads the debug flag and calls resumeTracking.
 */
package com.tornelor.fast.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

import com.tornelor.fast.connection.HttpRequestSender;
import com.tornelor.fast.connection.RequestData;
import com.tornelor.fast.utils.DeviceInfo;

import java.util.UUID;

public class AnalyticsTracker {
    public static AnalyticsTracker instance;

    private int retryCount = 0;
    private boolean initialized = false;
    boolean debug = false;
    private String trackingId = null;
    String collectUrl = "https://www.google-analytics.com/collect";

    private String formatKey(String keyToEncode) {
        return null;
    }

    void resumeTracking(Context context, boolean isSuccess) {}

    public static AnalyticsTracker getInstance() {
        // Creates the shared instance on the first call and returns that same object on later
        // calls.
        if (instance == null) {
            instance = new AnalyticsTracker();
            instance.initialized = false;
        }

        return instance;
    }

    private void storeHit(Context context, String hit) {}

    private void init(Context context) {}

    private String getAppName(Context context) {
        return null;
    }

    public String getTrackingId() {
        return trackingId;
    }

    /**
     * Made once and kept in the app's preferences, so it is the same on every later call.
     */
    public synchronized String getClientId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("fast_analytics", Context.MODE_PRIVATE);
        String clientId = prefs.getString("clientId", null);
        // Because the method is synchronized, two calls on this tracker can't both see null and
        // store different ids. commit writes synchronously, so the new id is stored before it is
        // returned.
        if (clientId == null) {
            clientId = UUID.randomUUID().toString();
            prefs.edit().putString("clientId", clientId).commit();
        }
        return clientId;
    }

    public void trackActivity(Activity activity) {}

    public void trackScreen(Activity activity, String screenName) {}

    public void trackEvent(Activity activity, String category, String action) {}

    public void sendTiming(Context context, int latencySeconds, boolean fromActivity, boolean toActivity) {}

    public void sendEvent(Context context, String hitEventData) {}

    public String getUserAgent(Context context) {
        return null;
    }

    public void trackActivityStop(Activity activity) {
        // Network work runs off the caller's thread, and the activity serves as the Context for
        // the client id lookup.
        new Thread(new SendPageViewTask(this, activity)).start();
    }

    public void sendHit(Context context, String hit) {
        RequestData requestData = new RequestData();
        // Example: with client id abc, the hit "t|pageview" becomes "cid|abc|t|pageview" and
        // splits to [cid, abc, t, pageview], which alternate key and value. Keys and values must
        // not contain '|', or the pairing shifts.
        requestData.segments = ("cid|" + getClientId(context) + "|" + hit).split("\\|");
        requestData.callback = new ResponseCallbackListener(this, context);
        HttpRequestSender.send(requestData, new String[] { collectUrl });
    }

    public void startSession(Context context) {
        String activityName = "";
        try {
            ApplicationInfo info = context.getApplicationInfo();
            int stringId = info.labelRes;
            // A nonzero labelRes means the label is a resource. Otherwise the non-localized label
            // is used, and if that is null the toString call throws into the fallback below.
            activityName = stringId==0? info.nonLocalizedLabel.toString() : context.getString(stringId);
        } catch (Throwable e) {
            try {
                if (debug) {
                    e.printStackTrace();
                }
                // If the fallback name from DeviceInfo also throws, the method returns without
                // sending any hit.
                activityName = DeviceInfo.getInstance().getAppName(context);
            } catch (Throwable fallbackError) {
                fallbackError.printStackTrace();
                return;
            }
        }
        try {
            sendHit(context, "t|pageview|dp|" + activityName + "|sc|start");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
