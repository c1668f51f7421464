package com.mivorio.dev729177.app802314;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Binds one feed row's data into its views. Screens keep one instance in a static field, so an
 * implementation holds no state and no Activity.
 */
public interface ItemBindingUtils {
	void bindTitle(TextView view, String title);

	/** Shows an RFC 3339 date such as "2024-01-31T10:00:00.000Z" as a date. */
	void bindDate(TextView view, String pubdate);

	/** Shows the image at thumb (an address, loaded off the UI thread); an empty thumb clears the view. */
	void bindThumbnail(ImageView view, String thumb);
}
