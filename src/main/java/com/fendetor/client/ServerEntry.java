package com.fendetor.client;

/**
 * One row of the server list: the server's name, its flag code (the asset flags/CODE.png) and the
 * address or profile URL used to connect. The list's CDN host and TLS fingerprint are passed in
 * too but not kept: nothing reads them.
 */
public final class ServerEntry {
    public final String name;
    public final String flagCode;
    public final String address;

    public ServerEntry(String name, String flagCode, String cdn, String address, String fingerPrint) {
        this.name = name;
        this.flagCode = flagCode;
        this.address = address;
    }

    @Override
    public String toString() {
        return name;
    }
}
