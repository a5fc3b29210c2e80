package x3;

import com.fendetor.client.AppConfig;
import com.fendetor.client.MyVPNApplication;
import com.fendetor.client.Utils;

import network.ConnectionHelper;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The other version's account-check requests, joined with the program's status request: the
 * endpoint is the index of the program's account host, the request is the program's status
 * request to it (Utils.buildDeviceInfoUrl, for the given account) through the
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
        // the account goes where the program's status request reads it, as the program's splash puts it
        AppConfig.getInstance(MyVPNApplication.appContext).prefs.edit()
                .putString("username", username).putString("password", password).commit();
        String status = Utils.buildDeviceInfoUrl(MyVPNApplication.appContext, Integer.parseInt(url));
        return new Request.Builder().url(ConnectionHelper.accountServerUrl(status)).build();
    }
}
