// Stand-in for ics-openvpn's de.blinkt.openvpn.core.ConfigParser: reads an OpenVPN config
// (options one a line, "#" and ";" comments, <tag> blocks) and turns it into a profile. Only the
// options the OpenVPNService stand-in uses are taken over: remote, port, proto, ifconfig and
// dhcp-option DNS; a config without a remote is refused as ics-openvpn does.
package de.blinkt.openvpn.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import de.blinkt.openvpn.VpnProfile;

/**
 * Splits each option line on whitespace with no quote or backslash handling and skips every line
 * inside a <tag> block, unlike ics-openvpn's parser, which honours quoted arguments and keeps
 * inline blocks such as <ca> or <key> as option values.
 */
public final class ConfigParser {
    private final Map<String, ArrayList<String[]>> options = new HashMap<>();

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader in = new BufferedReader(reader);
        String inlineTag = null;
        String line;
        while ((line = in.readLine()) != null) {
            String trimmed = line.trim();
            if (inlineTag != null) {
                if (trimmed.equals("</" + inlineTag + ">")) {
                    inlineTag = null;
                }
                continue;
            }
            if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith(";")) {
                continue;
            }
            if (trimmed.startsWith("<") && trimmed.endsWith(">") && !trimmed.startsWith("</")) {
                inlineTag = trimmed.substring(1, trimmed.length() - 1);
                continue;
            }
            String[] words = trimmed.split("\\s+");
            options.computeIfAbsent(words[0], k -> new ArrayList<>()).add(words);
        }
        if (inlineTag != null) {
            throw new ConfigParseError("Unclosed <" + inlineTag + "> block");
        }
    }

    public VpnProfile convertProfile() throws ConfigParseError {
        ArrayList<String[]> remotes = options.get("remote");
        if (remotes == null || remotes.isEmpty()) {
            throw new ConfigParseError("No remote found in config");
        }
        String defaultPort = last("port", 1, "1194");
        String defaultProto = last("proto", 1, "udp");
        VpnProfile profile = new VpnProfile("converted Profile");
        for (String[] remote : remotes) {
            if (remote.length < 2) {
                throw new ConfigParseError("remote needs a host");
            }
            String port = remote.length > 2 ? remote[2] : defaultPort;
            String proto = remote.length > 3 ? remote[3] : defaultProto;
            profile.remotes.add(remote[1] + " " + port + " " + proto);
        }
        ArrayList<String[]> ifconfig = options.get("ifconfig");
        if (ifconfig != null && ifconfig.get(0).length > 2) {
            profile.ifconfigAddress = ifconfig.get(0)[1];
            profile.ifconfigNetmask = ifconfig.get(0)[2];
        }
        ArrayList<String[]> dhcp = options.get("dhcp-option");
        if (dhcp != null) {
            for (String[] option : dhcp) {
                if (option.length > 2 && option[1].equalsIgnoreCase("DNS")) {
                    profile.dnsServers.add(option[2]);
                }
            }
        }
        return profile;
    }

    private String last(String option, int index, String fallback) {
        ArrayList<String[]> values = options.get(option);
        if (values == null) {
            return fallback;
        }
        String[] words = values.get(values.size() - 1);
        return words.length > index ? words[index] : fallback;
    }
}
