// Stand-in for strongSwan's org.strongswan.android.logic.ManagedUserCertificateManager (the
// strongSwan Android frontend cannot be had here): installs no user certificates.
package org.strongswan.android.logic;

import android.content.Context;

import org.strongswan.android.data.DatabaseHelper;
import org.strongswan.android.data.ManagedConfigurationService;

public class ManagedUserCertificateManager {
    public ManagedUserCertificateManager(Context context, ManagedConfigurationService configurationService, DatabaseHelper databaseHelper) {
    }

    public void update() {
    }
}
