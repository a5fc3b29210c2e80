/*
 * Checks the splash screen's startup paths against the test server. A valid account stores the
 * server data and opens the main screen, stale credentials lead to login, and locked or outdated
 * accounts show their dialogs. server.failures makes host requests fail, which covers three cases:
 * retry on the next host, an alert when every host fails on first start, and a fall back to saved
 * data when every host fails later. The last test checks that an uncaught exception is posted to
 * the account server.
 */
package com.fendetor.client;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SplashTest extends Host {

    @Test
    public void statusOkSavesTheServerDataAndOpensTheMainScreen() throws Exception {
        signInAsAlice();
        AppConfig config = AppConfig.getInstance(RuntimeEnvironment.getApplication());
        // The cached server data holds a Services object containing s_2, which is also stored as
        // the first service.
        assertTrue(config.getServerDataCache().getJSONObject("Services").has("s_2"));
        assertEquals("s_2", config.configPrefs.getString("first_service", ""));
        // The expiry date and the buy link come from the same status answer.
        assertEquals("2030/06/30 12:00:00", config.prefs.getString("expire_data", ""));
        assertEquals("https://example.org/buy", config.getSocialLinks().get("buy_account"));
    }

    @Test
    public void aDeviceWithNoVpnNetworkStartsToo() throws Exception {
        // Removes the VPN network entry; sign-in must still succeed without it.
        shadowOf(cm()).setNetworkInfo(android.net.ConnectivityManager.TYPE_VPN, null);
        signInAsAlice();
    }

    @Test
    public void wrongOrExpiredAccountOpensTheLoginScreen() throws Exception {
        storeAccount("old", "old-pass");
        launch();
        waitFor(LoginActivity.class);
    }

    @Test
    public void aFailingHostIsRetriedWithTheNextOne() throws Exception {
        // One request fails, so the next host has to take over and sign-in still completes.
        server.failures = 1;
        signInAsAlice();
    }

    @Test
    public void whenEveryHostFailsTheHostNotRespondAlertShows() throws Exception {
        storeAccount("alice", "alice-pass");
        // Far more failures than there are hosts, so every host fails.
        server.failures = 1000;
        launch();
        String alert = waitForDialog();
        assertTrue(alert, alert.contains(RuntimeEnvironment.getApplication().getString(R.string.alert_host_not_respond)));
    }

    @Test
    public void whenEveryHostFailsLaterTheSavedDataOpensTheMainScreen() throws Exception {
        // A first successful sign-in leaves saved data behind before the hosts are made to fail.
        signInAsAlice().finish();
        run(300);
        server.failures = 1000;
        launch();
        waitFor(SplashScreenActivity.class);
        MainActivity main = waitFor(MainActivity.class);
        main.findViewById(R.id.choose_service_row).performClick();
        ChooseService services = waitFor(ChooseService.class);
        run(300);
        // Five service rows, and below two servers, come from the saved data, since no host
        // answered this time.
        assertEquals(5, ((RecyclerView) services.findViewById(R.id.serviceRecycleView)).getChildCount());
        services.finish();
        waitFor(MainActivity.class);
        main.findViewById(R.id.choose_server_row).performClick();
        assertEquals(2, waitFor(ChooseServer.class).adapter.getItemCount());
    }

    @Test
    public void noNetworkShowsTheCheckInternetAlert() throws Exception {
        // Marks every network disconnected, so the connectivity check fails before any request is
        // made.
        for (android.net.NetworkInfo info : cm().getAllNetworkInfo()) {
            shadowOf(info).setConnectionStatus(android.net.NetworkInfo.State.DISCONNECTED);
        }
        launch();
        String alert = waitForDialog();
        assertTrue(alert, alert.contains(RuntimeEnvironment.getApplication().getString(R.string.alert_check_internet)));
    }

    @Test
    public void appLockedShowsTheLockedAlert() throws Exception {
        storeAccount("frozen", "frozen-pass");
        launch();
        String alert = waitForDialog();
        assertTrue(alert, alert.contains(RuntimeEnvironment.getApplication().getString(R.string.app_locked)));
    }

    @Test
    public void updateShowsTheUpdateDialogAndCancelGoesOn() throws Exception {
        storeAccount("outdated", "outdated-pass");
        launch();
        waitForDialog();
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals("New version", shadowOf(dialog).getTitle().toString());
        // Cancel dismisses the update offer, and startup goes on to the main screen.
        dialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(MainActivity.class);
    }

    @Test
    public void anUncaughtExceptionIsReportedToTheAccountServer() throws Exception {
        MyVPNApplication app = (MyVPNApplication) RuntimeEnvironment.getApplication();
        // Replaces the handler that runs after reporting, so the exception goes no further than
        // the report.
        app.defaultHandler = (t, e) -> { };
        app.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        // The report is checked right after the call, which relies on uncaughtException waiting
        // until the sender has finished.
        assertEquals(1, server.crashReports.size());
        assertTrue(server.crashReports.get(0).get("stackTrace").contains("boom"));
    }
}
