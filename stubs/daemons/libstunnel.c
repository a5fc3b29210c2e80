/*
 * Stand-in for libstunnel.so, stunnel as a TLS client, that ProxyVPNService runs in stunnel mode:
 * "libstunnel.so CONFIG". It writes its pid where the config's "pid = PATH" says, as a daemon,
 * and stays until killed. It moves no traffic.
 */
#include "daemon.h"

int main(int argc, char **argv)
{
    char pid[1024];
    if (argc < 2 || !config_value(argv[1], "pid", pid, sizeof pid)) return 1;
    daemonize();
    write_pid(pid);
    live_until_killed();
}
