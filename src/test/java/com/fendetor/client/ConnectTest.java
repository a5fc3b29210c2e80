/*
 * Drives a full connect-and-stop cycle for each protocol the app offers, choosing it through the
 * stored LAST_SERVICE key, and checks both the screen and the VPN builder the service used. The
 * connection tests share the connect and stop helpers: connect leaves a running session, the test
 * inspects protocol-specific state, and most then call stop on that same session.
 * ShadowVpnBuilder.last is reset inside connect, so the builder read afterwards belongs to that
 * connection. Two further tests call the map DNS and subnet parsing and the v2ray config
 * conversion directly, with no connection.
 */
package com.fendetor.client;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.fendetor.client.mapproto.MapVpnService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;
import org.strongswan.android.data.VpnProfileSource;

import app.net.Subnet;
import host.Host;
import host.ShadowVpnBuilder;
import v2rayconfig.V2rayOptions;
import v2raycore.AssetFileUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConnectTest extends Host {

    /**
     * Logs in with the given service last used and the app itself left out of the VPN (per-app, after an
     * app no longer installed, which is skipped), presses
     * start (the first press asks for the VPN and notification permissions, which the host's user
     * allows), presses it again and waits for the connected state on screen.
     */
    MainActivity connect(String service) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The service id (s_1, s_2 and so on) goes into the app_config preferences before sign-in,
        // so it is already stored when the main screen opens.
        app.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit().putString("LAST_SERVICE", service).commit();
        // Cleared so that the builder checked later is the one this connection created, not one
        // left from an earlier test.
        ShadowVpnBuilder.last = null;
        MainActivity main = signInAsAlice();
        main.appConfig.prefs.edit().putBoolean("config_per_app", true).commit();
        // The list holds an uninstalled package and the app itself; the tests later expect only
        // the app's own package in the builder's disallowed list, so the uninstalled one has to be
        // dropped on the way.
        main.appConfig.setDisallowedApps(new ArrayList<>(Arrays.asList("org.example.gone", app.getPackageName())));
        main.startButton.performClick();
        // The first press counts as asking for consent once an intent to the
        // com.android.vpndialogs package shows up among the opened intents.
        java.util.function.BooleanSupplier asked = () -> opened.stream().anyMatch(
                i -> i.getComponent() != null && i.getComponent().getPackageName().equals("com.android.vpndialogs"));
        runUntil(asked, 5000);
        assertTrue(asked.getAsBoolean());
        main.startButton.performClick();
        String on = main.getString(R.string.btn_status_value_on);
        // The wait ends only when the label and the connectivity manager's VPN network both report
        // connected; the assertions that follow recheck that end state.
        runUntil(() -> on.contentEquals(main.powerStatus.getText())
                && cm().getNetworkInfo(ConnectivityManager.TYPE_VPN).isConnected(), 10000);
        assertEquals(on, main.powerStatus.getText().toString());
        assertEquals(main.getResources().getColor(R.color.marshal_status_connect), main.powerStatus.getCurrentTextColor());
        assertTrue(main.appConfig.isStart());
        assertTrue(cm().getNetworkInfo(ConnectivityManager.TYPE_VPN).isConnected());
        return main;
    }

    /** Presses start again: the VPN stops and the screen shows the disconnected state. */
    void stop(MainActivity main) throws Exception {
        // Running just over a second lets the connection clock tick once, so the check below
        // proves it counted and the later 00:00:00 proves stop reset it.
        run(1100);
        assertFalse("00:00:00".equals(main.connectionTime.getText().toString()));
        main.startButton.performClick();
        String disconnected = main.getString(R.string.btn_status_value_diss);
        runUntil(() -> disconnected.equals(main.powerStatus.getText().toString())
                && !cm().getNetworkInfo(ConnectivityManager.TYPE_VPN).isConnected(), 5000);
        assertEquals(disconnected, main.powerStatus.getText().toString());
        assertEquals("00:00:00", main.connectionTime.getText().toString());
        assertFalse(main.appConfig.isStart());
        assertFalse(cm().getNetworkInfo(ConnectivityManager.TYPE_VPN).isConnected());
    }

    @Test
    public void ciscoConnectsThroughOpenConnectAndStops() throws Exception {
        MainActivity main = connect("s_2");
        // Raw state numbers are compared: the reconnector's service reads 5 while connected, and
        // the OpenConnect service reads 6 once stopped.
        assertEquals(5, main.reconnector.service.getConnectionState());
        stop(main);
        assertEquals(6, service(app.openconnect.core.OpenVpnService.class).getConnectionState());
    }

    @Test
    public void openVpnConnectsWithTheProfileFromItsProfileUrlAndStops() throws Exception {
        MainActivity main = connect("s_1");
        assertTrue(main.profile.remotes.get(0).startsWith("127.0.0.1 1194"));
        assertEquals(Arrays.asList(main.getPackageName()), ShadowVpnBuilder.last.disallowedApps);
        stop(main);
        assertFalse(de.blinkt.openvpn.core.OpenVPNService.isRunning);
    }

    @Test
    public void v2rayConnectsWithTheFetchedConfigAndStops() throws Exception {
        MainActivity main = connect("s_5");
        // The options the connection left in AssetFileUtils.options are read after connect has
        // returned.
        V2rayOptions options = AssetFileUtils.options;
        assertEquals("127.0.0.1", options.serverAddress);
        assertEquals(10086, options.serverPort);
        assertEquals(Arrays.asList(main.getPackageName()), ShadowVpnBuilder.last.disallowedApps);
        stop(main);
        assertEquals(dev.dev7.lib.v2ray.utils.V2rayConstants.CONNECTION_STATES.DISCONNECTED, v2ray.V2rayStatsHolder.connectionState);
    }

    @Test
    public void mapProtocolConnectsWithTheConfigOfItsSessionAndStops() throws Exception {
        MainActivity main = connect("s_6");
        MapVpnService map = service(MapVpnService.class);
        assertEquals("127.0.0.1", map.serverAddress);
        assertEquals(mapServer.port(), map.port);
        // The tunnel address is the first address the map server handed out, with a /24 prefix
        // added.
        assertEquals(Arrays.asList(mapServer.addresses.values().iterator().next() + "/24"), ShadowVpnBuilder.last.addresses);
        assertEquals(Arrays.asList(mapserver.MapServer.DNS), ShadowVpnBuilder.last.dnsServers);
        assertEquals(mapserver.MapServer.MTU, ShadowVpnBuilder.last.mtu);
        assertEquals(Arrays.asList(main.getPackageName()), ShadowVpnBuilder.last.disallowedApps);
        // the foreground notification says connected
        assertEquals(main.getString(R.string.vpn_notif_connected),
                shadowOf(shadowOf(map).getLastForegroundNotification()).getContentText().toString());
        // a traffic report as the service's timer sends it: the stop saves it into the totals
        main.sendBroadcast(new android.content.Intent("marshvpn_broadcast").setPackage(main.getPackageName())
                .putExtra("type", "traffic_statics").putExtra("UPLOAD_TRAFFIC", "250").putExtra("DOWNLOAD_TRAFFIC", "4000"));
        stop(main);
        assertTrue(map.stopped);
        assertEquals("250", main.appConfig.configPrefs.getString("TRAFFIC_UP", ""));
        assertEquals("4000", main.appConfig.configPrefs.getString("TRAFFIC_DOWN", ""));
    }

    @Test
    public void ikev2StoresTheStrongSwanProfileConnectsAndStops() throws Exception {
        MainActivity main = connect("s_7");
        // The strongSwan profile store is opened directly to look up the profile under its fixed
        // UUID and check its gateway.
        VpnProfileSource source = new VpnProfileSource(main);
        source.open();
        assertEquals("127.0.0.1", source.getVpnProfile(UUID.fromString("57632de2-3112-4061-9358-6b478ef6d092")).getGateway());
        source.close();
        // the connection clock keeps counting after its timer's 824 s
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(15));
        // A plain string comparison works because the clock text is zero-padded HH:MM:SS; after 15
        // idle minutes it must read past 00:14:00.
        assertTrue(main.connectionTime.getText().toString().compareTo("00:14:00") > 0);
        stop(main);
    }

    @Test
    public void whenTheVpnIsLostInTheBackgroundTheConnectionIsMadeAgain() throws Exception {
        MainActivity main = connect("s_5");
        // Kept for an identity check: a different builder afterwards proves the VPN was built
        // again rather than the old one still being reported.
        ShadowVpnBuilder first = ShadowVpnBuilder.last;
        // the user left the main screen, and the VPN network goes down
        main.appConfig.setUserInMain(false);
        vpnNetwork(false);
        runUntil(() -> ShadowVpnBuilder.last != first, 10000);
        assertNotSame(first, ShadowVpnBuilder.last);
        assertEquals(dev.dev7.lib.v2ray.utils.V2rayConstants.CONNECTION_STATES.CONNECTED, v2ray.V2rayStatsHolder.connectionState);
        assertTrue(main.appConfig.isStart());
    }

    @Test
    public void mapConfigRules() {
        // a netmask with holes counts as a single address
        assertEquals(32, new Subnet("10.9.0.2", "255.0.255.0", 0).prefixLength);
        // only IPv4 "MA-DNS: " lines count, in their order
        assertEquals(Arrays.asList("9.9.9.9", "1.1.1.1"),
                MapVpnService.parseDnsServers("MA-Address: 10.9.0.2\nMA-DNS: 9.9.9.9\nMA-DNS: ::1\nX-DNS: 8.8.8.8\nMA-DNS: 1.1.1.1\n"));
    }

    @Test
    public void v2rayConfigTakesTheSocksInboundAndTheFirstOutboundsServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit().putString("username", "alice").putString("password", "alice-pass").commit();
        // A null prepare result means VPN consent is already granted, so connectV2ray can be
        // called directly with no consent dialog.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        bindAppServices();
        MainActivity main = (MainActivity) start(new android.content.Intent(app, MainActivity.class));
        V2rayOptions options = AssetFileUtils.options;
        // The config lists an http inbound and then a socks inbound; port 1080 comes from the
        // socks one, and the server address and port from the first server of the first outbound.
        main.connectV2ray("{\"inbounds\":[{\"protocol\":\"http\",\"port\":8118},{\"protocol\":\"socks\",\"port\":1080}],"
                + "\"outbounds\":[{\"protocol\":\"shadowsocks\",\"settings\":{\"servers\":[{\"address\":\"10.1.2.3\",\"port\":8388}]}}],"
                + "\"policy\":{\"old\":1}}");
        assertEquals(1080, options.localSocksPort);
        assertEquals("10.1.2.3", options.serverAddress);
        assertEquals(8388, options.serverPort);
        // Parsing the stored config shows the policy block was replaced: a levels entry keyed 8 is
        // present and the original old key is gone.
        JSONObject core = new JSONObject(options.config);
        assertTrue(core.getJSONObject("policy").getJSONObject("levels").has("8"));
        assertFalse(core.getJSONObject("policy").has("old"));
        // a config without inbounds is not taken
        main.connectV2ray("{\"outbounds\":[]}");
        // The comparison is with the serialized earlier result, so the rejected config left
        // options.config as it was.
        assertEquals(core.toString(), options.config);
    }
}
