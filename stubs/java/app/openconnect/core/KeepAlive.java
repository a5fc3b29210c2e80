// Stand-in for ics-openconnect's app.openconnect.core.KeepAlive (the OpenConnect engine cannot be
// had here): while connected, an alarm ("app.openconnect.KEEPALIVE_ALARM") fires every interval
// seconds; each time a DNS query is sent to the tunnel's DNS server under a wake lock, and the
// next alarm comes after the full interval when it was answered, after half of it when not.
package app.openconnect.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import com.fendetor.client.UiThreadTask;

import app.net.KeepAliveRunner;
import app.net.OpenVpnReceiver;

public class KeepAlive extends BroadcastReceiver {
    public static final String ACTION_KEEPALIVE_ALARM = "app.openconnect.KEEPALIVE_ALARM";

    /** Seconds between keepalives. */
    public final int interval;
    public final String ip;
    public final OpenVpnReceiver receiver;
    public PowerManager.WakeLock lock;

    public KeepAlive(int interval, String ip, OpenVpnReceiver receiver) {
        this.interval = interval;
        this.ip = ip;
        this.receiver = receiver;
    }

    /** Sets the next alarm delaySecs from now. */
    public static void schedule(KeepAlive keepAlive, Context context, int delaySecs) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delaySecs * 1000L,
                alarmIntent(context));
    }

    /** Starts the keepalives. */
    public void b(Context context) {
        schedule(this, context, interval);
    }

    public void stop(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent(context));
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        lock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "openconnect:KeepAlive");
        lock.acquire(60_000L);
        // the app's KeepAliveRunner sets the next alarm and releases the lock
        new Thread(() -> new KeepAliveRunner(new UiThreadTask(context, 0, KeepAlive.this), query()).run()).start();
    }

    /** One DNS query (A record of "example.com") to ip:53; true when an answer came back. */
    private boolean query() {
        byte[] request = {
                0x12, 0x34, 0x01, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x07, 'e', 'x', 'a', 'm', 'p', 'l', 'e', 0x03, 'c', 'o', 'm', 0x00,
                0x00, 0x01, 0x00, 0x01 };
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(5000);
            socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(ip), 53));
            byte[] answer = new byte[512];
            socket.receive(new DatagramPacket(answer, answer.length));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static PendingIntent alarmIntent(Context context) {
        Intent intent = new Intent(ACTION_KEEPALIVE_ALARM);
        intent.setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
