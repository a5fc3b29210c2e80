package com.fendetor.client.updater;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import app.download.DownloadTask;
import app.util.DispatchHandler;

import com.fendetor.client.AppConfig;
import com.fendetor.client.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * In-app update screen: downloads the new APK from updateSource (AppConfig.updateLink) with a
 * progress bar (DownloadTask), checks the file against the SHA-256 saved as "update_file_hash" by
 * the status request, and hands the file to the package installer. Errors are shown in errorView;
 * a tap on it downloads again.
 */
public class UpdateActivity extends AppCompatActivity {
    public static final String UPDATE_FILE_NAME = "update.apk";

    public String updateSource;
    public File updateFile;
    public LinearLayout progressView;
    public ProgressBar progressBar;
    public TextView progressText;
    public TextView errorView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateSource = AppConfig.updateLink;
        updateFile = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), UPDATE_FILE_NAME);
        setContentView(buildContentView());
        startDownload();
    }

    public View buildContentView() {
        int padding = dpToPx(24);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(padding, padding, padding, padding);

        progressView = new LinearLayout(this);
        progressView.setOrientation(LinearLayout.VERTICAL);
        progressView.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView title = new TextView(this);
        title.setText("Downloading update...");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        progressView.addView(title);
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        progressView.addView(progressBar);
        progressText = new TextView(this);
        progressText.setText("0%");
        progressView.addView(progressText);
        root.addView(progressView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        errorView = new TextView(this);
        errorView.setTextColor(Color.RED);
        errorView.setGravity(Gravity.CENTER);
        errorView.setVisibility(View.GONE);
        errorView.setOnClickListener(v -> startDownload());
        root.addView(errorView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    /**
     * Downloads updateSource into updateFile; when it is done DownloadTask calls startUpdate
     * (TaskRunnable 21).
     */
    public void startDownload() {
        errorView.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        progressText.setText("0%");
        if (updateSource == null || updateSource.isEmpty()) {
            showError("No update address");
            return;
        }
        updateFile.delete();
        new DownloadTask(new DispatchHandler(11, this)).execute((Object[]) new String[]{updateSource, updateFile.getPath()});
    }

    /**
     * Installs the downloaded update: the file must exist and match the saved hash, otherwise
     * the error is shown (after the caller has switched the views) and the file is removed.
     */
    public static void startUpdate(UpdateActivity activity, String source) {
        File file = activity.updateFile;
        String error = null;
        if (file == null || !file.exists() || file.length() == 0) {
            error = "Update file download failed";
        } else {
            String expected = AppConfig.getInstance(activity).configPrefs.getString("update_file_hash", "");
            String actual = fileHash(file);
            if (expected.isEmpty() || actual == null || !expected.trim().equalsIgnoreCase(actual)) {
                Log.e("Marshal_updateActivity", "hash mismatch for " + source + ": " + actual + " != " + expected);
                error = "The downloaded file is damaged (hash mismatch)";
                file.delete();
            }
        }
        if (error != null) {
            final String message = error;
            // Posted, so that it runs after the caller has switched back to the progress view.
            activity.errorView.post(() -> activity.showError(message));
            return;
        }
        activity.installUpdate(file);
    }

    public void installUpdate(File file) {
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    public void showError(String message) {
        progressView.setVisibility(View.GONE);
        errorView.setText(getString(R.string.alert_head_error) + ": " + message);
        errorView.setVisibility(View.VISIBLE);
    }

    /** The SHA-256 of the file in hex, as the account server sends it; null if it cannot be read. */
    public static String fileHash(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                sb.append(String.format(Locale.ROOT, "%02x", b));
            }
            return sb.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            Log.e("Marshal_updateActivity", "hash failed", e);
            return null;
        }
    }

    public int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
