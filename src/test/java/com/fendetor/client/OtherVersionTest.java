/*
 * Starts services and screens from com.fendetor.Activities and com.fendetor.Services by intent and
 * checks their effects. WatchGuard must ask the server about the stored account and stop the VPN
 * only for an invalid one. SplashScreen routes by account state, and the login screen moves focus
 * to an empty field. The per-app screen's check-all and uncheck-all menu items edit the disallowed
 * apps, and BlackholeService is run both with and without VPN consent. Reading the server's
 * request counter before a start shows a new check was really sent.
 */
package com.fendetor.client;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.fendetor.Activities.SplashScreen;
import com.fendetor.Services.BlackholeService;
import com.fendetor.Services.WatchGuard;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The other version's screens and services, started by intent as their own code starts them. */
public class OtherVersionTest extends Host {

    @Test
    public void watchGuardStopsTheVpnOfAnAccountThatIsNoLongerValid() throws Exception {
        storeAccount("blocked", "blocked-pass");
        launch();
        waitFor(LoginActivity.class);
        // Request count before WatchGuard starts, so a larger count afterwards shows WatchGuard
        // asked the server itself.
        int asked = server.requests.get();
        android.app.Application app = RuntimeEnvironment.getApplication();
        app.startService(new Intent(app, WatchGuard.class));
        runUntil(() -> services.containsKey(VpnKillerService.class), 8000);
        assertTrue(server.requests.get() > asked);
        assertTrue(services.containsKey(VpnKillerService.class));
    }

    @Test
    public void watchGuardLeavesAValidAccountAlone() throws Exception {
        signInAsAlice();
        int asked = server.requests.get();
        android.app.Application app = RuntimeEnvironment.getApplication();
        app.startService(new Intent(app, WatchGuard.class));
        // Waits for WatchGuard's request, then one more second for any stop to follow;
        // VpnKillerService must still be absent.
        runUntil(() -> server.requests.get() > asked, 8000);
        assertTrue(server.requests.get() > asked);
        run(1000);
        assertFalse(services.containsKey(VpnKillerService.class));
    }

    @Test
    public void otherSplashScreenShowsTheExpiredDialog() throws Exception {
        storeAccount("old", "old-pass");
        bindAppServices();
        android.app.Application app = RuntimeEnvironment.getApplication();
        start(new Intent(app, SplashScreen.class));
        // The dialog text must include the expired message for this stored account.
        assertTrue(waitForDialog().contains("Your Account has expired"));
    }

    @Test
    public void otherSplashScreenSendsALockedAccountToLoginAndAValidOneOnToTheMainScreen() throws Exception {
        storeAccount("blocked", "blocked-pass");
        bindAppServices();
        android.app.Application app = RuntimeEnvironment.getApplication();
        start(new Intent(app, SplashScreen.class));
        // A blocked account reaches the com.fendetor.Activities login screen; after a valid
        // account is stored, starting SplashScreen again leads to this package's MainActivity
        // instead.
        waitFor(com.fendetor.Activities.LoginActivity.class);
        storeAccount("alice", "alice-pass");
        start(new Intent(app, SplashScreen.class));
        waitFor(MainActivity.class);
    }

    @Test
    public void otherLoginScreenLogsInThroughTheProgramAndAnEmptyFieldTakesTheFocus() throws Exception {
        bindAppServices();
        android.app.Application app = RuntimeEnvironment.getApplication();
        com.fendetor.Activities.LoginActivity login = (com.fendetor.Activities.LoginActivity)
                start(new Intent(app, com.fendetor.Activities.LoginActivity.class));
        // The test-account button stays hidden.
        assertFalse(login.findViewById(R.id.btnTestAccount).isShown());
        login.usernameInput.setText("alice");
        // With the password still empty, this press moves the focus to the password field; the
        // second press, with both fields filled, logs in.
        login.findViewById(R.id.btnLogin).performClick();
        assertTrue(login.passwordInput.hasFocus());
        login.passwordInput.setText("alice-pass");
        login.findViewById(R.id.btnLogin).performClick();
        waitFor(MainActivity.class);
    }

    @Test
    public void otherPerAppScreenListsTheAppsAndUncheckAllLeavesThemOutOfTheVpn() throws Exception {
        installApp("org.example.chat");
        bindAppServices();
        android.app.Application app = RuntimeEnvironment.getApplication();
        com.fendetor.Activities.PerAppActivity perApp = (com.fendetor.Activities.PerAppActivity)
                start(new Intent(app, com.fendetor.Activities.PerAppActivity.class));
        // The adapter is set once the app list has loaded, and the progress dialog must be closed
        // by then.
        runUntil(() -> perApp.appAdapter != null, 5000);
        assertFalse(perApp.progressDialog.isShowing());
        assertTrue(perApp.appsRecycler.getAdapter().getItemCount() > 0);
        // Uncheck all puts the installed org.example.chat into the disallowed apps; check all then
        // empties that list.
        org.robolectric.Shadows.shadowOf(perApp).clickMenuItem(R.id.nav_uncheckall);
        assertTrue(AppConfig.getInstance(app).getDisallowedApps().contains("org.example.chat"));
        org.robolectric.Shadows.shadowOf(perApp).clickMenuItem(R.id.nav_checkall);
        assertTrue(AppConfig.getInstance(app).getDisallowedApps().isEmpty());
    }

    @Test
    public void blackholeServiceHoldsTheKillSwitchUntilItsStopAction() throws Exception {
        launch();
        // A null prepare result counts as consent given; the next test leaves it unset to take the
        // no-consent path.
        org.robolectric.shadows.ShadowVpnService.setPrepareResult(null);
        android.app.Application app = RuntimeEnvironment.getApplication();
        app.startService(new Intent(app, BlackholeService.class)
                .putExtra(BlackholeService.EXTRA_COMMAND, BlackholeService.ServiceCommand.start));
        runUntil(() -> services.containsKey(BlackholeService.class), 5000);
        BlackholeService killSwitch = service(BlackholeService.class);
        android.app.Notification shown = org.robolectric.Shadows.shadowOf(killSwitch).getLastForegroundNotification();
        assertEquals("Kill Switch has been activated", shown.extras.getString(android.app.Notification.EXTRA_TEXT));
        // Sending the PendingIntent of the notification's first action is the stop action;
        // afterwards the service must have stopped itself.
        shown.actions[0].actionIntent.send();
        run(500);
        assertTrue(org.robolectric.Shadows.shadowOf(killSwitch).isStoppedBySelf());
    }

    @Test
    public void blackholeServiceWithoutVpnConsentStopsWithItsNotification() throws Exception {
        launch();
        android.app.Application app = RuntimeEnvironment.getApplication();
        app.startService(new Intent(app, BlackholeService.class)
                .putExtra(BlackholeService.EXTRA_COMMAND, BlackholeService.ServiceCommand.start));
        runUntil(() -> services.containsKey(BlackholeService.class), 5000);
        BlackholeService killSwitch = service(BlackholeService.class);
        // Without consent the service leaves the foreground and stops itself.
        assertTrue(org.robolectric.Shadows.shadowOf(killSwitch).isForegroundStopped());
        assertTrue(org.robolectric.Shadows.shadowOf(killSwitch).isStoppedBySelf());
    }
}
