/*
 * Login screen that fills in the stored username and wires each link and the login button to its
 * listener. The six links share LoginClickListener and are told apart by an index from 0 to 5.
 * LoginButtonListener receives both input fields so it can read the credentials when tapped.
 * attachBaseContext applies the stored language choice before the layout is inflated.
 */
package com.fendetor.client;

import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import network.ConnectionHelper;

public class LoginActivity extends AppCompatActivity {

    public String username, password;
    public FrameLayout loaderView;
    public Button loginButton;
    public static final int INITIAL_FLAG = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login2);
        loaderView = findViewById(R.id.loader);
        EditText t_username = findViewById(R.id.textUserName);
        EditText t_password = findViewById(R.id.textPassword);
        TextView forgetpassword = findViewById(R.id.forgetpassword);
        TextView buyaccount = findViewById(R.id.buyaccount);
        FrameLayout instagram = findViewById(R.id.instagram_holder);
        FrameLayout telegram = findViewById(R.id.telegram_holder);
        FrameLayout youtube = findViewById(R.id.youtube_holder);
        FrameLayout website = findViewById(R.id.website_holder);
        // Only the username is restored from "USERNAME", so the password field always starts
        // empty.
        t_username.setText(AppConfig.getInstance(this).configPrefs.getString("USERNAME", ""));
        // Index mapping: 0 forgot password, 1 buy account, 2 instagram, 3 youtube, 4 website, 5
        // telegram. This activity is passed in as both of the first two constructor arguments.
        forgetpassword.setOnClickListener(new LoginClickListener(this, this, 0));
        buyaccount.setOnClickListener(new LoginClickListener(this, this, 1));
        instagram.setOnClickListener(new LoginClickListener(this, this, 2));
        youtube.setOnClickListener(new LoginClickListener(this, this, 3));
        website.setOnClickListener(new LoginClickListener(this, this, 4));
        telegram.setOnClickListener(new LoginClickListener(this, this, 5));
        loginButton = findViewById(R.id.btnLogin);
        loginButton.setOnClickListener(new LoginButtonListener(this, t_username, t_password));
    }

    @Override
    public void attachBaseContext(Context newBase) {
        // A null base context is passed through unchanged. Only a real context is wrapped with the
        // locale chosen by isLanguageFa.
        if (newBase != null) {
            newBase = ConnectionHelper.applyLocale(newBase, AppConfig.getInstance(newBase).isLanguageFa());
        }
        super.attachBaseContext(newBase);
    }
}
