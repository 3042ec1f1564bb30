package de.calrovan.android.classifieds.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.view.View;

import de.calrovan.android.classifieds.ui.UserProfileActivity;

/**
 * Opens the profile of a user when the user's image is clicked, scaling up from the image.
 */
public class OnClickToProfileListener implements View.OnClickListener {

	private final Context context;
	private final Long userId;
	private final MarktImageView imageView;

	public OnClickToProfileListener(final Context context, final Long userId, final MarktImageView imageView) {
		this.context = context;
		this.userId = userId;
		this.imageView = imageView;
	}

	@Override
	public void onClick(final View v) {
		// Without a user id there is no profile to open.
		if (userId == null) {
			return;
		}
		final Intent intent = new Intent(context, UserProfileActivity.class);
		intent.putExtra(UserProfileActivity.INTENT_EXTRAS, new UserProfileActivity.IntentExtras(userId.longValue()));
		if (imageView.isShown() && context instanceof Activity) {
			final ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(imageView, 0, 0,
					imageView.getWidth(), imageView.getHeight());
			ActivityCompat.startActivity((Activity) context, intent, options.toBundle());
		} else {
			context.startActivity(intent);
		}
	}
}
