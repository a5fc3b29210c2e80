// Stand-in for ics-openconnect's app.openconnect.core.UserDialog under the name the app uses: a
// question the OpenConnect service puts to the user (credentials, certificate warnings), shown in
// the activity it is attached to.
package net;

import android.content.Context;

public class ServiceListener {
    /** The activity showing the question, null while none is attached. */
    public Context context;

    public void attach(Context context) {
        this.context = context;
    }
}
