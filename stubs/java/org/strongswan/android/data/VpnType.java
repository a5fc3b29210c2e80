// Stand-in for strongSwan's org.strongswan.android.data.VpnType (the strongSwan Android frontend
// cannot be had here): the kind of IKEv2 profile and the features it needs.
package org.strongswan.android.data;

import java.util.EnumSet;

public enum VpnType {
    IKEV2_EAP("ikev2-eap", EnumSet.of(VpnTypeFeature.USER_PASS));

    public enum VpnTypeFeature {
        USER_PASS
    }

    private final String identifier;
    private final EnumSet<VpnTypeFeature> features;

    VpnType(String identifier, EnumSet<VpnTypeFeature> features) {
        this.identifier = identifier;
        this.features = features;
    }

    /** The name the profile database stores. */
    public String getIdentifier() {
        return identifier;
    }

    public boolean has(VpnTypeFeature feature) {
        return features.contains(feature);
    }

    /** The type stored under the given name, IKEV2_EAP when the name is unknown. */
    public static VpnType fromIdentifier(String identifier) {
        for (VpnType type : values()) {
            if (type.identifier.equals(identifier)) {
                return type;
            }
        }
        return IKEV2_EAP;
    }
}
