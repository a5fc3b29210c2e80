/*
 * Checks the main screen after sign-in: what it shows from the account, the stored traffic and the
 * last service, how its height follows the screen size, the drawer's per-app, social, settings and
 * logout items, and the custom status box and glow views. The drawer helper opens the navigation
 * drawer and returns one item's action view. The settings tests click switches there and then read
 * them back from a new or recreated MainActivity, so they check what was stored and not just what
 * the switch shows.
 */
package com.fendetor.client;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.openconnect.core.OpenVpnService;
import com.fendetor.client.CustomView.CustomBoxView;
import com.fendetor.client.CustomView.GlowingEffectView;
import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends Host {

    /** Opens the drawer with its menu button; returns the views of the drawer item. */
    View drawer(MainActivity main, int item) throws Exception {
        main.findViewById(R.id.drawerOpenMenu).performClick();
        // Running 1000 ms lets the drawer finish opening before its item views are used.
        run(1000);
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(item).getActionView();
    }

    /**
     * Height of the start button's parent in pixels divided by the display density, giving dp; the
     * tests expect 240 on the default screen and 320 on the tall one.
     */
    static float powerHeightDp(MainActivity main) {
        return ((View) main.startButton.getParent()).getHeight() / main.getResources().getDisplayMetrics().density;
    }

    @Test
    public void theStatusBoxDrawsWithItsDefaultColourAndTheGlowTakesItsColourAttribute() {
        Application app = RuntimeEnvironment.getApplication();
        CustomBoxView box = new CustomBoxView(app, null);
        // The box is laid out at 600 by 400 and drawn into a bitmap of the same size, so drawing
        // with the default colour runs off-screen; it passes as long as nothing throws.
        box.layout(0, 0, 600, 400);
        box.draw(new Canvas(Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)));
        GlowingEffectView glow = new GlowingEffectView(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.glowColor, "green").build());
        // A green glowColor makes the glow use the greenColors array itself, checked by identity,
        // at an opacity of exactly 1.
        assertSame(glow.greenColors, glow.shadowColors);
        assertEquals(1f, glow.glowOpacity, 0f);
    }

    @Test
    public void theMainScreenShowsTheAccountTrafficLastServiceAndServer() throws Exception {
        // Totals are stored before sign-in: 2048 down and 512 up; the up value must read 512 B and
        // the down one must match OpenVpnService.formatBytes.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_config", Context.MODE_PRIVATE).edit()
                .putString("TRAFFIC_DOWN", "2048").putString("TRAFFIC_UP", "512").commit();
        MainActivity main = signInAsAlice();
        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("alice", text(header.findViewById(R.id.profile_username)));
        assertEquals(main.getString(R.string.expireDate, "1409/04/09"), text(header.findViewById(R.id.profile_expire_date)));
        // Days remaining is matched against any four digits rather than a fixed number.
        assertTrue(text(header.findViewById(R.id.profile_days_remaining)).matches(main.getString(R.string.daysRemaining, "\\d{4}")));
        assertEquals(OpenVpnService.formatBytes(2048), main.downloadTraffic.getText().toString());
        assertEquals("512 B", main.uploadTraffic.getText().toString());
        assertEquals("Cisco", main.serviceName.getText().toString());
        assertEquals("Cisco Germany", main.serverTitle.getText().toString());
        assertTrue(ChooseTest.showsFlag(main, "de"));
        assertTrue(main.serviceIcon.getDrawable() != null && main.startButton.isShown() && main.glowView.isShown()
                && main.spinner.isShown() && main.statusBox.isShown());
        assertEquals(main.getString(R.string.btn_status_value_diss), main.powerStatus.getText().toString());
        assertEquals("00:00:00", main.connectionTime.getText().toString());
        // this device's screen (470 px tall) gets the compact layout
        assertEquals(240f, powerHeightDp(main), 0.5f);
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    public void aTallScreenGetsTheFullLayoutWithTheSameViews() throws Exception {
        MainActivity main = signInAsAlice();
        assertEquals(320f, powerHeightDp(main), 0.5f);
        assertEquals("Cisco Germany", main.serverTitle.getText().toString());
        assertTrue(main.startButton.isShown());
    }

    @Test
    public void withoutStoredCredentialsTheMainScreenGoesBackToTheSplashScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        start(new Intent(app, MainActivity.class));
        waitFor(SplashScreenActivity.class);
        // with no account stored, the splash screen goes on to the login screen
        waitFor(LoginActivity.class);
    }

    @Test
    public void theDrawerShowsThePerAppRowAndTheSocialLinksOpenTheirUrls() throws Exception {
        MainActivity main = signInAsAlice();
        View perApp = drawer(main, R.id.perpapp_menu);
        assertTrue(perApp.findViewById(R.id.perapp_switch).isShown());
        // Turning per-app on must show the app chooser and its grid.
        perApp.findViewById(R.id.perapp_switch).performClick();
        assertTrue(perApp.findViewById(R.id.choose_app).isShown() && perApp.findViewById(R.id.gridView).isShown());
        View social = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.social_menu).getActionView();
        opened.clear();
        // Each click gets 100 ms, so its intent is recorded before the next click, and the list
        // keeps the click order.
        for (int link : new int[] {R.id.instagram_holder, R.id.telegram_holder, R.id.youtube_holder, R.id.website_holder}) {
            social.findViewById(link).performClick();
            run(100);
        }
        java.util.List<String> urls = new java.util.ArrayList<>();
        for (Intent intent : opened) {
            urls.add(intent.getDataString());
        }
        assertEquals(java.util.List.of("https://example.org/instagram", "https://example.org/telegram",
                "https://example.org/youtube", "https://example.org/"), urls);
    }

    @Test
    public void logoutStopsTheServicesAndOpensTheLoginScreen() throws Exception {
        MainActivity main = signInAsAlice();
        main.findViewById(R.id.logout_btn).performClick();
        waitFor(LoginActivity.class);
        // The first service stopped after logout is AccountChecker.
        assertEquals(AccountChecker.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        // The password is emptied both in the config object and in the stored preferences, and the
        // current service is cleared.
        assertEquals("", main.appConfig.getPassword());
        assertEquals("", main.appConfig.configPrefs.getString("PASSWORD", null));
        assertEquals("", main.appConfig.getCurrentService());
    }

    @Test
    public void autoConnectAndKillSwitchAreStoredWhereTheScreenReadsThem() throws Exception {
        MainActivity main = signInAsAlice();
        View settings = drawer(main, R.id.switch_menu);
        settings.findViewById(R.id.switch_auto_connect).performClick();
        // switched off, the auto connect checker does not start
        main.startAutoConnectChecker();
        assertNull(AppConfig.autoConnectThread);
        opened.clear();
        settings.findViewById(R.id.switch_kill_switch).performClick();
        run(300);
        // Turning on the kill switch opens the system VPN settings as the first opened intent.
        assertEquals("android.settings.VPN_SETTINGS", opened.get(0).getAction());
        // a new main screen shows what the switches stored
        main.finish();
        // The new MainActivity reads the switches back from storage: auto connect off and kill
        // switch on.
        MainActivity again = (MainActivity) start(new Intent(main, MainActivity.class));
        View shown = drawer(again, R.id.switch_menu);
        assertFalse(((SwitchCompat) shown.findViewById(R.id.switch_auto_connect)).isChecked());
        assertTrue(((SwitchCompat) shown.findViewById(R.id.switch_kill_switch)).isChecked());
    }

    @Test
    public void nightModeAndLanguageAreStoredAndApplied() throws Exception {
        MainActivity main = signInAsAlice();
        drawer(main, R.id.switch_menu).findViewById(R.id.switch_nightmode).performClick();
        run(500);
        // The night mode switch recreates the activity, so the current activity is fetched again
        // rather than reusing main.
        MainActivity night = (MainActivity) current();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // The recreated screen's configuration carries the night bit of uiMode.
        assertEquals(Configuration.UI_MODE_NIGHT_YES, night.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        View settings = drawer(night, R.id.switch_menu);
        assertTrue(((SwitchCompat) settings.findViewById(R.id.switch_nightmode)).isChecked());
        settings.findViewById(R.id.switch_change_lang).performClick();
        run(500);
        MainActivity persian = (MainActivity) current();
        assertEquals("fa", persian.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // The status label shows the same disconnected state as before, now in Persian.
        assertEquals("قطع", persian.powerStatus.getText().toString());
        assertTrue(persian.appConfig.isLanguageFa() && persian.appConfig.configPrefs.getBoolean("locale_fa", false));
        assertTrue(((SwitchCompat) drawer(persian, R.id.switch_menu).findViewById(R.id.switch_change_lang)).isChecked());
    }
}
