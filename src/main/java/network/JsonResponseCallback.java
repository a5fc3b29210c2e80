package network;

import android.content.Context;

import com.fendetor.client.ResponseCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests a JSON answer: requestJson sends a GET request for the URL, and the body that
 * DispatchHandler's OkHttp callback hands to onMessage is parsed here and passed on to the
 * caller's callback as onResult. Failures and unreadable bodies go to onError.
 */
public final class JsonResponseCallback implements ResponseCallback {
    public final ResponseCallback callback;

    public JsonResponseCallback(ResponseCallback callback) {
        this.callback = callback;
    }

    public static void requestJson(Context context, String url, ResponseCallback callback) {
        ConnectionHelper.sendRequest(Boolean.TRUE, url, callback);
    }

    @Override
    public void onMessage(String message) {
        JSONObject result;
        try {
            result = new JSONObject(message);
        } catch (JSONException e) {
            callback.onError(e);
            return;
        }
        callback.onResult(result);
    }

    @Override
    public void onResult(JSONObject result) {
        callback.onResult(result);
    }

    @Override
    public void onError(Exception exception) {
        callback.onError(exception);
    }
}
