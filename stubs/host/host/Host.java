/*
 * The app's host here, under Robolectric: starts the account server stand-in, starts the app the way
 * Android does, from the manifest's launcher intent, lets it run, starts each activity it asks for,
 * prints the class of each screen it reaches and saves a PNG screenshot of each screen and dialog to
 * target/screens/. AppHost (the README's start command) and the tests build on it.
 * It also starts the Map protocol server stand-in (stubs/host/mapserver) at the port the s_6 servers'
 * ProfileUrl names, gives the VPN engines a TUN stand-in (ShadowVpnBuilder) and local sockets
 * (ShadowLocalSocketImpl), points the app's nativeLibraryDir at the daemon stand-ins, and acts as a user who
 * allows what the app asks: the VPN consent dialog (VpnService.prepare's intent) and permissions.
 */
package host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.fendetor.client.MainActivity;
import com.fendetor.client.R;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import accountserver.AccountServer;
import mapserver.MapServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowVpnBuilder.class, ShadowLocalSocketImpl.class})
public class Host {
    public AccountServer server;
    public MapServer mapServer;
    public final List<Activity> screens = new ArrayList<>();
    private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
    /** The intents the app sent outside itself (links to open, installers). */
    public final List<Intent> opened = new ArrayList<>();
    private final List<Dialog> dialogs = new ArrayList<>();
    private final List<ShadowActivity.PermissionsRequest> answered = new ArrayList<>();
    /** What VpnService.prepare gives until the user consents: the system's VPN consent dialog. */
    static final Intent VPN_CONSENT = new Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog");
    /** Whether run() saves a screenshot of each screen and dialog (the start command's). */
    public boolean screenshots;
    private int shots;
    private boolean killed;
    private Bitmap frame;

    @Before
    public void startServer() throws Exception {
        // Each run is a new process: the app's static state starts anew.
        com.fendetor.client.AppConfig.instance = null;
        com.fendetor.client.AppConfig.autoConnectThread = null;
        ShadowVpnService.setPrepareResult(VPN_CONSENT);
        server = new AccountServer(Path.of("stubs/account-server.json"), 0).start();
        System.setProperty("fendetor.accountServer", server.baseUrl());
        // the Map protocol server, at the address the s_6 servers' ProfileUrl gives
        mapServer = new MapServer(0).start();
        server.mapPort = mapServer.port();
        Application app = RuntimeEnvironment.getApplication();
        // the app's native executables: the helper daemons' stand-ins (stubs/daemons)
        app.getApplicationInfo().nativeLibraryDir = new File("target/nativeLibraryDir").getAbsolutePath();
        // The device: the app installed with a (test) signing certificate, connected wifi, no VPN
        // network up.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("0123456789abcdef")};
        vpnNetwork(false);
        for (NetworkInfo info : cm().getAllNetworkInfo()) {
            ReflectionHelpers.setField(info, "mTypeName", info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI"
                    : info.getType() == ConnectivityManager.TYPE_VPN ? "VPN" : "MOBILE");
        }
    }

    public static ConnectivityManager cm() {
        return RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    }

