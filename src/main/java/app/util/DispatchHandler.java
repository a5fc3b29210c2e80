/*
 * One class serves many unrelated callback roles, chosen by the int type field and working on the
 * untyped target object, which each method casts to the class its role expects. Its roles include
 * handling the splash screen login response, passing OkHttp results to a ResponseCallback target,
 * filtering the server list as search text changes, calling a reflective no-arg constructor,
 * setting window inset drawing, driving a V2rayCoreExecutor's VPN service, and merging sets of
 * NetworkSpace.IpAddress ranges. The casts are unchecked, so calling a method meant for another
 * role throws ClassCastException.
 */
package app.util;

import android.content.SharedPreferences;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.behavior.SwipeDismissBehavior;
import com.google.gson.internal.ObjectConstructor;
import com.google.gson.internal.reflect.ReflectionHelper;
import com.fendetor.client.ActionCallback;
import com.fendetor.client.AppConfig;
import com.fendetor.client.ChooseServer;
import com.fendetor.client.LoginNavigator;
import com.fendetor.client.ResponseCallback;
import com.fendetor.client.ServerEntry;
import com.fendetor.client.SplashContinueRunnable;
import com.fendetor.client.SplashRetryRunnable;
import com.fendetor.client.SplashScreenActivity;
import com.fendetor.client.UpdatePromptRunnable;
import com.fendetor.client.Utils;

import de.blinkt.openvpn.core.NetworkSpace;

import dev.dev7.lib.v2ray.core.V2rayCoreExecutor;
import dev.dev7.lib.v2ray.services.V2rayVPNService;
import dev.dev7.lib.v2ray.utils.V2rayConstants;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import libv2ray.V2RayVPNServiceSupportsSet;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.concurrent.TaskRunner;
import okhttp3.internal.connection.RealConnectionPool;

import app.runnable.TaskRunnable;

/**
 * Shared callback implementation; {@link #type} tells which role an instance plays
 * and {@link #target} holds the object it works on.
 */
