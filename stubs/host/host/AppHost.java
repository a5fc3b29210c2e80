/*
 * The README's start command (mvn test -Dtest=AppHost): runs the app in its host (see Host).
 * Options (system properties):
 *   host.login=USER:PASSWORD  types these into the login screen and presses its button
 *   host.seconds=N            how long the app runs (default 20)
 *   host.connect=SERVICE      e.g. s_2: the service last used; on the main screen the start button is
 *                             pressed (the host allows the permissions asked), then again to stop
 */
package host;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AppHost extends Host {
    @Test
    public void startApp() throws Exception {
        screenshots = true;
        String connect = System.getProperty("host.connect", "");
        if (!connect.isEmpty()) {
            RuntimeEnvironment.getApplication().getSharedPreferences("app_config", 0).edit().putString("LAST_SERVICE", connect).commit();
        }
        Activity first = launch();
        shot(first);
        long seconds = Long.getLong("host.seconds", 20);
        String login = System.getProperty("host.login", "");
        run(seconds * 1000 / 2);
        if (!login.isEmpty() && current().getClass().getSimpleName().equals("LoginActivity")) {
            Activity screen = current();
            List<EditText> fields = new ArrayList<>();
            List<Button> buttons = new ArrayList<>();
            collect(screen.getWindow().getDecorView(), fields, buttons);
            fields.get(0).setText(login.substring(0, login.indexOf(':')));
            fields.get(1).setText(login.substring(login.indexOf(':') + 1));
            buttons.get(0).performClick();
            System.out.println("login typed and sent");
        }
        run(seconds * 1000 / 2);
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
    }

}
