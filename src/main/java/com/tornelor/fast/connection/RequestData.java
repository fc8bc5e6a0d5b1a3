/*
 * Mutable holder pairing alternating form keys and values with the reply callback.
 */
package com.tornelor.fast.connection;

import com.tornelor.fast.listener.ResponseCallback;

public class RequestData {
    public String[] segments;
    public ResponseCallback callback;
}
