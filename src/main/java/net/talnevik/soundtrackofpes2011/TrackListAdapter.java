/*
 * Binds each position of the current Playlist to a row view and passes row taps and context-menu
 * creation to the two listeners, along with the row's adapter position. The playlist is read fresh
 * on every bind: item text and the current-track check both come from it. So a change to its items
 * or to its current track shows in the rows only after the adapter is notified.
 */
package net.talnevik.soundtrackofpes2011;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of the playlist's tracks. A tap plays the row, a long press opens its context menu, and
 * the current track shows a bold title and the now-playing bar.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.ViewHolder> {
    public interface OnItemClickListener {
        void onItemClick(int index);
    }

    public interface OnContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int index);
    }

    /**
     * Public and may be null; assigning it directly skips the notifyDataSetChanged that
     * setPlaylist calls.
     */
    public Playlist playlist;
    private final LayoutInflater inflater;
    private final OnItemClickListener itemClickListener;
    private final OnContextMenuListener contextMenuListener;

    public TrackListAdapter(Context context, OnItemClickListener itemClickListener,
            OnContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist counts as zero rows.
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.itemAt(position);
        boolean current = playlist.isCurrentItem(position);
        // Text, typeface and visibilities are set on every bind, because a recycled holder still
        // carries the previous row's state.
        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // An empty or null description is hidden with GONE so the row shrinks to fit.
        boolean haveDescription = item.description != null && item.description.length() > 0;
        holder.description.setText(item.description);
        holder.description.setVisibility(haveDescription ? View.VISIBLE : View.GONE);
        // The indicator uses INVISIBLE rather than GONE, so it keeps its space and rows line up
        // whether or not they are current.
        holder.indicator.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final View indicator;

        /**
         * Views are looked up and listeners attached once per holder; the events below ask for the
         * position when they fire, not the position the holder was bound with.
         */
        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.track_item_title);
            description = (TextView) itemView.findViewById(R.id.track_item_description);
            indicator = itemView.findViewById(R.id.track_item_indicator);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the adapter is
            // updating, and that value is passed on as it is.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The row's position goes along so the listener can build the menu for that track.
            contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
