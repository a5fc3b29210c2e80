/*
 * Splash screen that, on creation, sends an account check for the stored "USERNAME" and "PASSWORD"
 * (empty when unset) to ApiFactory.endpoint and hands the reply to AccountCheckCallback with this
 * activity. showExpiredDialog builds a non-cancelable notice with a "Recharge" button and a
 * dismiss listener. openLoginActivity replaces the whole task with LoginActivity.
 */
package com.fendetor.Activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import b4.PrefsHelper;

import com.fendetor.client.R;

import utils.LocaleWrapper;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import x3.ApiFactory;

import y3.AccountCheckCallback;
import y3.ExpiredDialogListener;
import com.fendetor.client.DialogClickListener;

public class SplashScreen extends AppCompatActivity {

    public static final int DEFAULT_STATE = 0;

    @Override
    public final void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleWrapper.wrap(base));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        checkAccount(ApiFactory.endpoint);
    }

    public final void checkAccount(String packageName) {

        String username = PrefsHelper.getString(this, "USERNAME", "");
        String password = PrefsHelper.getString(this, "PASSWORD", "");

        OkHttpClient client = ApiFactory.getClient();
        Request request = ApiFactory.createRequest(packageName, username, password);
        // enqueue returns at once and OkHttp calls the callback on its own worker thread, not the
        // main thread.
        client.newCall(request).enqueue(new AccountCheckCallback(this));
    }

    public static void showExpiredDialog(SplashScreen activity) {

        androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(activity, R.style.VPNProgressDialog);
        // Both names refer to the same builder, so every setter configures one dialog.
        androidx.appcompat.app.AlertDialog.Builder alertDialog = alertDialogBuilder;
        alertDialog.setMessage("Your Account has expired");
        alertDialog.setCancelable(false);
        alertDialog.setOnDismissListener(new ExpiredDialogListener(activity));
        alertDialogBuilder.setPositiveButton("Recharge", new DialogClickListener(0, activity));

        Dialog dialog = alertDialogBuilder.create();
        // Skipped when the activity is finishing, where showing would fail for lack of a window.
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    public final void openLoginActivity() {

        Intent i = new Intent(SplashScreen.this, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK empties the task first, and finish() ends this screen, so Back
        // from login cannot return here.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }
}
