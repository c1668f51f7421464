package com.mivorio.dev729177.app802314;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: title and description of each track, the current track marked (selected,
 * with the player's state). A tap goes to the ItemClickListener; a long press builds the track's
 * context menu through the TrackMenuListener. The row layout holds row_title, row_description and
 * row_state.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface TrackMenuListener {
		void onCreateTrackMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final TrackMenuListener menuListener;
	private final int rowLayoutRes;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, TrackMenuListener menuListener,
			Playlist playlist, int rowLayoutRes) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	/**
	 * Adds the cache actions of a track that can be downloaded to its menu: the context-menu groups
	 * 11 to 19 that the screens handle (14 and 15 both play; 14 stands for them), item id = position.
	 */
	static void addCacheMenu(ContextMenu menu, int position) {
		menu.add(11, position, 0, R.string.audio_context_menu_play_and_cache);
		menu.add(12, position, 0, R.string.audio_context_menu_cache);
		menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
		menu.add(14, position, 0, R.string.audio_context_menu_play);
		menu.add(16, position, 0, R.string.audio_context_menu_pause);
		menu.add(17, position, 0, R.string.audio_context_menu_stop);
		menu.add(18, position, 0, R.string.audio_context_menu_restart);
		menu.add(19, position, 0, R.string.audio_context_menu_remove);
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The AudioItem of the row, or null for a position outside the list. */
	public Object getItem(int position) {
		return playlist == null ? null : playlist.getItem(position);
	}

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		boolean current = playlist.isCurrentIndex(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		holder.state.setText(current ? stateText(playlist.playerState) : "");
		holder.itemView.setSelected(current);
	}

	private String stateText(AudioService.PlaybackState state) {
		switch (state) {
		case Preparing:
			return inflater.getContext().getString(R.string.audio_state_preparing);
		case Playing:
			return inflater.getContext().getString(R.string.audio_state_playing);
		case Paused:
			return inflater.getContext().getString(R.string.audio_state_paused);
		default:
			return "";
		}
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final TextView state;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			state = (TextView) row.findViewById(R.id.row_state);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			menuListener.onCreateTrackMenu(menu, getAdapterPosition());
		}
	}
}
