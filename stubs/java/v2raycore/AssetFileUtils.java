// Stand-in for the V2Ray Android library's utilities (dev.dev7.lib.v2ray.utils.Utilities) under the
// name the app uses: the current config object, the core's asset folder and copying assets there.
package v2raycore;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import v2rayconfig.V2rayOptions;

public final class AssetFileUtils {
    public static final V2rayOptions options = new V2rayOptions();

    private AssetFileUtils() {
    }

    /** Folder where the core looks for geoip.dat and geosite.dat. */
    public static String getUserAssetPath(Context context) {
        File extDir = context.getExternalFilesDir("assets");
        if (extDir == null) {
            return context.getDir("assets", 0).getAbsolutePath();
        }
        if (!extDir.exists()) {
            extDir.mkdirs();
        }
        return extDir.getAbsolutePath();
    }

    public static void copyFile(File target, InputStream in) throws IOException {
        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
    }
}
