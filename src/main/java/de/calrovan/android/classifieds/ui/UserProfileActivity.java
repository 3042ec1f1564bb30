/*
 * Shows a user's profile and a short list of that user's adverts, both loaded from the web
 * service. onResumeInternal reads the requested user id from the intent extras; when it differs
 * from the id on screen, fetchUserProfile loads the user and updateUserProfileView fills the
 * profile box, then starts fetchAdvertsOfUser, whose handler fills the list. The field userId
 * holds the id of the profile on screen, or 0 when none is shown. It is reset before each fetch,
 * when the profile is not found, and when the user manager reports changed data for that user, so
 * the next resume fetches again. The title and options menu depend on whether that id matches the
 * logged-in user's id.
 */
package de.calrovan.android.classifieds.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.model.Advert;
import de.calrovan.android.classifieds.model.WSUser;
import de.calrovan.android.classifieds.persistence.LoggedInUserDataChangedListener;
import de.calrovan.android.classifieds.persistence.UserManager;
import de.calrovan.android.classifieds.tracking.TrackingEvent;
import de.calrovan.android.classifieds.ui.widget.AdvertListItemView;
import de.calrovan.android.classifieds.ui.widget.LoadingIndicator;
import de.calrovan.android.classifieds.ui.widget.MarktImageView;
import de.calrovan.android.classifieds.ui.widget.StaticAdvertListAdapter;
import de.calrovan.android.classifieds.utils.Assert;
import de.calrovan.android.classifieds.webservice.DefaultRequestResultHandler;
import de.calrovan.android.classifieds.webservice.GetUserRequestParams;
import de.calrovan.android.classifieds.webservice.GetUsersAdvertsRequestParams;
import de.calrovan.android.classifieds.webservice.GetUsersAdvertsResult;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;

/**
 * Activity for displaying user profile and its latest adverts.
 * 
 */
public class UserProfileActivity extends MarktActivity implements LoggedInUserDataChangedListener {
	
	/**
	 * Key under which callers put an IntentExtras instance; getIntentExtras reads it back with the
	 * same key.
	 */
	public static final String INTENT_EXTRAS = "UserProfileActivity_IntentExtras";
	
	private final UserManager userManager = PulseFactory.getUserManager();
	
	private LoadingIndicator loadingIndicator;
	
	private View profileContainer;
	private MarktImageView profileImage;
	private TextView profileName;
	private TextView memberSince;
	private View commercialProfileBox;
	private TextView commercialProfileName;
	private LinearLayout verificationBadgesContainer;
	private ImageView privateVerificationBadge;
	private ImageView commercialVerificationBadge;
	
	private LoadingIndicator advertsLoadingIndicator;
	private ListView advertsList;
	private TextView advertsListHeaderView;
	private Button advertsListFooterView;
	private TextView advertsListEmptyView;
	
	/**
	 * Id of the profile on screen, 0 while nothing is shown; onResumeInternal compares it with the
	 * requested id to decide whether to fetch.
	 */
	private long userId;
	
	
	public UserProfileActivity() {
		super(R.layout.user_profile, R.layout.decorator_main_fixed);
		setUpIconEnabled(true);
	}

