/*
 * Stand-in for the part of Android's libcore that VpnService.Builder's address methods call
 * (InetAddress.parseNumericAddress, which the JVM lacks): under Robolectric the numeric address is
 * parsed with the JVM's InetAddress and handed to the builder's InetAddress form.
 */
package host;

import android.net.VpnService;

import java.net.InetAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class VpnBuilderShadow {
    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws Exception {
        return builder.addAddress(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws Exception {
        return builder.addRoute(InetAddress.getByName(address), prefixLength);
    }
}
