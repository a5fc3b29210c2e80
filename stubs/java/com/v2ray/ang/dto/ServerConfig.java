// Stand-in for v2rayNG's com.v2ray.ang.dto.ServerConfig (v2rayNG cannot be had here): one imported
// server, held as the full core config (JSON text) the V2Ray engine runs.
package com.v2ray.ang.dto;

public final class ServerConfig {
    public final String config;

    public ServerConfig(String config) {
        this.config = config;
    }
}
