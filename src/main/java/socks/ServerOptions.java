package socks;

import java.util.Vector;

/** The SOCKS server's options: the authentication methods it accepts, each with its handler (null: none). */
public final class ServerOptions {
    public final Vector<AuthHandler> methods = new Vector<>();
    public final Vector<Object> handlers = new Vector<>();
}
