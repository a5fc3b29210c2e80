/*
 * Stand-in for the device's VPN interface: Robolectric's VpnService.Builder cannot establish a TUN
 * (that needs the system's VPN manager and Android's address parser), so the host registers this
 * shadow. It keeps the settings the engines give (addresses, DNS servers, left-out apps, MTU;
 * routes are taken and not kept) and establish() opens a FIFO in a temporary folder read-write: a
 * real descriptor that the engines poll, read and write like a TUN with no traffic; the device's VPN
 * network is up while the newest one is open. Without the user's VPN consent it gives null, as Android. {@link #last} holds the settings of the
 * last interface established.
 */
package host;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    public static ShadowVpnBuilder last;

    public final List<String> addresses = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> disallowedApps = new ArrayList<>();
    public int mtu;

    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws Exception {
        addresses.add(InetAddress.getByName(address).getHostAddress() + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws Exception {
        dnsServers.add(InetAddress.getByName(address).getHostAddress());
        return builder;
    }

    /** As Android's: an app that is not installed throws NameNotFoundException. */
    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        disallowedApps.add(packageName);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        // as Android: no interface without the user's VPN consent
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null;
        mtu = ReflectionHelpers.getField(ReflectionHelpers.getField(builder, "mConfig"), "mtu");
        ShadowVpnBuilder opened = last = this;
        File fifo = new File(Files.createTempDirectory("tun").toFile(), "tun0");
        new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor();
        // an interface replaced by a newer one leaves the VPN network up
        ParcelFileDescriptor tun = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_WRITE,
                new Handler(Looper.getMainLooper()), closed -> { if (last == opened) Host.vpnNetwork(false); });
        Host.vpnNetwork(true);
        return tun;
    }
}
