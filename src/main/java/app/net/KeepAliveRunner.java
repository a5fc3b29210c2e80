/*
 * Reschedules the KeepAlive held in holder.value on the holder's owner Context, then marks its
 * receiver inactive, updates it, and releases the KeepAlive's lock last.
 */
package app.net;

import android.content.Context;

import com.fendetor.client.UiThreadTask;

import app.openconnect.core.KeepAlive;

public final class KeepAliveRunner implements Runnable {
    public final UiThreadTask holder;
    public final boolean immediate;

    public KeepAliveRunner(UiThreadTask holder, boolean immediate) {
        this.immediate = immediate;
        this.holder = holder;
    }

    @Override // java.lang.Runnable
    public final void run() {
        KeepAlive keepAlive = (KeepAlive) this.holder.value;

        // With immediate set the full interval is used; otherwise half of it, so an interval of 60
        // becomes 30.
        KeepAlive.schedule(keepAlive, (Context) this.holder.owner, this.immediate ? keepAlive.interval : keepAlive.interval / 2);
        Object obj = this.holder.value;
        OpenVpnReceiver openVpnReceiver = ((KeepAlive) obj).receiver;
        if (openVpnReceiver != null) {
            openVpnReceiver.active = false;
            openVpnReceiver.update();
        }
        ((KeepAlive) obj).lock.release();

    }
}
