/*
 * Receives a successful reply's text together with the URL that produced it.
 */
package com.tornelor.fast.listener;

public interface ResponseCallback {
    void onSuccess(String result, String source);

    void onBytes(byte[] result);
}
