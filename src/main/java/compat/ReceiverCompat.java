package compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

/** The other version's screens register their receivers as the program does (ForegroundStarter from TIRAMISU on). */
public final class ReceiverCompat {
    public static void register(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ForegroundStarter.registerReceiver(context, receiver, filter);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }
}