@SuppressWarnings("rawtypes")
public final class DispatchHandler implements OnApplyWindowInsetsListener, MenuBuilder.Callback,
	ObjectConstructor, SearchView.OnQueryTextListener, Callback, LoginNavigator, ActionCallback,
	ResponseCallback, V2RayVPNServiceSupportsSet{

    /**
     * Type 24 gets a new connection pool (5 idle connections, kept 5 minutes), type 25 an empty
     * LinkedHashSet, and every other type an empty TreeSet, so only those other types can use
     * collectByFlag and buildSpanningTree.
     */
    public DispatchHandler(int type) {
        this(type, (type == 24) ? new RealConnectionPool(TaskRunner.INSTANCE, 5, 5L, TimeUnit.MINUTES) : (type == 25) ? new LinkedHashSet() : new TreeSet());
    }

    public DispatchHandler(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    /**
     * Selects the role; the constructors below fix types 3, 4 and 24, and other values come from
     * callers.
     */
    public int type;
    /**
     * The object the role works on; each method casts it to the class it expects without checking.
     */
    public Object target;

    /**
     * Keeps the entries of the target set whose included equals flag, in the set's order. The
     * target must be a TreeSet, so the instance must come from DispatchHandler(int) with a type
     * other than 24 or 25.
     */
    public final Vector collectByFlag(boolean flag) {
        Vector out = new Vector();
        for (NetworkSpace.IpAddress obj : (TreeSet<NetworkSpace.IpAddress>) this.target) {
            if (obj.included == flag) {
                out.add(obj);
            }
        }
        return out;
    }
    
    /**
     * Walks the entries in order, splitting or dropping the ones that overlap,
     * and returns the flagged entries that remain.
     */
    public final Vector buildSpanningTree() {
        // The queue is filled from the set and keeps its ordering, so poll returns ranges in
        // order, and split parts pushed back are ordered among the rest.
        PriorityQueue queue = new PriorityQueue((TreeSet) this.target);
        // Collects ranges that overlap nothing still queued; as a TreeSet it also drops entries
        // that compare equal.
        TreeSet hull = new TreeSet();

        NetworkSpace.IpAddress a = (NetworkSpace.IpAddress) queue.poll();
        if (a != null) {
            while (a != null) {
                NetworkSpace.IpAddress b = (NetworkSpace.IpAddress) queue.poll();
                if (b != null && a.getLastAddress().compareTo(b.getFirstAddress()) != -1) {
                    boolean sameStart = a.getFirstAddress().equals(b.getFirstAddress());
                    boolean sameSize = false;
                    boolean aFlag = a.included;
                    int aSize = a.networkMask;
                    boolean bFlag = b.included;
                    int bSize = b.networkMask;
                    // Either the two ranges start apart or a has the smaller mask, so b must lie
                    // strictly inside a; the checks confirm that b starts later and ends no later
                    // than a.
                    if (!sameStart || aSize < bSize) {
                        checkState(aSize < bSize);
                        checkState(b.getFirstAddress().compareTo(a.getFirstAddress()) == 1);
                        checkState(a.getLastAddress().compareTo(b.getLastAddress()) != -1);
                        // b lies inside a with the same flag: drop b
                        if (aFlag == bFlag) {
                            continue;
                        }
                        // With differing flags a is split: the lower part goes on as a and b is
                        // queued again. The upper part is queued too, unless it has b's mask, in
                        // which case it must match b's range exactly.
                        NetworkSpace.IpAddress[] parts = a.split();
                        NetworkSpace.IpAddress upper = parts[1];
                        if (upper.networkMask == bSize) {
                            checkState(upper.getFirstAddress().equals(b.getFirstAddress()));
                            checkState(parts[1].getLastAddress().equals(a.getLastAddress()));
                        } else {
                            queue.add(upper);
                        }
                        queue.add(b);
                        a = parts[0];
                        continue;
                    }
                    // Same start and a no wider than b: with equal flags this block is skipped and
                    // b replaces a below, dropping a; with differing flags b is split instead.
                    if (aFlag != bFlag) {
                        NetworkSpace.IpAddress[] parts = b.split();
                        if (!queue.contains(parts[1])) {
                            queue.add(parts[1]);
                        }
                        // A lower part of b that ends where a ends must be a itself (checked by
                        // equal mask) and is dropped, since a already covers that range.
                        if (parts[0].getLastAddress().equals(a.getLastAddress())) {
                            if (parts[0].networkMask == aSize) {
                                sameSize = true;
                            }
                            checkState(sameSize);
                            continue;
                        }
                        // Parts already queued are not added a second time.
                        if (!queue.contains(parts[0])) {
                            queue.add(parts[0]);
                        }
                        continue;
                    }
                } else {
                    // There is no next range, or it does not overlap, so a is final.
                    hull.add(a);
                }
                // b becomes the current range; a null b ends the loop.
                a = b;
            }
        }

        // Only entries with included set to true are returned. Unflagged ones only shape the
        // result.
        Vector out = new Vector();
        for (NetworkSpace.IpAddress n : (TreeSet<NetworkSpace.IpAddress>) hull) {
            if (n.included) {
                out.add(n);
            }
        }
        return out;
    }

    /**
     * Only "cancell" acts: target must be an UpdatePromptRunnable, whose owner's target leads to
     * the SplashContinueRunnable, and a type 19 TaskRunnable wrapping this handler is posted to
     * the activity's UI thread. Other strings are ignored, and a null param throws
     * NullPointerException.
     */
    public final void handleCommand(String param) {
        if (param.equals("cancell")) {
            UpdatePromptRunnable up = (UpdatePromptRunnable) target;
            SplashContinueRunnable p = (SplashContinueRunnable) up.owner.target;
            p.activity.runOnUiThread(new TaskRunnable(19, this));
        }
    }
    
    /**
     * Target is a SplashContinueRunnable. Social links, the global message and the renew URL are
     * saved before branching on User.Status. OK and FirstUse store the server data and open the
     * main activity, and only OK also stores expiry values. app_locked and update post UI
     * runnables and return; Expired, Locked and Wrong stop the VPN and open login. Any other
     * status also opens the main activity. A missing required key throws JSONException, which is
     * only logged, so no screen opens.
     */
    @Override
    public void onResult(JSONObject obj) {
        try {
            JSONObject userData = obj.getJSONObject("User");
            String appStatus = userData.getString("Status");
            String appOldStatus = userData.optString("OldStatus");
            JSONObject settings = obj.getJSONObject("Settings");

            // The six links are stored together as one JSON object string under socials_links.
            Map<String, String> map = new HashMap<>();
            map.put("website", settings.getString("v2_website"));
            map.put("telegram", settings.getString("v2_telegram"));
            map.put("instagram", settings.getString("v2_instagram"));
            map.put("youtube", settings.getString("v2_youtube"));
            map.put("buy_account", settings.getString("v2_buy_account"));
            map.put("forget_password", settings.getString("v2_forget_password"));

            SharedPreferences.Editor editor = ((SplashContinueRunnable) this.target).activity.appConfig.configPrefs.edit();
            JSONObject json = new JSONObject(map);
            editor.putString("socials_links", json.toString());
            editor.apply();

            // A missing v2_reload_time reads as "0", which means no reload deadline.
            String reloadTime = settings.optString("v2_reload_time", "0");


            String globalMessage = settings.optString("global_message", "");
            ((SplashContinueRunnable) this.target).activity.appConfig.prefs.edit().putString("global_message", globalMessage).apply();

            String renewUrl = settings.getString("v2_renew_url");
            ((SplashContinueRunnable) this.target).activity.appConfig.configPrefs.edit().putString("renew_url", renewUrl).apply();

            //if OK
            if (appStatus.equals("OK") || appStatus.equals("FirstUse")) {

                // FirstUse skips the expiry fields; ExpiryDate, ExpiryDatePersian and ExpireSec
                // are required only for OK.
                if (appStatus.equals("OK")) {
                    ((SplashContinueRunnable) this.target).activity.appConfig.setExpireData(userData.getString("ExpiryDate"));
                    ((SplashContinueRunnable) this.target).activity.appConfig.setExpireDataPersian(userData.getString("ExpiryDatePersian"));
                    ((SplashContinueRunnable) this.target).activity.appConfig.setExpireSec(userData.getInt("ExpireSec"));
                }

                ((SplashContinueRunnable) this.target).activity.appConfig.setServerData(obj);
                ((SplashContinueRunnable) this.target).activity.appConfig.configPrefs.edit().putString("LAST_DATA", Utils.encodeData(obj.toString())).apply();
                Utils.saveAvailableServices(((SplashContinueRunnable) this.target).activity, ((SplashContinueRunnable) this.target).activity.appConfig);
                // A nonzero value is added to the current time from Utils.currentTimeSeconds, e.g.
                // 1000 and "600" store 1600; "0" stores 0.
                if (!reloadTime.equals("0")) {
                    ((SplashContinueRunnable) this.target).activity.appConfig.setReloadTime(Utils.currentTimeSeconds() +
                            Integer.valueOf(reloadTime));
                } else {
                    ((SplashContinueRunnable) this.target).activity.appConfig.setReloadTime(0L);
                }


            }

            //if Locked
            else if (appStatus.equals("app_locked")) {

                ((SplashContinueRunnable) this.target).activity.runOnUiThread(new SplashRetryRunnable(this, 0));
                // Returning skips openMainActivity.
                return;
            }
            //if update
            else if (appStatus.equals("update")) {

                // The update link and hash go into static AppConfig fields, and the hash also into
                // configPrefs, before the prompt runnable gets the parsed data.
                AppConfig.updateLink = settings.getString("v2_update_url");
                AppConfig.updateFileHash = settings.getString("v2_update_hash");

                ((SplashContinueRunnable) this.target).activity.appConfig.configPrefs.edit().putString("update_file_hash", AppConfig.updateFileHash).apply();
                ((SplashContinueRunnable) this.target).activity.runOnUiThread(new UpdatePromptRunnable(this, settings, appOldStatus, userData, obj, reloadTime));
                return;

            }

            //If expired
            else if (appStatus.equals("Expired") || appStatus.equals("Locked") || appStatus.equals("Wrong")) {

                Utils.killVpnIfExpired(((SplashContinueRunnable) this.target).activity);
                SplashScreenActivity.openLoginActivity(((SplashContinueRunnable) this.target).activity);
                return;
            }

            ((SplashContinueRunnable) this.target).activity.openMainActivity();

        } catch (JSONException e) {
            Log.e("marshal_" + SplashScreenActivity.class.getSimpleName(), "JSONException: " + e.toString());
        }
    }

    @Override
    public void onError(Exception e) {
        // Any request failure is logged and a SplashRetryRunnable is posted to the UI thread with
        // 1 as its second argument; app_locked uses 0.
        Log.d("marshal_" + SplashScreenActivity.class.getSimpleName(), "onFailure: " + e);
        ((SplashContinueRunnable) this.target).activity.runOnUiThread(new SplashRetryRunnable(this, 1));
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submission to SearchView's default handling.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // type 7: the search box of ChooseServer
        filterServers(newText);
        // Returning true marks the change as handled.
        return true;
    }

    /**
     * Filters the full servers list each time, not the last result, using a case-insensitive
     * substring match. For example, "de" matches "Germany DE" and "Sweden", and empty input
     * matches all. The adapter's list is replaced and the not-found view shown only when nothing
     * matches.
     */
    public void filterServers(String userInput) {
        int initialIndex = ChooseServer.INITIAL_INDEX;
        ChooseServer mp = (ChooseServer) this.target;

        ArrayList<ServerEntry> filteredServers = new ArrayList<>();
        for (ServerEntry server : (ArrayList<ServerEntry>) mp.servers) {
            if (server.name.toLowerCase().contains(userInput.toLowerCase())) {
                filteredServers.add(server);
            }
        }

        if (filteredServers.isEmpty()) {
            mp.notFoundView.setVisibility(View.VISIBLE);
        } else {
            mp.notFoundView.setVisibility(View.GONE);
        }

        mp.adapter.servers = filteredServers;
        mp.adapter.notifyDataSetChanged();
    }

    @Override
    public void navigateToLogin() {
    	// Types 10 to 13 do nothing; types 14 and 15 reach the splash activity through their
    	// target, while any other type reaches it through two TaskRunnable levels and an
    	// UpdatePromptRunnable.
    	if(this.type == 10 || this.type == 11 || this.type == 12 || this.type == 13) return;
    	if(this.type == 14) {
    		SplashScreenActivity mp = (SplashScreenActivity) this.target;
    		mp.finishAffinity();
            // finishAffinity closes the task's activities and System.exit then ends the process,
            // so nothing after it runs.
            System.exit(0);
            return;
    	}
    	if(this.type == 15) {
    		SplashRetryRunnable mp = (SplashRetryRunnable) this.target;
    		SplashContinueRunnable p = (SplashContinueRunnable) mp.owner.target;
    		p.activity.finishAffinity();
            System.exit(0);
    		return;
    	}
    	// For the remaining types, target must be a TaskRunnable whose target is a TaskRunnable
    	// whose target is a DispatchHandler.
    	DispatchHandler msp = (DispatchHandler) ((TaskRunnable) ((TaskRunnable) this.target).target).target;
    	
    	UpdatePromptRunnable up = (UpdatePromptRunnable) msp.target;
    	SplashContinueRunnable p = (SplashContinueRunnable) up.owner.target;
    	p.activity.finishAffinity();
        System.exit(0);
    }

    /**
     * Messages reaching this handler directly are dropped.
     */
    @Override
    public void onMessage(String serverValue) {
    }

    @Override
    public final void onFailure(Call call, IOException e) {
    	((ResponseCallback) this.target).onError(e);
    }

    @Override
    public final void onResponse(Call call, Response response) throws IOException {
    	int code = response.code();
    	// Success means a code from 200 to 299, e.g. 204 passes, while 304 or 500 goes to onError
    	// with the response in the message, and the response is closed.
    	boolean successful = 200 <= code && code < 300;
    	ResponseCallback callback = (ResponseCallback) this.target;
    	if (!successful) {
    		callback.onError(new IOException("Unexpected code " + response));
    		response.close();
    		return;
    	}
    	ResponseBody body = response.body();
    	String content;
    	// string() reads the body in its charset and closes it, also when reading fails, before
    	// onMessage gets the text.
    	content = body.string();
    	callback.onMessage(content);
    }

    @Override
    public final void onMenuModeChange(MenuBuilder menu) {
    }

    @Override
    public final boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
    	// Returning false reports the item as not handled here.
    	return false;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
    	// The target is a NavigationView. Its inset rect, scrim and menu presenter are private to
    	// the library, so only the drawing flag and the consumed insets are kept here.
    	View mp = (View) this.target;
    	// With all four system insets zero the view skips drawing, otherwise it draws.
    	boolean wantsNoInsets = insets.getSystemWindowInsets().equals(Insets.NONE);
    	mp.setWillNotDraw(wantsNoInsets);
    	mp.postInvalidateOnAnimation();
    	// The returned insets have their system window part consumed.
    	return insets.consumeSystemWindowInsets();
    }
    
    @Override
    public final Object construct() {
    	// Target is a Constructor called with no arguments. An exception thrown inside it becomes
    	// the cause of a RuntimeException, unwrapped from InvocationTargetException, and illegal
    	// access goes through ReflectionHelper.
    	Constructor<?> c = (Constructor<?>) this.target;
    	try {
    		return c.newInstance();
    	} catch (InstantiationException e) {
    		throw new RuntimeException("Failed to invoke constructor '" + ReflectionHelper.constructorToString(c) + "' with no args", e);
    	} catch (InvocationTargetException e) {
    		throw new RuntimeException("Failed to invoke constructor '" + ReflectionHelper.constructorToString(c) + "' with no args", e.getCause());
    	} catch (IllegalAccessException e) {
    		throw ReflectionHelper.createExceptionForUnexpectedIllegalAccess(e);
    	}
    }
    
    @Override
    public long prepare() {
        // Returns 0 without doing any preparation.
        return 0L;
    }

    @Override
    public boolean protect(long l) {
        // With no service listener the socket counts as protected (true); otherwise the long is
        // narrowed to an int and passed to V2rayVPNService.protect.
        return ((V2rayCoreExecutor) target).v2rayServicesListener != null ? ((V2rayVPNService) ((V2rayCoreExecutor) target).v2rayServicesListener).protect((int) l) : true;
    }

    @Override
    public long setup(String s) {
        // The state is set to RUNNING before startService() is called, and back to STOPPED if it throws. 0 is
        // returned both on success and when no service is attached, and -1 only when startService() throws.
        if (((V2rayCoreExecutor) target).v2rayServicesListener != null) {
            try {
                ((V2rayCoreExecutor) target).coreState = V2rayConstants.CORE_STATES.RUNNING;
                ((V2rayVPNService) ((V2rayCoreExecutor) target).v2rayServicesListener).startService();
            } catch (Exception e) {
                Log.d(V2rayCoreExecutor.class.getSimpleName(), "setupFailed => ", e);
                ((V2rayCoreExecutor) target).coreState = V2rayConstants.CORE_STATES.STOPPED;
                return -1L;
            }
        }
        return 0L;
    }

    @Override
    public long shutdown() {
        try {
            // Returns -1 when there is no service or when stopService() throws. The listener is cleared only after stopService()
            // returns normally.
            if (((V2rayCoreExecutor) target).v2rayServicesListener == null) {
                Log.d(V2rayCoreExecutor.class.getSimpleName(), "shutdown => can`t find initialed service.");
                return -1L;
            }
            ((V2rayVPNService) ((V2rayCoreExecutor) target).v2rayServicesListener).stopService();
            ((V2rayCoreExecutor) target).v2rayServicesListener = null;
            return 0L;

        } catch (Exception e) {
            Log.d(V2rayCoreExecutor.class.getSimpleName(), "shutdown =>", e);
        }
        return -1L;
    }

    @Override
    public long onEmitStatus(long l, String s) {
        // Status reports are ignored and answered with 0.
        return 0L;
    }

    @Override
    public String toString() {
        // Type 4 shows the wrapped Field; other types use Object's default form.
        if(this.type == 4) {
        	return ((Field) this.target).toString();
        }
    	return super.toString();
    }

    /**
     * Uses the given connection pool as the type 24 target.
     */
    public DispatchHandler(RealConnectionPool settings) {
        this.type = 24;
        this.target = settings;
    }

    public DispatchHandler(TimeUnit intervalUnit) {
        // Pool of 5 idle connections kept for 5 of the given unit.
        this(new RealConnectionPool(TaskRunner.INSTANCE, 5, 5L, intervalUnit));
    }
    
    public DispatchHandler(Field field) {
        this.type = 4;
        // A null field throws NullPointerException at once, so type 4 always holds a Field.
        this.target = Objects.requireNonNull(field);
    }

    public DispatchHandler(SwipeDismissBehavior behavior) {
        // Type 3 only configures the behavior and leaves target null: fading starts at 10% and
        // ends at 60% of the swipe distance, and only start-to-end swipes dismiss.
        this.type = 3;
        behavior.setStartAlphaSwipeDistance(0.1F);
        behavior.setEndAlphaSwipeDistance(0.6F);
        behavior.setSwipeDirection(SwipeDismissBehavior.SWIPE_DIRECTION_START_TO_END);
    }

	public final void h() {
	}

    /**
     * Throws IllegalStateException with no message when b is false; buildSpanningTree uses it to
     * check range layout.
     */
    public static void checkState(boolean b) {
		if(!b) {
			throw new IllegalStateException();
		}
	}
}
