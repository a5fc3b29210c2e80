// Stand-in for libv2ray.V2RayVPNServiceSupportsSet, the callback interface of the V2Ray core's
// gomobile binding (AndroidLibXrayLite): the core calls these to prepare, protect sockets, set up
// and shut down the VPN service and to emit its status.
package libv2ray;

public interface V2RayVPNServiceSupportsSet {
    long prepare();

    boolean protect(long fd);

    long setup(String conf);

    long shutdown();

    long onEmitStatus(long code, String status);
}
