/*
 * Binds the rows of a video cursor to grid cells and sends taps to the activity's openVideo. The
 * constructor turns the ratio text into two integers, swapCursor replaces and closes the previous
 * cursor, and onBindViewHolder moves the cursor to each position and hands the title, date and
 * thumbnail to the activity's ItemBindingUtils. When no thumbnail is set, a grey placeholder sized
 * from the ratio takes its place.
 */
package com.mivorio.dev729177.app802314;

import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The videos of a YouTube feed as grid cells: a thumbnail in the given aspect ratio ("16:9"), the
 * title and the date. A tap opens the video.
 */
public class AspectRatioFeedAdapter extends RecyclerView.Adapter<AspectRatioFeedAdapter.ViewHolder> {
	private final YouTubeActivityBase activity;
	private final int ratioWidth;
	private final int ratioHeight;
	private Cursor cursor;

	static class ViewHolder extends RecyclerView.ViewHolder {
		final ImageView thumb;
		final TextView title;
		final TextView date;
		/**
		 * Set again on every bind, so the click listener made once per holder opens the video the
		 * cell shows now, not the first one it showed.
		 */
		String videoId;

		ViewHolder(View itemView) {
			super(itemView);
			thumb = (ImageView) itemView.findViewById(R.id.thumb);
			title = (TextView) itemView.findViewById(R.id.title);
			date = (TextView) itemView.findViewById(R.id.date);
		}
	}

	public AspectRatioFeedAdapter(YouTubeActivityBase activity, String aspectRatio) {
		this.activity = activity;
		// "16:9" gives 16 and 9; text without a colon makes ratio[1] throw, and a part that is not
		// a number makes parseInt throw.
		String[] ratio = aspectRatio.split(":");
		ratioWidth = Integer.parseInt(ratio[0]);
		ratioHeight = Integer.parseInt(ratio[1]);
	}

	/** Shows the rows of cursor (YouTubeContract.Videos columns) and closes the old cursor. */
	public void swapCursor(Cursor newCursor) {
		if (cursor != null) {
			cursor.close();
		}
		cursor = newCursor;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		// With no cursor yet, the count is zero, so onBindViewHolder never runs against a null
		// cursor.
		return cursor == null ? 0 : cursor.getCount();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final ViewHolder holder = new ViewHolder(LayoutInflater.from(parent.getContext())
				.inflate(R.layout.youtube_list_item, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.openVideo(holder.videoId);
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		cursor.moveToPosition(position);
		ItemBindingUtils utils = activity.getItemBindingUtils();
		holder.videoId = cursor.getString(cursor.getColumnIndexOrThrow(YouTubeContract.Videos.VIDEO_ID));
		utils.bindTitle(holder.title, cursor.getString(cursor.getColumnIndexOrThrow(YouTubeContract.Videos.TITLE)));
		utils.bindDate(holder.date, cursor.getString(cursor.getColumnIndexOrThrow(YouTubeContract.Videos.PUBDATE)));
		utils.bindThumbnail(holder.thumb, cursor.getString(cursor.getColumnIndexOrThrow(YouTubeContract.Videos.THUMB)));
		if (holder.thumb.getDrawable() == null) {
			// Until the thumbnail comes, a blank of the same shape keeps the cell's height.
			GradientDrawable blank = new GradientDrawable();
			blank.setColor(0xFFBDBDBD);
			// For 16:9 the placeholder's own size is 320 by 180 pixels, which carries the ratio's
			// shape.
			blank.setSize(ratioWidth * 20, ratioHeight * 20);
			holder.thumb.setImageDrawable(blank);
		}
	}
}
