/*
 * Drives the per-app screen on Robolectric. Each test installs a few packages, signs in and turns
 * per-app on from the main screen, then checks three things: what the list shows, what a save
 * writes to the app_config preferences, and how the main screen's app grid responds. perAppOn and
 * openPerApp build the shared starting state. rows reads the list back as the visible label of
 * each laid-out row, so assertions compare plain name lists in display order.
 */
package com.fendetor.client;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.fendetor.client.perApp.PerAppActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Host;

import static org.junit.Assert.assertEquals;

public class PerAppTest extends Host {

    /** Logs in with the apps installed, opens the drawer and turns per-app on; returns the main screen. */
    MainActivity perAppOn(String... apps) throws Exception {
        // Packages are installed before sign-in, so they are already present when the per-app list
        // is read later.
        for (String app : apps) {
            installApp(app);
        }
        MainActivity main = signInAsAlice();
        turnPerAppOn(main);
        return main;
    }

    PerAppActivity openPerApp(String... apps) throws Exception {
        MainActivity main = perAppOn(apps);
        // The choose-apps entry is found by its visible text, so it can be tapped only while
        // per-app is on; the last test relies on that label disappearing.
        tap(main.getWindow().getDecorView(), main.getString(R.string.choose_apps));
        return waitFor(PerAppActivity.class);
    }

    /** The names of the rows the per-app list shows. */
    List<String> rows(PerAppActivity screen) throws Exception {
        // Gives queued main-looper work 200 ms to run, so rows laid out after a load or a new
        // query are counted.
        run(200);
        RecyclerView list = screen.findViewById(R.id.perAppView);
        List<String> names = new ArrayList<>();
        // Reads laid-out children, not the adapter, so filtered-out rows are absent; child 1 of
        // each row is its label and child 2 is its check box.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) ((ViewGroup) list.getChildAt(i)).getChildAt(1)).getText().toString());
        }
        return names;
    }

    @Test
    public void twoChosenAppsAreSavedAsDisallowedAndShowOnTheMainScreen() throws Exception {
        // A row's label is the last part of its package name, so org.example.mail shows as mail,
        // and here rows keep install order.
        PerAppActivity screen = openPerApp("org.example.mail", "org.example.maps", "com.other.chat");
        assertEquals(Arrays.asList("mail", "maps", "chat"), rows(screen));
        // Tapping a label toggles that row: mail and chat end up chosen and maps stays allowed.
        tap(screen.getWindow().getDecorView(), "mail");
        tap(screen.getWindow().getDecorView(), "chat");
        tap(screen.getWindow().getDecorView(), screen.getString(R.string.save));
        MainActivity main = waitFor(MainActivity.class);
        AppConfig config = AppConfig.getInstance(RuntimeEnvironment.getApplication());
        // The saved list holds the chosen packages' full names, and per_apps stores that list as a
        // string, in square brackets and separated by comma and space.
        assertEquals(Arrays.asList("org.example.mail", "com.other.chat"), config.getDisallowedApps());
        assertEquals("[org.example.mail, com.other.chat]", config.configPrefs.getString("per_apps", ""));
        assertEquals(true, config.isConfigPerApp());
        // The main screen's grid appears and lists exactly the two left-out apps.
        assertEquals(View.VISIBLE, main.AppGrid.getVisibility());
        assertEquals(2, main.AppGrid.getAdapter().getCount());
    }

    @Test
    public void searchKeepsTheMatchingAppsAndShowsNotFoundWhenNoneMatch() throws Exception {
        PerAppActivity screen = openPerApp("org.example.mail", "org.example.maps", "com.other.chat");
        SearchView search = screen.findViewById(R.id.filter_rows);
        // Matching ignores case: MA finds mail and maps but not chat.
        search.setQuery("MA", false);
        assertEquals(Arrays.asList("mail", "maps"), rows(screen));
        // The query also matches the full package name: other finds com.other.chat, whose label is
        // only chat.
        search.setQuery("other", false);
        assertEquals(Arrays.asList("chat"), rows(screen));
        // A query with no match leaves zero rows and shows the not-found view.
        search.setQuery("nothing", false);
        assertEquals(0, rows(screen).size());
        assertEquals(View.VISIBLE, screen.notFoundView.getVisibility());
    }

    @Test
    public void aChoiceSavedInAnEarlierRunIsListedFirstAndChecked() throws Exception {
        // Seeds per_apps in app_config, in the bracketed form the screen itself writes, before
        // anything starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_config", Context.MODE_PRIVATE).edit().putString("per_apps", "[com.other.chat]").commit();
        PerAppActivity screen = openPerApp("org.example.mail", "com.other.chat");
        // A saved package moves to the top: chat comes before mail, although mail was installed
        // first.
        assertEquals(Arrays.asList("chat", "mail"), rows(screen));
        RecyclerView list = screen.findViewById(R.id.perAppView);
        // The saved chat row is checked and the mail row is not.
        assertEquals(true, ((CheckBox) ((ViewGroup) list.getChildAt(0)).getChildAt(2)).isChecked());
        assertEquals(false, ((CheckBox) ((ViewGroup) list.getChildAt(1)).getChildAt(2)).isChecked());
    }

    @Test
    public void theSwitchTurnsPerAppOffAndHidesTheChoice() throws Exception {
        MainActivity main = perAppOn("org.example.mail");
        assertEquals(View.VISIBLE, main.AppGrid.getVisibility());
        // Tapping the per-app label turns the switch off; run(1000) gives the grid time to hide.
        tap(main.getWindow().getDecorView(), main.getString(R.string.per_app));
        run(1000);
        assertEquals(View.GONE, main.AppGrid.getVisibility());
        // tap returns false when no view shows the given text, so the choose-apps entry is gone.
        assertEquals(false, tap(main.getWindow().getDecorView(), main.getString(R.string.choose_apps)));
        assertEquals(false, AppConfig.getInstance(RuntimeEnvironment.getApplication()).isConfigPerApp());
    }
}
