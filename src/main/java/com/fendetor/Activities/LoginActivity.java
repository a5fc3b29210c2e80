/*
 * Login screen that fills the username and password fields from preferences saved under
 * "_USERNAME" and "_PASSWORD", wires the login, buy, forgot-password and free-trial controls to
 * listeners that receive this activity, and hides the free-trial button by config. A spinner
 * dialog is built lazily by showProgress, reused on later calls, and dismissed and dropped in
 * onDestroy. The static getMacAddresses reads the hardware addresses of the "wlan0" and "radio0"
 * interfaces as name and colon-separated hex pairs.
 */
package com.fendetor.Activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import b4.PrefsHelper;

import com.google.android.material.textfield.TextInputEditText;
import com.fendetor.client.R;

import g3.AppSettings;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import utils.LocaleWrapper;

import y3.ActivityClickListener;
import y3.ButtonClickListener;
import y3.TestAccountClickListener;

public class LoginActivity extends androidx.appcompat.app.AppCompatActivity {

    public static final int DEFAULT_STATE = 0;
    public TextInputEditText usernameInput;
    public TextInputEditText passwordInput;
    public ProgressDialog progressDialog;
    public String cachedUsername;
    public String cachedPassword;
    public boolean loginInProgress = false;

    @Override
    public final void attachBaseContext(Context base) {
        // Every resource this activity loads resolves against the wrapped context, since it is
        // installed before onCreate runs.
        super.attachBaseContext(LocaleWrapper.wrap(base));
    }

    @Override
    @SuppressLint("HardwareIds")
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        final TextView txtForgetPass = findViewById(R.id.txtForgetPassword);
        final Button btnLogin = findViewById(R.id.btnLogin);
        final TextView btnBuyAccount = findViewById(R.id.btnBuyAccount);
        final Button btnFreeTrial = findViewById(R.id.btnTestAccount);

        usernameInput = findViewById(R.id.txtUsername);
        passwordInput = findViewById(R.id.txtPassword);

        // The default of "" leaves both fields empty when nothing was saved; these keys differ
        // from the "USERNAME" and "PASSWORD" keys that SplashScreen reads.
        usernameInput.setText(PrefsHelper.getString(this, "_USERNAME", ""));
        passwordInput.setText(PrefsHelper.getString(this, "_PASSWORD", ""));

        btnLogin.setOnClickListener(new ButtonClickListener(this, 0));
        btnBuyAccount.setOnClickListener(new ActivityClickListener(this, 1));
        txtForgetPass.setOnClickListener(new ButtonClickListener(this, 1));
        btnFreeTrial.setOnClickListener(new TestAccountClickListener(this, btnLogin));

        // Any exception, such as a missing key or an unset config, also hides the button, so it
        // shows only when "GiftBackend" holds a value other than "false" in any letter case:
        // "FALSE" hides it, "true" keeps it.
        try {
            if (AppSettings.config.getString("GiftBackend").equalsIgnoreCase("false")) {
                btnFreeTrial.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            btnFreeTrial.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        dismissProgress();

        // Dropping the reference lets the dialog and the activity it holds be collected; a later
        // showProgress would build a fresh one.
        progressDialog = null;
    }

    /**
     * Does nothing when no dialog was ever built. A finishing activity dismisses it too, or its
     * window would outlive the activity.
     */
    public final void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public final void showProgress() {
        // Built only on first use, so repeated calls show the same non-cancelable dialog.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this, R.style.VPNProgress);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
        }
        // Showing a dialog for a finishing activity fails on Android because its window token is
        // gone, so the show is skipped then.
        if (!isFinishing()) {

            progressDialog.show();
        }
    }

    /**
     * Returns an empty list when nothing matches, and whatever pairs were already collected if any
     * interface query throws.
     */
    public static ArrayList getMacAddresses() {
        ArrayList<Pair<String, String>> MAC = new ArrayList<>();
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (nif.isLoopback())
                    continue; // Loopback network interface
                if (nif.isVirtual())
                    continue; // Virtual interface

                if (!nif.getName().equals("wlan0") && !nif.getName().equals("radio0"))
                    continue; // From the devices, only need wlan0 and radio0

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    continue;
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    // Each byte becomes two uppercase hex digits and a colon, with negative bytes
                    // formatted unsigned: bytes 0x02, 0xAB give "02:AB:" before the trailing colon
                    // is cut to "02:AB".
                    res1.append(String.format("%02X:", b));
                }

                // Guards a zero-length address, where deleteCharAt(-1) would throw.
                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }

                String part = res1.toString();
                MAC.add(new Pair<>(nif.getName(), part));
            }
        } catch (Exception ignored) { }
        return MAC;
    }
}
