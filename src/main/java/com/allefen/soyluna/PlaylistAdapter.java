/*
 * Adapts a Playlist to a RecyclerView: onCreateViewHolder inflates a row and wires both listeners
 * once per holder, onBindViewHolder fills a holder for a position, and getItemCount bounds those
 * positions. Only setPlaylist tells the view that the data changed.
 */
package com.allefen.soyluna;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row per track with its title and description. A tap calls
 * onItemClick and a long-press opens the row's context menu through onCreateItemContextMenu, both
 * with the track index. The row of the current track is marked selected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
	public interface ItemClickListener {
		void onItemClick(int index);
	}

	public interface ItemContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int index);
	}

	/**
	 * Finds the two text views once per inflated row, so binding a recycled row does not search
	 * the view tree again.
	 */
	static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;

		ViewHolder(final View view) {
			super(view);
			this.title = (TextView) view.findViewById(R.id.title);
			this.description = (TextView) view.findViewById(R.id.description);
		}
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ItemContextMenuListener contextMenuListener;
	private final int rowLayoutId;
	private Playlist playlist;

	/**
	 * The playlist may be null (no rows until setPlaylist).
	 */
	public PlaylistAdapter(final Context context, final ItemClickListener clickListener, final ItemContextMenuListener contextMenuListener, final Playlist playlist, final int rowLayoutId) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	public void setPlaylist(final Playlist playlist) {
		this.playlist = playlist;
		this.notifyDataSetChanged();
	}

	/**
	 * Null for a bad index or no playlist.
	 */
	public AudioItem getItem(final int index) {
		return this.playlist != null ? this.playlist.getItem(index) : null;
	}

	@Override
	public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		// attachToRoot is false because RecyclerView adds the row to the parent itself.
		final ViewHolder holder = new ViewHolder(this.inflater.inflate(this.rowLayoutId, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// The position is read when the tap happens, not when the holder is made, because
				// a recycled holder shows other tracks over time; during a pending layout it can
				// be RecyclerView.NO_POSITION (-1).
				PlaylistAdapter.this.clickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
				PlaylistAdapter.this.contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, final int position) {
		// Needs no null check: binding happens only when getItemCount is above 0, which requires a
		// playlist.
		final AudioItem item = this.playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// Set on every bind so a recycled row that marked the current track loses that mark.
		holder.itemView.setSelected(this.playlist.isCurrentIndex(position));
	}

	@Override
	public int getItemCount() {
		// With no playlist there are no rows, which keeps onBindViewHolder from running.
		return this.playlist != null ? this.playlist.size() : 0;
	}
}
