/*
 * Side navigation panel whose clickable entries map to activities through the Item enum. init
 * inflates the layout into this view, registers this view as click listener on the view of every
 * Item, applies the top padding from styled attributes and calls update. A click finds the Item by
 * the clicked view's ID, builds its intent, passes it to the NavigationListener and then records a
 * tracking event; without a listener nothing happens. update refreshes the login entry, the unread
 * mailbox badge and the selection highlight from the user and mailbox managers, and is public so
 * it can be run again.
 */
package de.calrovan.android.classifieds.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.mailbox.MailboxManager;
import de.calrovan.android.classifieds.persistence.User;
import de.calrovan.android.classifieds.persistence.UserManager;
import de.calrovan.android.classifieds.tracking.TrackerManager;
import de.calrovan.android.classifieds.tracking.TrackingEvent;
import de.calrovan.android.classifieds.ui.CreateAdvertActivity;
import de.calrovan.android.classifieds.ui.ExtendedSearchAdvertsActivity;
import de.calrovan.android.classifieds.ui.LoginActivity;
import de.calrovan.android.classifieds.ui.MailboxActivity;
import de.calrovan.android.classifieds.ui.MyAdvertsActivity;
import de.calrovan.android.classifieds.ui.MyFavoritesActivity;
import de.calrovan.android.classifieds.ui.MyProfileActivity;
import de.calrovan.android.classifieds.ui.MySavedSearchesActivity;
import de.calrovan.android.classifieds.ui.SettingsActivity;
import de.calrovan.android.classifieds.ui.StartPageActivity;
import de.calrovan.android.classifieds.utils.Assert;

/**
 * Displays navigational items for the application. Listen for navigation with a {@link NavigationListener} set via
 * {@link #setNavigationListener(NavigationListener)}.
 *
 */
public class NavigationMenu extends RelativeLayout implements View.OnClickListener {

	/**
	 * Menu items which define an intent for custom navigation.
	 */
	public static enum Item {

		/**
		 * Each constant pairs its view ID with a non-empty tracking label, a target activity and
		 * optional intent flags; null flags mean none are added.
		 */
		LOGIN(R.id.navigationMenu_itemLogin, "Login", LoginActivity.class, null),
		/**
		 * PROFILE builds its intent through MyProfileActivity's own factory, so its class is used
		 * only by fromActivity and its flags not at all.
		 */
		PROFILE(R.id.navigationMenu_itemProfile, "MyUserProfile", MyProfileActivity.class, null) {

			@Override
			protected Intent getActivityIntent(Context context) {
				return MyProfileActivity.createNewMyProfileIntent(context);
			}
		},
		/**
		 * CLEAR_TOP finishes activities above an existing start page in the task instead of
		 * stacking another copy.
		 */
		START(R.id.navigationMenu_itemStartPage, "StartPage", StartPageActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP),
		EXTENDED_SEARCH(R.id.navigationMenu_itemExtendedSearch, "ExtendedSearch", ExtendedSearchAdvertsActivity.class,
		        null),
		/**
		 * REORDER_TO_FRONT brings an already running CreateAdvertActivity forward rather than
		 * starting a second one.
		 */
		CREATE_ADVERT(R.id.navigationMenu_itemCreateAdverts, "CreateAdverts", CreateAdvertActivity.class,
		        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
		MY_ADVERTS(R.id.navigationMenu_itemMyAdverts, "MyAdverts", MyAdvertsActivity.class, null),
		FAVORITES(R.id.navigationMenu_itemMyFavorites, "MyFavorites", MyFavoritesActivity.class, null),
		SAVED_SEARCHES(R.id.navigationMenu_itemSavedSearches, "MySavedSearches", MySavedSearchesActivity.class, null),
		MAILBOX(R.id.navigationMenu_itemMailbox, "Mailbox", MailboxActivity.class, null),
		HELP_AND_SETTINGS(R.id.navigationMenu_itemSettings, "Settings", SettingsActivity.class, null);

		// resource ID of the menu item view
		final private int ID;

		/**
		 * Sent with the navigation tracking event in onClick.
		 */
		final private String trackingLabel;

		// activity which shall be opened if the menu item is clicked
		final private Class<? extends Activity> intentActivity;

		// flags for the intent
		final private Integer intentFlags;

		private Item(int menuItemResId, String trackingLabel, Class<? extends Activity> intentActivity,
		        Integer intentFlags) {
			Assert.assertNotEmpty(trackingLabel);

			this.ID = menuItemResId;
			this.trackingLabel = trackingLabel;
			this.intentActivity = intentActivity;
			this.intentFlags = intentFlags;
		}

		/**
		 * Returns the intent for initializing the activity corresponding to this menu item.
		 * 
		 * @param context
		 * @return
		 */
		protected Intent getActivityIntent(Context context) {
			Assert.assertNotNull(intentActivity,
			        "Default implementation of getActivityIntent() does not support a null intentActivity.");

			Intent intent = new Intent(context, intentActivity);

			// Integer so that null can mean no flags; a set value is unboxed and added to any
			// existing flags.
			if (intentFlags != null) {
				intent.addFlags(intentFlags);
			}

			return intent;
		}

		/**
		 * Linear scan over all constants; an ID matching no Item throws instead of returning null.
		 */
		private final static Item fromId(int id) {
			for (Item item : values()) {
				if (item.ID == id) {
					return item;
				}
			}

			throw new IllegalStateException("Unknown navigation menu item: " + id + ".");
		}

		/**
		 * May return null if the {@code activity} is not associated to a navigation menu item.
		 * 
		 * @param activity
		 * @return
		 */
		public static Item fromActivity(Class<? extends Activity> activity) {
			// Returns the first constant whose activity class equals the given one; a null
			// argument throws at equals.
			for (Item item : values()) {
				if (activity.equals(item.intentActivity)) {
					return item;
				}
			}

			return null;
		}
	}

