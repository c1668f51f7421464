/*
 * Fills a feed row's views: text as given, dates parsed from RFC 3339 and shown in the device's
 * medium date format, and thumbnails downloaded on a shared pool then posted back to the view's
 * thread. The view's tag ties each pending download to the address the view was last asked to
 * show.
 */
package com.mivorio.dev729177.app802314;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.DateFormat;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.api.client.util.DateTime;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Binds a video row: its title, its date and its thumbnail, fetched from the thumbnail address. */
public class ItemBindingUtilsImpl implements ItemBindingUtils {
	/**
	 * At most two thumbnails download at once; further requests wait in the pool's queue.
	 */
	private static final ExecutorService THUMB_LOADER = Executors.newFixedThreadPool(2);

	@Override
	public void bindTitle(TextView view, String title) {
		view.setText(title);
	}

	@Override
	public void bindDate(TextView view, String pubdate) {
		if (pubdate == null || pubdate.isEmpty()) {
			view.setText("");
		} else {
			// getValue is milliseconds since the epoch, which Date takes directly.
			view.setText(DateFormat.getMediumDateFormat(view.getContext())
					.format(new Date(DateTime.parseRfc3339(pubdate).getValue())));
		}
	}

	@Override
	public void bindThumbnail(final ImageView view, final String thumb) {
		// The tag tells a recycled view's late image from the one it shows now.
		view.setTag(thumb);
		// Cleared first so a recycled row does not keep the previous item's image while the new
		// one loads.
		view.setImageDrawable(null);
		if (thumb == null || thumb.isEmpty()) {
			return;
		}
		THUMB_LOADER.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap;
				try (InputStream in = new URL(thumb).openStream()) {
					bitmap = BitmapFactory.decodeStream(in);
				} catch (IOException e) {
					// A failed download leaves the view empty.
					return;
				}
				view.post(new Runnable() {
					@Override
					public void run() {
						if (thumb.equals(view.getTag())) {
							view.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}
}
