package connection;

import android.content.Context;
import android.os.Bundle;

import java.util.UUID;

import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileSource;
import org.strongswan.android.data.VpnType;

/**
 * The strongSwan profile bundle for an IKEv2 connection, as the program's MainActivity.connectIpsec
 * makes it: the one stored profile (its fixed id) is inserted or updated with the gateway and the
 * account, and its bundle is what VpnStateService.connect takes.
 */
public final class CredentialBundle {
    public static Bundle build(Context context, String username, String password, String address) {
        VpnProfileSource source = new VpnProfileSource(context);
        source.open();
        VpnProfile profile = source.getVpnProfile(UUID.fromString("57632de2-3112-4061-9358-6b478ef6d092"));
        boolean stored = profile != null;
        if (!stored) {
            profile = new VpnProfile();
            profile.setUUID(UUID.fromString("57632de2-3112-4061-9358-6b478ef6d092"));
        }
        profile.setName("acme_ikev2");
        profile.setGateway(address.replace("https://", "").replace("http://", "").trim());
        profile.setVpnType(VpnType.IKEV2_EAP);
        profile.setUsername(username);
        profile.setPassword(password);
        profile.setFlags(6);
        profile.setRemoteId("");
        profile.setLocalId("");
        if (stored) {
            source.updateVpnProfile(profile);
        } else {
            source.insertProfile(profile);
        }
        Bundle bundle = new Bundle();
        bundle.putString("_uuid", profile.getUUID().toString());
        bundle.putString("username", username);
        bundle.putString("password", password);
        bundle.putBoolean("REQUIRES_PASSWORD", profile.getVpnType().has(VpnType.VpnTypeFeature.USER_PASS));
        bundle.putString("PROFILE_NAME", profile.getName());
        return bundle;
    }
}
