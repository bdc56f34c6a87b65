/*
 * Binds one row per playlist track, reading titles, descriptions and the play state straight from
 * the current Playlist; setPlaylist swaps it and redraws every row. Row taps and long-press menus
 * report the adapter position to the two listeners given at construction.
 */
package com.bradavik.kamenrider.wallpapers.imdev;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, with the play state of the current track. A tap on a
 * row and its long-press menu go to the listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * @return the track at the position, or null when there is none
     */
    public AudioItem getItem(int position) {
        // Null when no playlist is set or the position is out of range, for example the -1 a
        // removed row reports.
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // No playlist means no rows, which also keeps onBindViewHolder from running without one.
        return (playlist != null) ? playlist.getTrackCount() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // An empty or missing title falls back to the track's uri.
        holder.title.setText((item.title != null && item.title.length() > 0) ? item.title : item.uri);
        holder.description.setText(item.description);
        // An empty description is taken out of the layout with GONE rather than left as a blank
        // line.
        holder.description.setVisibility((item.description != null && item.description.length() > 0) ? View.VISIBLE : View.GONE);

        // The current track shows whether it plays (or is about to) or is paused.
        AudioService.PlaybackState state = playlist.isCurrentIndex(position) ? playlist.playerState : AudioService.PlaybackState.Stopped;
        // Only the current row can show an icon. Paused shows the pause icon and any other
        // non-Stopped state the play icon. A change of playerState shows only after the rows are
        // rebound.
        if (state == AudioService.PlaybackState.Stopped) {
            // INVISIBLE keeps the icon's space, so rows line up whether or not they show a state.
            holder.state.setVisibility(View.INVISIBLE);
        } else {
            holder.state.setImageResource((state == AudioService.PlaybackState.Paused) ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
            holder.state.setVisibility(View.VISIBLE);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView state;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.row_title);
            description = view.findViewById(R.id.row_description);
            state = view.findViewById(R.id.row_state);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
            // removed; the listener gets that value as is.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
