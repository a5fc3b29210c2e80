/*
 * Wraps two private SharedPreferences stores behind typed getters and setters for login, session
 * and connection state. prefs (AppPrefs) holds user and runtime values such as credentials, start
 * and reconnect flags, timers and cached server data. configPrefs (app_config) holds lists
 * supplied as JSON, such as the available services and social links. One instance is kept in a
 * static field and handed out by getInstance, and the constructor also writes that field. Setters
 * use apply(), so the disk write is queued, but later reads through the same SharedPreferences
 * object see the new value at once.
 */
package com.fendetor.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.EOFException;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonNull;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.MalformedJsonException;

public final class AppConfig {
    /**
     * Store named AppPrefs, holding credentials, flags, counters, timers and the cached server
     * data.
     */
    public final SharedPreferences prefs;
    /**
     * Store named app_config, holding the service map and its key order, social links, and other
     * values read elsewhere such as renew_url and LAST_DATA.
     */
    public final SharedPreferences configPrefs;

    /**
     * Encoded host entries. LoginResultRunnable and SplashRetryRunnable use the size of this list
     * as the upper bound when they move on to the next host index.
     */
    public static final ArrayList hostList = new ArrayList<>(Arrays.asList(
            "LG4ua9W1YE56Qs0BHmR44WFcOLeAvWekdppZj0vKJWdpxkNX+AWcCQ5LtMrd2iyi",
            "ByuZgXoqUs+BLmHCREUwiUZueDIfAO7f6ux4nl+FNms0vFANnspD0ULtkWbgWVak",
            "ZkMcCLhTCgdOl6Nb0P6tsrrCgup4KCf7MuewGKJSdhphVZnffVh7eyhZ86S3SkSE"
    ));
    public static final ArrayList keyList = new ArrayList<>(Arrays.asList(
            "YleqcFyswYkMJyAOXseY7Hw1Fyk23nFbTz7EZNKkNKCoJpaY92XaS1O9LOf3vbHZ",
            "TlGZZcDvQr/vL2hx0Cidn9dZDtBfqn5TtE0e9Vh6pdaco+ivWsk6uMCvHvWsKNSd",
            "mhu44oKe3+uD/T86fOg0yFIgOclH4VdRKWuM19fsBxAp8zG7Mp1IBEqQRFr7YDQJsmErHSe8+Dbzigl3T6l2nQ==",
            "vDdDdfHD1mHv5GewVaOhs99/Jekz+09F2hIEIulOBcmOddg13HyaeXAlL+xhGCI1",
            "cD/PpM3sxQHpnd6ZVZwNdVCq8OzfrsPGacu6ahRrv/77TC1hegUSp128+q1tQ1DJ"
    ));
    public static final String infoConfig = "6DQbIA0aC/+ha/dcgLuRXqUT6zmEEYD11ypEdczayaxqHStBFE475YrFkW3Z3okFYJ8yhyjjtsamZaN4qsHfYX7fnI/wPV3md+kn191QjHRLpcD6c6oQ4QoxJHvdlpZgspX1dIoejWkSxb5gs8MVq+nSO2bANYOX3gGy4Y2nPjanXP/ceocmiYe8manJkrzyZBxAkyZD0vsSaIwtN+cJiI5Mhl0PRFm83s+rK345UTvNw5Bh2goaXsXqRsbEyUsIl2xWCB9MNXsWVGjysXFV0EPTxUdNEpw+EWNnqdLRLas=";
    public static final String servicesUpdateConfig = "VI4Qwbr3Rc0+gh1qhJRXAm17YWy5lfBwIVJmP/O6VV0O9OeuRtxTggtD8GBCbYhlid6fWg1aq0b9MiC0UEe9CoOFtRtX587cmUD+KI+HjYsP1mKKi98WBMw3oKgyIIUu2KdswbizURXu16vQIcD3McuS+AMxEajvi//sdfocYLLD4wLz2dGuObZheWjNB9GX";
    public static final String checksum = "ba6920f9af5e78d48a979f105507d15221669d5d359346fb38f2ae0edf72f242";
    public static final String configVersion = "5.0";
    /**
     * UpdatePromptRunnable passes this to Utils.showUpdateDialog as the download link, and it
     * stays empty until it is assigned elsewhere.
     */
    public static String updateLink = "";
    /**
     * Shared instance, set both by getInstance and by the constructor.
     */
    public static AppConfig instance;
    public static String updateFileHash;
    public static ConnectionMonitor autoConnectThread;

