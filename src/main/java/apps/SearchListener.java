package apps;

import android.view.View;

import androidx.appcompat.widget.SearchView;

import com.fendetor.client.perApp.PerAppActivity;

/**
 * Search box of the per-app screen: filters the list by the typed text, and shows the "not
 * found" view when nothing matches.
 */
public final class SearchListener implements SearchView.OnQueryTextListener {
    public final PerAppActivity activity;

    public SearchListener(PerAppActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        filter(query);
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        filter(newText);
        return true;
    }

    public void filter(String text) {
        activity.adapter.filter(text);
    }

    /**
     * Called by the adapter after filtering with the number of apps left.
     */
    public void onFiltered(int count) {
        activity.notFoundView.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
    }
}
