/*
 * Shows the connected-state screen for the protocol stored under "LAST_SERVICE" and sends the user
 * back to MainActivity when that protocol reports a disconnect. onCreate fills the labels, service
 * icon and country flag from stored preferences. onResume binds the proxy, connection, OpenVPN and
 * strongSwan services, registers a broadcast receiver and an OpenVPN state listener, and onPause
 * releases them again. The service callbacks, the listeners, the receiver and the checks in
 * onResume all end in openMainActivity, which starts MainActivity and finishes this screen. A
 * Handler reposts durationUpdater every 100 ms to refresh the elapsed-time label.
 */
package com.fendetor.Activities;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.openconnect.core.OpenVpnService;
import app.openconnect.core.VPNConnector;

import utils.PrefsHelper;
import utils.DialogUtils;

import com.google.android.material.navigation.NavigationView;
import com.fendetor.Services.ProxyVPNService;
import com.fendetor.Services.WatchGuard;
import com.fendetor.client.R;
import com.v2ray.ang.util.MmkvManager;

import config.AppSettings;

import compat.ReceiverCompat;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.InputStream;

import org.strongswan.android.logic.VpnStateService;

import utils.LocaleWrapper;

import connection.ConnectionService;
import connection.ConnectionCallback;
import connection.ServiceEventCallback;
import helpers.IndexedClickListener;
import listeners.ButtonClickListener;
import com.fendetor.client.DismissOnClickListener;
import navigation.NavigationItemListener;

/**
 * Implements ConnectionCallback and ServiceEventCallback so the bound services can push connection
 * events into handleEventTikplus and handleEventSocks5.
 */
public class ConnectedActivity extends androidx.appcompat.app.AppCompatActivity implements ConnectionCallback, ServiceEventCallback {
  public CardView disconnectButton;
  public AppCompatTextView serviceNameText, countryText;
  public TextView durationText;

  /**
   * These service references are assigned in the ServiceConnection callbacks below and are null
   * until a bind completes and again after disconnect.
   */
  public ProxyVPNService proxyService;
  public ConnectionService vpnService;
  public VPNConnector vpnConnector;
  public de.blinkt.openvpn.core.IOpenVPNServiceInternal openVpnBinder;
  /**
   * Created while the activity is constructed on the main thread, so durationUpdater runs on the
   * UI thread and may touch views.
   */
  public Handler handler = new Handler();

  public static final int STATE_NONE = 0;

  @Override
  public void attachBaseContext(Context newBase) {
    // The base context is replaced by the one LocaleWrapper returns before the activity uses it,
    // so resources load through that wrapped context.
    super.attachBaseContext(LocaleWrapper.wrap(newBase));
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_connected_acitivity);
    // Without the global configuration loaded, the activity hands off to SplashScreen; the return
    // keeps the view setup below from running on a finishing activity.
    if (AppSettings.appConfig == null || AppSettings.serverList == null || AppSettings.accountInfo == null) {
      Intent intent = new Intent(ConnectedActivity.this, SplashScreen.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);
      finish();
      return;
    }
    disconnectButton = findViewById(R.id.btnDisconnect);
    durationText = findViewById(R.id.txtConnectionDuration);
    serviceNameText = findViewById(R.id.txtServiceName);
    countryText = findViewById(R.id.txtCountry);
    ImageView imgMenu = findViewById(R.id.imgMenu);
    NavigationView navigationView = findViewById(R.id.nav_view);
    navigationView.setNavigationItemSelectedListener(new NavigationItemListener(this));
    Menu menu = navigationView.getMenu();
    menu.findItem(R.id.nav_per_app_settings).setVisible(false);
    menu.findItem(R.id.nav_logout).setVisible(false);
    menu.findItem(R.id.nav_change_password).setVisible(false);
    imgMenu.setOnClickListener(new IndexedClickListener(this, 1));
    serviceNameText.setText(PrefsHelper.getString(ConnectedActivity.this, "LAST_SERVICE", ""));
    durationText.setText(PrefsHelper.getConnectionDuration(ConnectedActivity.this));
    countryText.setText(PrefsHelper.getString(ConnectedActivity.this, "LAST_COUNTRY", ""));
    // Values are lower-cased before comparing, so "Cisco" and "cisco" both match; an empty or
    // unknown value leaves the image from the layout.
    String LAST_SERVICE = PrefsHelper.getString(ConnectedActivity.this, "LAST_SERVICE", "");
    ImageView imgService = findViewById(R.id.imgService);
    if (LAST_SERVICE.toLowerCase().equals("cisco"))
      imgService.setImageResource(R.drawable.cisco);
    else if (LAST_SERVICE.toLowerCase().equals("openvpn"))
      imgService.setImageResource(R.drawable.openvpn);
    else if (LAST_SERVICE.toLowerCase().equals("parsshadow"))
      imgService.setImageResource(R.mipmap.ic_launcher);
    else if (LAST_SERVICE.toLowerCase().equals("stunnel"))
      imgService.setImageResource(R.drawable.stunnel);
    else if (LAST_SERVICE.toLowerCase().equals("ikev2"))
      imgService.setImageResource(R.drawable.ikev2);

