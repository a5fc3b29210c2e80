// Stand-in for strongSwan's org.strongswan.android.logic.ManagedUserCertificateManager (the
// strongSwan Android frontend cannot be had here): keeps the user certificates that the managed
// profiles carry.
package org.strongswan.android.logic;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import org.strongswan.android.data.DatabaseHelper;
import org.strongswan.android.data.ManagedConfigurationService;

public class ManagedUserCertificateManager {
    public static final String KEY_USER_CERTIFICATE = "user_certificate";

    private final Context context;
    private final ManagedConfigurationService configurationService;
    private final DatabaseHelper databaseHelper;
    /** Profile id to the user certificate (base64 PKCS#12) it carries. */
    private final Map<String, String> certificates = new HashMap<>();

    public ManagedUserCertificateManager(Context context, ManagedConfigurationService configurationService, DatabaseHelper databaseHelper) {
        this.context = context;
        this.configurationService = configurationService;
        this.databaseHelper = databaseHelper;
    }

    public synchronized void update() {
        certificates.clear();
        for (Map.Entry<String, Bundle> entry : configurationService.getManagedProfiles().entrySet()) {
            String certificate = entry.getValue().getString(KEY_USER_CERTIFICATE);
            if (certificate != null && !certificate.isEmpty()) {
                certificates.put(entry.getKey(), certificate);
            }
        }
    }
}
