package de.calrovan.android.classifieds.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;

/**
 * Clickable link in a text, for example "tel:" numbers or web links of advert attributes. A tap
 * opens the URL with whatever application handles it.
 */
public class MarktLinkSpannable extends ClickableSpan {

	private static final String TAG = MarktLinkSpannable.class.getSimpleName();

	private final Context context;
	private final String url;

	public MarktLinkSpannable(final Context context, final String url) {
		this.context = context;
		this.url = url;
	}

	@Override
	public void onClick(final View widget) {
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.w(TAG, "No activity found for link " + url, e);
		}
	}
}
