// Stand-in for ics-openvpn's VpnStatus.ByteCountListener under the name the app uses: the bytes
// since the last report (down, up) and the totals of the connection (down, up).
package vpncore;

public interface TrafficListener {
    void onTrafficUpdate(long downBytes, long upBytes, long totalDownBytes, long totalUpBytes);
}
