/*
 * Static helpers shared by the app's screens and services: dialogs, hashing, Base64 and AES
 * decoding of stored config strings, request URL building, network and time queries, locale
 * switching, and caching of the service list. Several helpers read the AppConfig singleton.
 * killVpnIfExpired compares the stored reload deadline with currentTimeSeconds and hands off to
 * VpnKillerService. showServiceAlert and buildDeviceInfoUrl first pass config templates and hosts
 * through decryptAes and then fill them with String.format. Loading the class also loads a native
 * library, and showAlertDialog is the only instance method.
 */
package com.fendetor.client;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

import com.fendetor.client.ActionCallback;
import compat.ForegroundStarter;
import network.ConnectionHelper;
import v2ray.V2rayStatsHolder;

public class Utils {

    /**
     * Sentinel for the reload deadline. A stored value of ZERO means no deadline is set, and
     * killVpnIfExpired writes it back once the deadline has passed.
     */
    public static final int ZERO = 0;

    static {
        // Runs the first time Utils is used. If the library cannot be loaded, class initialization
        // fails and no method here can be called.
        System.loadLibrary("marshchecker");
    }

    public static native int amigod();

    /**
     * The dialog ignores back presses and outside touches and lays its decor view out
     * right-to-left. When forceUpdate is true only the update button is added, so
     * UpdateClickListener is the only way out.
     */
    public static void showUpdateDialog(SplashScreenActivity activity, String uri, String title, String message, Boolean forceUpdate, ActionCallback onUpdateConfi) {
        AlertDialog.Builder Builder3 = new AlertDialog.Builder(activity);
        Builder3.setTitle(title);
        Builder3.setMessage(message);

        Builder3.setCancelable(false);

        Builder3.setPositiveButton(activity.getString(R.string.update_app_btn), new UpdateClickListener(activity, uri, onUpdateConfi));
        if (!forceUpdate) {
            Builder3.setNegativeButton(activity.getString(R.string.renew_account_btn_cancel), new DialogClickListener(1, onUpdateConfi));
        }

        Dialog dialog = Builder3.create();
        dialog.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        dialog.show();
    }

    /**
     * Returns 32 lowercase hex characters, two per digest byte through %02x, or "0" if MD5 is
     * unavailable. The input bytes use the platform default charset.
     */
    public static String md5(final String charsequence) {
        try {
            MessageDigest digest3 = MessageDigest.getInstance("MD5");
            digest3.update(charsequence.getBytes());
            byte[] messageDigest = digest3.digest();
            StringBuilder sb = new StringBuilder();
            for (byte bytes : messageDigest) {
                sb.append(String.format("%02x", bytes));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return "0";
        }
    }

    /**
     * Acts only when a deadline is stored (above ZERO) and the current time in seconds has passed
     * it.
     */
    public static void killVpnIfExpired(SplashScreenActivity activitymain) {
        if (AppConfig.getInstance(activitymain).getReloadTime() > ZERO) {
            if (currentTimeSeconds() > AppConfig.getInstance(activitymain).getReloadTime()) {

                try {
                    // The deadline and the started flag are cleared before the kill service
                    // starts. Later calls therefore do nothing, even if the start below throws and
                    // the exception is swallowed.
                    AppConfig.getInstance(activitymain).setReloadTime(ZERO);
                    AppConfig.getInstance(activitymain).setStarted(false);
                    Intent killService = new Intent(activitymain, VpnKillerService.class);
                    // From Android O on, the service is started through the foreground-service
                    // path, and VpnKillerService calls startForeground to match.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ForegroundStarter.startForegroundService(activitymain, killService);
                    } else {
                        activitymain.startService(killService);
                    }
                    V2rayStatsHolder.reset(activitymain);

                } catch (Exception ignored) {

                }
            }
        }

    }

    /**
     * Parses date as yyyy/MM/dd HH:mm:ss in the default time zone. It returns "0" when the date
     * does not parse and "expired" when it lies in the past. Otherwise it returns the bare day
     * count when daysOnly is set, or a localized days or hours string.
     */
    public static String formatRemainingTime(Context context, String date, Boolean daysOnly) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date expDate;
        try {
            expDate = format.parse(date);
        } catch (ParseException parseEx) {
            return "0";
        }

