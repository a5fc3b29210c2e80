package adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/** The other version's spinner rows (mode 1: its services, mode 0: the servers of one): one text each. */
public final class ServiceAdapter extends BaseAdapter {
    public final ArrayList<String> items;

    public ServiceAdapter(int mode, ArrayList<String> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
        row.setPadding(24, 16, 24, 16);
        row.setText(items.get(position));
        return row;
    }
}
