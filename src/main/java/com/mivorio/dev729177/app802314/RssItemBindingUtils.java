package com.mivorio.dev729177.app802314;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

/**
 * Binds an RSS entry: its title, its date (stored as RFC 3339 UTC text) in the device's date
 * format, and its thumbnail, read from the content URI it is given on a worker thread.
 */
public class RssItemBindingUtils implements ItemBindingUtils {
	@Override
	public void bindTitle(TextView view, String title) {
		view.setText(title);
	}

	@Override
	public void bindDate(TextView view, String pubdate) {
		try {
			view.setText(DateUtils.formatDateTime(view.getContext(), TimeUtils.parse(pubdate).getTime(),
					DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME));
		} catch (ParseException e) {
			// A date the feed gave in another form is shown as it came.
			view.setText(pubdate);
		}
	}

	@Override
	public void bindThumbnail(final ImageView view, final String thumb) {
		view.setTag(R.id.thumb, thumb);
		if (thumb.isEmpty()) {
			view.setImageDrawable(null);
			return;
		}
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try (InputStream in = view.getContext().getContentResolver().openInputStream(Uri.parse(thumb))) {
					bitmap = BitmapFactory.decodeStream(in);
				} catch (IOException e) {
					// no thumbnail file yet: the placeholder stays
				}
				final Bitmap loaded = bitmap;
				view.post(new Runnable() {
					@Override
					public void run() {
						// The view may have been bound to another entry meanwhile.
						if (loaded != null && thumb.equals(view.getTag(R.id.thumb))) {
							view.setImageBitmap(loaded);
						}
					}
				});
			}
		});
	}
}
