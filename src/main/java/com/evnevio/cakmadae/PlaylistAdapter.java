/*
 * Binds a Playlist to RecyclerView rows, taking the row count and items from the playlist; a null
 * playlist gives zero rows and null items. Each holder is inflated once with click and long-press
 * listeners, which look up the row's adapter position when the event fires. Binding styles the row
 * from the playlist's current index and playback state. setPlaylist only swaps the reference, so
 * later counts and binds read the new playlist.
 */
package com.evnevio.cakmadae;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of a playlist, in the row layout the screen gives. A tap goes to
 * onTrackClick; a long press opens the row's context menu, which the screen fills through
 * onCreateTrackContextMenu. The current track's row is marked, and while it plays its title
 * says so.
 */
class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	interface OnTrackClickListener {
		void onTrackClick(int position);
	}

	interface OnTrackContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final OnTrackClickListener clickListener;
	private final OnTrackContextMenuListener menuListener;
	/**
	 * The layout must hold TextViews with ids track_title_row and track_description_row, because
	 * onBindViewHolder looks them up and casts them.
	 */
	private final int rowLayoutRes;
	private Playlist playlist;

	PlaylistAdapter(Context c, OnTrackClickListener click, OnTrackContextMenuListener menu, Playlist playlist, int rowLayoutRes) {
		this.inflater = LayoutInflater.from(c);
		this.clickListener = click;
		this.menuListener = menu;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	void setPlaylist(Playlist p) {
		playlist = p;
	}

	AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is made here.
		final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(inflater.inflate(rowLayoutRes, parent, false)) {
		};
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is read at tap time rather than at bind time, so it follows rows
				// that have moved; it is passed on unchanged, even as RecyclerView.NO_POSITION.
				clickListener.onTrackClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				menuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		AudioItem item = getItem(position);
		boolean current = playlist.getCurrentIndex() == position;
		TextView title = (TextView) holder.itemView.findViewById(R.id.track_title_row);
		TextView description = (TextView) holder.itemView.findViewById(R.id.track_description_row);
		// Only the current row gets the U+25B6 prefix, and only while its state is Playing. For
		// example, with current index 2 and playback paused, row 2 is bold but unmarked.
		title.setText(current && playlist.playbackState == AudioService.PlaybackState.Playing ? "\u25B6 " + item.title : item.title);
		title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		description.setText(item.description);
		// The activated state lets the row's state-list drawables show the current track.
		holder.itemView.setActivated(current);
	}
}
