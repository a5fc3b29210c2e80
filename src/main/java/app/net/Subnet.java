/*
 * Parses IPv4 "address/prefix" text, where the prefix is either a bit count or a dotted netmask,
 * and stores it as an address plus prefixLength. Only the single-string constructor clamps invalid
 * prefixes to 32 and clears host bits through applyMask; the other constructors store their values
 * unmasked. toString renders address/prefix whatever the mode.
 */
package app.net;

import java.util.Locale;

public final class Subnet {
    public final int mode;
    public int prefixLength;
    public String address;

    public Subnet(String ip) {
        final int subnetMode = 0;
        mode = subnetMode;
        String[] split = ip.split("/");
        address = split[0];
        if (split[1].matches("^[0-9]+$")) {
            prefixLength = Integer.parseInt(split[1]);
        } else {
            prefixLength = maskToPrefixLength(split[1]);
        }
        // Out-of-range counts such as /40 fall back to 32, a single host.
        if (prefixLength < 0 || prefixLength > 32) {
            prefixLength = 32;
        }
        applyMask();
    }

    public Subnet(String ip, int prefix) {
        mode = 1;
        prefixLength = prefix;
        address = ip;
    }
    /**
     * Mode 1 repeats the netmask conversion inline; any other mode calls maskToPrefixLength, so
     * both give the same prefix for the same mask.
     */
    public Subnet(String ip, String prefixStr, int prefixModeStatic) {
        mode = prefixModeStatic;
        if (prefixModeStatic != 1) {
            address = ip;
            prefixLength = maskToPrefixLength(prefixStr);
        } else {
            address = ip;
            long v = ipToLongAlt(prefixStr) + 4294967296L;
            int bits = 0;
            while ((v & 1L) == 0L) {
                v >>= 1;
                bits++;
            }
            long expected = 8589934591L >> bits;
            prefixLength = (v == expected) ? (32 - bits) : 32;
        }
    }

    public static int maskToPrefixLength(String mask) {
        // Drops the trailing zero bits; a valid netmask leaves only ones (plus the added bit 32).
        long ipToLong = ipToLong(mask) + 4294967296L;
        int i = 0;
        while ((ipToLong & 1) == 0) {
            ipToLong >>= 1;
            i++;
        }
        if (ipToLong != 8589934591L >> i) {
            return 32;
        }
        return 32 - i;
    }

    public static long ipToLong(String ip) {
        String[] split = ip.split("\\.");
        // Only the first octet is parsed as a long, so its shift by 24 stays positive; octet
        // values are not range-checked.
        return (Long.parseLong(split[0]) << 24) + (Integer.parseInt(split[1]) << 16) + (Integer.parseInt(split[2]) << 8) + Integer.parseInt(split[3]);
    }

    public static long ipToLongAlt(String ip) {
        String[] split = ip.split("\\.");
        return (Long.parseLong(split[0]) << 24) + (Integer.parseInt(split[1]) << 16) + (Integer.parseInt(split[2]) << 8) + Integer.parseInt(split[3]);
    }

    public final boolean applyMask() {
        switch (mode) {
            case 0: {
                long net = ipToLong(address);
                int bitMask = 32 - prefixLength;
                long netMasked = (net & 0xFFFFFFFFL << bitMask);
                if (netMasked != net) {
                    // Masking with ~0xFFFFFF keeps bit 24 and up, which for a 32-bit value is just
                    // the top octet.
                    address = String.format(Locale.US, "%d.%d.%d.%d",
                            (netMasked & ~0xFFFFFFL) >> 24,
                            (netMasked & 0xFF0000L) >> 16,
                            (netMasked & 0xFF00L) >> 8,
                            (netMasked & 0xFFL));
                    // True only when masking changed the address.
                    return true;
                }
                return false;
            }
            default: {
                long net = ipToLongAlt(address);
                int bitMask = 32 - prefixLength;
                long netMasked = (net & 0xFFFFFFFFL << bitMask);
                if (netMasked != net) {
                    address = String.format(Locale.US, "%d.%d.%d.%d",
                            (netMasked & ~0xFFFFFFL) >> 24,
                            (netMasked & 0xFF0000L) >> 16,
                            (netMasked & 0xFF00L) >> 8,
                            (netMasked & 0xFFL));
                    return true;
                }
                return false;
            }
        }
    }

    @Override
    public String toString() {
        switch (mode) {
            case 0:
                return String.format(Locale.ENGLISH, "%s/%d", this.address, this.prefixLength);
            default:
                return String.format(Locale.ENGLISH, "%s/%d", this.address, this.prefixLength);
        }
    }
}
