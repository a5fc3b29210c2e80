package service;

import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.CountDownTimer;
import android.os.Process;

import com.fendetor.client.mapproto.MapVpnService;

/**
 * Runs for as long as MapVpnService keeps it (the service cancels it on stop). Each second of a
 * connected session it sends the traffic since the last tick as a "traffic_statics" event on the
 * "marshvpn_broadcast" channel (UPLOAD_TRAFFIC, DOWNLOAD_TRAFFIC, in bytes, from the app's own
 * network counters, which carry the tunnel's session).
 */
public final class KeepAliveTimer extends CountDownTimer {
    public final Context context;
    public final MapVpnService service;
    public long lastTx = -1L;
    public long lastRx = -1L;

    public KeepAliveTimer(Context context, MapVpnService service) {
        super(Long.MAX_VALUE, 1000L);
        this.context = context;
        this.service = service;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        int uid = Process.myUid();
        long tx = TrafficStats.getUidTxBytes(uid);
        long rx = TrafficStats.getUidRxBytes(uid);
        if (tx == TrafficStats.UNSUPPORTED || rx == TrafficStats.UNSUPPORTED) {
            return;
        }
        if (service.connected && lastTx >= 0L && lastRx >= 0L) {
            Intent intent = new Intent("marshvpn_broadcast");
            intent.setPackage(context.getPackageName());
            intent.putExtra("type", "traffic_statics");
            intent.putExtra("UPLOAD_TRAFFIC", String.valueOf(Math.max(0L, tx - lastTx)));
            intent.putExtra("DOWNLOAD_TRAFFIC", String.valueOf(Math.max(0L, rx - lastRx)));
            context.sendBroadcast(intent);
        }
        lastTx = tx;
        lastRx = rx;
    }

    @Override
    public void onFinish() {
    }
}
