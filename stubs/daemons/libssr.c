/*
 * Stand-in for libssr.so, the ShadowsocksR client (ss-local) that ProxyVPNService runs in
 * speedplus mode: "-u -c CONFIG -f PIDFILE [-L host:port]". It needs its config file, writes its
 * pid to PIDFILE as a daemon and stays until killed. It moves no traffic.
 */
#include "daemon.h"

int main(int argc, char **argv)
{
    const char *config = option(argc, argv, "-c");
    if (!config || access(config, R_OK) != 0) return 1;
    daemonize();
    write_pid(option(argc, argv, "-f"));
    live_until_killed();
}
