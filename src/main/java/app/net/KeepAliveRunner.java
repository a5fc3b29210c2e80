package app.net;

import android.content.Context;

import androidx.appcompat.widget.j_2;

import app.openconnect.core.KeepAlive;

public final class KeepAliveRunner implements Runnable {
    public final j_2 holder;
    public final boolean immediate;

    public KeepAliveRunner(j_2 holder, boolean immediate) {
        this.immediate = immediate;
        this.holder = holder;
    }

    @Override // java.lang.Runnable
    public final void run() {
        KeepAlive keepAlive = (KeepAlive) this.holder.g;

        KeepAlive.schedule(keepAlive, (Context) this.holder.f, this.immediate ? keepAlive.interval : keepAlive.interval / 2);
        Object obj = this.holder.g;
        OpenVpnReceiver openVpnReceiver = ((KeepAlive) obj).receiver;
        if (openVpnReceiver != null) {
            openVpnReceiver.active = false;
            openVpnReceiver.update();
        }
        ((KeepAlive) obj).lock.release();

    }
}