    /**
     * ActivityRegistry.broadcastLog reads this flag to choose between marking the session started
     * and showing a host error.
     */
    public final void setReconnecting(boolean reconnecting) {
        prefs.edit().putBoolean("is_reconnecting", reconnecting).apply();
    }

    /**
     * Builds the instance from the application context, so the singleton does not keep an Activity
     * reachable. synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized AppConfig getInstance(Context appContext) {
        String s = "marshal_AppConfig";

        if (instance == null) {
            Log.d(s, "marshal_getInstance: new instance");
            instance = new AppConfig(appContext.getApplicationContext());
        }
        return instance;
    }

    public AppConfig(Context context) {

        // Because of this assignment, a direct call to new AppConfig(...) also replaces the shared
        // instance.
        instance = this;
        String file = "AppPrefs";

        prefs = context.getSharedPreferences(file, Context.MODE_PRIVATE);
        configPrefs = context.getSharedPreferences("app_config", Context.MODE_PRIVATE);
    }

    public final String getCurrentService() {
        // Returns null until a service has been chosen.
        return prefs.getString("current_service", null);
    }
    public final void setCurrentService(String service) {
        prefs.edit().putString("current_service", service).apply();
    }
    /**
     * Serializes the list with Gson using its runtime class and stores the JSON under
     * disallowed_apps. A null list is stored as the JSON literal null, which getDisallowedApps
     * then reads back as null rather than as an empty list.
     */
    public final void setDisallowedApps(ArrayList list) {
        Gson gson = new Gson();
        String json;
        if (list == null) {
            StringWriter writer = new StringWriter();
            try {
                gson.toJson(JsonNull.INSTANCE, gson.newJsonWriter(writer));
            } catch (IOException e) {
                throw new JsonIOException(e);
            }
            json = writer.toString();
        } else {
            // The runtime class, for example ArrayList, selects the adapter that writes the
            // elements.
            Class type = list.getClass();
            StringWriter writer = new StringWriter();
            try {
                gson.toJson(list, type, gson.newJsonWriter(writer));
            } catch (IOException e) {
                throw new JsonIOException(e);
            }
            json = writer.toString();
        }
        prefs.edit().putString("disallowed_apps", json).apply();
    }

    /**
     * Parses the stored JSON into a list of strings. The default "[]" makes a key that was never
     * written give an empty list. An empty stored string or the JSON null gives null. Malformed
     * JSON throws JsonSyntaxException, and content left after the value throws JsonIOException.
     */
    public final ArrayList<String> getDisallowedApps() {
        String json = prefs.getString("disallowed_apps", "[]");
        // The type captured by this token selects the Gson adapter used to read the list.
        TypeToken typeToken = new StringListToken();
        Gson gson = new Gson();
        TypeToken listType = TypeToken.get(typeToken.getType());
        Object result = null;
        if (json != null) {
            StringReader stringReader = new StringReader(json);
            JsonReader reader = new JsonReader(stringReader);
            reader.setLenient(false);
            // emptyDocument stays true only if peek() itself reaches end of input, so an empty
            // string returns null. An EOF after the first token is reported as a syntax error
            // instead.
            boolean emptyDocument = true;
            // Leniency is on only for the read and is switched back to strict in the finally
            // block, even when the read throws.
            reader.setLenient(true);
            try {
                reader.peek();
                emptyDocument = false;
                result = gson.getAdapter(listType).read(reader);
            } catch (EOFException e) {
                // an empty document reads as null
                if (!emptyDocument) {
                    throw new JsonSyntaxException(e);
                }
            } catch (IllegalStateException e) {
                throw new JsonSyntaxException(e);
            } catch (IOException e) {
                throw new JsonSyntaxException(e);
            } catch (AssertionError e) {
                throw new AssertionError("AssertionError (GSON 2.11.0): " + e.getMessage(), e);
            } finally {
                reader.setLenient(false);
            }
            if (result != null) {
                try {
                    // the whole document must have been consumed
                    if (reader.peek() != JsonToken.END_DOCUMENT) {
                        throw new JsonIOException("JSON document was not fully consumed.");
                    }
                } catch (MalformedJsonException e) {
                    throw new JsonSyntaxException(e);
                } catch (IOException e) {
                    throw new JsonIOException(e);
                }
            }
        }
        // Unchecked cast, and the result may be null, as described above.
        return (ArrayList<String>) result;
    }

