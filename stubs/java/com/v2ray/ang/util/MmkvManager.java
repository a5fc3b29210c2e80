// Stand-in for the other version's v2rayNG fork's com.v2ray.ang.util.MmkvManager (v2rayNG cannot
// be had here): whether its V2Ray tunnel was reported up (kept for this process).
package com.v2ray.ang.util;

public final class MmkvManager {
    public static final MmkvManager INSTANCE = new MmkvManager();
    private volatile boolean state;

    public boolean getState() {
        return state;
    }

    public void setState(boolean state) {
        this.state = state;
    }
}
