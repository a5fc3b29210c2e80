/*
 * Downloads a URL to a local file on a background thread and reports percentage progress to an
 * UpdateActivity reached through the DispatchHandler's target. The request carries basic-auth
 * credentials and one extra header, all built from entries of AppConfig.keyList. doInBackground
 * expects a String array of URL then output path, and returns the path on success or null when the
 * body is missing or an IOException occurs. onProgressUpdate writes each percentage to the
 * activity's text and bar. onPostExecute either posts a TaskRunnable with code 21 one second later
 * or shows an error on the activity.
 */
package app.download;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import app.runnable.TaskRunnable;

import com.fendetor.client.ActionCallback;
import com.fendetor.client.AppConfig;
import com.fendetor.client.Utils;
import com.fendetor.client.updater.UpdateActivity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import okio.BufferedSource;

import app.util.DispatchHandler;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

public final class DownloadTask extends AsyncTask {
    /**
     * Typed as ActionCallback, but every use casts it back to DispatchHandler, so those casts rely
     * on the constructor's argument type.
     */
    public final ActionCallback host;

    public DownloadTask(DispatchHandler dispatchHandler) {
        this.host = dispatchHandler;
    }

    @Override
    public final Object doInBackground(Object[] params) {
        String[] args = (String[]) params;
        String url = args[0];
        String outputPath = args[1];
        OkHttpClient httpClient = new OkHttpClient();
        ArrayList keyList = AppConfig.keyList;
        // Entries 3 and 4 feed the basic credentials, entry 0 names the header carrying them, and
        // entries 1 and 2 give a second header's name and value, so the list must hold at least
        // five entries.
        String firstPart = (String) keyList.get(3);
        String secondPart = (String) keyList.get(4);
        String headerValue = Credentials.basic(Utils.decryptAes(firstPart), Utils.decryptAes(secondPart));
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        requestBuilder.header(Utils.decryptAes((String) keyList.get(0)), headerValue);
        requestBuilder.header(Utils.decryptAes((String) keyList.get(1)), Utils.decryptAes((String) keyList.get(2)));
        Request request = requestBuilder.build();
        try {
            ResponseBody responseBase = httpClient.newCall(request).execute().body();
            if (responseBase != null) {
                BufferedSource source = responseBase.source();
                // OkHttp reports -1 when the length is unknown; the check below then skips
                // progress updates while the file is still written.
                long totalLength = responseBase.contentLength();
                byte[] buffer = new byte[4096];
                FileOutputStream fileOutputStream = new FileOutputStream(outputPath);
                long downloaded = 0;
                while (true) {
                    int read = source.read(buffer);
                    if (read != -1) {
                        fileOutputStream.write(buffer, 0, read);
                        downloaded += read;
                        if (totalLength > 0) {
                            // Multiplying by 100 before dividing keeps precision in long
                            // arithmetic: 2048 of 8192 bytes gives 204800 / 8192 = 25.
                            publishProgress(new Integer[]{Integer.valueOf((int) ((100 * downloaded) / totalLength))});
                        }
                    } else {
                        // At end of stream the file is flushed and closed before the path is
                        // returned, and that non-null result is what onPostExecute treats as
                        // success.
                        fileOutputStream.flush();
                        fileOutputStream.close();
                        source.close();
                        return outputPath;
                    }
                }
            }
        } catch (IOException e) {
            Log.e("DownloadTask", "Error downloading file: " + e.getMessage());
        }
        // Also reached when the response has no body, which is not logged.
        return null;
    }

    @Override
    public final void onPostExecute(Object result) {
        String path = (String) result;
        super.onPostExecute(path);
        final DispatchHandler dispatchHandler = (DispatchHandler) this.host;
        if (path != null) {
            // A Handler built without a Looper binds to the calling thread; onPostExecute runs on
            // the main thread, so the runnable runs there after one second.
            new Handler().postDelayed(new TaskRunnable(21, dispatchHandler), 1000L);
        } else {
            Log.e("Marshal_updateActivity", "File download failed");
            ((UpdateActivity) dispatchHandler.target).showError("Update file download failed");
        }
    }

    @Override
    public final void onProgressUpdate(Object[] values) {
        Integer[] progress = (Integer[]) values;
        super.onProgressUpdate(progress);
        // A value from 0 to 100 computed in doInBackground.
        int intValue = progress[0].intValue();
        DispatchHandler dispatchHandler = (DispatchHandler) this.host;
        ((UpdateActivity) dispatchHandler.target).progressText.setText(intValue + "%");
        ((UpdateActivity) dispatchHandler.target).progressBar.setProgress(intValue);
    }
}
