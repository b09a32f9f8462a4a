/*
 * Binds one row per track of the current playlist, hiding the description and cache-state views
 * when they have no text; setPlaylist and setCache rebind every row. Taps and long presses are
 * routed through the ViewHolder by adapter position. Under the PODCAST player type, the long-press
 * menu also gets playback and download items whose item id is the track's position.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks (title, description and, once a cache is set, the state of the track's
 * cache entry) in a screen's row layout. A tap goes to the ItemClickListener, a long press builds the
 * track's context menu through the ContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutId;
    /** Each CacheItem.CacheState's text, in its order. */
    private final String[] cacheStates;
    /**
     * May be null, which shows an empty list.
     */
    private Playlist playlist;
    /**
     * Null until setCache is called; without a cache no row shows a cache state.
     */
    private Cache cache;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
        this.cacheStates = context.getResources().getStringArray(R.array.audio_cache_states);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public void setCache(Cache cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    /**
     * Null when there is no playlist or the position is out of range.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Not null here, since RecyclerView binds only positions below getItemCount.
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        holder.description.setVisibility(item.description == null || item.description.length() == 0
                ? View.GONE : View.VISIBLE);
        String state = "";
        // contains is checked first, so tracks without a cache entry show no state.
        if (cache != null && item.uri != null && cache.contains(item.uri)) {
            CacheItem entry = cache.getItem(item.uri);
            // The array is indexed by ordinal, so audio_cache_states needs one text per
            // CacheState, in declared order. A downloaded entry shows the DOWNLOADED text whatever
            // its state says.
            state = cacheStates[(entry.downloaded ? CacheItem.CacheState.DOWNLOADED : entry.state).ordinal()];
        }
        holder.state.setText(state);
        holder.state.setVisibility(state.length() == 0 ? View.GONE : View.VISIBLE);
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.audio_item_title);
            description = (TextView) row.findViewById(R.id.audio_item_description);
            state = (TextView) row.findViewById(R.id.audio_item_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row's adapter position
            // is unknown, and it is passed on as it is.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The screen's own items come first; the player's items are added after them.
            contextMenuListener.onCreateContextMenu(menu, position);
            // The podcast player's items, which the screens take by their group ids (11 to 19).
            if (PodcastPreferences.getPlayerType(view.getContext()) == PlayerType.PODCAST && playlist.isValidIndex(position)) {
                menu.add(14, position, 0, R.string.audio_context_menu_play_now);
                menu.add(15, position, 0, R.string.audio_context_menu_play_first);
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
                AudioItem item = playlist.getItem(position);
                if (item != null && item.isDownloadable()) {
                    CacheItem entry = cache != null ? cache.getItem(item.uri) : CacheItem.empty();
                    // Three exclusive cases: a downloaded file can be deleted, a running download
                    // can be cancelled, and anything else can be played while downloading or
                    // simply downloaded.
                    if (entry.downloaded) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete_file);
                    } else if (entry.state == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    } else {
                        menu.add(11, position, 0, R.string.audio_context_menu_play_and_download);
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }
            }
        }
    }
}
