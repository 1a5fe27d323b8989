/*
 * Shows a Playlist in a RecyclerView with one audio_track_row per track, filled with its title and
 * description. Each TrackHolder handles its row's click and long-press menu and passes the row's
 * current adapter position to the tap or menu listener given to the constructor. Count and binding
 * read the playlist field every time, so setPlaylist swaps the data and redraws every row, and a
 * null playlist shows no rows.
 */
package com.talveno.fntrimani;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row a track: its title and description, the current track's row activated. A tap and the
 * long-press context menu go to the listeners with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

	public interface OnTrackTapListener {
		void onTrackTapped(int track);
	}

	public interface OnTrackMenuListener {
		void populateTrackMenu(ContextMenu menu, int track);
	}

	/**
	 * Not final, because setPlaylist replaces it. RecyclerView binds only positions below
	 * getItemCount, so a null playlist gives 0 rows and never reaches onBindViewHolder.
	 */
	Playlist playlist;
	private final LayoutInflater inflater;
	private final OnTrackTapListener tapListener;
	private final OnTrackMenuListener menuListener;

	public PlaylistAdapter(Context context, OnTrackTapListener tapListener, 
		OnTrackMenuListener menuListener, Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.tapListener = tapListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// The new list may differ in length and in every row, so all rows are redrawn.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TrackHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// A null or empty description collapses the row to its title. VISIBLE must be set again on
		// each bind because holders are reused for other tracks.
		holder.description.setVisibility(item.description == null || item.description.isEmpty() 
			? View.GONE : View.VISIBLE);
		// The activated state is set true or false on every bind, so a recycled holder does not
		// keep the highlight of the track it showed before.
		holder.itemView.setActivated(playlist.isCurrent(position));
	}

	final class TrackHolder extends RecyclerView.ViewHolder 
		implements View.OnClickListener, View.OnCreateContextMenuListener {

		final TextView title;
		final TextView description;

		TrackHolder(View view) {
			super(view);
			title = (TextView) view.findViewById(R.id.row_title);
			description = (TextView) view.findViewById(R.id.row_description);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// The position is read when the tap happens rather than stored at bind, so it follows
			// rows that move. During a pending update it can be RecyclerView.NO_POSITION, and that
			// value reaches the listener unchanged.
			tapListener.onTrackTapped(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
			// The listener fills the menu the framework built for this row's long press and gets
			// the same live position.
			menuListener.populateTrackMenu(menu, getAdapterPosition());
		}
	}
}
