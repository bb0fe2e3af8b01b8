/*
 * Draws the rows from the playlist it holds, which setPlaylist replaces, and reads the playlist's
 * current index and playback state to mark the current row. Each row's holder forwards a tap or a
 * long press to the two listeners, with the row's adapter position, so the player decides what
 * happens.
 */
package com.melvitec.birdsong.international;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The player's track list: one row a track, showing its title and description and, on the current
 * track, whether it plays or is paused. A tap plays the track and a long press opens its context
 * menu, both through the player.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener trackClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutResId;
    /**
     * May be null: the list then counts zero rows and getItem returns null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener trackClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.trackClickListener = trackClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list may differ, so every row is redrawn rather than single changed rows.
        notifyDataSetChanged();
    }

    /** The track at a position, null when there is none. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The position lies below getItemCount, so the item is non-null while the playlist's size
        // matches the count last reported.
        AudioItem item = getItem(position);
        // A null or empty title falls back to the URL, so a track with title "" shows its file
        // path.
        String title = item.title != null && item.title.length() > 0 ? item.title : item.url;
        holder.title.setText(title);
        holder.description.setText(item.description);
        // Only the current row gets a state; every other row gets null and lands in the last
        // branch.
        AudioService.PlaybackState state = playlist.isCurrentIndex(position) ? playlist.playbackState : null;
        // Preparing shows the play icon too, so the row marks the track as soon as it starts
        // loading.
        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
            holder.state.setImageResource(R.drawable.ic_play);
            holder.state.setVisibility(View.VISIBLE);
        } else if (state == AudioService.PlaybackState.Paused) {
            holder.state.setImageResource(R.drawable.ic_pause);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so titles line up whether or not
            // a row shows a state.
            holder.state.setVisibility(View.INVISIBLE);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView state;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (ImageView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row's change is
            // pending, and that value is passed on as it is.
            trackClickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The listener fills the menu, using the same adapter position as a tap.
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
