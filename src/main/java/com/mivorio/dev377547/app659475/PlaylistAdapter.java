/*
 * Binds a Playlist and a CacheController to recycled rows. Either one may be null, and either may
 * be swapped at runtime; each swap rebinds every row. Each holder gets its tap and context-menu
 * listeners once, when it is created, and they look up the holder's position only when the event
 * fires. Binding reads the row item's title, cache status and saved progress, and marks the
 * playlist's current index.
 */
package com.mivorio.dev377547.app659475;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of the podcast list screen: one a track of the playlist, with its title and its cache
 * state and saved progress from the cache controller, the current track marked. A tap opens the
 * episode; a long press opens the track's context menu, whose choices reach the activity.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    /** Told when a row is tapped. */
    public interface TrackClickListener {
        /**
         * Receives the tapped row's adapter position, which is also the track's index in the
         * playlist.
         */
        void openEpisode(int episodeIndex);
    }

    /** Fills the context menu of a long-pressed row. */
    public interface TrackMenuListener {
        /**
         * Called while the menu is being built; trackIndex is the row's adapter position at the
         * moment of the long press.
         */
        void populateTrackMenu(ContextMenu menu, int trackIndex);
    }

    /**
     * Looks up the three row views once, so binding a recycled row does no layout search.
     */
    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final View marker;
        final TextView title;
        final TextView status;

        TrackViewHolder(View itemView) {
            super(itemView);
            marker = itemView.findViewById(R.id.track_row_marker);
            title = (TextView) itemView.findViewById(R.id.track_row_title);
            status = (TextView) itemView.findViewById(R.id.track_row_status);
        }
    }

    private final Context context;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    /**
     * May be null; getItemCount then reports no rows and getItem returns null.
     */
    private Playlist playlist;
    private CacheController cacheController;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
                           Playlist playlist, CacheController cacheController) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cacheController = cacheController;
    }

    /**
     * Rebinds every row, since no finer change events are sent.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * A null controller leaves each row's status empty and hidden on the next bind.
     */
    public void setCacheController(CacheController cacheController) {
        this.cacheController = cacheController;
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed so the row's layout params apply, and attachToRoot is false because
        // RecyclerView adds the row itself.
        View row = LayoutInflater.from(context).inflate(R.layout.playlist_track_row, parent, false);
        final TrackViewHolder holder = new TrackViewHolder(row);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, not captured here, because the holder is
                // reused for other positions.
                int position = holder.getAdapterPosition();
                // NO_POSITION comes while the row is being removed or the data changed before the
                // next layout; the tap is then dropped.
                if (position != RecyclerView.NO_POSITION) {
                    clickListener.openEpisode(position);
                }
            }
        });
        // Registering this listener makes the row long-clickable, and the long press then opens a
        // context menu.
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    menuListener.populateTrackMenu(menu, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = (playlist != null) ? playlist.getItem(position) : null;
        // Empty defaults make a recycled row lose the old item's text when the item is null.
        String title = "";
        String status = "";
        if (item != null) {
            // A null or empty title falls back to the raw uri.
            title = (item.title != null && item.title.length() > 0) ? item.title : item.uri;
            if (cacheController != null) {
                status = cacheController.getStatus(item.uri).getDisplayText(context);
                int progress = cacheController.getProgress(item.uri);
                // Example: status "Cached" and progress 65000 ms give "Cached, 1:05"; an empty
                // status gives just "1:05". Zero progress adds nothing.
                if (progress > 0) {
                    String time = TimeFormatter.formatTime(progress);
                    status = (status.length() > 0) ? status + ", " + time : time;
                }
            }
        }
        holder.title.setText(title);
        holder.status.setText(status);
        // GONE frees the status line's space when there is nothing to show.
        holder.status.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
        boolean current = playlist != null && playlist.isCurrentIndex(position);
        // INVISIBLE, not GONE, keeps the marker's space, so titles stay aligned on all rows.
        holder.marker.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        // The activated state lets state-list drawables style the current track.
        holder.itemView.setActivated(current);
    }
}
