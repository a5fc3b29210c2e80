package x3;

import com.fendetor.client.MyVPNApplication;
import com.fendetor.client.Utils;

import network.ConnectionHelper;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The other version's account-check requests, joined with the program's status request: the
 * endpoint is the index of the program's account host, the request is the program's status
 * request to it (Utils.buildDeviceInfoUrl, for the account the program keeps) through the
 * program's OkHttp client and account-server setting.
 */
public final class ApiFactory {
    public static String endpoint = "0";
    public static String baseUrl = endpoint;

    public static OkHttpClient getClient() {
        return ConnectionHelper.client;
    }

    public static OkHttpClient createClient() {
        return getClient();
    }

    public static Request createRequest(String url, String username, String password) {
        String status = Utils.buildDeviceInfoUrl(MyVPNApplication.appContext, Integer.parseInt(url));
        return new Request.Builder().url(ConnectionHelper.accountServerUrl(status)).build();
    }
}