	@Override
	public void onContentSet(Bundle savedInstanceState) {
		super.onContentSet(savedInstanceState);
		
		setActivityTitle(R.string.userProfile_activityTitle);
		
		loadingIndicator = (LoadingIndicator)findViewById(R.id.userProfile_loadingIndicator);
		
		// profile box
		
		profileContainer = findViewById(R.id.userProfile_profileContainer);
		profileImage = (MarktImageView)findViewById(R.id.userProfile_profileImage);
		profileName = (TextView)findViewById(R.id.userProfile_profileName);
		memberSince = (TextView)findViewById(R.id.userProfile_memberSince);
		commercialProfileBox = findViewById(R.id.userProfile_commercialProfileBox);
		commercialProfileName = (TextView)findViewById(R.id.userProfile_commercialProfileName);
		verificationBadgesContainer = (LinearLayout)findViewById(R.id.userProfile_verificationBadgesContainer);
		privateVerificationBadge = (ImageView)findViewById(R.id.userProfile_privateVerificationBadge);
		commercialVerificationBadge = (ImageView)findViewById(R.id.userProfile_commercialVerificationBadge);
		
		advertsLoadingIndicator = (LoadingIndicator)findViewById(R.id.userProfile_advertsLoadingIndicator);
		advertsList = (ListView)findViewById(R.id.userProfile_advertsList);
		advertsListHeaderView = new TextView(this);
		// getDimensionPixelSize already returns pixels, so the unit must be COMPLEX_UNIT_PX or the
		// size would be scaled a second time.
		advertsListHeaderView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.fontSize_xxlarge));
		// Inflated without a parent because the ListView adopts it through addFooterView below.
		advertsListFooterView = (Button)getLayoutInflater().inflate(R.layout.regular_button, null);
		advertsListFooterView.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.icon_arrowright_stateful), null);
		advertsListFooterView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the field at click time; the long is boxed, so the null check in
				// startAdvertSearchActivity passes from this call.
				startAdvertSearchActivity(userId);
			}
		});
		advertsListEmptyView = (TextView)findViewById(R.id.userProfile_label_noAdverts);
		
		// Header and footer are attached here, before fetchAdvertsOfUser sets any adapter, and
		// stay for the activity's lifetime; only their text and visibility change later.
		advertsList.addHeaderView(advertsListHeaderView);
		advertsList.addFooterView(advertsListFooterView);
		advertsList.setEmptyView(advertsListEmptyView);
		advertsList.setItemsCanFocus(true);
		
		// From now on onLoggedInUserDataChanged is called for this activity.
		userManager.registerLoggedInUserDataChangedListeners(this);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so that onResumeInternal, which runs after this, reads the
		// new user id; without it getIntent would keep returning the first intent.
		setIntent(intent);
	}
	
	@Override
	protected void onResumeInternal() {
		super.onResumeInternal();
		
		// Example: the extras carry id 42 and the field is 0, so the profile is fetched; on a
		// later resume with the field already 42, only the title and menu are refreshed.
		IntentExtras intentExtras = getIntentExtras();
		Long userId = intentExtras.userId;
		// A missing or foreign extra yields IntentExtras.EMPTY, whose userId is null.
		if(userId == null) {
			Log.e("UserProfileActivity", "User Profile Activity started without userId argument.");
			finish();
		} else if(Assert.notEquals(userId, this.userId)) {
			fetchUserProfile(userId);
		} else {
			updateLoginState();
		}
	}
	
	public void onLoggedInUserDataChanged(long userId) {
		// reset the shown user so the profile is fetched again on resume
		if(Assert.equals(userId, this.userId)) {
			// Clearing the id makes the next onResumeInternal see a different id and load the
			// changed data.
			this.userId = 0;
		}
	}
	
	@Override
	protected boolean onCreateOptionsMenuInternal(Menu menu) {
		getMenuInflater().inflate(R.menu.user_profile, menu);
		return true;
	}
	
	@Override
	protected boolean onPrepareOptionsMenuInternal(Menu menu) {
		// Own-profile actions are shown when the displayed profile belongs to the logged-in user;
		// the contact action is shown otherwise.
		boolean profileLoggedIn = isProfileLoggedIn();
		menu.findItem(R.id.userProfile_menu_editProfile).setVisible(profileLoggedIn);
		menu.findItem(R.id.userProfile_menu_logout).setVisible(profileLoggedIn);
		menu.findItem(R.id.userProfile_menu_myAdverts).setVisible(profileLoggedIn);
		menu.findItem(R.id.userProfile_menu_contactUser).setVisible(!profileLoggedIn);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.userProfile_menu_logout) {
			// Ends the login through the user manager's user, records the logout event, confirms
			// it, and closes the profile.
			userManager.getUser().invalidateLogin();
			getTracker().trackEvent(TrackingEvent.UserEvent.Logout);
			Toast.makeText(this, R.string.userProfile_logout_successful, Toast.LENGTH_LONG).show();
			finish();
			return true;
		} else if(item.getItemId() == R.id.userProfile_menu_myAdverts) {
			Intent intent = new Intent(this, MyAdvertsActivity.class);
			startActivity(intent);
			return true;
		} else if(item.getItemId() == R.id.userProfile_menu_editProfile) {
			startEditProfileActivity();
			return true;
		} else if (item.getItemId() == R.id.userProfile_menu_contactUser) {
	        // Opens a mail thread addressed to the displayed user id, using the target activity's
	        // extras key written out as a literal.
	        Intent intent = new Intent(this, MailboxThreadInstanceForUserProfileActivity.class);
            intent.putExtra("MailboxThreadInstanceForUserProfileActivity_IntentExtras", new MailboxThreadInstanceForUserProfileActivity.IntentExtras(userId));
            startActivity(intent);
		}
		return super.onOptionsItemSelected(item);
	}
	
	private final void fetchUserProfile(final long userId) {
		// Cleared before the request so that, until the new profile arrives, isProfileLoggedIn
		// compares against 0 and late advert results for a former profile are discarded.
		this.userId = 0;
		profileContainer.setVisibility(View.GONE);
		GetUserRequestParams getUserRequestParams = new GetUserRequestParams(userId);
		getUserRequestParams.createRequest().submit(
				new DefaultRequestResultHandler<WSUser>(this) {
					@Override
					public void handleResult(WSUser wsUser) {
						// Uses the id captured as a parameter, because the field is 0 while the
						// request runs.
						updateUserProfileView(userId, wsUser);
					}
				},
				loadingIndicator);
	}
	
	private final void updateUserProfileView(long userId, WSUser wsUser) {
		// A null result is treated as an unknown user.
		if(wsUser == null) {
			// show dialog and let user finish activity
			onProfileNotFound();
		} else {
			// The field is set only once a user has arrived, so it always names the profile being
			// shown.
			this.userId = userId;
			
			WSUser.UserProfile profile = wsUser.getProfile();
			WSUser.UserProfile commercialProfile = wsUser.getCommercialProfile();
			
			profileContainer.setVisibility(View.VISIBLE);
			
			// populate images and names
	
			if(profile.getImage() != null) {
				profileImage.setImage(profile.getImage().getOriginal());
			} else {
				profileImage.setImage(null);
			}
			
			profileName.setText(profile.getName());
			
			// An online user gets an indicator drawable to the right of the name; otherwise all
			// compound drawables are removed.
			if(wsUser.isOnline()) {
				profileName.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.icon_online), null);
			} else {
				profileName.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			}
			
			if(wsUser.getMemberSince() != null) {
				// Long date style in the default locale, for example a full month name.
				DateFormat dateFormatter = java.text.SimpleDateFormat.getDateInstance(java.text.DateFormat.LONG);
				memberSince.setText(getString(R.string.userProfile_label_memberSince, dateFormatter.format(wsUser.getMemberSince())));
				memberSince.setVisibility(View.VISIBLE);
			} else {
				memberSince.setVisibility(View.GONE);
			}
			
			if(commercialProfile != null) {
				commercialProfileBox.setVisibility(View.VISIBLE);
				commercialProfileName.setText(commercialProfile.getName());
			} else {
				commercialProfileBox.setVisibility(View.GONE);
			}
			
			// set verification badges from wsUser.getVerificationBadge()
			boolean hasPrivateVerification = wsUser.getVerificationBadge().hasPrivateVerification();
			boolean hasCommercialVerification = wsUser.getVerificationBadge().hasCommercialVerification();
			
			privateVerificationBadge.setVisibility(hasPrivateVerification ? View.VISIBLE : View.GONE);
			commercialVerificationBadge.setVisibility(hasCommercialVerification ? View.VISIBLE : View.GONE);
			
			// With both badges the container is centred and moved up 25 dp by a negative top
			// margin; with one or none it is right-aligned and moved up 40 dp.
			if(hasPrivateVerification && hasCommercialVerification) {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.CENTER;
				lp.setMargins(0, Application.pxFromDps(-25), 0, 0);
				verificationBadgesContainer.setLayoutParams(lp);
			} else {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.RIGHT;
				lp.setMargins(0, Application.pxFromDps(-40), 0, 0);
				verificationBadgesContainer.setLayoutParams(lp);
			}
			
			// Runs after the field is set, so the title and menu reflect the new profile.
			updateLoginState();
			
			// The profile name is passed on for the header, footer and empty-list labels.
			fetchAdvertsOfUser(userId, profile.getName());
		}
	}
	
	protected void onProfileNotFound() {
		userId = 0;
		profileContainer.setVisibility(View.GONE);
		try {
			// Both the OK button and cancelling the dialog finish the activity, so the user cannot
			// remain on an empty profile.
			new AlertDialog.Builder(UserProfileActivity.this)
					.setMessage(getString(R.string.userProfile_message_userNotFound))
					.setPositiveButton(getString(R.string.userProfile_label_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							UserProfileActivity.this.finish();
						};
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							UserProfileActivity.this.finish();
						};
					})
					.show();
		} catch (WindowManager.BadTokenException e) {
			// window token is not valid anymore
		}
	}
	
	private final void updateLoginState() {
		boolean profileLoggedIn = isProfileLoggedIn();
		if(profileLoggedIn) {
			setActivityTitle(R.string.userProfile_activityTitle_myProfile);
		} else {
			setActivityTitle(R.string.userProfile_activityTitle);
		}
		// Makes the menu rebuild, so onPrepareOptionsMenuInternal runs again with the current
		// login state.
		supportInvalidateOptionsMenu();
	}
	
	private final boolean isProfileLoggedIn() {
		return Assert.equals(userId, userManager.getUser().getLoginUserId());
	}
	
	private final void fetchAdvertsOfUser(final long userId, final String profileName) {
		// leave header and footer views but hide them
		advertsList.setVisibility(View.GONE);
		advertsListEmptyView.setVisibility(View.GONE);
		
		final GetUsersAdvertsRequestParams getUsersAdvertsRequestParams = new GetUsersAdvertsRequestParams(userId);
		getUsersAdvertsRequestParams.createRequest().submit(
				new DefaultRequestResultHandler<GetUsersAdvertsResult>(UserProfileActivity.this, 
						new DefaultRequestResultHandler.DefaultHandlingOptions().setOnRetryCancelFinishActivity(false)) {
					@Override
					public void handleResult(GetUsersAdvertsResult result) {
						// Drops the result if another profile has been loaded or the shown one was
						// reset since this request was sent.
						if(userId != UserProfileActivity.this.userId) {
							return;
						}
						
						// now show header and footer views
						advertsList.setVisibility(View.VISIBLE);
						
						int totalAdvertsCount = result.getTotalAdvertsCount();
						
						advertsListHeaderView.setText(getString(R.string.userProfile_label_advertsOfUser, profileName));
						advertsListFooterView.setText(getString(R.string.userProfile_label_allAdvertsOfUser, totalAdvertsCount, profileName));
						// The footer appears only when more adverts exist than the request
						// returns. Example: with a limit of 10, a total of 25 shows the footer,
						// while a total of 10 hides it.
						advertsListFooterView.setVisibility(totalAdvertsCount > getUsersAdvertsRequestParams.getLimit() ? View.VISIBLE : View.GONE);
						advertsListEmptyView.setText(getString(R.string.userProfile_label_noAdverts, profileName));
						
						// A null advert list becomes an empty one, so the adapter is empty and the
						// list's empty view can show.
						List<Advert> advertsOfUser = result.getAdverts() != null ? 
								result.getAdverts() : 
									Collections.<Advert> emptyList();
								
						advertsList.setAdapter(new AdvertListAdapter(UserProfileActivity.this, advertsOfUser));
					}
				},
				advertsLoadingIndicator);
	}
	
	private final void startAdvertSearchActivity(Long userId) {
		if(userId != null) {
			// Opens a search restricted to that user's adverts, sorted by date.
			Intent intent = new Intent(this, AdvertSearchResultsActivity.class);
			AdvertSearchResultsActivity.IntentExtrasSearch intentExtras = AdvertSearchResultsActivity.IntentExtrasSearch.forSearch();
			intentExtras.setSorting(getString(R.string.REST_SEARCH_PARAMVALUE_SORTING_BY_DATE));
			intentExtras.setUserId(userId);
			intent.putExtra("AdvertSearchResultsActivity_IntentExtras", intentExtras);
			startActivity(intent);
		}
	}

    private final void startEditProfileActivity() {
        Intent intent = new Intent(this, EditUserProfileActivity.class);
        startActivity(intent);
   }
	
	private final IntentExtras getIntentExtras() {
		Serializable extra = getIntent().getSerializableExtra(INTENT_EXTRAS);
		// Anything other than an IntentExtras instance, null included, maps to EMPTY, so callers
		// never receive null.
		return extra == null || !(extra instanceof IntentExtras) ? IntentExtras.EMPTY : (IntentExtras)extra;
	}
	
	/**
	 * Carries the optional id of the user to show; only EMPTY has a null id.
	 */
	public static class IntentExtras implements Serializable {

		private static final long serialVersionUID = -7574247510292040531L;
		
		public static final IntentExtras EMPTY = new IntentExtras();
		
		private final Long userId;
		
		private IntentExtras() {
			this.userId = null;
		}
		
		public IntentExtras(long userId) {
			// The public constructor always sets an id, so a null id means the extras were
			// missing.
			this.userId = Long.valueOf(userId);
		}
		
	}
	
	
	/**
	 * List adapter for the adverts of the user, using standalone list item views.
	 * 
	 */
	public static class AdvertListAdapter extends StaticAdvertListAdapter {
		
		public AdvertListAdapter(Context context, List<Advert> adverts) {
			super(context, adverts);
		}
		
		@Override
		protected AdvertListItemView createNewAdvertListItemView() {
			AdvertListItemView view = super.createNewAdvertListItemView();
			view.initForStandalone();
			return view;
		}
	}

}
