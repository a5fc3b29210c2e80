// Stand-in for ics-openvpn's de.blinkt.openvpn.VpnProfile (the library cannot be had here): one
// OpenVPN profile (name, id, credentials, remote servers, the config's ifconfig and DNS, apps left
// out).
package de.blinkt.openvpn;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;

public class VpnProfile implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The profile's name. */
    public String model;
    public UUID uuid;
    public String username = "";
    public String password = "";
    public boolean imported;
    /** Remote servers in order: "host port proto". */
    public ArrayList<String> remotes = new ArrayList<>();
    /** "ifconfig" address and netmask from the config, when it has one. */
    public String ifconfigAddress;
    public String ifconfigNetmask;
    public ArrayList<String> dnsServers = new ArrayList<>();
    public HashSet<String> disallowedApps = new HashSet<>();

    public VpnProfile(String name) {
        this.model = name;
        this.uuid = UUID.randomUUID();
    }

    public String getName() {
        return model;
    }
}
