/*
 * Binds a list of ServiceEntry rows into RecyclerView items inflated from service_item. Each row
 * shows the entry's title, its "count" detail, a strip of overlapping flag images from its "flags"
 * detail, and an icon chosen by its type code. Row clicks go to ServerClickListener with this
 * adapter and the row position. When dimmed is set, the name and count text are drawn gray.
 */
package com.fendetor.client;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.fendetor.client.ActionCallback;

import java.util.ArrayList;
import java.util.List;

public final class ServiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final Context context;
    /**
     * Raw list whose elements are cast to ServiceEntry on bind, so any other element type fails
     * with ClassCastException.
     */
    public final List items;
    public final boolean dimmed;

    public final ActionCallback callback;

    public ServiceAdapter(Context context, Boolean dimmed, ArrayList items, ActionCallback callback) {
        this.context = context;
        this.dimmed = dimmed;
        this.items = items;
        this.callback = callback;
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return new ServiceViewHolder(
                LayoutInflater.from(context)
                        .inflate(R.layout.service_item, parent, false));
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ServiceViewHolder vh = (ServiceViewHolder) holder;

        // The details map must hold "count" and must hold "flags" as an ArrayList of String codes.
        // A missing count shows as "null" through String.valueOf.
        vh.nameText.setText(((ServiceEntry) this.items.get(position)).title);
        vh.countText.setText(String
                .valueOf(((ServiceEntry) this.items.get(position)).details.get("count")));

        if (dimmed) {
            vh.nameText.setTextColor(Color.parseColor("#9A9999"));
            vh.countText.setTextColor(Color.parseColor("#9A9999"));
        }

        int count = 0;
        // Rows are recycled, so old flag views are cleared before this row's flags are added.
        vh.serversLayout.removeAllViews();
        for (String flag : (ArrayList<String>) ((ServiceEntry) this.items.get(position))
                .details.get("flags")) {

            ImageView flagImage = new ImageView(context);
            flagImage.setImageBitmap(Utils.loadAssetBitmap(context, "flags/" + flag + ".png"));
            // Each flag is 25dp square, which is 50px at density 2.0. From the second flag on, the
            // -8dp margin pulls each flag 16px over its neighbour.
            LinearLayout.LayoutParams imageParam = new LinearLayout.LayoutParams(dpToPx(25),
                    dpToPx(25));
            // Overlap the flags after the first one
            if (count > 0)
                imageParam.setMargins(dpToPx(-8), 0, 0, 0);
            flagImage.setLayoutParams(imageParam);

            vh.serversLayout.addView(flagImage);
            count++;
        }

        String type = ((ServiceEntry) this.items.get(position)).type;
        String typeIcon;

        // Unrecognised codes, including s_2, fall back to the cisco icon. A null type throws
        // NullPointerException in this switch.
        switch (type) {
            case "s_1":
                typeIcon = "openvpn";
                break;
            case "s_5":
                typeIcon = "v2ray";
                break;
            case "s_6":
                typeIcon = "mapproto";
                break;
            case "s_7":
                typeIcon = "ipsec";
                break;
            case "s_2":
            default:
                typeIcon = "cisco";
                break;
        }

        // The icon is found by drawable name at runtime, so each name above needs a drawable
        // resource with exactly that name.
        final int drawId = context.getResources().getIdentifier(
                typeIcon,
                "drawable", context.getPackageName());
        vh.iconImage.setImageDrawable(ContextCompat.getDrawable(
                context, drawId));

        vh.holderLayout.setOnClickListener(new ServerClickListener(this,
                position, 1));
    }

    public final int dpToPx(int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
