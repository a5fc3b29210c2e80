/*
 * The README's start command (mvn test -Dtest=AppHost): runs the app in its host (see Host).
 * Options (system properties):
 *   host.login=USER:PASSWORD  types these into the login screen and presses its button
 *   host.seconds=N            how long the app runs (default 20)
 */
package host;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class AppHost extends Host {
    @Test
    public void startApp() throws Exception {
        screenshots = true;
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
    }

}