	/**
	 * Each manager is fetched once, when the menu is constructed, and reused by every update.
	 */
	private final UserManager userManager = PulseFactory.getUserManager();
	private final MailboxManager mailboxManager = PulseFactory.getMailboxManager();
	private final TrackerManager trackerManager = PulseFactory.getTrackerManager();

	private NavigationListener navigationListener;

	private ScrollView scrollView;
	private View loginItem;
	private UserProfileWidget profileItem;
	private Button mailboxItem;
	private TextView mailboxUnreadCount;

	public NavigationMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	public NavigationMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public NavigationMenu(Context context) {
		super(context);
		init(context, null, 0);
	}

	public final void setNavigationListener(NavigationListener navigationListener) {
		this.navigationListener = navigationListener;
	}

	private final void init(Context context, AttributeSet attrs, int defStyle) {
		LayoutInflater.from(context).inflate(R.layout.navigation_menu, this, true);
		scrollView = (ScrollView) findViewById(R.id.navigationMenu_scrollView);

		// These three views are kept because update changes them; the other items only need the
		// listener, but each Item's view must have it, since onClick resolves the view ID through
		// fromId.
		loginItem = findViewById(Item.LOGIN.ID);
		profileItem = (UserProfileWidget) findViewById(Item.PROFILE.ID);
		mailboxItem = (Button) findViewById(Item.MAILBOX.ID);
		mailboxUnreadCount = (TextView) findViewById(R.id.navigationMenu_mailboxUnreadCount);
		loginItem.setOnClickListener(this);
		profileItem.setOnClickListener(this);
		mailboxItem.setOnClickListener(this);
		findViewById(Item.START.ID).setOnClickListener(this);
		findViewById(Item.EXTENDED_SEARCH.ID).setOnClickListener(this);
		findViewById(Item.CREATE_ADVERT.ID).setOnClickListener(this);
		findViewById(Item.MY_ADVERTS.ID).setOnClickListener(this);
		findViewById(Item.FAVORITES.ID).setOnClickListener(this);
		findViewById(Item.SAVED_SEARCHES.ID).setOnClickListener(this);
		findViewById(Item.HELP_AND_SETTINGS.ID).setOnClickListener(this);

		final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.NavigationMenu, defStyle, 0);
		// first attribute of the NavigationMenu styleable: top padding of the item list
		int menuPaddingTop = typedArray.getDimensionPixelSize(0, 0);
		// setPadding replaces all four sides, so left, right and bottom padding of the list become
		// 0.
		findViewById(R.id.navigationMenu_itemList).setPadding(0, menuPaddingTop, 0, 0);
		// The TypedArray is returned to the pool here and must not be read afterwards.
		typedArray.recycle();

		// initialize
		update(null);
	}

	@Override
	public void onClick(View v) {
		// notify the listener
		if (navigationListener != null) {
			// The intent is built before the listener runs, and tracking follows navigation, so an
			// exception in the listener skips tracking.
			Item item = Item.fromId(v.getId());
			Intent intent = item.getActivityIntent(getContext());
			String trackingLabel = item.trackingLabel;

			navigationListener.onNavigation(intent);

			trackerManager.getTracker(getContext()).trackEvent(TrackingEvent.UIEvent.NavigationMenu, trackingLabel);
		}
	}

	/**
	 * Updates settings like the mailbox count, hides the login button if logged in and highlights the view of
	 * {@code selectedItem} if it is not {@code null}.
	 * 
	 * @param selectedItem
	 */
	public void update(Item selectedItem) {
		// Each refresh reads current state from the managers; update(null) refreshes without
		// highlighting an item.
		updateLoginButton();
		updateMailboxButton();
		updateSelectedItem(selectedItem);
	}

	private void updateLoginButton() {
		final User user = userManager.getUser();
		// GONE removes the login entry from layout entirely once the user is logged in, instead of
		// leaving an empty gap.
		loginItem.setVisibility(user.isLoggedIn() ? GONE : VISIBLE);
		profileItem.updateForLoggedInUser();
	}

	private void updateMailboxButton() {
		Integer unreadMessagesCount = mailboxManager.getUnreadMessagesCount();
		// Null is tested first because the next comparison unboxes the value; null and 0 both hide
		// the badge, while e.g. 5 shows "5".
		if (unreadMessagesCount == null) {
			mailboxUnreadCount.setVisibility(GONE);
		} else if (unreadMessagesCount == 0) {
			mailboxUnreadCount.setVisibility(GONE);
		} else {
			mailboxUnreadCount.setVisibility(VISIBLE);
			mailboxUnreadCount.setText(unreadMessagesCount.toString());
		}
	}

	private final void updateSelectedItem(Item selectedItem) {
		// Only ever sets the selected state to true; with null, every item's selected state is
		// left as it was.
		if (selectedItem != null) {
			findViewById(selectedItem.ID).setSelected(true);
		}
	}
}
