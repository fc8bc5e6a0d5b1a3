package com.tornelor.fast.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.tornelor.fast.utils.DeviceInfo;

public class AnalyticsTracker {
    public static AnalyticsTracker instance;

    private int retryCount = 0;
    private boolean initialized = false;
    boolean debug = false;
    private String trackingId = null;

    private String formatKey(String keyToEncode) {
        return null;
    }

    void resumeTracking(Context context, boolean isSuccess) {}

    /**
     * Creates the shared tracker on the first call and returns that same instance on every later
     * call.
     */
    public static AnalyticsTracker getInstance() {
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

    public String getClientId(Context context) {
        return null;
    }

    public void trackActivity(Activity activity) {}

    public void trackScreen(Activity activity, String screenName) {}

    public void trackEvent(Activity activity, String category, String action) {}

    public void sendTiming(Context context, int latencySeconds, boolean fromActivity, boolean toActivity) {}

    public void sendEvent(Context context, String hitEventData) {}

    public String getUserAgent(Context context) {
        return null;
    }

    public void trackActivityStop(Activity activity) {}

    public void sendHit(Context context, String hit) {}

    /**
     * Sends a "start" pageview whose page is the app label. If the label can't be read, the
     * DeviceInfo name is used instead. If that also throws, no hit is sent.
     */
    public void startSession(Context context) {
        String activityName = "";
        try {
            ApplicationInfo info = context.getApplicationInfo();
            int stringId = info.labelRes;
            // A labelRes of 0 means there is no string resource, so the literal label is used. A
            // null literal throws and falls through to the fallback.
            activityName = stringId==0? info.nonLocalizedLabel.toString() : context.getString(stringId);
        } catch (Throwable e) {
            try {
                if (debug) {
                    e.printStackTrace();
                }
                activityName = DeviceInfo.getInstance().getAppName(context);
            } catch (Throwable fallbackError) {
                fallbackError.printStackTrace();
                return;
            }
        }
        try {
            // Hits are pipe-separated key/value pairs. For example, a label "Water" gives
            // "t|pageview|dp|Water|sc|start". Send failures are only printed.
            sendHit(context, "t|pageview|dp|" + activityName + "|sc|start");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
