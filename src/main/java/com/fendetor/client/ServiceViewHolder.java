/*
 * RecyclerView row holder that looks up the row's views once, when it is created, so binding code
 * can reuse them without searching the layout again.
 */
package com.fendetor.client;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class ServiceViewHolder extends RecyclerView.ViewHolder {

    public final TextView nameText;
    public final TextView countText;
    public final ImageView iconImage;
    /**
     * The container for the servers listed under this service.
     */
    public final LinearLayout serversLayout;
    public final LinearLayout holderLayout;

    public ServiceViewHolder(View view) {
        super(view);
        nameText = view.findViewById(R.id.serviceName);
        countText = view.findViewById(R.id.serviceCount);
        iconImage = view.findViewById(R.id.serviceImage);
        serversLayout = view.findViewById(R.id.serversList);
        holderLayout = view.findViewById(R.id.serviceHolder);
    }
}
