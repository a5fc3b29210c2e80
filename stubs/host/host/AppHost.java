/*
 * The README's start command (mvn test -Dtest=AppHost): runs the app in its host (see Host).
 * Options (system properties):
 *   host.login=USER:PASSWORD  types these into the login screen and presses its button
 *   host.seconds=N            how long the app runs (default 20)
 *   host.apps=PKG,PKG         installs these apps on the device (label: the package's last part)
 *   host.perApp=LABEL,LABEL   then, on the main screen: turns per-app on in the drawer, opens the
 *                             chooser, searches and taps each app, saves, and shows the drawer
 *   host.tap=A,B,...          then, in turn, taps the view of the screen shown whose id name or text is
 *                             A, B... (a text taps its clickable row) and saves a screenshot after each
 *   host.connect=SERVICE      e.g. s_2: the service last used; on the main screen the start button is
 *                             pressed (the host allows the permissions asked), then again to stop
 */
package host;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;

import com.fendetor.client.LoginActivity;
import com.fendetor.client.MainActivity;
import com.fendetor.client.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AppHost extends Host {
    @Test
    public void startApp() throws Exception {
        screenshots = true;
        for (String app : System.getProperty("host.apps", "").split(",")) {
            if (!app.isEmpty()) {
                installApp(app);
            }
        }
        String connect = System.getProperty("host.connect", "");
        if (!connect.isEmpty()) {
            RuntimeEnvironment.getApplication().getSharedPreferences("app_config", Context.MODE_PRIVATE).edit().putString("LAST_SERVICE", connect).commit();
        }
        Activity first = launch();
        shot(first);
        long seconds = Long.getLong("host.seconds", 20);
        String login = System.getProperty("host.login", "");
        run(seconds * 1000 / 2);
        if (!login.isEmpty() && current() instanceof LoginActivity) {
            LoginActivity screen = (LoginActivity) current();
            ((EditText) screen.findViewById(R.id.textUserName)).setText(login.substring(0, login.indexOf(':')));
            ((EditText) screen.findViewById(R.id.textPassword)).setText(login.substring(login.indexOf(':') + 1));
            screen.loginButton.performClick();
            System.out.println("login typed and sent");
        }
        run(seconds * 1000 / 2);
        String perApp = System.getProperty("host.perApp", "");
        if (!perApp.isEmpty() && current() instanceof MainActivity) {
            MainActivity main = (MainActivity) current();
            turnPerAppOn(main);
            tap(main.getWindow().getDecorView(), main.getString(R.string.choose_apps));
            run(2000);
            for (String label : perApp.split(",")) {
                ((SearchView) current().findViewById(R.id.filter_rows)).setQuery(label, false);
                shot(current());
                System.out.println("tapped " + label + ": " + tap(current().getWindow().getDecorView(), label));
            }
            ((SearchView) current().findViewById(R.id.filter_rows)).setQuery("", false);
            shot(current());
            tap(current().getWindow().getDecorView(), current().getString(R.string.save));
            run(2000);
            shot(current());
        }
        if (!connect.isEmpty() && current() instanceof com.fendetor.client.MainActivity) {
            View start = current().findViewById(com.fendetor.client.R.id.powerOnOff);
            for (String press : new String[] {"start", "start", "stop"}) {
                start.performClick();
                System.out.println("start button pressed (" + press + ")");
                run(press.equals("stop") ? 1000 : 5000);
                System.out.println("status: " + ((android.widget.TextView) current().findViewById(com.fendetor.client.R.id.powerBtnStatus)).getText());
                shot(current());
            }
        }
        for (String name : System.getProperty("host.tap", "").split(",")) {
            if (!name.isEmpty()) {
                int id = current().getResources().getIdentifier(name, "id", current().getPackageName());
                View view = id == 0 ? null : current().findViewById(id);
                boolean tapped = view != null;
                if (tapped) {
                    view.performClick();
                } else {
                    tapped = tap(current().getWindow().getDecorView(), name);
                }
                System.out.println(tapped ? "tap " + name : "nothing to tap: " + name);
                run(1500);
                shot(current());
            }
        }
    }}
