/*
 * Covers the update flow: the update dialog opens the download link outside the app, and
 * UpdateActivity downloads the file, checks its hash and hands it to the installer.
 * installerOpened scans the intents the app has opened for one with the APK MIME type.
 * failedUpdate sets a link and an expected hash, waits for the error view, and asserts that
 * nothing reached the installer.
 */
package com.fendetor.client;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.fendetor.client.updater.UpdateActivity;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class UpdateTest extends Host {
    static final String APK = "application/vnd.android.package-archive";

    UpdateActivity openUpdateScreen() throws Exception {
        return (UpdateActivity) start(new Intent(RuntimeEnvironment.getApplication(), UpdateActivity.class));
    }

    boolean installerOpened() {
        return opened.stream().anyMatch(i -> APK.equals(i.getType()));
    }

    @Test
    public void theUpdateScreenDownloadsAndChecksTheFileAndHandsItToTheInstaller() throws Exception {
        storeAccount("outdated", "outdated-pass");
        launch();
        waitForDialog();
        // The update dialog opens the update link outside the app.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(300);
        // The first opened intent carries the link from the dialog.
        assertEquals(server.baseUrl() + "/files/update.apk", opened.get(0).getDataString());
        UpdateActivity screen = openUpdateScreen();
        runUntil(this::installerOpened, 10000);
        assertTrue(installerOpened());
        // A finished download leaves the progress bar at 100 and the error view hidden.
        assertEquals(100, screen.progressBar.getProgress());
        assertEquals(View.GONE, screen.errorView.getVisibility());
    }

    UpdateActivity failedUpdate(String link, String hash) throws Exception {
        // The link is a static field, so it is set directly; the expected hash goes into
        // configPrefs under update_file_hash.
        AppConfig.updateLink = link;
        AppConfig.getInstance(RuntimeEnvironment.getApplication()).configPrefs.edit().putString("update_file_hash", hash).commit();
        UpdateActivity screen = openUpdateScreen();
        runUntil(() -> screen.errorView.getVisibility() == View.VISIBLE, 10000);
        // A failed update hides the progress view and never reaches the installer.
        assertTrue(!installerOpened() && screen.progressView.getVisibility() == View.GONE);
        return screen;
    }

    @Test
    public void aFileWithAnotherHashIsRefused() throws Exception {
        // The real file is served but the expected hash differs, so the file is refused and
        // deleted.
        UpdateActivity screen = failedUpdate(server.baseUrl() + "/files/update.apk", "0123456789abcdef0123456789abcdef");
        assertTrue(screen.errorView.getText().toString().contains("hash mismatch"));
        assertTrue(!screen.updateFile.exists());
    }

    @Test
    public void aFailedDownloadShowsTheError() throws Exception {
        // Nothing listens on port 1 of localhost, so the download fails before any hash check.
        UpdateActivity screen = failedUpdate("http://127.0.0.1:1/files/update.apk", "");
        assertTrue(screen.errorView.getText().toString().contains("download failed"));
    }
}
