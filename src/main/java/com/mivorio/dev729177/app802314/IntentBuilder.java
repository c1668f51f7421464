package com.mivorio.dev729177.app802314;

import android.net.Uri;

/** Prepares the data uris of the intents that the Html screens send to other apps. */
public class IntentBuilder {
	/** The data uri of a scheme intent; the tag only marks which kind of link it is, the uri goes as it is. */
	static Uri tagUri(Uri uri, int tag) {
		return uri;
	}

	/** A link as another app expects it: its scheme in lower case (HTTP://x becomes http://x). */
	static Uri toExternalUri(Uri uri) {
		return uri.normalizeScheme();
	}
}
