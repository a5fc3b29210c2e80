/*
 * Stand-in for libtun2socks.so, badvpn's tun2socks as ProxyVPNService runs it: "--pid PIDFILE
 * --sock-path PATH --tunfd N ..." It goes to the background, writes its pid, listens on the unix
 * socket PATH and takes the TUN descriptor that the service sends there (SCM_RIGHTS), keeping it
 * as the real one does. It moves no traffic; it stays until killed.
 */
#include "daemon.h"
#include <poll.h>
#include <sys/socket.h>
#include <sys/un.h>

int main(int argc, char **argv)
{
    const char *path = option(argc, argv, "--sock-path");
    struct sockaddr_un addr = {.sun_family = AF_UNIX};
    if (!path || strlen(path) >= sizeof addr.sun_path || !option(argc, argv, "--tunfd")) return 1;
    snprintf(addr.sun_path, sizeof addr.sun_path, "%s", path);
    daemonize();
    write_pid(option(argc, argv, "--pid"));
    int server = socket(AF_UNIX, SOCK_STREAM, 0);
    if (server < 0 || bind(server, (struct sockaddr *) &addr, sizeof addr) < 0 || listen(server, 1) < 0) return 1;
    int tun = -1;
    while (!owner_gone()) {
        struct pollfd ready = {.fd = server, .events = POLLIN};
        if (poll(&ready, 1, 1000) <= 0) continue;
        int client = accept(server, NULL, NULL);
        char byte;
        char control[CMSG_SPACE(sizeof(int))];
        struct iovec iov = {.iov_base = &byte, .iov_len = 1};
        struct msghdr msg = {.msg_iov = &iov, .msg_iovlen = 1, .msg_control = control, .msg_controllen = sizeof control};
        if (client >= 0 && recvmsg(client, &msg, 0) > 0) {
            struct cmsghdr *cmsg = CMSG_FIRSTHDR(&msg);
            if (cmsg && cmsg->cmsg_type == SCM_RIGHTS) {
                if (tun >= 0) close(tun);
                memcpy(&tun, CMSG_DATA(cmsg), sizeof tun);
            }
        }
        if (client >= 0) close(client);
    }
    return 0;
}
