/*
 * Handles login and host responses; the constructor used fixes mode. The LoginActivity constructor
 * gives mode 0, which posts LoginResultRunnable 0 and then reads the User object. OK and FirstUse
 * store credentials, settings and server data and post LoginResultRunnable 1; any other status
 * goes to UiThreadTask 5. A JSON error posts runnable 2 and a request error posts 3. Mode 1 reacts
 * only to errors, retrying the next host in AppConfig.hostList.
 */
package com.fendetor.client;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public final class ServiceDialogListener implements ResponseCallback {
    public final Context context;
    public final int attempt;
    public final int mode;

    /**
     * Overload resolution picks this constructor only when the argument's static type isn't
     * LoginActivity.
     */
    public ServiceDialogListener(Context context, int attempt) {
        super();
        this.mode = 1;
        this.attempt = attempt;
        this.context = context;
    }

    public ServiceDialogListener(LoginActivity activity, int attempt) {
        super();
        this.mode = 0;
        this.context = activity;
        this.attempt = attempt;
    }

    @Override
    public void onResult(JSONObject response) {
        switch (this.mode) {
            case 0:
                LoginActivity activity = (LoginActivity) this.context;
                activity.runOnUiThread(new LoginResultRunnable(this, 0));

                try {
                    JSONObject userData = response.getJSONObject("User");
                    String status = userData.getString("Status");
                    String oldStatus = userData.optString("OldStatus");
                    // An update status whose OldStatus is OK counts as OK. optString gives an
                    // empty string when OldStatus is absent.
                    if (status.equals("update") && oldStatus.equals("OK")) {
                        status = "OK";
                    }

                    if (status.equals("OK") || status.equals("FirstUse")) {
                        // Expiry data is stored only for OK; FirstUse skips it. A missing expiry
                        // key throws JSONException, which posts runnable 2, but preference writes
                        // made before it remain.
                        if (status.equals("OK")) {
                            AppConfig.getInstance((LoginActivity) this.context).configPrefs.edit().putString("EXPIRE_DATE", userData.getString("ExpiryDate")).apply();
                            AppConfig.getInstance((LoginActivity) this.context).configPrefs.edit().putString("EXPIRE_DATE_PERSIAN", userData.getString("ExpiryDatePersian")).apply();
                            AppConfig.getInstance((LoginActivity) this.context).setExpireData(userData.getString("ExpiryDate"));
                            AppConfig.getInstance((LoginActivity) this.context).setExpireDataPersian(userData.getString("ExpiryDatePersian"));
                            AppConfig.getInstance((LoginActivity) this.context).setExpireSec(userData.getInt("ExpireSec"));
                        }

                        // Credentials come from the fields LoginActivity set before the request.
                        AppConfig.getInstance((LoginActivity) this.context).configPrefs.edit().putString("USERNAME", ((LoginActivity) this.context).username).apply();
                        AppConfig.getInstance((LoginActivity) this.context).configPrefs.edit().putString("PASSWORD", ((LoginActivity) this.context).password).apply();
                        JSONObject params = response.getJSONObject("Settings");
                        String reloadTime = params.optString("v2_reload_time", "0");
                        if (!reloadTime.equals("0")) {
                            // A value of "3600" stores now plus 3600 seconds; "0" or an absent key
                            // stores 0.
                            AppConfig.getInstance((LoginActivity) this.context).setReloadTime(Utils.currentTimeSeconds() + Integer.valueOf(reloadTime));
                        } else {
                            AppConfig.getInstance((LoginActivity) this.context).setReloadTime(0L);
                        }

                        AppConfig.getInstance((LoginActivity) this.context).prefs.edit().putString("global_message", params.optString("global_message", "")).apply();
                        AppConfig.getInstance((LoginActivity) this.context).setServerData(response);
                        Utils.saveAvailableServices((LoginActivity) this.context, AppConfig.getInstance((LoginActivity) this.context));
                        ((LoginActivity) this.context).runOnUiThread(new LoginResultRunnable(this, 1));
                    } else {
                        ((LoginActivity) this.context).runOnUiThread(new UiThreadTask(this, 5, status));
                    }
                } catch (JSONException e) {
                    // Runnable 0 was already posted at the start, so the UI receives both 0 and
                    // then 2.
                    activity.runOnUiThread(new LoginResultRunnable(this, 2));
                }
        }
    }

    @Override
    public void onError(Exception e) {
        switch (this.mode) {
            case 0:
                ((LoginActivity) this.context).runOnUiThread(new LoginResultRunnable(this, 3));
                break;
            default:
                // Try the next host if one is left
                if (AppConfig.hostList.size() > this.attempt + 1) {
                    Utils.showServiceAlert(this.context, this.attempt + 1);
                }
        }
    }

    @Override
    public void onMessage(String message) {
    }
}
