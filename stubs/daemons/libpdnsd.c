/*
 * Stand-in for libpdnsd.so, the pdnsd DNS proxy that ProxyVPNService runs in both modes:
 * "libpdnsd.so -c CONFIG". With the config's "daemon = on" it goes to the background; it writes
 * its pid where "pid_file" says and stays until killed. It answers no queries.
 */
#include "daemon.h"

int main(int argc, char **argv)
{
    const char *config = option(argc, argv, "-c");
    char pid[1024], daemon[8];
    if (!config_value(config, "pid_file", pid, sizeof pid)) return 1;
    if (config_value(config, "daemon", daemon, sizeof daemon) && strcmp(daemon, "on") == 0) daemonize();
    write_pid(pid);
    live_until_killed();
}
