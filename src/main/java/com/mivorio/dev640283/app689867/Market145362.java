/*
 * Opens this app's store link, read from a string resource, in whichever store the build targets,
 * with a web fallback for each.
 */
package com.mivorio.dev640283.app689867;

import android.content.Context;
import android.widget.Toast;

public class Market145362 {

	public void runIntent(Context context)
	{
		String link = context.getApplicationContext().getResources().getString(R.string.Market145362_sublink);
        if (StoreLinks.isAmazonStore()) {
            String appId = StoreLinks.getAmazonId(link);
            // An empty Amazon id means no usable link, so a toast is shown instead.
            if (appId.length() > 0) {
                StoreLinks.openLink(context, "amzn://apps/" + appId, "http://www.amazon.com/gp/mas/dl/" + appId);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (StoreLinks.isOtherStore()) {
            String url = StoreLinks.resolveStoreId(context, link);
            // A null or empty resolved URL opens nothing and shows no message.
            if (url != null && !url.equals(""))
                StoreLinks.openLink(context, url, url);
        } else {
            // A link starting with "details?" or "developer?" goes under store/apps over http,
            // "dev?" goes under store/apps over https, and any other link goes under store/. For
            // example, "dev?id=1" gives the https store/apps/dev?id=1 page.
            String fallback = link.startsWith("details?") || link.startsWith("developer?") ?
                    "http://play.google.com/store/apps/" + link :
                    link.startsWith("dev?") ?
                            "https://play.google.com/store/apps/" + link :
                            "http://play.google.com/store/" + link;
            StoreLinks.openLink(context, "market://" + link, fallback);
        }
	}
}
