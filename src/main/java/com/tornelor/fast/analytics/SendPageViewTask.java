/*
 * Runnable that sends one end-of-session page view. It builds the same cid-prefixed, pipe-split
 * segments as AnalyticsTracker.sendHit and attaches an inline callback that matches
 * ResponseCallbackListener. It then posts the segments to the tracker's collect URL.
 * trackActivityStop starts it on its own thread, so the client id lookup and the send happen off
 * the caller's thread.
 */
package com.tornelor.fast.analytics;

import android.content.Context;

import com.tornelor.fast.connection.RequestData;
import com.tornelor.fast.connection.HttpRequestSender;
import com.tornelor.fast.listener.ResponseCallback;

class SendPageViewTask implements Runnable {

    AnalyticsTracker tracker;
    Context context;

    SendPageViewTask(AnalyticsTracker tracker, Context context) {
        this.tracker = tracker;
        this.context = context;
    }

    @Override
    public void run() {
        String clientID = tracker.getClientId(context);
        // The page path is fixed to "/" and the session control is "end", the counterpart of the
        // "start" that startSession sends.
        String hit = "t|pageview|dp|/|sc|end";
        // The client id goes first as its own key and value.
        hit = "cid|" + clientID + "|" + hit;

        // Yields [cid, <id>, t, pageview, dp, /, sc, end], read in order as key/value pairs.
        String[] segmentedParams = hit.split("\\|");
        RequestData requestData = new RequestData();
        requestData.segments = segmentedParams;
        requestData.callback = new ResponseCallback() {
            @Override
            public void onSuccess(String result, String source) {
                if (tracker.debug) {
                    System.out.println("FAST ANALYTICS " + result);
                }
                tracker.resumeTracking(context, true);
            }

            @Override
            public void onBytes(byte[] result) {

            }
        };

        String[] requestUrl = new String[1];
        requestUrl[0] = tracker.collectUrl;
        HttpRequestSender.send(requestData, requestUrl);
    }

}
