/*
 * Stand-in for libsoh.so, the SOCKS-to-HTTP helper that ProxyVPNService runs through
 * proxy.JsocksNative in stunnel mode: "libsoh.so -c CONFIG" (JSON: a SOCKS listener and the HTTP
 * proxy it forwards to). It needs its config file and runs in the foreground until it is killed
 * or the app that holds its standard input is gone. It moves no traffic.
 */
#include "daemon.h"

int main(int argc, char **argv)
{
    const char *config = option(argc, argv, "-c");
    if (!config || access(config, R_OK) != 0) return 1;
    printf("soh: serving with %s\n", config);
    fflush(stdout);
    char buffer[256];
    while (read(0, buffer, sizeof buffer) > 0) {
    }
    return 0;
}