    /** Sets the device's VPN network up or down (the TUN stand-in does so as it opens and closes). */
    public static void vpnNetwork(boolean up) {
        ConnectivityManager cm = cm();
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_VPN, ShadowNetworkInfo.newInstance(
                up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_VPN, 0, true,
                up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        ReflectionHelpers.setField(cm.getNetworkInfo(ConnectivityManager.TYPE_VPN), "mTypeName", "VPN");
    }

    /** The app's services, one instance each, created when first started or bound. */
    public final Map<Class<?>, Service> services = new HashMap<>();

    public <T extends Service> T service(Class<T> type) {
        if (!services.containsKey(type)) {
            services.put(type, Robolectric.buildService(type).create().get());
        }
        return type.cast(services.get(type));
    }

    /** Lets the app bind the service: Robolectric hands the service's binder to the connection. */
    public void bindable(Class<? extends Service> type, String action) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, type).setAction(action);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                service(type).onBind(intent));
    }

    @After
    public void stopServer() {
        // the app's process ends: its connection monitor thread too
        if (com.fendetor.client.AppConfig.autoConnectThread != null) {
            com.fendetor.client.AppConfig.autoConnectThread.interrupt();
        }
        // and WatchGuard's checks: its timer, and a request in flight, which would schedule another
        com.fendetor.Services.WatchGuard guard = (com.fendetor.Services.WatchGuard) services.get(com.fendetor.Services.WatchGuard.class);
        if (guard != null) {
            guard.timer.cancel();
            network.ConnectionHelper.client.dispatcher().cancelAll();
            for (int i = 0; i < 20 && network.ConnectionHelper.client.dispatcher().runningCallsCount() > 0; i++) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    break;
                }
            }
            guard.timer.cancel();
        }
        // the screens end with the test (AppCompat would otherwise recreate them in the next one)
        for (ActivityController<? extends Activity> controller : controllers.values()) {
            if (!controller.get().isDestroyed()) {
                leave(controller).destroy();
            }
        }
        server.stop();
        mapServer.stop();
        System.clearProperty("fendetor.accountServer");
    }

    /** The services that the main screen binds. */
    public void bindAppServices() {
        bindable(org.strongswan.android.logic.VpnStateService.class, null);
        bindable(de.blinkt.openvpn.core.OpenVPNService.class, "de.blinkt.openvpn.START_SERVICE");
        bindable(com.fendetor.client.mapproto.MapVpnService.class, null);
        bindable(app.openconnect.core.OpenVpnService.class, app.openconnect.core.OpenVpnService.START_SERVICE);
    }

    /** Fires the manifest's launcher intent: the activity that resolves it is started. */
    public Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        bindAppServices();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        return start(intent);
    }

    /** Stores the account as a login does, with the device's id. */
    public static void storeAccount(String username, String password) {
        RuntimeEnvironment.getApplication().getSharedPreferences("app_config", Context.MODE_PRIVATE).edit()
                .putString("DEVICE_ID", "device-1").putString("USERNAME", username).putString("PASSWORD", password).commit();
    }

    /** Signs in as alice: her account stored, the app launched; returns the main screen. */
    public MainActivity signInAsAlice() throws Exception {
        storeAccount("alice", "alice-pass");
        launch();
        return waitFor(MainActivity.class);
    }

    public Activity start(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // as on Android, the screen below is paused before the new one starts, and stopped after
        ActivityController<? extends Activity> below = screens.isEmpty() ? null : controllers.get(screens.get(screens.size() - 1));
        if (below != null && state(below.get()) == Lifecycle.State.RESUMED) {
            below.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        // as on Android, a screen that finishes in onCreate is neither started nor resumed
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible().topActivityResumed(true);
        }
        if (below != null && !controller.get().isFinishing()) {
            leave(below);
        }
        Activity activity = controller.get();
        controllers.put(activity, controller);
        screens.add(activity);
        System.out.println("screen: " + type.getName());
        return activity;
    }

    /** Lets the app run for the given time, starting each activity it asks for. */
    public void run(long millis) throws Exception {
        runUntil(() -> false, millis);
    }

    /** Lets the app run until the screen of the given class shows (at most 20 s); returns it. */
    public <T extends Activity> T waitFor(Class<T> screen) throws Exception {
        runUntil(() -> screen.isInstance(current()), 20000);
        return screen.cast(current());
    }

    /** Lets the app run until a dialog shows (at most 20 s); returns the texts it shows. */
    public String waitForDialog() throws Exception {
        runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 20000);
        StringBuilder texts = new StringBuilder();
        texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts);
        return texts.toString();
    }

    static void texts(View view, StringBuilder out) {
        if (view instanceof android.widget.TextView && view.isShown()) {
            out.append(((android.widget.TextView) view).getText()).append('\n');
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }

    public void runUntil(java.util.function.BooleanSupplier done, long millis) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end && !done.getAsBoolean()) {
            // as on Android, a service's start command is handled before what falls due after it was sent
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                if (started.getComponent() != null) {
                    Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                    service(type).onStartCommand(started, 0, services.size());
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            frame();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && (next.getComponent() == null
                    || !app.getPackageName().equals(next.getComponent().getPackageName()))) {
                opened.add(next);
                if (VPN_CONSENT.getComponent().equals(next.getComponent())) {
                    // the user allows the VPN
                    ShadowVpnService.setPrepareResult(null);
                    shadowOf(current()).receiveResult(next, Activity.RESULT_OK, null);
                }
            } else if (next != null) {
                Activity activity = start(next);
                if (screenshots) {
                    shot(activity);
                }
            }
            Activity top = current();
            int last = screens.size() - 1;
            if (top.isFinishing() && last > 0 && !live(screens.get(last - 1)).isFinishing()) {
                // A screen that finished goes back to the one below it, which gets its result.
                screens.remove(last);
                try {
                    shadowOf(current()).receiveResult(top.getIntent(), shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
                } catch (NullPointerException notForResult) {
                    // it was started without asking for a result
                }
                ActivityController<? extends Activity> back = controllers.get(screens.get(last - 1));
                if (back != null && state(back.get()) == Lifecycle.State.CREATED) {
                    back.restart();
                }
                if (back != null && state(back.get()) != Lifecycle.State.RESUMED) {
                    back.resume();
                }
                System.out.println("back to: " + current().getClass().getName());
                if (screenshots) {
                    shot(current());
                }
            }
            for (ActivityController<? extends Activity> controller : controllers.values()) {
                if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
                    leave(controller).destroy();
                }
            }
            if (!killed && org.robolectric.shadows.ShadowProcess.wasKilled(android.os.Process.myPid())) {
                killed = true;
                System.out.println("the app killed its process");
            }
            // A permission the app asks for is granted, as a user tapping "Allow" would.
            ShadowActivity.PermissionsRequest asked = screens.isEmpty() ? null : shadowOf(current()).getLastRequestedPermission();
            if (asked != null && !answered.contains(asked)) {
                answered.add(asked);
                shadowOf(app).grantPermissions(asked.requestedPermissions);
                current().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && !dialogs.contains(dialog)) {
                dialogs.add(dialog);
                System.out.println("dialog on " + current().getClass().getName());
                if (screenshots) {
                    save(dialog.getWindow().getDecorView(), "dialog");
                }
            }
            Thread.sleep(20);
        }
    }

    /** Draws the current screen, as the display does each frame (the drawer's slide runs on it). */
    private void frame() {
        View view = current().getWindow().getDecorView();
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            if (frame == null || frame.getWidth() != view.getWidth() || frame.getHeight() != view.getHeight()) {
                frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            }
            view.draw(new Canvas(frame));
        }
    }

    static Lifecycle.State state(Activity activity) {
        return activity instanceof LifecycleOwner ? ((LifecycleOwner) activity).getLifecycle().getCurrentState() : Lifecycle.State.RESUMED;
    }

    /** Pauses and stops the screen as far as it is still resumed or started. */
    static ActivityController<? extends Activity> leave(ActivityController<? extends Activity> controller) {
        if (state(controller.get()) == Lifecycle.State.RESUMED) {
            controller.pause();
        }
        if (state(controller.get()).isAtLeast(Lifecycle.State.STARTED)) {
            controller.stop();
        }
        return controller;
    }

    public Activity current() {
        return live(screens.get(screens.size() - 1));
    }

    /** The screen's activity now: a recreated screen (night mode, language) is a new instance. */
    Activity live(Activity screen) {
        return controllers.containsKey(screen) ? controllers.get(screen).get() : screen;
    }

    public void shot(Activity activity) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        save(activity.getWindow().getDecorView(), activity.getClass().getSimpleName());
    }

    private void save(View view, String name) throws Exception {
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, String.format(java.util.Locale.ROOT, "%02d-%s.png", ++shots, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }

    /** Installs an app on the device: its label is the package's last part, its icon a colour made from its name. */
    public static void installApp(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = packageName.substring(packageName.lastIndexOf('.') + 1);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setApplicationIcon(packageName,
                new ColorDrawable(0xff000000 | packageName.hashCode()));
    }

    /** Clicks the first shown view (not a text field) that holds the text, or the clickable view around it; false if none. */
    public static boolean tap(View view, String text) {
        if (view instanceof android.widget.TextView && !(view instanceof EditText) && view.isShown() && text.equals(((android.widget.TextView) view).getText().toString())) {
            while (!view.isClickable() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            return view.performClick();
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (tap(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The text the text view shows. */
    public static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** On the main screen: opens the drawer and turns per-app on with its switch. */
    public static void turnPerAppOn(MainActivity main) {
        main.drawerLayout.openDrawer(Gravity.START, false);
        tap(main.getWindow().getDecorView(), main.getString(R.string.per_app));
    }
}
