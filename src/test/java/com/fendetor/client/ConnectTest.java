package com.fendetor.client;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ConnectTest extends Host {

    /** Logs in, with the given service as the last one used, presses start and waits for the connected state. */
    MainActivity connect(String service) throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        SplashTest.storeAccount("alice", "alice-pass");
        RuntimeEnvironment.getApplication().getSharedPreferences("app_config", 0).edit().putString("LAST_SERVICE", service).commit();
        launch();
        MainActivity main = waitFor(MainActivity.class);
        // the first press asks for the notification permission, which the host grants
        main.startButton.performClick();
        run(300);
        System.out.println("DBG perm=" + androidx.core.content.ContextCompat.checkSelfPermission(main, "android.permission.POST_NOTIFICATIONS") + " prep=" + android.net.VpnService.prepare(main) + " asked=" + org.robolectric.Shadows.shadowOf(main).getLastRequestedPermission() + " status=" + main.powerStatus.getText() + " same=" + (main == current()));
        main.startButton.performClick();
        String on = main.getString(R.string.btn_status_value_on);
        runUntil(() -> on.contentEquals(main.powerStatus.getText()), 10000);
        assertEquals(on, main.powerStatus.getText().toString());
        assertTrue(main.appConfig.isStart());
        return main;
    }

    void stop(MainActivity main) throws Exception {
        main.startButton.performClick();
        run(500);
        assertEquals(main.getString(R.string.btn_status_value_diss), main.powerStatus.getText().toString());
        assertEquals("00:00:00", main.connectionTime.getText().toString());
    }

    @Test
    public void cisco() throws Exception {
        stop(connect("s_2"));
    }

    @Test
    public void openVpn() throws Exception {
        stop(connect("s_1"));
    }

    @Test
    public void v2ray() throws Exception {
        stop(connect("s_5"));
    }

    @Test
    public void map() throws Exception {
        stop(connect("s_6"));
    }

    @Test
    public void ikev2() throws Exception {
        stop(connect("s_7"));
    }
}
