package com.fendetor.Activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertController;

import b4.PrefsHelper;

import com.fendetor.client.R;

import i8.t_2;
import i8.v_2;

import m8.e_2;

import p4.LocaleWrapper;

import x3.ApiFactory;

import y3.AccountCheckCallback;
import y3.ExpiredDialogListener;
import y3.RechargeClickListener;

/**
 * Startup screen. It checks the saved account against the backend before anything else opens.
 */
public class SplashScreen extends e.d {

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

        // Reads the "USERNAME" and "PASSWORD" keys. Empty strings are sent when nothing is saved.
        String username = PrefsHelper.getString(this, "USERNAME", "");
        String password = PrefsHelper.getString(this, "PASSWORD", "");

        t_2 client = ApiFactory.getClient();
        v_2 request = ApiFactory.createRequest(packageName, username, password);
        // The outcome is handled by AccountCheckCallback, which receives this activity.
        new e_2(client, request, false).g(new AccountCheckCallback(this));
    }

    public static void showExpiredDialog(SplashScreen activity) {

        androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(activity, R.style.VPNProgressDialog);
        AlertController.AlertParams alertDialog = alertDialogBuilder.a;
        alertDialog.f = "Your Account has expired";
        alertDialog.k = false;
        alertDialog.l = new ExpiredDialogListener(activity);
        alertDialogBuilder.b("Recharge", new RechargeClickListener(0, activity));

        Dialog dialog = alertDialogBuilder.a();
        // Showing a dialog on a finishing activity would fail, so it is skipped.
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    public final void openLoginActivity() {

        Intent i = new Intent(SplashScreen.this, LoginActivity.class);
        // NEW_TASK together with CLEAR_TASK empties the task, so Back from the login screen cannot
        // return here.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }
}
