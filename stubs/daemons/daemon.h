/*
 * Shared by the stand-ins of ProxyVPNService's helper daemons (stubs/daemons/lib*.c, built by
 * build/prepare.sh into target/nativeLibraryDir, the app's nativeLibraryDir under the host).
 * They move no traffic: each reads what its command line and config give, writes its pid file
 * where they say, and stays alive until it is killed. It also ends when the app that started it
 * (TUNNELING_OWNER, set by the exec stand-in stubs/jni/tunneling.c) is gone.
 */
#include <errno.h>
#include <fcntl.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

/* The word after the option name on the command line, or NULL. */
static const char *option(int argc, char **argv, const char *name)
{
    for (int i = 1; i + 1 < argc; i++)
        if (strcmp(argv[i], name) == 0) return argv[i + 1];
    return NULL;
}

/* The value of "key = value" (quotes and ';' dropped) in the config file; 0 when absent. */
static int config_value(const char *path, const char *key, char *out, size_t size)
{
    FILE *f = path ? fopen(path, "r") : NULL;
    char line[1024];
    int found = 0;
    while (f && !found && fgets(line, sizeof line, f)) {
        char *p = line + strspn(line, " \t");
        size_t n = strlen(key);
        if (strncmp(p, key, n) != 0 || strchr(" \t=", p[n]) == NULL) continue;
        p = strchr(p + n, '=');
        if (!p) continue;
        p += 1 + strspn(p + 1, " \t\"");
        size_t len = strcspn(p, "\";\r\n");
        snprintf(out, size, "%.*s", (int) len, p);
        found = 1;
    }
    if (f) fclose(f);
    return found;
}

/* Goes to the background as a daemon does: the command that started it returns. */
static void daemonize(void)
{
    pid_t pid = fork();
    if (pid < 0) exit(1);
    if (pid > 0) _exit(0);
    int null = open("/dev/null", O_RDWR);
    dup2(null, 0);
    dup2(null, 1);
    dup2(null, 2);
}

static void write_pid(const char *path)
{
    FILE *f = path ? fopen(path, "w") : NULL;
    if (!f) exit(1);
    fprintf(f, "%d\n", (int) getpid());
    fclose(f);
}

/* Returns when the app that started the daemon is gone. */
static int owner_gone(void)
{
    const char *owner = getenv("TUNNELING_OWNER");
    return owner && kill(atoi(owner), 0) < 0 && errno == ESRCH;
}

static void live_until_killed(void)
{
    while (!owner_gone()) sleep(1);
    exit(0);
}
