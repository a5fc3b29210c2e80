// Stand-in for strongSwan's org.strongswan.android.data.VpnProfile (the strongSwan Android frontend
// cannot be had here): one stored IKEv2 profile.
package org.strongswan.android.data;

import java.util.UUID;

/**
 * Holds only the settings this app stores; strongSwan's profile also has a numeric database id and
 * further settings, such as split tunnelling and DNS servers, with no accessors here.
 */
public class VpnProfile {
    private String name;
    private String gateway;
    private String username;
    private String password;
    private String certificateAlias;
    private String remoteId;
    private String localId;
    private Integer mtu;
    private Integer port;
    private Integer natKeepAlive;
    private Integer flags;
    private UUID uuid;
    private VpnType vpnType;

    public VpnProfile() {
        this.uuid = UUID.randomUUID();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public VpnType getVpnType() {
        return vpnType;
    }

    public void setVpnType(VpnType vpnType) {
        this.vpnType = vpnType;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getCertificateAlias() {
        return certificateAlias;
    }

    public void setCertificateAlias(String alias) {
        this.certificateAlias = alias;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    public String getLocalId() {
        return localId;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public Integer getMTU() {
        return mtu;
    }

    public void setMTU(Integer mtu) {
        this.mtu = mtu;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public Integer getNATKeepAlive() {
        return natKeepAlive;
    }

    public void setNATKeepAlive(Integer keepalive) {
        this.natKeepAlive = keepalive;
    }

    public Integer getFlags() {
        return flags == null ? Integer.valueOf(0) : flags;
    }

    public void setFlags(Integer flags) {
        this.flags = flags;
    }
}
