// Stand-in for ics-openvpn's de.blinkt.openvpn.core.NetworkSpace, which cannot be had here. Only
// its IpAddress entry is given: a network (address and prefix length) that is included in or
// excluded from the VPN routes, with the members app.util.DispatchHandler's route-list methods
// (collectByFlag, buildSpanningTree) use.
package de.blinkt.openvpn.core;

import java.math.BigInteger;

public class NetworkSpace {

    public static class IpAddress implements Comparable<IpAddress> {
        public final BigInteger netAddress;
        public final int networkMask;
        public final boolean included;
        public final boolean isV4;

        public IpAddress(BigInteger netAddress, int networkMask, boolean included, boolean isV4) {
            this.netAddress = netAddress;
            this.networkMask = networkMask;
            this.included = included;
            this.isV4 = isV4;
        }

        private int hostBits() {
            return (isV4 ? 32 : 128) - networkMask;
        }

        /** The network's first address: the address with its host bits cleared. */
        public BigInteger getFirstAddress() {
            return netAddress.shiftRight(hostBits()).shiftLeft(hostBits());
        }

        /** The network's last address: the first address with all host bits set. */
        public BigInteger getLastAddress() {
            return getFirstAddress().or(BigInteger.ONE.shiftLeft(hostBits()).subtract(BigInteger.ONE));
        }

        /** Splits the network into its lower and upper half, each one bit longer in prefix. */
        public IpAddress[] split() {
            if (hostBits() <= 0) {
                throw new IllegalStateException("a single address cannot be split");
            }
            IpAddress lower = new IpAddress(getFirstAddress(), networkMask + 1, included, isV4);
            IpAddress upper = new IpAddress(lower.getLastAddress().add(BigInteger.ONE), networkMask + 1, included, isV4);
            return new IpAddress[]{lower, upper};
        }

        /** Orders by first address; at the same start the smaller network (longer prefix) comes first. */
        @Override
        public int compareTo(IpAddress another) {
            int comp = getFirstAddress().compareTo(another.getFirstAddress());
            if (comp != 0) {
                return comp;
            }
            return Integer.compare(another.networkMask, networkMask);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof IpAddress)) {
                return false;
            }
            IpAddress other = (IpAddress) o;
            return networkMask == other.networkMask && included == other.included
                    && isV4 == other.isV4 && getFirstAddress().equals(other.getFirstAddress());
        }

        @Override
        public int hashCode() {
            return getFirstAddress().hashCode() * 31 + networkMask;
        }
    }
}
