/*
 * Callback for the result of a request: an error, a parsed JSON object, or a plain message.
 */
package com.fendetor.client;

import org.json.JSONObject;

public interface ResponseCallback {
    void onError(Exception exception);
    void onResult(JSONObject result);
    void onMessage(String message);
}
