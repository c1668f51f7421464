package com.mivorio.dev729177.app802314;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market251737 {
	public void runIntent(Context context) { 
		Resources res = context.getApplicationContext().getResources();
		String linkId = res.getString(R.string.Market251737_sublink);
		
		String storeUrl;
		if (ExternalIntents.isAmazonStore()) {
			final String amazonId = ExternalIntents.amazonIdFor(linkId);
			// An empty Amazon id opens nothing and shows a toast.
			if (amazonId.length() > 0) {
				ExternalIntents.openStoreLink(context, "amzn://apps/" + amazonId, "http://www.amazon.com/gp/mas/dl/" + amazonId);
			}
			else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
		else if (ExternalIntents.isSamsungStore()) {
			storeUrl = ExternalIntents.resolveStoreId(context, linkId);
			// A null or empty resolved URL returns silently, with no toast.
			if (storeUrl == null || storeUrl.equals("")) {
				return;
			}
			ExternalIntents.openStoreLink(context, storeUrl, storeUrl);
		}
		else {
			if (linkId.startsWith("details?") || linkId.startsWith("developer?")) {
				storeUrl = "http://play.google.com/store/apps/" + linkId;
			}
			else if (linkId.startsWith("dev?")) {
				storeUrl = "https://play.google.com/store/apps/" + linkId;
			}
			else {
				storeUrl = "http://play.google.com/store/" + linkId;
			}
			ExternalIntents.openStoreLink(context, "market://" + linkId, storeUrl);
		}
	}
}
