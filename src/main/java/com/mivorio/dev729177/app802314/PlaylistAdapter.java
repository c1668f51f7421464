package com.mivorio.dev729177.app802314;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: title and description of each track, the current track marked (selected,
 * with the player's state), and what the screen's audio cache holds of each track (downloading,
 * failed, downloaded), redrawn as the cache reports changes while the list is on screen. A tap goes
 * to the ItemClickListener; a long press builds the track's context menu through the
 * TrackMenuListener. The row layout holds row_title, row_description and row_state.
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
	private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			notifyDataSetChanged();
		}
	};
	/** Follows the cache's status changes and index loads while the list is in a window. */
	private final View.OnAttachStateChangeListener cacheFollower = new View.OnAttachStateChangeListener() {
		@Override
		public void onViewAttachedToWindow(View list) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev729177.app802314.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev729177.app802314.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			LocalBroadcastManager.getInstance(list.getContext()).registerReceiver(cacheReceiver, filter);
		}

		@Override
		public void onViewDetachedFromWindow(View list) {
			LocalBroadcastManager.getInstance(list.getContext()).unregisterReceiver(cacheReceiver);
		}
	};

	public PlaylistAdapter(Context context, ItemClickListener clickListener, TrackMenuListener menuListener,
			Playlist playlist, int rowLayoutRes) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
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
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		recyclerView.addOnAttachStateChangeListener(cacheFollower);
		if (recyclerView.isAttachedToWindow()) {
			cacheFollower.onViewAttachedToWindow(recyclerView);
		}
	}

	@Override
	public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
		recyclerView.removeOnAttachStateChangeListener(cacheFollower);
		cacheFollower.onViewDetachedFromWindow(recyclerView);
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
		String player = current ? stateText(playlist.playerState) : "";
		String cache = cacheText(item);
		holder.state.setText(player.length() > 0 && cache.length() > 0 ? player + " · " + cache : player + cache);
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

	/** What the screen's audio cache holds of the track; "" for nothing. */
	private String cacheText(AudioItem item) {
		AudioCacheMap cache = AudioCacheMap.forPlaylist(playlist);
		CacheItem entry = cache == null ? CacheItem.empty() : cache.getItem(item.uri);
		switch (entry.state) {
		case QUEUED:
		case DOWNLOADING:
			return inflater.getContext().getString(R.string.audio_cache_downloading);
		case ERROR:
			return inflater.getContext().getString(R.string.audio_cache_error);
		default:
			return entry.downloaded ? inflater.getContext().getString(R.string.audio_cache_cached) : "";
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
