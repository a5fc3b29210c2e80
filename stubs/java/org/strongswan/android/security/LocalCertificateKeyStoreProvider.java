// Stand-in for strongSwan's org.strongswan.android.security.LocalCertificateKeyStoreProvider (the
// strongSwan Android frontend cannot be had here): the security provider for its local certificate
// key store, registered by com.fendetor.Application. It offers no services here.
package org.strongswan.android.security;

import java.security.Provider;

public class LocalCertificateKeyStoreProvider extends Provider {
    public LocalCertificateKeyStoreProvider() {
        super("LocalCertificateKeyStoreProvider", "1.0", "strongSwan local certificate store");
    }
}
