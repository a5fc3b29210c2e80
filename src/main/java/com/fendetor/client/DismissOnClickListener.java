/*
 * Button listener that only closes its dialog and takes no further action.
 */
package com.fendetor.client;

import android.content.DialogInterface;

public final class DismissOnClickListener implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Simply dismiss the dialog
        dialog.dismiss();
    }
}
