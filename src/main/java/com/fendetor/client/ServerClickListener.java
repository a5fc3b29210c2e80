/*
 * Handles clicks on rows of the two lists. A row with action 0 comes from a ServerListAdapter: it
 * posts a UiTask built from the row's position and ServerEntry to the ChooseServer activity's UI
 * thread. Any other action is treated as a ServiceAdapter row. That branch saves the chosen
 * service type as LAST_SERVICE, makes it the current service, returns it to the caller in the
 * "service" extra, and closes ChooseService with a slide animation.
 */
package com.fendetor.client;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import task.UiTask;
import app.util.DispatchHandler;

public final class ServerClickListener implements View.OnClickListener {
    /**
     * Only 0 is checked; any other value takes the service branch, and the adapter cast there must
     * match it or a ClassCastException follows.
     */
    public final int action;
    public final RecyclerView.Adapter owner;
    /**
     * The position is fixed when the row is bound, so the list must not change between binding and
     * click without a rebind.
     */
    public final int position;

    public ServerClickListener(RecyclerView.Adapter adapter, int position, int action) {
        this.action = action;
        this.owner = adapter;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        int i = this.position;
        RecyclerView.Adapter adapter = this.owner;
        switch (this.action) {
            case 0:
                ServerListAdapter serverListAdapter = (ServerListAdapter) adapter;
                ScreenHolder host = serverListAdapter.host;
                ServerEntry serverEntry = (ServerEntry) serverListAdapter.servers.get(i);
                ((ChooseServer) host.activity).runOnUiThread(new UiTask(i, 4, host, serverEntry));
                return;
            default:
                ServiceAdapter serviceAdapter = (ServiceAdapter) adapter;
                DispatchHandler dispatchHandler = (DispatchHandler) serviceAdapter.callback;
                ServiceEntry serviceEntry = (ServiceEntry) serviceAdapter.items.get(i);
                // getClass on a null reference throws a NullPointerException, so these calls stop
                // a null callback or activity here.
                dispatchHandler.getClass();
                Log.d("ChooseService", "onItemClick: " + serviceEntry);
                ChooseService chooseService = (ChooseService) dispatchHandler.target;
                String service = serviceEntry.type;
                int initialIndex = ChooseService.INITIAL_INDEX;
                chooseService.getClass();
                // The choice is written to preferences before setCurrentService. The result intent
                // is set before finish, so the caller receives it.
                AppConfig.getInstance(chooseService).configPrefs.edit().putString("LAST_SERVICE", service).apply();
                AppConfig.getInstance(chooseService).setCurrentService(service);
                Intent intent = new Intent(chooseService, MainActivity.class);
                intent.putExtra("service", service);
                // The caller reads the choice from the "service" extra.
                chooseService.setResult(Activity.RESULT_OK, intent);
                chooseService.finish();
                // Called right after finish, so the slide animation replaces the default exit
                // transition.
                chooseService.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
                return;
        }
    }
}
