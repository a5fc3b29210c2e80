package helpers;

import android.content.DialogInterface;

import com.fendetor.Activities.MainActivity;

/** The action of the other version's server message dialog (mode 1): the message is read, the dialog closes. */
public final class MessageDialogListener implements DialogInterface.OnClickListener {
    private final int mode;
    private final MainActivity activity;

    public MessageDialogListener(int mode, MainActivity activity) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
