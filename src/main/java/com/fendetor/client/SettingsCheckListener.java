/*
 * Applies one settings switch, chosen by index, when it is toggled. Index 0 sets the night mode
 * and saves it. Index 1 saves the Persian-language flag in both preference stores, applies the
 * language and recreates the activity. Index 2 saves auto-connect, then starts the checker or
 * interrupts the shared thread. Any other index saves the kill-switch flag and opens the system
 * VPN settings.
 */
package com.fendetor.client;

import android.content.Intent;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatDelegate;

public final class SettingsCheckListener implements CompoundButton.OnCheckedChangeListener {
    /**
     * This is 0 to 2 for the specific switches; any other value means the kill switch.
     */
    public final int index;
    public final MainActivity mainActivity;

    public SettingsCheckListener(MainActivity mainActivity, int i) {
        this.index = i;
        this.mainActivity = mainActivity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        final MainActivity mainActivity = this.mainActivity;
        switch (this.index) {
            case 0:
                AppCompatDelegate.setDefaultNightMode(isChecked ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
                mainActivity.appConfig.configPrefs.edit().putBoolean("night_mode", isChecked).apply();
                mainActivity.appConfig.configPrefs.edit().putBoolean("night_mode", isChecked).apply();
                return;
            case 1:
                mainActivity.appConfig.prefs.edit().putBoolean("language_fa", isChecked).apply();
                mainActivity.appConfig.configPrefs.edit().putBoolean("locale_fa", isChecked).apply();
                Utils.setAppLanguage(mainActivity, isChecked);
                // recreate rebuilds the activity so its views load text in the newly set language.
                mainActivity.recreate();
                return;
            case 2:
                mainActivity.appConfig.configPrefs.edit().putBoolean("auto_connect", isChecked).apply();
                mainActivity.appConfig.prefs.edit().putBoolean("config_auto_connect", isChecked).apply();
                // Turning it on marks the user as in the main screen, but starts the checker only
                // when appConfig.isStart() is true.
                if (isChecked) {
                    mainActivity.appConfig.setUserInMain(true);
                    if (mainActivity.appConfig.isStart()) {
                        mainActivity.startAutoConnectChecker();
                        return;
                    }
                    return;
                }
                // Turning it off interrupts the shared static thread and clears the reference, so
                // the same thread is not interrupted a second time.
                Thread autoConnectThread = AppConfig.autoConnectThread;
                if (autoConnectThread != null) {
                    autoConnectThread.interrupt();
                    AppConfig.autoConnectThread = null;
                    return;
                }
                return;
            default:
                mainActivity.appConfig.configPrefs.edit().putBoolean("kill_switch", isChecked).apply();
                mainActivity.appConfig.prefs.edit().putBoolean("config_kill_switch", isChecked).apply();
                // This opens Android's system VPN settings, where the always-on and
                // block-without-VPN options live.
                mainActivity.startActivity(new Intent("android.settings.VPN_SETTINGS"));
                return;
        }
    }
}
