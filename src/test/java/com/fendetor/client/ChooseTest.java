/*
 * UI tests for picking a service and a server from the main screen, signed in through
 * signInAsAlice, with the test server's data behind them. The helpers find list rows by their
 * shown name and compare the main screen's flag with its asset image. The tests check the stored
 * current service and server after each pick, the rebinding of a reused service row,
 * case-insensitive search with the not-found view, and the requests a new device sends.
 */
package com.fendetor.client;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ChooseTest extends Host {

    static boolean showsFlag(MainActivity main, String flag) {
        // Compares pixels with Bitmap.sameAs against flags/<code>.png; a flag drawable that is not
        // a BitmapDrawable fails with ClassCastException.
        return ((BitmapDrawable) main.serverFlag.getDrawable()).getBitmap().sameAs(Utils.loadAssetBitmap(main, "flags/" + flag + ".png"));
    }

    /** The row of the list whose text view shows the given name. */
    static View row(RecyclerView list, int nameId, String name) {
        // Only children currently attached to the list are searched, so a row out of view counts
        // as not listed.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(nameId)).getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    ChooseServer chooseServer(MainActivity main) throws Exception {
        main.findViewById(R.id.choose_server_row).performClick();
        ChooseServer screen = waitFor(ChooseServer.class);
        run(300);
        return screen;
    }

    @Test
    public void pickingAServiceMakesItCurrentWithItsFirstServer() throws Exception {
        MainActivity main = signInAsAlice();
        main.findViewById(R.id.choose_service_row).performClick();
        ChooseService screen = waitFor(ChooseService.class);
        run(300);
        RecyclerView list = screen.findViewById(R.id.serviceRecycleView);
        // The list shows five services, and Cisco's count field reads "2", matching the two
        // servers checked later.
        assertEquals(5, list.getChildCount());
        assertEquals("2", ((TextView) row(list, R.id.serviceName, "Cisco").findViewById(R.id.serviceCount)).getText().toString());
        row(list, R.id.serviceName, "OpenVPN").findViewById(R.id.serviceHolder).performClick();
        waitFor(MainActivity.class);
        assertEquals("OpenVPN", main.serviceName.getText().toString());
        assertEquals("OpenVPN France", main.serverTitle.getText().toString());
        assertTrue(showsFlag(main, "fr"));
        assertEquals("s_1", main.appConfig.getCurrentService());
        // The OpenVPN server is stored as a profile URL on the test server, while the Cisco pick
        // is stored as host:port.
        assertEquals(server.baseUrl() + "/profile/openvpn-fr", main.appConfig.prefs.getString("current_server", ""));
    }

    @Test
    public void aServiceRowBoundAgainShowsOnlyTheFlagsOfItsNewService() throws Exception {
        MainActivity main = signInAsAlice();
        main.findViewById(R.id.choose_service_row).performClick();
        RecyclerView list = waitFor(ChooseService.class).findViewById(R.id.serviceRecycleView);
        run(300);
        RecyclerView.Adapter adapter = list.getAdapter();
        // One holder is bound to position 0 and then 1, as a reused row would be, and the other
        // only to 1. Equal child counts show that rebinding replaces the earlier service's flags
        // instead of adding to them.
        ServiceViewHolder recycled = (ServiceViewHolder) adapter.createViewHolder(list, 0);
        ServiceViewHolder fresh = (ServiceViewHolder) adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(recycled, 0);
        adapter.bindViewHolder(recycled, 1);
        adapter.bindViewHolder(fresh, 1);
        assertEquals(fresh.serversLayout.getChildCount(), recycled.serversLayout.getChildCount());
    }

    @Test
    public void aNewDeviceSendsTheServicesUpdateRequestToTheAccountServer() throws Exception {
        launch();
        waitFor(LoginActivity.class);
        // the status request and the services update request
        runUntil(() -> server.requests.get() == 2, 5000);
        assertEquals(2, server.requests.get());
    }

    @Test
    public void pickingAServerMakesItCurrent() throws Exception {
        MainActivity main = signInAsAlice();
        ChooseServer screen = chooseServer(main);
        assertEquals(2, screen.adapter.getItemCount());
        ((SearchView) screen.findViewById(R.id.filter_rows)).setQuery("nether", false);
        run(300);
        row(screen.findViewById(R.id.recycler_view), R.id.server_item_name, "Cisco Netherlands")
                .findViewById(R.id.server_container).performClick();
        waitFor(MainActivity.class);
        assertEquals("Cisco Netherlands", main.serverTitle.getText().toString());
        assertTrue(showsFlag(main, "nl"));
        // The Cisco pick stores the server's host:port as current_server.
        assertEquals("127.0.0.2:4443", main.appConfig.prefs.getString("current_server", ""));
    }

    @Test
    public void theSearchMatchesCaseInsensitivelyAndShowsNotFoundWhenNothingMatches() throws Exception {
        ChooseServer screen = chooseServer(signInAsAlice());
        SearchView search = screen.findViewById(R.id.filter_rows);
        // An upper-case query still matches "Cisco Germany", so matching ignores case. The asserts
        // follow setQuery with no wait, so filtering takes effect at once.
        search.setQuery("GERMANY", false);
        assertEquals(1, screen.adapter.getItemCount());
        assertEquals("Cisco Germany", screen.adapter.servers.get(0).toString());
        assertEquals(View.GONE, screen.notFoundView.getVisibility());
        // Neither listed server has "france" in its name, so the list empties and the not-found
        // view shows.
        search.setQuery("france", false);
        assertEquals(0, screen.adapter.getItemCount());
        assertEquals(View.VISIBLE, screen.notFoundView.getVisibility());
        // An empty query brings back both servers and hides the not-found view again.
        search.setQuery("", false);
        assertEquals(2, screen.adapter.getItemCount());
        assertEquals(View.GONE, screen.notFoundView.getVisibility());
    }
}
