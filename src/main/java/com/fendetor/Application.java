/*
 * Sets up process-wide state as the app starts: a strongSwan key store security provider when the
 * class loads, then in onCreate a weak reference to the application context, MMKV storage, the
 * device identifier for ApiFactory, a default font through ViewPump and Calligraphy, and three
 * native libraries. getContext depends on onCreate having run, since contextRef is null before
 * then and the call would throw NullPointerException.
 */
package com.fendetor;

import android.content.Context;
import android.preference.PreferenceManager;
import android.provider.Settings;

import api.ApiFactory;

import app.net.UrlComposer;

import com.fendetor.client.R;
import com.tencent.mmkv.MMKV;

import common.AppInitializer;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import java.lang.ref.WeakReference;
import java.security.Security;

import m4.j_2;

import org.strongswan.android.security.LocalCertificateKeyStoreProvider;

import io.github.inflationx.viewpump.ViewPump;

public class Application extends android.app.Application {
  public static WeakReference<Context> contextRef;

  static {
    // Runs once when the class loads, before any instance exists; addProvider appends the provider
    // at the lowest priority.
    Security.addProvider(new LocalCertificateKeyStoreProvider());
  }

  public Application() {
    new WeakReference<Context>(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    contextRef = new WeakReference<Context>(getApplicationContext());
    MMKV.initialize(this);
    // The device's ANDROID_ID is stored in a static ApiFactory field before AppInitializer runs
    // below.
    ApiFactory.XAPI_DEV_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    // Installs the default font interceptor for all inflated views.
    ViewPump.Builder builder = ViewPump.builder();
    CalligraphyInterceptor interceptor = new CalligraphyInterceptor(new CalligraphyConfig.Builder()
        .setDefaultFontPath("fonts/verdana.ttf").setFontAttrId(R.attr.fontPath).build());
    builder.addInterceptor(interceptor);
    ViewPump.init(builder.build());
    AppInitializer.initialize(this);
    // System.loadLibrary throws UnsatisfiedLinkError when a library is missing, which aborts the
    // rest of onCreate.
    System.loadLibrary("openconnect");
    System.loadLibrary("stoken");
    UrlComposer.initialize(getApplicationContext());
    System.loadLibrary("androidbridge");
    // Reading the field loads the class and runs its static initialiser.
    int ignored = j_2.a;
    // The returned preferences are discarded; the call only makes the default preferences file
    // load.
    PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
  }

  public static Context getContext() {
    return contextRef.get();
  }
}
