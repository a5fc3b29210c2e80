/*
 * Exercises the login screen: a helper launches the app, waits for LoginActivity, types a username
 * and password and presses login. The tests then check the alert text and stored credentials on
 * success, the focus and idle button on empty fields, the error alert and restored button on a
 * refused pair, and the view intents the screen's links open.
 */
package com.fendetor.client;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LoginTest extends Host {

    /**
     * Returns the screen without waiting for any reply, so each test chooses what to wait for
     * next.
     */
    LoginActivity login(String username, String password) throws Exception {
        launch();
        LoginActivity screen = waitFor(LoginActivity.class);
        ((EditText) screen.findViewById(R.id.textUserName)).setText(username);
        ((EditText) screen.findViewById(R.id.textPassword)).setText(password);
        screen.loginButton.performClick();
        return screen;
    }

    @Test
    public void aGoodPairShowsTheSuccessAlertAndOpensTheMainScreen() throws Exception {
        login("alice", "alice-pass");
        String alert = waitForDialog();
        // The alert text doubles as the failure message, so a wrong alert shows what was actually
        // displayed.
        assertTrue(alert, alert.contains(RuntimeEnvironment.getApplication().getString(R.string.alert_success_login)));
        waitFor(MainActivity.class);
        AppConfig config = AppConfig.getInstance(RuntimeEnvironment.getApplication());
        // On success the pair is stored in the config preferences under USERNAME and PASSWORD.
        assertEquals("alice", config.configPrefs.getString("USERNAME", ""));
        assertEquals("alice-pass", config.configPrefs.getString("PASSWORD", ""));
    }

    @Test
    public void anEmptyFieldTakesTheFocusBackAndNothingIsSent() throws Exception {
        LoginActivity screen = login("", "secret");
        // An empty username moves the focus to that field.
        assertTrue(screen.findViewById(R.id.textUserName).hasFocus());
        ((EditText) screen.findViewById(R.id.textUserName)).setText("alice");
        ((EditText) screen.findViewById(R.id.textPassword)).setText("  ");
        screen.loginButton.performClick();
        assertTrue(screen.findViewById(R.id.textPassword).hasFocus());
        // A hidden loader and an enabled button show that no request was started.
        assertEquals(View.GONE, screen.loaderView.getVisibility());
        assertTrue(screen.loginButton.isEnabled());
    }

    @Test
    public void aRefusedPairShowsTheErrorAndTheButtonComesBack() throws Exception {
        LoginActivity screen = login("alice", "wrong");
        String alert = waitForDialog();
        assertTrue(alert, alert.contains(RuntimeEnvironment.getApplication().getString(R.string.alert_wrong_login)));
        // After a refusal the button is enabled again and the loader hidden, so the user can try
        // once more.
        assertTrue(screen.loginButton.isEnabled());
        assertEquals(View.GONE, screen.loaderView.getVisibility());
    }

    @Test
    public void theLinksOpenTheUrlsThatTheServerGave() throws Exception {
        launch();
        LoginActivity screen = waitFor(LoginActivity.class);
        screen.findViewById(R.id.forgetpassword).performClick();
        screen.findViewById(R.id.buyaccount).performClick();
        screen.findViewById(R.id.telegram_holder).performClick();
        run(500);
        // The URLs go into a set so the order of the three clicks doesn't matter, while each
        // opened intent must still be ACTION_VIEW.
        java.util.Set<String> urls = new java.util.HashSet<>();
        for (Intent intent : opened) {
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            urls.add(intent.getDataString());
        }
        assertEquals(java.util.Set.of("https://example.org/forget", "https://example.org/buy", "https://example.org/telegram"), urls);
    }
}
