package com.mivorio.dev729177.app802314;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/** Intents that hand a link to another app. This is the plain Google Play build. */
public class ExternalIntents {
	private static final boolean AMAZON_STORE = false;
	private static final boolean SAMSUNG_STORE = false;

	static boolean isAmazonStore() {
		return AMAZON_STORE;
	}

	static boolean isSamsungStore() {
		return SAMSUNG_STORE;
	}

	/** The Amazon id of a Play link such as details?id=p (android?p=p), or "" when there is none. */
	static String amazonIdFor(String linkId) {
		return linkId.startsWith("details?id=") ? "android?p=" + linkId.substring("details?id=".length()) : "";
	}

	/** The Samsung store link of a Play details link, or null when there is none. */
	static String resolveStoreId(Context context, String linkId) {
		return linkId.startsWith("details?id=") ? "samsungapps://ProductDetail/" + linkId.substring("details?id=".length()) : null;
	}

	/** Opens appUri in the app that takes it, else webUrl in a browser. */
	static void openStoreLink(Context context, String appUri, String webUrl) {
		try {
			context.startActivity(viewIntent(appUri));
		} catch (ActivityNotFoundException e) {
			context.startActivity(viewIntent(webUrl));
		}
	}

	/** Opens an app or store link in the app that takes it; false when no app does. */
	static boolean tryOpenUri(Context context, Uri uri) {
		try {
			context.startActivity(viewIntent(uri.toString()));
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	/** Opens url in a browser; throws ActivityNotFoundException when there is none. */
	static void openInBrowser(Context context, String url) {
		context.startActivity(viewIntent(url));
	}

	/** The intent that writes a message to the number of an sms: or smsto: uri; the scheme is logged. */
	static Intent createIntent(Uri uri, String scheme) {
		Log.d("ExternalIntents", scheme + " link " + uri);
		return new Intent(Intent.ACTION_SENDTO, uri);
	}

	private static Intent viewIntent(String uri) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}
}