    /**
     * Builds an ordered map from service key to host. The array in available_services_key fixes
     * the iteration order, and each key is looked up in the available_services object. The method
     * returns an empty map when either value is missing.
     */
    public final LinkedHashMap getAvailableServices() {
        LinkedHashMap items = new LinkedHashMap<>();

        //read from config prefs
        String sHosts = configPrefs.getString("available_services", null);
        //read from config prefs
        String sOrders = configPrefs.getString("available_services_key", null);

        if (sHosts != null && sOrders != null) {
            try {
                JSONObject jHosts = new JSONObject(sHosts);
                JSONArray jOrders = new JSONArray(sOrders);
                //add to the map all items
                for (int i = 0; i < jOrders.length(); i++) {
                    String key = jOrders.getString(i);
                    String host = jHosts.getString(key);
                    items.put(key, host);
                }
            } catch (JSONException e) {
                // A key missing from the hosts object, or bad JSON, ends the loop here, and the
                // entries added before the failure stay in the returned map.
                e.printStackTrace();
            }
        }

        return items;
    }
    public final String getPassword() {
        // The empty-string default lets callers test with isEmpty() without checking for null.
        return prefs.getString("password", "");
    }
    public final String getUsername() {
        return prefs.getString("username", "");
    }
    /**
     * Caches the raw JSON, then passes the object to config.AppSettings.fill. data must not be
     * null, because data.toString() would throw NullPointerException.
     */
    public final void setServerData(JSONObject data) {
        prefs.edit().putString("server_data_cache", data.toString()).apply();
        config.AppSettings.fill(data);
    }
    public final void setUserInMain(boolean userInMain) {
        prefs.edit().putBoolean("user_in_main", userInMain).apply();
    }
    public final boolean isUserInMain() {
        return prefs.getBoolean("user_in_main", false);
    }

    public final boolean isStart() {
        return prefs.getBoolean("is_start", false);
    }

    public final void setCurrentServer(String server) {
        prefs.edit().putString("current_server", server).apply();
    }

    public final void setTimeHolder(long lastSequence) {
        prefs.edit().putLong("time_holder", lastSequence).apply();
    }

    public final void setStarted(boolean status) {
        prefs.edit().putBoolean("is_start", status).apply();
    }

    /**
     * Returns the cached server JSON, or a new empty object when nothing is cached or the cache
     * does not parse.
     */
    public final JSONObject getServerDataCache() {
        try {
            String dataCache = prefs.getString("server_data_cache", "{}");
            return new JSONObject(dataCache);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return new JSONObject();
    }
    public final long getReloadTime() {
        // Returns 0 when no reload time has been stored.
        return prefs.getLong("reload_time", 0);
    }

    public final int getLastReconnectCount() {
        return prefs.getInt("last_reconnect_count", 0);
    }

    public final boolean isConfigPerApp() {
        return prefs.getBoolean("config_per_app", false);
    }
    public final long getLastRecheckTime() {
        // Returns 0 when no recheck time has been stored.
        return prefs.getLong("last_recheck_time", 0L);
    }

    public final void setReloadTime(long now) {
        prefs.edit().putLong("reload_time", now).apply();
    }

    public final void setLastRecheckTime(long now) {
        prefs.edit().putLong("last_recheck_time", now).apply();

    }

    public final void setExpireData(String data) {
        prefs.edit().putString("expire_data", data).apply();

    }

    public final void setExpireDataPersian(String data) {
        prefs.edit().putString("expire_data_persian", data).apply();
    }

    public final void setExpireSec(int sec) {

        prefs.edit().putInt("expire_sec", sec).apply();
    }

    public final void setConnectionStatus(int level) {
        prefs.edit().putInt("connection_status", level).apply();
    }

    public final void setLastReconnectCount(int i) {
        prefs.edit().putInt("last_reconnect_count", i).apply();
    }

    // Getter for language
    public final boolean isLanguageFa() {
        return prefs.getBoolean("language_fa", false);
    }
    /**
     * Copies each key and value of the socials_links JSON object into a map. LoginClickListener
     * looks up keys such as instagram or telegram here, and a missing key gives null.
     */
    public final HashMap getSocialLinks() {
        //read from config prefs
        String socialLinks = configPrefs.getString("socials_links", "{}");
        //create a default links map
        HashMap links = new HashMap<>();

        try {
            //create links json object
            JSONObject jLinks = new JSONObject(socialLinks);
            //get the keys iterator
            Iterator<String> keys = jLinks.keys();
            //iterate over the keys collection
            while (keys.hasNext()) {
                String key = keys.next();
                String app = jLinks.getString(key);
                links.put(key, app);
            }
        } catch (JSONException e) {
            //on a parser error the links collected so far are returned
        }

        return links;
    }
}
