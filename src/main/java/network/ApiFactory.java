package network;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * The other version's main screen's name for x3.ApiFactory: its client (built on first use) for
 * the OpenVPN profile download, whose RequestInterceptor sends each request where the program's
 * account-server setting points (ConnectionHelper.accountServerUrl).
 */
public final class ApiFactory {
    public static OkHttpClient client;

    public static final class RequestInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            String url = ConnectionHelper.accountServerUrl(chain.request().url().toString());
            return chain.proceed(chain.request().newBuilder().url(url).build());
        }
    }
}
