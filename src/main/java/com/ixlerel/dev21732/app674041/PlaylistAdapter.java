/*
 * Adapts a Playlist to a RecyclerView. The playlist field is the single source for the row count,
 * the titles and the current-track highlight, and setPlaylist replaces it and redraws every row.
 * Each row holder gets its click and context-menu handlers once, when it is created. Those
 * handlers read the holder's live position and pass it to the two listener interfaces, so the
 * owner decides what a click or menu does. A null playlist shows as an empty list.
 */
package com.ixlerel.dev21732.app674041;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per track of the playlist, in the screen's row layout: the title in android.R.id.text1,
 * and in android.R.id.icon whether the current track plays or is paused. The current track's row
 * is activated.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnItemClickListener {
        void onItemClick(int index);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    /**
     * Finds the two child views once per inflated row, so the row layout must contain views with
     * the ids text1 and icon, or binding fails on a null field.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ImageView icon;

        RowHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(android.R.id.text1);
            icon = (ImageView) itemView.findViewById(android.R.id.icon);
        }
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * Not final, because setPlaylist swaps it; null is allowed and means no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // There is no comparison of the old and new lists, so every visible row is rebound.
        notifyDataSetChanged();
    }

    /**
     * The track at index, or null when the index names no track.
     */
    public AudioItem getItem(int index) {
        return playlist == null ? null : playlist.getItem(index);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false lets RecyclerView attach the view itself while the parent's layout params
        // still apply.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
        // The position is read when the row is used, so a row that no longer shows a track
        // reports NO_POSITION (-1).
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // The playlist cannot be null here, because with a null playlist getItemCount is 0 and no
        // row is bound.
        holder.title.setText(playlist.getItem(position).title);

        boolean current = playlist.isCurrentIndex(position);
        // Set on every bind, both true and false, because recycled holders would otherwise keep a
        // former row's highlight.
        holder.itemView.setActivated(current);
        AudioService.State state = playlist.playerState;
        // For example, the current row while Playing shows the play arrow and while Paused shows
        // the pause icon; any other state or row hides the icon but keeps its space, so titles
        // stay aligned.
        if (current && state == AudioService.State.Playing) {
            holder.icon.setImageResource(R.drawable.ic_play_arrow_black_24dp);
            holder.icon.setVisibility(View.VISIBLE);
        } else if (current && state == AudioService.State.Paused) {
            holder.icon.setImageResource(R.drawable.ic_pause_black_24dp);
            holder.icon.setVisibility(View.VISIBLE);
        } else {
            holder.icon.setVisibility(View.INVISIBLE);
        }
    }
}
