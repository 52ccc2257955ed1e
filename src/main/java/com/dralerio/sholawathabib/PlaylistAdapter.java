/*
 * Binds a Playlist to RecyclerView rows inflated from the layout id passed in. Each row's title
 * comes through getItem, and its highlight comes from the playlist's current index. The adapter
 * never handles taps or menus itself: each RowHolder registers itself on its row and forwards the
 * event to one of the two listeners given at construction, with the position looked up at that
 * moment. setPlaylist swaps the data and redraws every row, and a null playlist shows an empty
 * list.
 */
package com.dralerio.sholawathabib;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of an audio screen's track list: each shows its track's title, the current track in
 * bold. A tap calls back with the row's adapter position, a long press builds the row's context
 * menu through the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnRowClickListener {
        /** position is negative when the row no longer has an adapter position. */
        void onRowClick(int position);
    }

    public interface OnRowContextMenuListener {
        /**
         * Called while Android builds the menu for a long-pressed row, so items added to menu
         * appear on it; position may be negative, as for a click.
         */
        void onRowContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnRowClickListener clickListener;
    private final OnRowContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * Not final so setPlaylist can replace it; may be null, which getItemCount and getItem treat
     * as an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnRowClickListener clickListener,
            OnRowContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Signals a full change because the old and new lists are not compared; every visible row
        // rebinds and the bold row moves to the new current index.
        notifyDataSetChanged();
    }

    /** The row's track, or null past the end of the list. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent is passed only so
        // the row's layout params are resolved against it.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // When no item is found, a row recycled from another position would otherwise keep its old
        // title.
        holder.title.setText(item != null ? item.title : "");
        // playlist is not null here, since rows are bound only while getItemCount is above zero.
        // Example: current index 2 makes row 2 bold and every other row normal, which also resets
        // recycled rows.
        boolean current = playlist.getCurrentIndex() == position;
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // The activated state lets a row background with an activated selector highlight the
        // current track as well.
        holder.itemView.setActivated(current);
    }

    /**
     * An inner class, not static, so each holder reaches the adapter's two listeners.
     */
    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            // Listeners are set once per holder, not on every bind; the position is read when the
            // event happens, so it stays right after rows move.
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            clickListener.onRowClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onRowContextMenu(menu, getAdapterPosition());
        }
    }
}
