/*
 * Checks what happens when an account runs out, both during a session and at start-up once the
 * stored reload time has passed, and separately that a restrictions-change broadcast reloads the
 * managed VPN profiles. Both expiry tests end with VpnKillerService among the started services and
 * the config's started flag cleared. The session test drives the main looper clock by hand with
 * idleFor, so the account checker's countdown ticks at known points.
 */
package com.fendetor.client;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;

import com.fendetor.client.mapproto.MapVpnService;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ExpiryTest extends Host {
    /**
     * Extra key of the broadcast that carries profile UUIDs; the restrictions test looks for
     * managed-1 in it.
     */
    static final String PROFILES = "org.strongswan.android.VPN_PROFILES_MULTIPLE";

    @Test
    public void anAccountWithAFewSecondsLeftIsStoppedWhenTheyRunOut() throws Exception {
        storeAccount("brief", "brief-pass");
        launch();
        waitFor(MainActivity.class);
        // Wall-clock time of the launch, used further down to wait until at least 10.5 s have
        // passed since then before launching again.
        long asked = System.currentTimeMillis();
        runUntil(() -> services.containsKey(AccountChecker.class), 5000);
        AppConfig config = AppConfig.getInstance(RuntimeEnvironment.getApplication());
        // Marks a session as started so the expiry has a running state to clear.
        config.setStarted(true);
        // The countdown ticks after 1 s and then every 10 s: the few seconds left run out on the
        // second tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // After 10 s only the tick at 1 s has run, so the flag is still unset; 2 s more reach 12
        // s, past the second tick at 11 s.
        assertFalse(config.prefs.getBoolean("account_expired", false));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(config.prefs.getBoolean("account_expired", false));
        assertFalse(config.isStart());
        // Expiry kills the app's own process, which Robolectric's ShadowProcess records for this
        // check.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        runUntil(() -> services.containsKey(VpnKillerService.class), 5000);
        assertTrue(services.containsKey(VpnKillerService.class));
        // Started again once the account has run out, the app goes to the login screen.
        Thread.sleep(Math.max(0, 10500 - (System.currentTimeMillis() - asked)));
        launch();
        waitFor(LoginActivity.class);
    }

    @Test
    public void aPassedReloadTimeStopsTheVpnOnTheSplashPath() throws Exception {
        storeAccount("old", "old-pass");
        AppConfig config = AppConfig.getInstance(RuntimeEnvironment.getApplication());
        // A reload time 60 seconds in the past; the start-up path is expected to treat it as
        // expired and reset it to 0.
        config.setReloadTime(Utils.currentTimeSeconds() - 60);
        config.setStarted(true);
        // A VPN is up: its network is connected and its service runs.
        Application app = RuntimeEnvironment.getApplication();
        vpnNetwork(true);
        // The ActivityManager shadow is given MapVpnService as a running service, so the start-up
        // path sees a VPN service up.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, MapVpnService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(java.util.List.of(running));
        launch();
        waitFor(LoginActivity.class);
        runUntil(() -> services.containsKey(VpnKillerService.class), 5000);
        assertEquals(0, config.getReloadTime());
        assertFalse(config.isStart());
        assertTrue(services.containsKey(VpnKillerService.class));
    }

    @Test
    public void changedRestrictionsReloadTheManagedProfiles() throws Exception {
        signInAsAlice();
        Application app = RuntimeEnvironment.getApplication();
        Bundle profile = new Bundle();
        profile.putString("uuid", "managed-1");
        Bundle restrictions = new Bundle();
        restrictions.putParcelableArray("managed_profiles", new Bundle[] {profile});
        shadowOf(app.getSystemService(RestrictionsManager.class)).setApplicationRestrictions(restrictions);
        // The broadcast makes the app read the restrictions again; the check then looks for a
        // broadcast naming managed-1 under PROFILES.
        app.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        java.util.function.BooleanSupplier announced = () -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i ->
                i.hasExtra(PROFILES) && java.util.Arrays.asList(i.getStringArrayExtra(PROFILES)).contains("managed-1"));
        runUntil(announced, 5000);
        assertTrue(announced.getAsBoolean());
        // The application's managed configuration service must hold the profile as well, not only
        // announce it.
        assertTrue(((MyVPNApplication) app).managedConfigurationService.getManagedProfiles().containsKey("managed-1"));
    }
}
