/*
 * Shows a Playlist as a RecyclerView list, one audio_list_item row per item, filling in its title
 * and description and setting the title bold only for the current track. Each ViewHolder listens
 * to its own row and passes the row's adapter position to the click listener or the context menu
 * listener given at construction. The playlist may be null, which gives an empty list, and
 * setPlaylist swaps it and redraws every row.
 */
package com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row per playlist item with its title and description, the current track in bold. A click
 * plays the row; a long press opens its context menu.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Called with the row's adapter position at the moment of the click.
     */
    interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Lets the owner fill the context menu for the long-pressed row, identified by its adapter
     * position.
     */
    interface ContextMenuListener {
        void onPrepareContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * May be null; getItemCount then reports zero rows, so onBindViewHolder is never reached with
     * a null playlist.
     */
    private Playlist playlist;

    PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                    Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // With no finer change known, every visible row is rebound.
        notifyDataSetChanged();
    }

    AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        // A null family keeps the default typeface with the chosen style, so a recycled holder
        // that was bold goes back to normal.
        holder.title.setTypeface(null, playlist.isCurrentTrack(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.item_title);
            description = view.findViewById(R.id.item_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time, not kept from binding, so it follows items that
            // moved since.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onPrepareContextMenu(menu, getAdapterPosition());
        }
    }
}
