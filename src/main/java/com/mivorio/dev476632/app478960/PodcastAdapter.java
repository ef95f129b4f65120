/*
 * Shows a Playlist in a RecyclerView with the platform's two-line row layout: the first line holds
 * the episode title and the second the status that the CacheStatusSource gives for the episode's
 * address. Click and context-menu listeners are set once per inflated row and read the holder's
 * adapter position only when they fire, so a reused or moved row reports where it is now, not
 * where it was first bound. Each setter swaps its source and redraws every row.
 */
package com.mivorio.dev476632.app478960;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The episode list: one row per item of the playlist, with its title and its cache status. A tap
 * and a long press are handed to the listeners with the row's position.
 */
public class PodcastAdapter extends RecyclerView.Adapter<PodcastAdapter.ViewHolder> {

	public interface OnItemClickListener {
		void onItemClick(int position);
	}

	public interface OnItemContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	/**
	 * Holds the row's two text views, looked up once when the row is inflated so that binding does
	 * not search the row again.
	 */
	static final class ViewHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView status;

		ViewHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(android.R.id.text1);
			status = (TextView) row.findViewById(android.R.id.text2);
		}
	}

	private final Context context;
	private final OnItemClickListener clickListener;
	private final OnItemContextMenuListener contextMenuListener;
	/**
	 * May be null, in which case the list shows no rows and getItem returns null.
	 */
	private Playlist playlist;
	/**
	 * May be null, in which case every status line is left empty.
	 */
	private CacheStatusSource cacheSource;

	public PodcastAdapter(Context context, OnItemClickListener clickListener,
			OnItemContextMenuListener contextMenuListener, Playlist playlist, CacheStatusSource cacheSource) {
		this.context = context;
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.cacheSource = cacheSource;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// A new playlist may differ in every row, so the whole list is redrawn rather than single
		// items.
		notifyDataSetChanged();
	}

	public void setCacheSource(CacheStatusSource cacheSource) {
		this.cacheSource = cacheSource;
		notifyDataSetChanged();
	}

	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because the RecyclerView adds the row to itself.
		View row = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
		final ViewHolder holder = new ViewHolder(row);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is read at tap time and can be RecyclerView.NO_POSITION (-1) while
				// the row is being removed. The listener is called without a null check, so it
				// must be set.
				clickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	/**
	 * The status line is empty for an episode the cache knows nothing of, or has nothing to say
	 * about (NONE, READY).
	 */
	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// getItemCount is 0 without a playlist, so a bind only happens while the playlist is
		// non-null.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		// Without a cache source the episode counts as NONE, so its status line stays empty.
		CacheItem.Status status = cacheSource != null ? cacheSource.getStatus(item.uri) : CacheItem.Status.NONE;
		boolean silent = status == CacheItem.Status.NONE || status == CacheItem.Status.READY;
		holder.status.setText(silent ? "" : status.getDisplayText(context));
		// The activated state marks the playlist's current episode and changes only when the row
		// is bound again.
		holder.itemView.setActivated(playlist.isCurrent(position));
	}
}
