/*
 * Binds a Playlist to RecyclerView rows inflated from R.layout.audio_playlist_row. Each ViewHolder
 * gets its click and context-menu listeners once, when it is created. Those listeners look up the
 * holder's adapter position at event time, so a recycled row reports the track it shows now.
 * onBindViewHolder reads the item and the current-track flag from the playlist, and setPlaylist
 * swaps the list and redraws every row.
 */
package com.mivorio.dev380672.app500318;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of the playlist: its title and description, with a marker on the current
 * track. A tap reports the row to the ItemClickListener; a long press opens the context menu that
 * the ContextMenuCreator fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onTrackSelected(int position);
    }

    public interface ContextMenuCreator {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final View marker;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            marker = itemView.findViewById(R.id.row_marker);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuCreator menuCreator;
    /**
     * Package-private and replaced by setPlaylist; a null playlist makes getItemCount return 0, so
     * no row is bound while it is null.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuCreator menuCreator, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Without this the RecyclerView keeps the rows and item count of the old playlist.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(inflater.inflate(R.layout.audio_playlist_row, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read when the tap happens, not when the holder is created, because the holder is
                // reused for other positions. NO_POSITION means the data has changed and the
                // layout has not caught up yet; such a tap is dropped.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    clickListener.onTrackSelected(position);
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // Same guard as the click: a long press on a row whose position is pending adds
                // nothing to the menu from this listener.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    menuCreator.onCreateTrackMenu(menu, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        // A missing item shows an empty title rather than the title left from the holder's
        // previous row.
        holder.title.setText(item != null ? item.title : "");
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        String description = item != null ? item.description : null;
        holder.description.setText(description);
        // GONE for a null or empty description, so the row shows the title alone.
        holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE, so the marker keeps its space and titles line up whether or
        // not the row is current.
        holder.marker.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
    }
}
