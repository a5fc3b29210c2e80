package network;

import android.content.Context;
import android.content.res.Configuration;

import com.fendetor.client.ResponseCallback;

import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import app.util.DispatchHandler;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The one HTTP helper the account-server requests go through, and the locale wrapper the
 * screens apply in attachBaseContext.
 */
public final class ConnectionHelper {

    /**
     * Optional setting: when the system property holds an address such as
     * http://127.0.0.1:8089, the scheme, host and port of every request sent through this
     * helper are replaced by it; path and query stay. Unset, the URLs are used as built.
     */
    public static final String ACCOUNT_SERVER_PROPERTY = "fendetor.accountServer";

    public static final OkHttpClient client = new OkHttpClient();

    /**
     * Returns a context whose configuration carries the Persian or the English locale.
     */
    public static Context applyLocale(Context context, boolean languageFa) {
        Locale locale = new Locale(languageFa ? "fa" : "en");
        Locale.setDefault(locale);

        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        config.setLayoutDirection(locale);
        return context.createConfigurationContext(config);
    }

    /**
     * Applies the account-server setting to url (see {@link #ACCOUNT_SERVER_PROPERTY}).
     */
    public static String accountServerUrl(String url) {
        String server = System.getProperty(ACCOUNT_SERVER_PROPERTY);
        if (server == null || server.isEmpty() || url == null) {
            return url;
        }
        HttpUrl base = HttpUrl.parse(server);
        HttpUrl original = HttpUrl.parse(url);
        if (base == null || original == null) {
            return url;
        }
        return original.newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build().toString();
    }

    /**
     * Sends a GET request for url. The answer reaches callback through DispatchHandler's OkHttp
     * callback: with json true the body is parsed and given to onResult, otherwise the body
     * text is given to onMessage. Failures go to onError.
     */
    public static void sendRequest(Boolean json, String url, ResponseCallback callback) {
        Request request = new Request.Builder().url(accountServerUrl(url)).build();
        ResponseCallback target = json ? new JsonResponseCallback(callback) : callback;
        client.newCall(request).enqueue(new DispatchHandler(0, target));
    }

    /**
     * Posts data as a form to url and waits for the answer. Returns true on a 2xx answer.
     */
    public static boolean postForm(String url, Map data) throws IOException {
        FormBody.Builder form = new FormBody.Builder();
        Iterator iterator = data.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            form.add(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
        }
        Request request = new Request.Builder().url(accountServerUrl(url)).post(form.build()).build();
        try (Response response = client.newCall(request).execute()) {
            return response.isSuccessful();
        }
    }
}
