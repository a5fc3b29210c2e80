package com.fendetor.client;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class StartTest extends Host {

    @Test
    public void launcherIntentStartsTheApplicationAndShowsTheSplashScreen() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyVPNApplication);
        assertNotNull(MyVPNApplication.instance);
        Activity splash = launch();
        assertEquals(SplashScreenActivity.class, splash.getClass());
        assertTrue(splash.findViewById(R.id.splash_logo).isShown());
        assertNotNull(splash.findViewById(R.id.progressBar));
    }
}
