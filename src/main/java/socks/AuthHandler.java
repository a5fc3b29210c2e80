package socks;

/** A SOCKS5 authentication method of the app's SOCKS server; init() makes it "no authentication required" (0x00). */
public final class AuthHandler {
    public int method = 0xFF;

    public void init() {
        method = 0x00;
    }
}
