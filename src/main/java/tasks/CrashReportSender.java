package tasks;

import android.util.Log;

import com.fendetor.client.AppConfig;
import com.fendetor.client.MyVPNApplication;
import com.fendetor.client.Utils;

import java.util.Map;

import network.ConnectionHelper;

/**
 * Posts the crash report map (target) to the account server, trying the hosts in order until
 * one takes it. When done, it lets the waiting uncaught-exception handler go on.
 */
public final class CrashReportSender implements Runnable {
    public final Object target;

    public CrashReportSender(int kind, Object target) {
        this.target = target;
    }

    @Override
    public void run() {
        try {
            Map postData = (Map) target;
            for (int i = 0; i < AppConfig.hostList.size(); i++) {
                try {
                    String url = String.format(Utils.decryptAes(AppConfig.servicesUpdateConfig),
                            Utils.decryptAes((String) AppConfig.hostList.get(i)), AppConfig.checksum);
                    if (ConnectionHelper.postForm(url, postData)) {
                        Log.d("acme_CrashReportingService", "report sent");
                        break;
                    }
                } catch (Exception e) {
                    Log.d("acme_CrashReportingService", "report failed: " + e.getClass().getSimpleName());
                }
            }
        } finally {
            synchronized (MyVPNApplication.crashLock) {
                MyVPNApplication.waitingForCrash = false;
                MyVPNApplication.crashLock.notifyAll();
            }
        }
    }
}
