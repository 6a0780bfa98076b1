/*
 * Shows the tracks of a Playlist as RecyclerView rows. onCreateViewHolder inflates one fixed row
 * layout, and onBindViewHolder fills the title, description and play-state marker from the item at
 * each position. TrackViewHolder forwards taps and context-menu requests to the two listener
 * interfaces with the row's adapter position. The playlist field is read on every bind, and
 * replacing it through setPlaylist triggers a full rebind.
 */
package com.mivorio.dev453956.app919610;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

// RecyclerView-specific implementation to display tracks from a Playlist in a scrolling list.
public final class PlaylistAdapter extends RecyclerView.Adapter {
    public interface OnItemClickListener {
        public void onTrackSelected(int position);
    }

    // Handle an item context menu listener.
    public interface OnItemContextMenuListener {
        public void buildTrackContextMenu(ContextMenu menu, int position);
    }

    private final int rowLayoutId;
    private String trackTitleFormat;
    private LayoutInflater inflater = null;

    // Optional flag to interpret description as HTML content.
    private boolean htmlEnabled = false;

    // Currently-displayed playlist.
    Playlist playlist;

    // Handle an item click listener.
    private OnItemClickListener itemListener = null;
    private OnItemContextMenuListener menuListener = null;

    public PlaylistAdapter(Context context, OnItemClickListener listener, OnItemContextMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.playlist = playlist;
        this.rowLayoutId = R.layout.audio_list_row_radio253425;
        // Format for numbering untitled tracks; onBindViewHolder fills in the 1-based row number.
        this.trackTitleFormat = context.getResources().getString(R.string.track_n);
        this.itemListener = listener;
        this.menuListener = menuListener;
    }

    // Call to tell adapter to load a new playlist and refresh the contents.
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Without this notification RecyclerView would keep showing rows bound to the old
        // playlist.
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist shows an empty list instead of failing.
        return playlist != null
                ? playlist.size()
                : 0;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the row slot rather than the track.
        return position;
    }

    @Override // implements View binding
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int rowPos) {
        TrackViewHolder row = (TrackViewHolder) holder;
        if (playlist != null && row != null) {
            AudioItem item = playlist.getItem(rowPos);
            if (item != null) {
                if (row.titleView != null) {
                    if (item.title != null && item.title.length() > 0) {
                        row.titleView.setText(item.title);
                    }
                    else {
                        // If playlist has more than 1 track, number it; otherwise, use the single-track title.
                        if (getItemCount() > 1) {
                            // The built-in format is used only if the resource string came back
                            // null; row 0 becomes "Track 1", row 4 "Track 5".
                            String fmt = (trackTitleFormat != null) ? trackTitleFormat : "Track %d";
                            row.titleView.setText(String.format(fmt, rowPos+1));
                        }
                        else {
                            row.titleView.setText(R.string.single_track_default_title);
                        }
                    }
                }
                if (row.descriptionView != null) {
                    if (item.description != null && item.description.length() > 0) {
                        // With htmlEnabled, markup is parsed and only the plain text is kept, so
                        // "<b>Live</b>" shows as "Live".
                        String description = htmlEnabled // with HTML?
                                ? Html.fromHtml(item.description).toString()
                                : item.description;
                        row.descriptionView.setText(description);
                        row.descriptionView.setVisibility(View.VISIBLE);
                    }
                    else {
                        row.descriptionView.setText("");
                        // GONE lets the row collapse when there is no description; the text is
                        // cleared as well, so a recycled view cannot show stale text later.
                        row.descriptionView.setVisibility(View.GONE);
                    }
                }
                // Set play-state image for the current playlist item.
                if (row.playMarkerView != null) {
                    // Only the current item gets an icon, chosen from the playback state: Stopped
                    // gives the stop icon, Paused the pause icon, and any other state the play
                    // icon.
                    if (playlist.isCurrent(rowPos)) {
                        int id;
                        if (playlist.playbackState == AudioService.PlaybackState.Stopped) {
                            id = R.drawable.ic_stop_black_24dp;
                        }
                        else if (playlist.playbackState == AudioService.PlaybackState.Paused) {
                            id = R.drawable.ic_pause_circle_outline_black_24dp;
                        }
                        else {
                            id = R.drawable.ic_play_circle_outline_black_24dp;
                        }
                        row.playMarkerView.setImageResource(id);
                        row.playMarkerView.setVisibility(View.VISIBLE);
                    }
                    else {
                        // INVISIBLE, unlike GONE, keeps the marker's space in the layout.
                        row.playMarkerView.setVisibility(View.INVISIBLE);
                    }
                }
            }
            else {
                if (row.titleView != null) {
                    // A missing item is shown as text, e.g. "Error: item 3 is null", and the play
                    // marker is left as it was.
                    row.titleView.setText("Error: item " + rowPos + " is null");
                }
                if (row.descriptionView != null) {
                    row.descriptionView.setText("");
                }
            }
        }
    }

    // Inflates a row view and wraps it in a view holder.
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent with attachToRoot false gives the row the parent's layout
        // params while leaving the actual add to RecyclerView.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(this.rowLayoutId, parent, false);
        return new TrackViewHolder(itemView);
    }

    // Custom view holder binds the view and allows context menu to be set - also manages a click-listener.
    public final class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        TextView titleView = null;
        TextView descriptionView = null;
        ImageView playMarkerView = null;

        public TrackViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
            // Views missing from the layout come back null, and onBindViewHolder checks for that
            // before each use.
            this.titleView = (TextView) view.findViewById(R.id.title);
            this.descriptionView = (TextView) view.findViewById(R.id.description);
            this.playMarkerView = (ImageView) view.findViewById(R.id.play_marker);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time, so it reflects later inserts or removals; while
            // the row is being removed RecyclerView reports NO_POSITION (-1), and that value is
            // passed on as is.
            int rowPos = getAdapterPosition();
            itemListener.onTrackSelected(rowPos);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Uses the same position lookup as onClick and hands it to the listener that fills the
            // menu.
            int rowPos = getAdapterPosition();
            menuListener.buildTrackContextMenu(menu, rowPos);
        }
    }
}
