// Stand-in for strongSwan's org.strongswan.android.logic.ManagedTrustedCertificateManager (the
// strongSwan Android frontend cannot be had here): collects the CA certificates of the managed
// profiles on the executor, then runs the given callback on the main thread's handler.
package org.strongswan.android.logic;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.strongswan.android.data.DatabaseHelper;
import org.strongswan.android.data.ManagedConfigurationService;

public class ManagedTrustedCertificateManager {
    public static final String KEY_CA_CERTIFICATE = "ca_certificate";

    private final Context context;
    private final ExecutorService executor;
    private final Handler handler;
    private final ManagedConfigurationService configurationService;
    private final DatabaseHelper databaseHelper;
    /** Profile id to the CA certificate (base64 DER) it carries. */
    private final Map<String, String> certificates = new HashMap<>();

    public ManagedTrustedCertificateManager(Context context, ExecutorService executor, Handler handler,
                                            ManagedConfigurationService configurationService, DatabaseHelper databaseHelper) {
        this.context = context;
        this.executor = executor;
        this.handler = handler;
        this.configurationService = configurationService;
        this.databaseHelper = databaseHelper;
    }

    public void update(final Runnable onUpdateCompleted) {
        final Map<String, Bundle> profiles = new HashMap<>(configurationService.getManagedProfiles());
        executor.execute(() -> {
            synchronized (certificates) {
                certificates.clear();
                for (Map.Entry<String, Bundle> entry : profiles.entrySet()) {
                    String certificate = entry.getValue().getString(KEY_CA_CERTIFICATE);
                    if (certificate != null && !certificate.isEmpty()) {
                        certificates.put(entry.getKey(), certificate);
                    }
                }
            }
            if (onUpdateCompleted != null) {
                handler.post(onUpdateCompleted);
            }
        });
    }
}