        Date today = new Date();

        long diff = expDate.getTime() - today.getTime();

        if (diff < 0) {
            // expired
            return "expired";
        }

        // Whole days come from integer division. For 30 hours ahead, diff is 108,000,000 ms,
        // giving "1". For 5 hours ahead it gives "0", and the branch below shows the leftover
        // hours, 5.
        String days = String.valueOf(diff / (24 * 60 * 60 * 1000));

        if (daysOnly)
            return days;

        if (days.equals("0"))
            return context.getString(R.string.hoursRemaining, String.valueOf((diff % (24 * 60 * 60 * 1000) / (60 * 60 * 1000))));

        return context.getString(R.string.daysRemaining, days);
    }

    /** The form in which cached server data and configs are stored (Base64 of the UTF-8 text). */
    public static String encodeData(String data) {
        return Base64.encodeToString(data.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String decodeData(String data) {
        return new String(Base64.decode(data, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    /**
     * After Base64 decoding, the input is a 16-byte IV, then the ciphertext, then a 16-byte AES
     * key at the end. For a 64-byte input that means IV bytes 0-15, ciphertext 16-47 and key
     * 48-63.
     */
    public static String decryptAes(String encodedString) {

        byte[] data = Base64.decode(encodedString, Base64.DEFAULT);
        if (data.length < 16 + 1) {
            return null;
        }
        byte[] iv = Arrays.copyOfRange(data, 0, 16);
        byte[] rest = Arrays.copyOfRange(data, 16, data.length);
        byte[] key = Arrays.copyOfRange(rest, rest.length - 16, rest.length);
        byte[] contents = Arrays.copyOfRange(rest, 0, rest.length - 16);

        // Each listed cipher failure, such as a wrong key or bad padding, returns null, so callers
        // must handle null. Malformed Base64 above is not caught, and its exception propagates.
        // The plaintext is decoded with the platform default charset.
        try {
            // Get Cipher Instance
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Create SecretKeySpec
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            // Create IvParameterSpec
            IvParameterSpec ivSpec = new IvParameterSpec(iv, 0, cipher.getBlockSize());
            // Initialize Cipher for DECRYPT_MODE
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

            // Do the Decryption
            return new String(cipher.doFinal(contents));

        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException |
                 InvalidKeyException | IllegalBlockSizeException | BadPaddingException e) {
            return null;
        }
    }

    /**
     * The services template and the host at hostIndex are both decrypted, then filled in with the
     * checksum, and the reply goes to ServiceDialogListener. If the template fails to decrypt,
     * String.format receives null and throws NullPointerException.
     */
    public static void showServiceAlert(Context context, int hostIndex) {
        ConnectionHelper.sendRequest(true, String.format(Utils.decryptAes(AppConfig.servicesUpdateConfig), Utils.decryptAes((String) AppConfig.hostList.get(hostIndex)), AppConfig.checksum), new ServiceDialogListener(context, hostIndex));
    }

    public static String buildDeviceInfoUrl(Context context, int hostIndex) {
        String deviceInfo = "";

        try {
            // Encodes, for example, Acme-X1 (13) as Acme-X1+%2813%29. On failure the field stays
            // empty.
            deviceInfo = URLEncoder.encode(Build.MANUFACTURER + "-" + Build.MODEL + " (" + Build.VERSION.RELEASE + ")", "UTF-8");
        } catch (Exception ex) {
            // skip
        }

        // Arguments are positional, so the decrypted template must use them in this order: host,
        // username, password, stored device_id (empty when unset), checksum, config version,
        // device info.
        return String.format(decryptAes(AppConfig.infoConfig),
                decryptAes((String) AppConfig.hostList.get(hostIndex)), AppConfig.getInstance(context).getUsername(), AppConfig.getInstance(context).getPassword(),
                AppConfig.getInstance(context).prefs.getString("device_id", ""), AppConfig.checksum, AppConfig.configVersion, deviceInfo);
    }

    /**
     * Returns null when the asset cannot be opened or decoded. ServiceAdapter then sets a null
     * bitmap, and the flag shows no image.
     */
    public static Bitmap loadAssetBitmap(Context context, String fileName) {
        InputStream inputStream = null;
        Bitmap bitmap = null;
        AssetManager assetManager = context.getResources().getAssets();
        try {
            inputStream = assetManager.open(fileName);
            bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Returns "No Internet Connection" when no active network is connected and "wifi" for Wi-Fi.
     * Known mobile subtypes get a labelled generation, other network types or unlisted subtypes
     * get "Unknown", and any exception gives "error".
     */
    public static String getNetworkType(Context context) {
        String hasConnected = "No Internet Connection";

        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null
                    && activeNetwork.isConnected();
            if (isConnected) {
                int networkType = activeNetwork.getType();
                int networkSubtype = activeNetwork.getSubtype();

                if (networkType == ConnectivityManager.TYPE_WIFI) {
                    hasConnected = "wifi";
                } else if (networkType == ConnectivityManager.TYPE_MOBILE) {
                    switch (networkSubtype) {
                        case 4: // NETWORK_TYPE_CDMA
                            hasConnected = "CDMA (2G)";
                            break;
                        case 1: // NETWORK_TYPE_GPRS
                            hasConnected = "GPRS (2G)";
                            break;
                        case 2: // NETWORK_TYPE_EDGE
                            hasConnected = "EDGE (2G)";
                            break;
                        case 3: // NETWORK_TYPE_UMTS
                            hasConnected = "UMTS (3G)";
                            break;
                        case 5: // NETWORK_TYPE_EVDO_0
                            hasConnected = "EVDO 0 (3G)";
                            break;
                        case 6: // NETWORK_TYPE_EVDO_A
                            hasConnected = "EVDO A (3G)";
                            break;
                        case 8: // NETWORK_TYPE_HSDPA
                            hasConnected = "HSDPA (3G)";
                            break;
                        case 9: // NETWORK_TYPE_HSUPA
                            hasConnected = "HSUPA (3G)";
                            break;
                        case 10: // NETWORK_TYPE_HSPA
                            hasConnected = "HSPA (3G)";
                            break;
                        case 13: // NETWORK_TYPE_LTE
                            hasConnected = "LTE (4G)";
                            break;
                        case 20:
                            hasConnected = "5G";
                            break;
                        default:
                            hasConnected = "Unknown";
                            break;
                    }
                } else {
                    hasConnected = "Unknown";
                }

            }
        } catch (Exception e) {
            hasConnected = "error";
        }
        return hasConnected;
    }

    /**
     * Produces 64 lowercase hex characters for any input, including an empty array, and null only
     * when SHA-256 is unavailable.
     */
    public static String sha256Hex(final byte[] data) {
        try {
            // Get MessageDigest instance with SHA-256 algorithm
            MessageDigest digest = MessageDigest.getInstance("SHA-256");

            // Calculate the hash value
            byte[] hashBytes = digest.digest(data);

            // Convert the hash bytes to a hexadecimal string
            StringBuilder hexString = new StringBuilder();
            for (byte b : hashBytes) {
                final String hex = String.format("%02x", b);
                hexString.append(hex);
            }

            // Return the lowercase hexadecimal string
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            // Handle the case if SHA-256 algorithm is not available
            Log.e("marshal_sec", "SHA-256 algorithm not available.", e);
            return null;
        }
    }

    /**
     * Whole seconds since the epoch, the unit in which killVpnIfExpired compares the reload
     * deadline.
     */
    public static long currentTimeSeconds() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * Throws ActivityNotFoundException, uncaught here, when no installed app handles the URL.
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        context.startActivity(intent);
    }

    public final void showAlertDialog(Context context, LinearLayout lin, String status, String h, String mess, LoginNavigator loginNavigator) {
        // Any exception, such as a view id missing from the layout, is swallowed, and then no
        // dialog is shown.
        try {
            // With a non-null lin, inflate attaches the layout to lin and returns lin itself, so
            // the lookups below search lin. With null, the new layout root is returned.
            View v = LayoutInflater.from(context).inflate(R.layout.alert_dialog, lin);
            androidx.appcompat.app.AlertDialog.Builder alertD = new androidx.appcompat.app.AlertDialog.Builder(context, R.style.myDialog);
            alertD.setView(v);
            Dialog dialog = alertD.create();
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }

            ImageView alertIcon = v.findViewById(R.id.alertDialog_icon);
            LinearLayout iconHolder = v.findViewById(R.id.iconHolder);
            Button closebtn = v.findViewById(R.id.alertDialog_closebtn);
            // Unlisted status values keep the layout defaults. "warning" and "success" turn off
            // back-press and outside-touch cancel, and "success" also hides the close button,
            // leaving no close control on screen.
            if (status.equals("error")) {
                alertIcon.setImageResource(R.drawable.error);
            } else if (status.equals("warning")) {
                dialog.setCancelable(false);
                alertIcon.setImageResource(R.drawable.outline_info_24);
            } else if (status.equals("success")) {
                alertIcon.setImageResource(R.drawable.done);
                closebtn.setBackgroundColor(context.getResources().getColor(R.color.green_close));
                closebtn.setVisibility(View.INVISIBLE);
                dialog.setCancelable(false);
            } else if (status.equals("message")) {
                alertIcon.setVisibility(View.INVISIBLE);
                iconHolder.setVisibility(View.INVISIBLE);
            }

            closebtn.setText(context.getString(R.string.alert_close_btn));

            TextView alertHeader = v.findViewById(R.id.alertdialog_head_msg);
            alertHeader.setText(h);
            if (status.equals("message")) {
                alertHeader.setVisibility(View.GONE);
            }

            TextView alertBody = v.findViewById(R.id.alertdialog_body_msg);
            alertBody.setText(mess);

            closebtn.setOnClickListener(v1 -> {
                dialog.dismiss();
            });

            // Every dismissal, by the close button or otherwise, reaches DismissListener with the
            // given navigator.
            dialog.setOnDismissListener(new DismissListener(loginNavigator));
            dialog.show();
        } catch (Exception ignored) {
        }

    }

    /**
     * Sets the process default Locale to Persian or English and pushes it into this context's
     * resources, so strings loaded from them afterwards use that language.
     */
    public static void setAppLanguage(Context context, Boolean isPersian) {
        Locale locale = new Locale(isPersian ? "fa" : "en");
        Locale.setDefault(locale);

        Configuration config = new Configuration();
        config.setLocale(locale);
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    /**
     * Reads the cached Services object, whose values are arrays carrying a type on their first
     * element, and stores first_service, available_services and available_services_key. For
     * example, {"A":[{"type":"s_1"}],"B":{}} stores A, {"A":"s_1"} and ["A"]. B is skipped because
     * its value is not an array.
     */
    public static void saveAvailableServices(androidx.appcompat.app.AppCompatActivity context, AppConfig appConfig) {
        try {
            JSONObject servicesData = AppConfig.getInstance(context).getServerDataCache()
                    .getJSONObject("Services");
            String toDefaultService = "";

            Iterator<String> keys = servicesData.keys();
            // LinkedHashMap keeps keys in the order keys() returned them, so the stored key array
            // and first_service follow that order.
            LinkedHashMap<String, String> availableServices = new LinkedHashMap<>();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    String type = ((JSONObject) servicesData.getJSONArray(key)
                            .get(ZERO)).getString("type");
                    if (toDefaultService.isEmpty())
                        toDefaultService = key;
                    availableServices.put(key, type);
                } catch (Exception ignored) {
                }
            }

            // first_service stays empty when no key yielded a type. Any failure while reading
            // Services skips all three writes.
            appConfig.configPrefs.edit().putString("first_service", toDefaultService).apply();

            SharedPreferences.Editor editor = appConfig.configPrefs.edit();
            editor.putString("available_services", new JSONObject(availableServices).toString());
            editor.putString("available_services_key", new JSONArray(availableServices.keySet()).toString());
            editor.apply();
        } catch (Exception ex) {
            // skip
        }
    }
}
