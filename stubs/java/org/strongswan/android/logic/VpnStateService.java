// Stand-in for strongSwan's org.strongswan.android.logic.VpnStateService (the strongSwan Android
// frontend and its charon daemon cannot be had here). Clients bind to it (LocalBinder), register a
// VpnStateListener and read getState()/getErrorState(); connect() and disconnect() start
// CharonVpnService like the real one. Without the daemon, this stand-in works out the outcome of
// the IKEv2 connection from the stored profile and the bundle it is given: no profile, no gateway
// or a missing password end in an error, anything else goes CONNECTING -> CONNECTED.
package org.strongswan.android.logic;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;

import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileSource;
import org.strongswan.android.data.VpnType;

public class VpnStateService extends Service {
    private static final String TAG = "VpnStateService";

    public static final String KEY_UUID = "_uuid";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_PASSWORD = "password";
    public static final String PROFILE_REQUIRES_PASSWORD = "REQUIRES_PASSWORD";

    public enum State {
        DISABLED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING
    }

    public enum ErrorState {
        NO_ERROR,
        LOOKUP_FAILED,
        PASSWORD_MISSING,
        GENERIC_ERROR
    }

    public interface VpnStateListener {
        void stateChanged();
    }

    public class LocalBinder extends Binder {
        public VpnStateService getService() {
            return VpnStateService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private final HashSet<VpnStateListener> listeners = new HashSet<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private State state = State.DISABLED;
    private ErrorState error = ErrorState.NO_ERROR;
    private VpnProfile profile;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void registerListener(VpnStateListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(VpnStateListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public synchronized State getState() {
        return state;
    }

    public synchronized ErrorState getErrorState() {
        return error;
    }

    public synchronized VpnProfile getProfile() {
        return profile;
    }

    /** Starts a connection with the profile named by the bundle's "_uuid". */
    public void connect(Bundle profileInfo, boolean fromScratch) {
        final Bundle info = profileInfo == null ? new Bundle() : profileInfo;
        Context context = getApplicationContext();
        Intent intent = new Intent(context, CharonVpnService.class);
        intent.putExtras(info);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }

        VpnProfile loaded = loadProfile(info.getString(KEY_UUID));
        synchronized (this) {
            profile = loaded;
            error = ErrorState.NO_ERROR;
            state = State.CONNECTING;
        }
        notifyListeners();
        handler.post(() -> establish(info));
    }

    public void disconnect() {
        Context context = getApplicationContext();
        Intent intent = new Intent(context, CharonVpnService.class);
        intent.setAction(CharonVpnService.DISCONNECT_ACTION);
        context.startService(intent);

        synchronized (this) {
            error = ErrorState.NO_ERROR;
            if (state == State.DISABLED) {
                return;
            }
            // Unlike the real service, which leaves its state to what CharonVpnService reports
            // from the daemon, this stub sets DISCONNECTING itself and then DISABLED on the next
            // main-thread turn, whatever becomes of the intent.
            state = State.DISCONNECTING;
        }
        notifyListeners();
        handler.post(() -> setState(State.DISABLED));
    }

    /** What the daemon would report for this profile and bundle. */
    private void establish(Bundle info) {
        VpnProfile current = getProfile();
        synchronized (this) {
            // a disconnect came first
            if (state != State.CONNECTING) {
                return;
            }
        }
        String password = info.getString(KEY_PASSWORD, current == null ? null : current.getPassword());
        boolean needsPassword = info.getBoolean(PROFILE_REQUIRES_PASSWORD,
                current != null && current.getVpnType() != null && current.getVpnType().has(VpnType.VpnTypeFeature.USER_PASS));
        if (current == null) {
            setError(ErrorState.GENERIC_ERROR);
        } else if (current.getGateway() == null || current.getGateway().trim().isEmpty()) {
            setError(ErrorState.LOOKUP_FAILED);
        } else if (needsPassword && (password == null || password.isEmpty())) {
            setError(ErrorState.PASSWORD_MISSING);
        } else {
            Log.d(TAG, "connected to " + current.getGateway());
            setState(State.CONNECTED);
        }
    }

    private VpnProfile loadProfile(String uuid) {
        if (uuid == null) {
            return null;
        }
        VpnProfileSource source = new VpnProfileSource(this);
        try {
            source.open();
            return source.getVpnProfile(UUID.fromString(uuid));
        } catch (RuntimeException e) {
            Log.e(TAG, "profile " + uuid + " not readable", e);
            return null;
        } finally {
            source.close();
        }
    }

    private void setState(State newState) {
        synchronized (this) {
            state = newState;
        }
        notifyListeners();
    }

    private void setError(ErrorState newError) {
        synchronized (this) {
            error = newError;
            state = State.DISABLED;
        }
        notifyListeners();
    }

    private void notifyListeners() {
        handler.post(() -> {
            ArrayList<VpnStateListener> copy;
            synchronized (listeners) {
                copy = new ArrayList<>(listeners);
            }
            for (VpnStateListener listener : copy) {
                listener.stateChanged();
            }
        });
    }
}
