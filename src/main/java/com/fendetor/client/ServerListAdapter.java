/*
 * Binds the server list: each row shows a ServerEntry's name and a flag image loaded from app
 * assets. A click listener with action 0 hands the row's position back through
 * ServerClickListener. Rows slide in from the left only the first time their position is reached
 * while scrolling down, which lastAnimatedPosition tracks.
 */
package com.fendetor.client;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public final class ServerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final Context context;
    /**
     * Starting at -1 lets position 0 animate on the first bind. Scrolling back to position 3 after
     * reaching 10 shows no animation.
     */
    public int lastAnimatedPosition = -1;
    /**
     * The list is raw; every element is cast to ServerEntry, so other types fail with a
     * ClassCastException when bound.
     */
    public List servers;
    public final ScreenHolder host;

    public ServerListAdapter(Context context, List list, ScreenHolder host) {
        this.context = context;
        this.servers = list;
        this.host = host;
    }

    @Override
    public final int getItemCount() {
        return this.servers.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ServerViewHolder serverViewHolder = (ServerViewHolder) holder;
        serverViewHolder.nameView.setText(((ServerEntry) this.servers.get(position)).name);
        int lastPosition = this.lastAnimatedPosition;
        Context context = this.context;
        // only items that are shown for the first time slide in
        if (position > lastPosition) {
            Animation loadAnimation = AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left);
            View view = serverViewHolder.itemView;
            view.startAnimation(loadAnimation);
            this.lastAnimatedPosition = position;
        }
        // A new listener is made on every bind so it captures the current position.
        serverViewHolder.containerView.setOnClickListener(new ServerClickListener(this, position, 0));
        // Flags are looked up as flags/<flagCode>.png under the assets folder.
        Bitmap loadAssetBitmap = Utils.loadAssetBitmap(context, "flags/" + ((ServerEntry) this.servers.get(position)).flagCode + ".png");
        serverViewHolder.flagView.setImageBitmap(loadAssetBitmap);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup recyclerView, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to itself.
        return new ServerViewHolder(LayoutInflater.from(this.context).inflate(R.layout.item_servers, recyclerView, false));
    }
}
