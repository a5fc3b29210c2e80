package a4;

import android.content.Intent;

import com.fendetor.Services.WatchGuard;
import com.fendetor.client.VpnKillerService;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * WatchGuard's account check: a failed request is tried again; an account that is no longer
 * valid (Expired, Locked, Wrong) has the VPN stopped by the program's VpnKillerService.
 */
public final class ResultCallback implements Callback {
    private final WatchGuard watchGuard;

    public ResultCallback(WatchGuard watchGuard) {
        this.watchGuard = watchGuard;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        watchGuard.rescheduleCheck();
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        try {
            String status = new JSONObject(response.body().string()).getJSONObject("User").getString("Status");
            if (status.equals("Expired") || status.equals("Locked") || status.equals("Wrong")) {
                watchGuard.startService(new Intent(watchGuard, VpnKillerService.class));
                watchGuard.stopSelf();
            }
        } catch (Exception e) {
            watchGuard.rescheduleCheck();
        }
    }
}
