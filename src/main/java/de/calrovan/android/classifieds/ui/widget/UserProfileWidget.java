/*
 * Shows the signed-in user's name, email and picture in a view built from a layout, and hides
 * itself when no user is signed in. Each constructor calls init, which inflates the layout into
 * this view and keeps the three child views. updateForLoggedInUser then reads the current user
 * from the shared user manager and fills those views. Nothing in this class reacts to login
 * changes by itself, so callers must call updateForLoggedInUser again to refresh it.
 */
package de.calrovan.android.classifieds.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.persistence.User;
import de.calrovan.android.classifieds.persistence.UserManager;
import de.calrovan.android.classifieds.utils.Assert;

public class UserProfileWidget extends RelativeLayout {

	private final UserManager userManager = PulseFactory.getUserManager();

	private NetworkImageView profileImage;

	private TextView profileName;

	private TextView profileEmail;

	public UserProfileWidget(final Context context) {
		super(context);
		init(context, null);
	}

	public UserProfileWidget(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public UserProfileWidget(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private final void init(final Context context, final AttributeSet attrs) {
		// Passing true for attachToRoot makes the layout's views children of this widget, which
		// the findViewById calls below depend on.
		LayoutInflater.from(context).inflate(R.layout.user_profile_widget, this, true);
		profileName = (TextView)findViewById(R.id.userProfileWidget_profileName);
		profileEmail = (TextView)findViewById(R.id.userProfileWidget_profileEmail);
		profileImage = (NetworkImageView)findViewById(R.id.userProfileWidget_profileImage);
		// The placeholder drawable is used as both the default image and the background, so it
		// shows while no network image is loaded.
		profileImage.setDefaultImageResId(R.drawable.icon_navigation_dummyprofile);
		profileImage.setBackgroundResource(R.drawable.icon_navigation_dummyprofile);
	}

	public final void updateForLoggedInUser() {
		User user = userManager.getUser();
		// A signed-out user hides the whole widget, and its child views keep whatever they held
		// before.
		if (!user.isLoggedIn()) {
			setVisibility(View.GONE);
		} else {
			setVisibility(View.VISIBLE);
			final String email = user.getEmail();
			final String loginName = user.getLoginName();
			final String imageUrl = user.getLoginImage();
			// A null or empty login name hides the name row instead of leaving a blank line. The
			// email is set as it is, with no such check.
			if(Assert.isEmpty(loginName)) {
				profileName.setVisibility(View.GONE);
			} else {
				profileName.setText(loginName);
				profileName.setVisibility(View.VISIBLE);
			}
			profileEmail.setText(email);
			if(Assert.isEmpty(imageUrl)) {
				// Passing a null URL clears any earlier image so the placeholder shows again, for
				// example after switching to a user without a picture.
				profileImage.setImageUrl(null, null);
			} else {
				profileImage.setImageUrl(imageUrl, PulseFactory.getImageLoader());
			}
		}
	}

}
