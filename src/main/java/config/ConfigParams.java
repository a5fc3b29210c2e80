package config;

import android.content.Context;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tunnel settings of a Map protocol config, as the server sends them: one "MA-Name: value"
 * header a line (MA-Address, MA-Netmask, MA-MTU; the MA-DNS lines are read by the service).
 * A header the config lacks stays null.
 */
public final class ConfigParams {
    public final String address;
    public final String netmask;
    public final String mtu;

    public ConfigParams(Context context, String config) {
        this.address = header(config, "MA-Address");
        this.netmask = header(config, "MA-Netmask");
        this.mtu = header(config, "MA-MTU");
    }

    /** The value of the first header of that name, or null. */
    public static String header(String config, String name) {
        Matcher matcher = Pattern.compile("(?m)^" + Pattern.quote(name) + ":\\s*(\\S+)").matcher(config);
        return matcher.find() ? matcher.group(1) : null;
    }
}
