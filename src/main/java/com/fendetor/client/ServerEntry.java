package com.fendetor.client;

/**
 * One row of the server list: the server's name, its flag code (the asset flags/CODE.png), its
 * CDN host, the address or profile URL used to connect, and the TLS fingerprint.
 */
public final class ServerEntry {
    public final String name;
    public final String flagCode;
    public final String cdn;
    public final String address;
    public final String fingerPrint;

    public ServerEntry(String name, String flagCode, String cdn, String address, String fingerPrint) {
        this.name = name;
        this.flagCode = flagCode;
        this.cdn = cdn;
        this.address = address;
        this.fingerPrint = fingerPrint;
    }

    @Override
    public String toString() {
        return name;
    }
}
