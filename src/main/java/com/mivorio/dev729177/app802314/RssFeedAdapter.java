/*
 * Lists one channel's entries from a cursor that the adapter owns: swapCursor replaces and closes
 * the old cursor and refreshes the list. Each bind moves the cursor to its position, fills the
 * title, date and thumbnail through the provider's ItemBindingUtils, and tags the row with the
 * entry's _id. The click handler hands that _id to the listener's openEntry. Row ids come from
 * _id, so the ids stay stable.
 */
package com.mivorio.dev729177.app802314;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The entries of one RSS channel (a cursor over entrieslist/&lt;id&gt;), each a thumbnail of the
 * given aspect ratio ("16:9"), its title and its date. A tap opens the entry
 * through the listener.
 */
public class RssFeedAdapter extends RecyclerView.Adapter<RssFeedAdapter.EntryHolder> {
	private final LayoutInflater inflater;
	private final RSSActivityBase listener;
	private final RSSActivityBase provider;
	private final boolean wrapContent;
	private final int ratioWidth;
	private final int ratioHeight;
	private Cursor cursor;

	public RssFeedAdapter(Context ctx, RSSActivityBase listener, RSSActivityBase provider, boolean wrapContent,
			String aspectRatio) {
		this.inflater = LayoutInflater.from(ctx);
		this.listener = listener;
		this.provider = provider;
		this.wrapContent = wrapContent;
		// "16:9" splits into 16 and 9; text without a colon, or with a non-number part, throws
		// here.
		String[] ratio = aspectRatio.split(":");
		this.ratioWidth = Integer.parseInt(ratio[0]);
		this.ratioHeight = Integer.parseInt(ratio[1]);
		setHasStableIds(true);
	}

	/** Shows the given entries and closes the ones shown before. */
	void swapCursor(Cursor newCursor) {
		// A cursor passed in is owned and later closed by the adapter; passing null closes the
		// current cursor and empties the list.
		if (cursor != null) {
			cursor.close();
		}
		cursor = newCursor;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return cursor == null ? 0 : cursor.getCount();
	}

	@Override
	public long getItemId(int position) {
		// getItemId and onBindViewHolder share the cursor's position, so each one moves it before
		// reading.
		cursor.moveToPosition(position);
		return cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
	}

	@Override
	public EntryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		EntryHolder holder = new EntryHolder(inflater.inflate(R.layout.rss_list_item, parent, false));
		// Without wrap content, long titles stay on one line and end in an ellipsis.
		if (!wrapContent) {
			holder.title.setSingleLine(true);
			holder.title.setEllipsize(TextUtils.TruncateAt.END);
		}
		return holder;
	}

	@Override
	public void onBindViewHolder(EntryHolder holder, int position) {
		cursor.moveToPosition(position);
		long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		ItemBindingUtils binding = provider.getItemBindingUtils();
		binding.bindTitle(holder.title, cursor.getString(cursor.getColumnIndexOrThrow("title")));
		binding.bindDate(holder.date, cursor.getString(cursor.getColumnIndexOrThrow("pubdate")));
		// The thumbnail is read back through the provider's openFile on the entry's URI.
		String data = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
		// The placeholder is set before binding, so a recycled view never shows the previous
		// entry's image while the new one loads.
		holder.thumb.setImageDrawable(placeholder());
		// An entry with no recorded _data path gets "" instead of its URI (e.g. entries/42).
		binding.bindThumbnail(holder.thumb, TextUtils.isEmpty(data) ? ""
				: ContentUris.withAppendedId(RSSFeedContract.EntryUris.CONTENT_URI, id).toString());
		holder.itemView.setTag(id);
	}

	/** A grey box of the aspect ratio, shown until the thumbnail is loaded. */
	private GradientDrawable placeholder() {
		GradientDrawable box = new GradientDrawable();
		box.setColor(Color.LTGRAY);
		// The intrinsic size is the ratio itself, e.g. 16 by 9 pixels for "16:9".
		box.setSize(ratioWidth, ratioHeight);
		return box;
	}

	class EntryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		final ImageView thumb;
		final TextView title;
		final TextView date;

		EntryHolder(View view) {
			super(view);
			thumb = (ImageView) view.findViewById(R.id.thumb);
			title = (TextView) view.findViewById(R.id.title);
			date = (TextView) view.findViewById(R.id.date);
			view.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			// The tag is the boxed _id that onBindViewHolder set.
			listener.openEntry((Long) view.getTag());
		}
	}
}
