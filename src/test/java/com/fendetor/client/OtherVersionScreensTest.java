/*
 * Checks the main and connected screens in com.fendetor.Activities after a login made through this
 * app's own launch path. The login helper stores the account, launches until MainActivity appears,
 * then makes ConnectionService and ProxyVPNService bindable so those screens can bind to them. The
 * tests start the screens by intent and check the account, service and country they show and where
 * they navigate next. Before each test, unbinding is set not to call onServiceDisconnected.
 */
package com.fendetor.client;

import android.content.Intent;

import com.fendetor.Activities.ConnectedActivity;
import com.fendetor.Services.ProxyVPNService;

import connection.ConnectionService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The other version's main and connected screens, started by intent after a normal login. */
public class OtherVersionScreensTest extends Host {
    /**
     * The Robolectric application, used to build intents and to change the unbinding behaviour
     * before each test.
     */
    private final android.app.Application app = RuntimeEnvironment.getApplication();

    @Before
    public void unbindingAsOnAndroid() {
        // as on Android, unbinding does not call the connection's onServiceDisconnected (these
        // screens' connections read the service there)
        org.robolectric.Shadows.shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /** Logs in through the program (its status response fills the other version's account data). */
    private void login(String username, String password) throws Exception {
        storeAccount(username, password);
        launch();
        waitFor(MainActivity.class);
        // Both services are made bindable after login, before any screen that binds them is
        // started.
        bindable(ConnectionService.class, null);
        bindable(ProxyVPNService.class, null);
    }

    private com.fendetor.Activities.MainActivity openOtherMain() throws Exception {
        return (com.fendetor.Activities.MainActivity) start(new Intent(app, com.fendetor.Activities.MainActivity.class));
    }

    @Test
    public void otherMainScreenShowsTheAccountAndConnectingThroughIkev2OpensTheConnectedScreen() throws Exception {
        login("alice", "alice-pass");
        com.fendetor.Activities.MainActivity main = openOtherMain();
        assertEquals("alice", text(main.findViewById(R.id.txtUsername)));
        assertEquals("2030/06/30 12:00:00", text(main.findViewById(R.id.txtExpireDate)));
        // The services spinner holds five entries with IKEv2 last at index 4; selecting it sets
        // selectedService, which the wait checks, and selects IKEv2 Germany as the country.
        assertEquals(5, main.servicesSpinner.getCount());
        assertEquals("IKEv2", main.servicesSpinner.getItemAtPosition(4));
        main.servicesSpinner.setSelection(4);
        runUntil(() -> "IKEv2".equals(main.selectedService), 3000);
        assertEquals("IKEv2 Germany", main.countriesSpinner.getSelectedItem());
        // Clicking disconnectCard on this screen starts the connection and opens
        // ConnectedActivity.
        main.disconnectCard.performClick();
        ConnectedActivity connected = waitFor(ConnectedActivity.class);
        run(500);
        assertEquals("IKEv2", text(connected.findViewById(R.id.txtServiceName)));
        assertEquals("IKEv2 Germany", text(connected.findViewById(R.id.txtCountry)));
        // Identity check that the connected screen is still the current activity after 500 ms.
        assertTrue(connected == current());
    }

    @Test
    public void otherConnectedScreenShowsTheConnectionAndGoesBackWhenItsIkev2TunnelIsDown() throws Exception {
        login("alice", "alice-pass");
        // ConnectedActivity reads the last service and country from the config preferences, so
        // they are set before it starts.
        AppConfig.getInstance(app).configPrefs.edit().putString("LAST_SERVICE", "IKEv2").putString("LAST_COUNTRY", "IKEv2 Germany").commit();
        ConnectedActivity connected = (ConnectedActivity) start(new Intent(app, ConnectedActivity.class));
        assertEquals("alice", text(connected.findViewById(R.id.txtAccountName)));
        assertEquals("IKEv2", text(connected.findViewById(R.id.txtServiceName)));
        assertEquals("IKEv2 Germany", text(connected.findViewById(R.id.txtCountry)));
        // With no IKEv2 tunnel up, the connected screen goes back to the com.fendetor.Activities
        // main screen.
        waitFor(com.fendetor.Activities.MainActivity.class);
    }

    @Test
    public void theProxyServiceTellsTheScreenBoundToItUnderTheNameTheScreenHandles() throws Exception {
        login("alice", "alice-pass");
        // ProxyVPNService's (its registerCallback tells the state at once): handleEventTikplus
        AppConfig.getInstance(app).configPrefs.edit().putString("LAST_SERVICE", "stunnel").commit();
        start(new Intent(app, ConnectedActivity.class));
        runUntil(() -> current() instanceof com.fendetor.Activities.MainActivity, 5000);
        assertTrue(current() instanceof com.fendetor.Activities.MainActivity);
    }

    @Test
    public void aFirstUseAccountShowsNoExpiryDate() throws Exception {
        login("newbie", "newbie-pass");
        com.fendetor.Activities.MainActivity main = openOtherMain();
        assertEquals("newbie", text(main.findViewById(R.id.txtUsername)));
        // An account with no expiry shows the literal text Not Available.
        assertEquals("Not Available", text(main.findViewById(R.id.txtExpireDate)));
    }
}
