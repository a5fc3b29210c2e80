package listeners;

import android.content.DialogInterface;

/**
 * The action of the other version's Telegram proxy dialog (mode 0), made inside the socks5
 * connection's ServiceConnection. Neither version says which proxy it sets, so it closes the dialog.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    private final int mode;
    private final Object target;

    public DialogClickListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
