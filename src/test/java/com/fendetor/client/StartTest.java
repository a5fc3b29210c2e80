/*
 * Checks that launching starts MyVPNApplication along with its startup setup: the application
 * context, MMKV and the Calligraphy font interceptor. It also checks that the first screen is the
 * splash, with its logo shown and a progress bar present.
 */
package com.fendetor.client;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class StartTest extends Host {

    @Test
    public void launcherIntentStartsTheApplicationAndShowsTheSplashScreen() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyVPNApplication);
        assertNotNull(MyVPNApplication.instance);
        // the other version's application class runs first: its context, MMKV and the Calligraphy font interceptor
        assertSame(RuntimeEnvironment.getApplication(), com.fendetor.Application.getContext());
        assertNotNull(com.tencent.mmkv.MMKV.getRootDir());
        // The Calligraphy interceptor must be first in ViewPump's chain.
        assertTrue(io.github.inflationx.viewpump.ViewPump.get().interceptors().get(0)
                instanceof io.github.inflationx.calligraphy3.CalligraphyInterceptor);
        Activity splash = launch();
        assertEquals(SplashScreenActivity.class, splash.getClass());
        assertTrue(splash.findViewById(R.id.splash_logo).isShown());
        assertNotNull(splash.findViewById(R.id.progressBar));
    }
}
