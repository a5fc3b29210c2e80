/*
 * Looks up one server row's container, flag and name views by id once, so binding can reuse them.
 * Each cast fails with a ClassCastException if the layout's view has another type.
 */
package com.fendetor.client;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class ServerViewHolder extends RecyclerView.ViewHolder {
    public final LinearLayout containerView;
    public final ImageView flagView;
    public final TextView nameView;

    public ServerViewHolder(View view) {
        super(view);
        this.nameView = (TextView) view.findViewById(R.id.server_item_name);
        this.flagView = (ImageView) view.findViewById(R.id.server_item_flag);
        this.containerView = (LinearLayout) view.findViewById(R.id.server_container);
    }
}
