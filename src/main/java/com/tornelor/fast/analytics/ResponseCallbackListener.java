/*
 * Callback for hits sent by AnalyticsTracker.sendHit. On success it prints the response when the
 * tracker's debug flag is set, then calls resumeTracking with the context the hit was sent for.
 * Byte responses are ignored.
 */
package com.tornelor.fast.analytics;

import android.content.Context;

import com.tornelor.fast.listener.ResponseCallback;

class ResponseCallbackListener implements ResponseCallback {

    AnalyticsTracker analyticsTracker = null;
    Context context = null;

    ResponseCallbackListener(AnalyticsTracker analyticsTracker, Context context) {
        this.analyticsTracker = analyticsTracker;
        this.context = context;
    }
    @Override
    public void onSuccess(String result, String dbId) {
        if (analyticsTracker.debug) {
            System.out.println("FAST ANALYTICS " + result);
        }
        analyticsTracker.resumeTracking(context, true);
    }

    @Override
    public void onBytes(byte[] result) {

    }
}
