package y3;

import android.content.Intent;

import com.fendetor.Activities.SplashScreen;
import com.fendetor.client.SplashScreenActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * The other version's splash account check: an expired account gets the expired dialog, a wrong or
 * locked one the login screen; a valid one (or no answer) goes on through the program's splash
 * screen, which saves the server data and opens the main screen (or handles the failed hosts).
 */
public final class AccountCheckCallback implements Callback {
    private final SplashScreen activity;

    public AccountCheckCallback(SplashScreen activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        activity.runOnUiThread(this::openProgramSplash);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        String status;
        try {
            status = new JSONObject(response.body().string()).getJSONObject("User").getString("Status");
        } catch (Exception e) {
            status = "";
        }
        String result = status;
        activity.runOnUiThread(() -> {
            if (result.equals("Expired")) {
                SplashScreen.showExpiredDialog(activity);
            } else if (result.equals("Wrong") || result.equals("Locked")) {
                activity.openLoginActivity();
            } else {
                openProgramSplash();
            }
        });
    }

    private void openProgramSplash() {
        activity.startActivity(new Intent(activity, SplashScreenActivity.class));
        activity.finish();
    }
}
