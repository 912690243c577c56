/*
 * Keeps a Playlist and reads its rows from it on demand. setPlaylist swaps the playlist and
 * redraws every row. A null playlist counts as zero rows. Each holder gets its click and
 * context-menu listeners once, when it is created. The listeners ask the holder for its adapter
 * position when the event fires, so recycled or moved rows report where they are now.
 */
package nl.nordato.apps;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist, one row per track with its title and description, the current track in
 * bold. A tap plays the row's track; a long press opens the row's context menu, whose items the
 * screen builds for that position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Receives the long-pressed row's position, which may be RecyclerView.NO_POSITION (-1) while a
     * layout is pending.
     */
    public interface ItemContextListener {
        void onCreateItemMenu(ContextMenu menu, int position);
    }

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
        }
    }

    private final LayoutInflater inflater;
    private final ItemContextListener contextListener;
    private final ItemClickListener clickListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemContextListener contextListener, ItemClickListener clickListener,
                           Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.contextListener = contextListener;
        this.clickListener = clickListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Returns null when there is no playlist or the playlist rejects the index, for example -1
     * from a listener.
     */
    public AudioItem getItem(int position) {
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.getCount() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed only for layout parameters; RecyclerView attaches the row itself.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time, not captured at bind time; it can be -1.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                contextListener.onCreateItemMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Binding happens only below getItemCount, which is zero while playlist is null, so this
        // needs no null check.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // The typeface is set on every bind because holders are reused; otherwise a previously
        // current row would stay bold.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
    }
}
