package task;

import android.app.Activity;
import android.content.Intent;

import com.fendetor.client.AppConfig;
import com.fendetor.client.ChooseServer;
import com.fendetor.client.R;
import com.fendetor.client.ServerEntry;

/**
 * Work posted to the UI thread. Type 4 applies the server picked in ChooseServer: it becomes the
 * current server of the current service, is cached under the SERVICE_LAST_SERVER_* keys read by
 * the main screen, and its title and flag go back to the main screen in the result intent.
 */
public final class UiTask implements Runnable {
    public final int position;
    public final int type;
    public final com.fendetor.client.ScreenHolder host;
    public final ServerEntry entry;

    public UiTask(int position, int type, com.fendetor.client.ScreenHolder host, ServerEntry entry) {
        this.position = position;
        this.type = type;
        this.host = host;
        this.entry = entry;
    }

    @Override
    public void run() {
        switch (this.type) {
            case 4: {
                ChooseServer activity = (ChooseServer) this.host.activity;
                AppConfig config = AppConfig.getInstance(activity);
                // the service whose servers ChooseServer lists (its current service)
                String service = this.host.service;
                config.configPrefs.edit()
                        .putInt("server_pos", this.position)
                        .putString(service + "_LAST_SERVER_TITLE", this.entry.name)
                        .putString(service + "_LAST_SERVER_ADDRESS", this.entry.address)
                        .putString(service + "_LAST_SERVER_FLAG", this.entry.flagCode)
                        .apply();
                config.setCurrentServer(this.entry.address);
                Intent intent = new Intent();
                intent.putExtra("server_title", this.entry.name);
                intent.putExtra("server_img", this.entry.flagCode);
                // read by MainActivity.onActivityResult (request 123457)
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
                activity.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
                break;
            }
            default:
                break;
        }
    }
}
