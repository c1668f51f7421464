package com.mivorio.dev729177.app802314;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/** Tests and texts for the links that the Html screens route. */
public class UriUtils {
	/** Links that belong to another app: the app's own mivorio: scheme and Google Play store pages. */
	static boolean shouldLaunchExternally(Uri uri) {
		String scheme = uri.getScheme();
		return "mivorio".equals(scheme)
				|| (("http".equals(scheme) || "https".equals(scheme)) && "play.google.com".equals(uri.getHost()));
	}

	/** The text that names a link in a toast. */
	static String getDisplayUrl(Uri uri) {
		return uri.toString();
	}

	/** A tel: uri with the number stripped of spaces, dashes and brackets, for the dialer. */
	static Uri normalizeTelUri(Uri uri) {
		return Uri.parse("tel:" + PhoneNumberUtils.normalizeNumber(uri.getSchemeSpecificPart()));
	}

	/** Pages that stay in the WebView in external-link mode: the app's asset pages and about:blank. */
	static boolean isInternalUri(Uri uri) {
		String path = uri.getPath();
		return ("file".equals(uri.getScheme()) && path != null && path.startsWith("/android_asset/"))
				|| "about:blank".equalsIgnoreCase(uri.toString());
	}

	/** A display url as a person reads it, with its %-escapes decoded. */
	static String formatForDisplay(String url) {
		return Uri.decode(url);
	}
}
