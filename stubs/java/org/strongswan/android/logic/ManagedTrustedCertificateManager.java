// Stand-in for strongSwan's org.strongswan.android.logic.ManagedTrustedCertificateManager (the
// strongSwan Android frontend cannot be had here): installs no certificates; an update runs the
// given callback on the main thread's handler once the executor gets to it.
package org.strongswan.android.logic;

import android.content.Context;
import android.os.Handler;

import java.util.concurrent.ExecutorService;

import org.strongswan.android.data.DatabaseHelper;
import org.strongswan.android.data.ManagedConfigurationService;

public class ManagedTrustedCertificateManager {
    private final ExecutorService executor;
    private final Handler handler;

    public ManagedTrustedCertificateManager(Context context, ExecutorService executor, Handler handler,
                                            ManagedConfigurationService configurationService, DatabaseHelper databaseHelper) {
        this.executor = executor;
        this.handler = handler;
    }

    public void update(final Runnable onUpdateCompleted) {
        executor.execute(() -> handler.post(onUpdateCompleted));
    }
}