    // startService returns null when no such service exists, and in that case the whole process is
    // killed instead of showing the screen.
    Intent watcher = new Intent(this, WatchGuard.class);
    watcher.putExtra("Type", "OfflineMode");
    if (startService(watcher) == null) {
      Process.killProcess(Process.myPid());
      System.exit(0);
    }
    disconnectButton.setOnClickListener(new ButtonClickListener(ConnectedActivity.this, 2));

    handler.postDelayed(durationUpdater, 100);
    TextView txtAccountName = findViewById(R.id.txtAccountName);
    String username = PrefsHelper.getString(this, "USERNAME", "");
    // Usernames beginning with "test_" display the fixed label "Free Account" instead of the name.
    boolean isFree = username.startsWith("test_");
    txtAccountName.setText(isFree ? "Free Account" : username);

    // The asset path is flags/ plus the upper-cased stored code plus .png; for example "de" gives
    // "flags/DE.png" and an unset value gives "flags/_UNKNOWN.png".
    ImageView flag = findViewById(R.id.imgServer);
    StringBuilder filepath = new StringBuilder();
    filepath.append("flags/");
    filepath.append(
        PrefsHelper.getString(this, "LAST_COUNTRY_FLAG", "_unknown").toUpperCase());
    filepath.append(".png");
    // A missing asset throws from open and an undecodable file makes createFromStream return null;
    // both end with the unknown flag, and try-with-resources closes the stream.
    try (InputStream is = getAssets().open(filepath.toString())) {
      Drawable d = Drawable.createFromStream(is, null);
      if (d != null) {
        flag.setImageDrawable(d);
      } else {
        flag.setImageResource(R.drawable.unknown);
      }
    } catch (Exception ex) {
      flag.setImageResource(R.drawable.unknown);
    }
  }

  /**
   * Reposts itself every 100 ms, so the label keeps refreshing until onPause removes its pending
   * posts with removeCallbacks.
   */
  public Runnable durationUpdater = new Runnable() {
    @Override
    public void run() {
      durationText.setText(PrefsHelper.getConnectionDuration(ConnectedActivity.this));
      handler.postDelayed(this, 100);
    }
  };

  public ServiceConnection proxyConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      ProxyVPNService.LocalBinder binder = (ProxyVPNService.LocalBinder) service;
      proxyService = binder.getService();
      // Registers this activity with the proxy service; the callback is removed in onPause and in
      // onServiceDisconnected.
      proxyService.registerCallback(ConnectedActivity.this);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      proxyService.unregisterCallback();
      proxyService = null;
    }
  };

  /**
   * On each bind the current state is replayed at once, so a disconnect that happened while this
   * screen was unbound still leads back to MainActivity.
   */
  public ServiceConnection vpnConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName className, IBinder service) {
      ConnectionService.LocalBinder binder = (ConnectionService.LocalBinder) service;
      vpnService = binder.getService();
      vpnService.callback = ConnectedActivity.this;
      String currentEvent = vpnService.connected
          ? "EVENT_SUCCESS"
          : "EVENT_NOTCONNECTED";
      // handleEventSocks5 navigates only when the last service is socks5, so for other protocols
      // this replay does nothing.
      handleEventSocks5(currentEvent);
      // While connected, a dialog is shown whose button uses a DismissOnClickListener.
      if (vpnService.connected) {
        DialogUtils.showDialog(ConnectedActivity.this,
            "\u0628\u0631\u0627\u06cc \u062a\u0646\u0638\u06cc\u0645 \u0634\u062f\u0646 \u067e\u0631\u0648\u06a9\u0633\u06cc \u0628\u0631 \u0631\u0648\u06cc \u062a\u0644\u06af\u0631\u0627\u0645 \u062f\u06a9\u0645\u0647 \u062a\u0646\u0638\u06cc\u0645 \u067e\u0631\u0648\u06a9\u0633\u06cc \u0631\u0627 \u0641\u0634\u0627\u0631 \u062f\u0647\u06cc\u062f",
            "Telegram Proxy",
            "\u062a\u0646\u0638\u06cc\u0645 \u067e\u0631\u0648\u06a9\u0633\u06cc",
            new DismissOnClickListener(), true);
      }
    }

    public void onServiceDisconnected(ComponentName name) {
      vpnService.callback = null;
      vpnService = null;
    }
  };

  /**
   * Returns to MainActivity on LEVEL_NOTCONNECTED only when the last service is openvpn;
   * setConnectedVPN is left empty.
   */
  public VpnStatus.StateListener openVpnStateListener =
      new VpnStatus.StateListener() {
        @Override
        public void updateState(
            String state, String logmessage, int localizedResId, ConnectionStatus level) {
          if (level == ConnectionStatus.LEVEL_NOTCONNECTED && getLastService().toLowerCase().equals("openvpn")) {
            openMainActivity();
          }
        }

        @Override
        public void setConnectedVPN(String uuid) {
        }
      };

  @Override
  public void onDestroy() {
    super.onDestroy();
    // The unbinds share one try, so if one throws, such as IllegalArgumentException for a
    // connection onPause already released, the unbinds after it are skipped.
    try {
      unbindService(strongSwanConnection);
      unbindService(proxyConnection);
      unbindService(vpnConnection);
      unbindService(openVpnConnection);
    } catch (Exception ex) {
    }
  }

  public ServiceConnection openVpnConnection =
      new ServiceConnection() {
        public void onServiceConnected(
            ComponentName className, IBinder service) {
          // Wraps the raw binder in the AIDL interface; the reference is cleared when the service
          // disconnects.
          openVpnBinder = de.blinkt.openvpn.core.IOpenVPNServiceInternal.Stub.asInterface(service);
        }

        public void onServiceDisconnected(ComponentName name) {
          openVpnBinder = null;
        }
      };

  public final ServiceConnection strongSwanConnection =
      new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
          vpnStateService = ((VpnStateService.LocalBinder) binder).getService();
          // A tunnel that is not DISABLED is watched through strongSwanListener; if it is already
          // DISABLED and the last service is ikev2, the screen returns to MainActivity at once.
          if (vpnStateService != null && !vpnStateService.getState().equals(VpnStateService.State.DISABLED)) {
            vpnStateService.registerListener(strongSwanListener);
          } else if (getLastService().toLowerCase().equals("ikev2")) {
            openMainActivity();
          }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
          try {
            // Unregistering may throw; the exception is swallowed so the field is still cleared.
            vpnStateService.unregisterListener(strongSwanListener);
          } catch (Exception exp) {
          }
          vpnStateService = null;
        }
      };

  public VpnStateService.VpnStateListener strongSwanListener =
      new VpnStateService.VpnStateListener() {
        @Override
        public void stateChanged() {
          Log.d("Strongswan", String.format("%s:%s", vpnStateService.getState().toString(),
              vpnStateService.getErrorState().toString()));
          // For ikev2 only the DISABLED state navigates; every other change is just logged.
          if (getLastService().toLowerCase().equals("ikev2")) {
            if (vpnStateService.getState().equals(VpnStateService.State.DISABLED))
              openMainActivity();
          }
        }
      };

  /**
   * Returns "" when nothing is stored; callers lower-case the value before comparing, so the empty
   * string matches no protocol.
   */
  public String getLastService() {
    return PrefsHelper.getString(this, "LAST_SERVICE", "");
  }

  /**
   * Non-null only between strongSwanConnection connecting and disconnecting.
   */
  public VpnStateService vpnStateService;

  @Override
  public void onPause() {
    // Each teardown step has its own try, so a failing step, such as a NullPointerException when a
    // service never connected or an unregistered receiver, does not stop the steps after it.
    super.onPause();
    try {
      unregisterReceiver(commandReceiver);
    } catch (Exception ex) {
    }
    try {
      proxyService.unregisterCallback();
      unbindService(proxyConnection);
    } catch (Exception ex) {
    }
    try {
      vpnService.callback = null;
      unbindService(vpnConnection);
    } catch (Exception ex) {
    }
    // Removes every pending post of durationUpdater, including the ones queued by both onCreate
    // and onResume.
    handler.removeCallbacks(durationUpdater);
    try {
      VpnStatus.removeStateListener(openVpnStateListener);
    } catch (Exception ex) {
    }
    try {
      vpnConnector.unbind();
    } catch (Exception ex) {
    }
    try {
      unbindService(openVpnConnection);
    } catch (Exception ex) {
    }
    try {
      vpnStateService.unregisterListener(strongSwanListener);
    } catch (Exception ex) {
    }
    // The strongSwan connection is unbound only after onServiceConnected has set vpnStateService,
    // and this call sits outside any try.
    if (vpnStateService != null) {
      unbindService(strongSwanConnection);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // Services are rebound on every resume; BIND_AUTO_CREATE creates a service that is not already
    // running.
    bindService(new Intent(this, ProxyVPNService.class), proxyConnection, Context.BIND_AUTO_CREATE);
    bindService(new Intent(this, ConnectionService.class), vpnConnection, Context.BIND_AUTO_CREATE);
    Intent intent = new Intent(this, de.blinkt.openvpn.core.OpenVPNService.class);
    intent.setAction("de.blinkt.openvpn.START_SERVICE");
    bindService(intent, openVpnConnection, Context.BIND_AUTO_CREATE);

    handler.postDelayed(durationUpdater, 100);
    try {
      // The receiver is registered again on each resume and removed in onPause.
      IntentFilter commandFilter = new IntentFilter("com.v2ray.ang.action.service.activity");
      ReceiverCompat.register(this, commandReceiver, commandFilter);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    // When MmkvManager reports false and the last service is v2ray, compared ignoring case, the
    // screen returns to MainActivity.
    if (!MmkvManager.INSTANCE.getState() && getLastService().equalsIgnoreCase("v2ray")) {
      openMainActivity();
    }

    // A new connector is built on each resume, and onPause unbinds it.
    vpnConnector = new VPNConnector(ConnectedActivity.this, false) {
      @Override
      public void onUpdate(OpenVpnService service) {
        // Only the cisco protocol leaves this screen when disconnected.
        if (service.getConnectionState() == OpenVpnService.STATE_DISCONNECTED && getLastService().toLowerCase().equals("cisco")) {
          openMainActivity();
        }
      }
    };

    try {
      // Uses the last level recorded before this resume, so a tunnel that dropped while paused is
      // caught; this check covers sslvpn as well as openvpn, whereas the listener only covers
      // openvpn.
      if (VpnStatus.mLastLevel == ConnectionStatus.LEVEL_NOTCONNECTED
          && (getLastService().toLowerCase().equals("openvpn")
                  || getLastService().toLowerCase().equals("sslvpn"))) {
        openMainActivity();
      }
      // Added on every resume and removed in onPause via VpnStatus.removeStateListener.
      VpnStatus.addStateListener(openVpnStateListener);
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    // Bound last; its onServiceConnected handles a tunnel that is already DISABLED.
    Intent intentStrongSwan = new Intent(this, VpnStateService.class);
    bindService(intentStrongSwan, strongSwanConnection, BIND_AUTO_CREATE);
  }

  @Override
  public void onBackPressed() {
    DrawerLayout drawer = findViewById(R.id.drawer_layout);
    // Back first closes an open drawer and only leaves the activity when the drawer is shut.
    if (drawer.isDrawerOpen(GravityCompat.START)) {
      drawer.closeDrawers();
    } else {
      super.onBackPressed();
    }
  }

  public void openMainActivity() {
    Intent mainIntent = new Intent(ConnectedActivity.this, MainActivity.class);
    // CLEAR_TOP removes activities above an existing MainActivity in the task, and finish removes
    // this screen from the back stack.
    mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(mainIntent);
    finish();
  }

  public final BroadcastReceiver commandReceiver =
      new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          // A missing "key" reads as 0 and does nothing; only the value 41 navigates.
          int key = intent.getIntExtra("key", 0);
          if (key == 41) {
            openMainActivity();
          }
        }
      };

  @Override
  public void handleEventTikplus(String eventStr) {
    // Only EVENT_NOTCONNECTED for the tikplus or stunnel protocols leaves the screen; other events
    // and protocols are ignored.
    if (eventStr.equals("EVENT_NOTCONNECTED")
        && (getLastService().toLowerCase().equals("tikplus")
            || getLastService().toLowerCase().equals("stunnel"))) {
      openMainActivity();
    }
  }

  @Override
  public void handleEventSocks5(String eventStr) {
    // Only EVENT_NOTCONNECTED while the last service is socks5 leaves the screen.
    if (eventStr.equals("EVENT_NOTCONNECTED") && getLastService().toLowerCase().equals("socks5")) {
      openMainActivity();
    }
  }
}
