package y3;

import android.content.DialogInterface;

import com.fendetor.Activities.SplashScreen;
import com.fendetor.client.DialogClickListener;

/** "Recharge" on the expired-account dialog: the program's renewal link (DialogClickListener mode 0). */
public final class RechargeClickListener implements DialogInterface.OnClickListener {
    private final int mode;
    private final SplashScreen activity;

    public RechargeClickListener(int mode, SplashScreen activity) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        new DialogClickListener(mode, activity).onClick(dialog, which);
    }
}
