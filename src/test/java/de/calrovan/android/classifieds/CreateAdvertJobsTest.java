/*
 * Exercises the advert creation, editing and sharing flows end to end: each test launches the app
 * through AppDriver against the in-process Backend, fills the form through its views, and then
 * checks both what the screens show and what the Backend stored. Child activities, dialogs and
 * services do not run by themselves here. The helpers pull each started intent off the caller's
 * shadow, open it, and hand results back with callOnActivityResult. Services are built and started
 * explicitly once the app has asked for them. device() must run before the first photo pick,
 * because it sets the camera feature and the media provider that takePhoto and choosePhoto depend
 * on.
 */
package de.calrovan.android.classifieds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import com.facebook.login.LoginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.model.IMarktImage;
import de.calrovan.android.classifieds.persistence.User;
import de.calrovan.android.classifieds.service.advertupload.CreateAdvertUploadService;
import de.calrovan.android.classifieds.service.advertupload.EditAdvertUploadService;
import de.calrovan.android.classifieds.service.advertupload.ShareAdvertOnFacebookService;
import de.calrovan.android.classifieds.ui.BrowseCategoriesActivity;
import de.calrovan.android.classifieds.ui.EditAdvertActivity;
import de.calrovan.android.classifieds.ui.LoginActivity;
import de.calrovan.android.classifieds.ui.MyAdvertsActivity;
import de.calrovan.android.classifieds.ui.ToolbarActivity;
import de.calrovan.android.classifieds.ui.fragment.CreateAdvertImagesFragment;
import de.calrovan.android.classifieds.ui.widget.ClearableDropdownEditText;
import de.calrovan.android.classifieds.ui.widget.LabelingArrayAdapter;
import de.calrovan.android.classifieds.ui.widget.LoadingButton;
import standin.Backend;

/** Jobs H1-H3: create an advert with images and its background upload, edit an advert, share a new advert. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreateAdvertJobsTest {


	/** A device with external storage and a media store, and a camera if asked. */
	private static void device(final boolean camera) {
		// choosePhoto reads this feature back to decide whether the add-photo chooser dialog
		// appears, so both must agree for the same run.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, camera);
		// h1_imageChecks calls add photo before this line ever runs and expects the "No storage is
		// available" dialog, so the mounted state is what unlocks the photo pickers.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// FILES is emptied before the provider is registered again, so gallery entries from an
		// earlier call do not carry over.
		TestGallery.FILES.clear();
		// "media" is MediaStore's authority, so the app's media queries and camera output URIs
		// resolve to TestGallery.
		Robolectric.setupContentProvider(TestGallery.class, "media");
	}

	/**
	 * The cast is unchecked because Class.forName yields Class<?>. A name that is not an Activity
	 * fails only when Robolectric builds it.
	 */
	@SuppressWarnings("unchecked")
	private static ActivityController<Activity> open(final Intent intent) {
		try {
			final ActivityController<Activity> controller = Robolectric.buildActivity(
					(Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
			// Gives the work that setup posted, such as the first webservice requests, a short
			// stretch on the main looper before the test reads views.
			AppDriver.settle(100);
			return controller;
		} catch (final ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The next start for a result (by activity class or action), skipping other starts. */
	private static IntentForResult startedForResult(final Activity from, final String classOrAction) {
		// Each popped entry is consumed. A plain startActivity shows up with requestCode -1 and is
		// discarded, and so is any earlier start for a result that does not match. For example, if
		// the form started LoginActivity and then BrowseCategoriesActivity, searching for the
		// browse class throws away the login entry.
		IntentForResult started;
		while ((started = shadowOf(from).getNextStartedActivityForResult()) != null) {
			// Matches either the intent's action, as for camera and gallery intents that have no
			// component, or its component class name. The null check keeps implicit intents from
			// failing here.
			if (started.requestCode >= 0 && (classOrAction.equals(started.intent.getAction()) || started.intent.getComponent() != null
					&& classOrAction.equals(started.intent.getComponent().getClassName()))) {
				return started;
			}
		}
		// Reached once the list is drained, so a matching start that was already consumed by an
		// earlier call also ends up here.
		throw new AssertionError(classOrAction + " not started");
	}

	/** Hands the finished child's result back to the activity that started it. */
	private static void returnResult(final Activity caller, final IntentForResult started, final Activity child) {
		// A result is only set once the child has called finish, so this guards against handing
		// back a default result code.
		assertTrue(child.isFinishing());
		// The result goes straight to the caller's onActivityResult with the original request
		// code, bypassing any activity stack.
		shadowOf(caller).callOnActivityResult(started.requestCode, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		// Lets the caller react, for example by filling in the chosen category, before the test
		// reads its views again.
		AppDriver.settle(300);
	}

	/**
	 * Collects texts depth-first in view order without trimming. Tests compare these lists
	 * exactly, so a dialog yields its title, then its message, then its buttons.
	 */
	private static List<String> texts(final View view) {
		final List<String> texts = new ArrayList<>();
		// isShown also checks every ancestor, so children of hidden groups are left out even
		// though the recursion still visits them.
		if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts;
	}

	private static List<String> texts(final Dialog dialog) {
		// A dismissed dialog gives an empty list rather than its stale texts.
		return dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : new ArrayList<String>();
	}

	/**
	 * Matches the whole text exactly and returns the first shown match in depth-first order, so a
	 * label repeated on screen resolves to the upper or earlier one.
	 */
	private static View find(final View view, final String text) {
		if (view.isShown() && view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			final View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Taps the view that shows the given text (or its nearest clickable ancestor). */
	private static void tap(final View root, final String text) {
		View view = find(root, text);
		if (view == null) {
			throw new AssertionError("No " + text + " in " + texts(root));
		}
		// Climbs to the nearest view that has an OnClickListener, such as a list row or a button
		// around a label. At the window's root the parent is no longer a View, so the loop stops
		// there and clicks the root.
		while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
			view = (View) view.getParent();
		}
		view.performClick();
		// The pause lets the click's posted work, such as dialogs or requests, happen before the
		// next step.
		AppDriver.settle(200);
	}

	private static void tap(final Activity activity, final String text) {
		tap(activity.getWindow().getDecorView(), text);
	}

	private static void tap(final Dialog dialog, final String button) {
		tap(dialog.getWindow().getDecorView(), button);
	}

	/** Waits for a showing dialog whose texts contain all the given ones. */
	private static Dialog awaitDialog(final String... texts) {
		// A one-element array holder, since the lambda cannot assign a local variable.
		final Dialog[] found = new Dialog[1];
		AppDriver.await("a dialog with " + Arrays.asList(texts), () -> {
			// getShownDialogs keeps every dialog ever shown, including dismissed ones, so
			// isShowing is what filters out old dialogs.
			for (final Dialog dialog : ShadowDialog.getShownDialogs()) {
				boolean all = dialog.isShowing();
				for (final String text : texts) {
					// Each text only has to appear as a substring of the joined list. For example,
					// "Logged in as" matches a message that continues with the account's e-mail.
					all &= texts(dialog).toString().contains(text);
				}
				// A later matching dialog replaces an earlier one, so the most recently shown
				// match wins. A match found on one poll is kept on later polls.
				found[0] = all ? dialog : found[0];
			}
			return found[0] != null;
		});
		return found[0];
	}

	/**
	 * setText bypasses key events, so any listeners react only to the text change.
	 */
	private static void type(final Activity activity, final int id, final String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Returns the first EditText depth-first, whether shown or not. For the generic attributes
	 * fragment, the tests rely on this being the material field.
	 */
	private static EditText editText(final View root) {
		if (root instanceof EditText) {
			return (EditText) root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			final EditText found = editText(((ViewGroup) root).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Picks the entry with the given label from a dropdown field, as taps on the field and the entry do. */
	private static void pick(final View field, final String label) throws ReflectiveOperationException {
		field.performClick();
		final Field popup = ClearableDropdownEditText.class.getDeclaredField("popup");
		popup.setAccessible(true);
		// Fails with a NullPointerException if the click did not create the popup.
		final ListView list = ((ListPopupWindow) popup.get(field)).getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Every adapter item is cast to LabeledItem, so the field's adapter must be a
			// LabelingArrayAdapter.
			if (label.equals(((LabelingArrayAdapter.LabeledItem<?>) list.getAdapter().getItem(i)).getLabel())) {
				// The null view and the position used as the id reproduce a tap on row i, which
				// fires the popup's item click listener.
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("No entry " + label);
	}

	/** Switches to the password form, logs in and confirms the "logged in" dialog. */
	private static void passwordLogin(final Activity login, final String email, final String password) {
		login.findViewById(R.id.login_switchToPasswordLoginButton).performClick();
		// The switch animates the password form into view. Setting text before it shows could hit
		// views that are not laid out yet.
		AppDriver.settle(300);
		type(login, R.id.login_emailAddress, email);
		type(login, R.id.login_password, password);
		((LoadingButton) login.findViewById(R.id.login_buttonLogin)).getButton().performClick();
		// The dialog must contain both texts, so a leftover login dialog for another account does
		// not match.
		tap(awaitDialog("Logged in as", email), "OK");
	}

	private static void drawerLogin(final Activity start, final String email, final String password) {
		start.findViewById(R.id.navigationMenu_itemLogin).performClick();
		// The drawer item starts LoginActivity, and AppDriver.next launches it from the start
		// activity's started list.
		passwordLogin(AppDriver.next(start), email, password);
	}

	/** Drawer "Create advert"; the login it promotes is done with the given account. */
	private static Activity openCreateAdvert(final Activity start, final String email, final String password) {
		start.findViewById(R.id.navigationMenu_itemCreateAdverts).performClick();
		// The form is opened with open rather than AppDriver.next, so its controller is kept for
		// the pause and resume below.
		final ActivityController<Activity> create = open(shadowOf(start).getNextStartedActivity());
		// The form itself starts the login screen when nobody is logged in, and that screen is
		// completed on the spot.
		passwordLogin(AppDriver.next(create.get()), email, password);
		// Returning to the form replays onPause and onResume, as coming back from the login screen
		// would, so the form picks up the logged-in user.
		create.pause().resume();
		return create.get();
	}

	/** A JPEG of one colour, as a photo. */
	private static File jpeg(final File file, final int width, final int height, final int color) throws IOException {
		// A single-colour bitmap keeps the file small. The Backend later reports its width and
		// height, which the tests assert as "800x600" and similar.
		final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		return file;
	}

	private static File galleryFile(final String name) {
		// Only the path and its folder are made, not the file.
		// choosePhoto(galleryFile("missing.jpg")) relies on this to hand the app a file that does
		// not exist.
		final File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery/" + name);
		file.getParentFile().mkdirs();
		return file;
	}

	/** "Add photo", "take a photo", and the camera writes the picture. */
	private static void takePhoto(final Activity form, final int width, final int height, final int color) throws IOException {
		form.findViewById(R.id.selectImage_button_addPhoto).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		final IntentForResult camera = startedForResult(form, MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes to the URI the app put in EXTRA_OUTPUT, which TestGallery maps to a
		// file. Writing the JPEG there replaces the camera app.
		jpeg(TestGallery.file((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)), width, height, color);
		// The result carries no data, as with a camera that saves to EXTRA_OUTPUT, so the app must
		// read the picture from the URI it supplied.
		shadowOf(form).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
		AppDriver.settle(200);
	}

	/** "Add photo", "choose from gallery" (the choice shows only with a camera), and the gallery returns the file. */
	private static void choosePhoto(final Activity form, final File file) {
				// The same button opens the chooser when a camera exists, and otherwise starts the
				// gallery pick directly.
				form.findViewById(R.id.selectImage_button_addPhoto).performClick();
		if (RuntimeEnvironment.getApplication().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		}
		final IntentForResult gallery = startedForResult(form, Intent.ACTION_PICK);
		shadowOf(form).callOnActivityResult(gallery.requestCode, Activity.RESULT_OK,
				new Intent().setData(TestGallery.add(file)));
		AppDriver.settle(200);
	}

	private static List<IMarktImage> images(final Activity form) {
		// Reads the images the fragment holds, which is what the submit and the 10-image limit act
		// on.
		return ((CreateAdvertImagesFragment) ((FragmentActivity) form).getSupportFragmentManager()
				.findFragmentById(R.id.createAdvert_images)).getAdvertImages();
	}

	/** Taps the category field and picks the given category among the suggestions. */
	private static void chooseSuggestedCategory(final Activity form, final String category) {
		// The field does not take typing. A click starts BrowseCategoriesActivity for a result.
		form.findViewById(R.id.createAdvert_input_category).performClick();
		final IntentForResult browse = startedForResult(form, BrowseCategoriesActivity.class.getName());
		final Activity categories = open(browse.intent).get();
		// Suggestions arrive from the Backend asynchronously, so the test waits for the text
		// before tapping it. The expected text includes the parent category.
		AppDriver.await("suggestion " + category, () -> AppDriver.texts(categories).contains(category));
		tap(categories, category);
		returnResult(form, browse, categories);
	}

	/** Waits until the app has started a service of the given class and returns its intent. */
	private static Intent started(final Class<?> cls) {
		final Intent[] started = new Intent[1];
		AppDriver.await(cls.getSimpleName() + " started", () -> {
			Intent intent;
			// Drains the application's started-services list. Starts of other services are
			// consumed and discarded, and a match stops the drain so later starts stay queued.
			while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				if (intent.getComponent().getClassName().equals(cls.getName())) {
					started[0] = intent;
					return true;
				}
			}
			return false;
		});
		return started[0];
	}

	/** Runs the service as the host does and waits for the notification with the given title. */
	private static Notification run(final Class<? extends Service> cls, final Intent intent, final String title) {
		// Robolectric does not run started services, so one is built, created and sent a single
		// start command with flags 0 and startId 1. The notification then appears only from its
		// background work.
		Robolectric.buildService(cls, intent).create().startCommand(0, 1);
		final Notification[] found = new Notification[1];
		// The assignment inside the lambda keeps the matched notification for the return value.
		AppDriver.await("notification " + title, () -> (found[0] = notification(title)) != null);
		return found[0];
	}

	private static Notification run(final Class<? extends Service> cls, final String title) {
		// Waits for the app to start the service and runs it with that very intent.
		return run(cls, started(cls), title);
	}

	private static Notification notification(final String title) {
		final NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		for (final Notification n : shadowOf(manager).getAllNotifications()) {
			// Titles must match exactly. A notification without a title compares as "null" and
			// never matches a real title.
			if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
				return n;
			}
		}
		return null;
	}

	private static String text(final Notification n, final String key) {
		return String.valueOf(n.extras.getCharSequence(key));
	}

	/** Taps a notification: launches the activity its content intent names. */
	private static Activity tap(final Notification n) {
		// The content intent is a PendingIntent, whose saved intent is launched like any other
		// activity, as tapping the notification would.
		return AppDriver.launch(shadowOf(n.contentIntent).getSavedIntent());
	}

	private static Backend.Advert advertWithSubject(final String subject) {
		// Returns the first advert with that subject in map order. Subjects are unique within each
		// test, so the first match is the one created there.
		for (final Backend.Advert a : AppDriver.backend().adverts.values()) {
			if (subject.equals(a.subject)) {
				return a;
			}
		}
		return null;
	}

	private static List<String> imageSizes(final Backend.Advert advert) {
		final List<String> sizes = new ArrayList<>();
		for (final String id : advert.images) {
			// Each image id must exist in the Backend's images map. The result lists sizes in the
			// advert's image order, so "800x600", "480x640" also asserts the upload order.
			sizes.add(AppDriver.backend().images.get(id).width + "x" + AppDriver.backend().images.get(id).height);
		}
		return sizes;
	}

	@Test
	public void h1_createAdvertWithImagesUploadsAndIsFound() throws Exception {
		// With the camera feature on, takePhoto can use the chooser's first row.
		device(true);
		final Activity start = AppDriver.start();
		final Activity form = openCreateAdvert(start, "anna@example.com", "secret1");
		takePhoto(form, 800, 600, Color.RED);
		choosePhoto(form, jpeg(galleryFile("blue.jpg"), 480, 640, Color.BLUE));
		type(form, R.id.createAdvert_input_subject, "Oak bookshelf");
		type(form, R.id.createAdvert_input_body, "Tall oak shelf with five boards.");
		chooseSuggestedCategory(form, "Home & Garden » Furniture");
		editText(form.findViewById(R.id.createAdvert_fragment_genericAttributes)).setText("Oak");
		// The price is typed with a decimal comma, and the assertion below expects it stored as
		// 8550, in hundredths.
		type(form, R.id.createAdvert_priceInput_input_price, "85,50");
		// Each label maps to a stored code. Below, "Negotiable" is asserted as "n" and "Private
		// offer" as "po".
		pick(form.findViewById(R.id.createAdvert_priceInput_input_priceType), "Negotiable");
		pick(form.findViewById(R.id.createAdvert_input_advertType), "Private offer");
		type(form, R.id.geoInput_input, "10178");
		type(form, R.id.createAdvert_input_phone, "030 555 123");
		form.findViewById(R.id.createAdvert_button_submit).performClick();

		// Running the upload service is what moves the advert into the Backend, so the advert
		// lookup below must come after this.
		final Notification done = run(CreateAdvertUploadService.class, "Your advert is online");
		final Backend.Advert advert = advertWithSubject("Oak bookshelf");
		assertEquals("\"Oak bookshelf\" (" + advert.id + ") is online.", text(done, Notification.EXTRA_TEXT));
		// The expected list pairs with the actual one item by item. Owner 1 is the logged-in
		// account, the zip code comes from the geo field, and "Oak" is the material attribute
		// typed into the generic attributes.
		assertEquals(Arrays.asList("ACTIVE", Arrays.asList("800x600", "480x640"), 1110000000L, 8550, "n", "po", "10178", "030 555 123", 1L, "Oak"),
				Arrays.asList(advert.status, imageSizes(advert), advert.categoryId, advert.price, advert.priceType, advert.advertType,
						advert.region.zipcode, advert.phone, advert.ownerId, advert.attributes.get("material")));
		// The upload dialog appeared at submit and stays open while the service runs, so it is
		// checked only now.
		final Dialog uploading = awaitDialog("Advert is being uploaded");
		assertEquals(Arrays.asList("Advert is being uploaded",
				"Your advert is being uploaded in the background. You will get a notification when it is done.", "OK"), texts(uploading));
		tap(uploading, "OK");
		// Confirming the dialog closes the form.
		assertTrue(form.isFinishing());
		// Opening the notification leads to a screen that names the advert by its id.
		assertTrue(AppDriver.texts(tap(done)).contains("Your advert \"Oak bookshelf\" (ID " + advert.id + ") is now online."));

		final MenuItem search = ((ToolbarActivity) start).getToolbar().getMenu().findItem(R.id.startPage_menuItem_search);
		// The search view is an action view, so the item must be expanded before its query can be
		// set.
		MenuItemCompat.expandActionView(search);
		((SearchView) MenuItemCompat.getActionView(search)).setQuery("bookshelf", true);
		final Activity results = AppDriver.next(start);
		// Results load from the Backend, so the test waits for the subject to show up among them.
		AppDriver.await("the new advert among the results", () -> AppDriver.texts(results).contains("Oak bookshelf"));
	}

	/** H1 without login: the server's faults are shown; a browsed category; the advert waits for its activation mail. */
	@Test
	public void h1_withoutLoginFaultsThenActivationMail() throws Exception {
		final Activity start = AppDriver.start();
		start.findViewById(R.id.navigationMenu_itemCreateAdverts).performClick();
		// The form is opened without a logged-in user, so it starts the login screen at once.
		final ActivityController<Activity> create = open(shadowOf(start).getNextStartedActivity());
		final Activity form = create.get();
		final Activity login = AppDriver.next(form);
		login.findViewById(R.id.login_skipLoginButton).performClick();
		// Skipping the login asks for confirmation first, and only "Skip" closes the login screen.
		tap(ShadowDialog.getLatestDialog(), "Skip");
		assertTrue(login.isFinishing());
		// Brings the form back as a return from the skipped login would.
		create.pause().resume();

		form.findViewById(R.id.createAdvert_button_submit).performClick();
		final Dialog fault = awaitDialog("Error");
		// All five missing fields are reported in a single dialog, joined by blank lines, before
		// anything goes to the server.
		assertEquals(Arrays.asList("Error", "Please enter a title.\n\nPlease enter a description.\n\n"
				+ "Please enter a zip code or place.\n\nPlease choose a category.\n\nPlease enter a valid e-mail address.", "OK"),
				texts(fault));
		tap(fault, "OK");
		// Dismissing the error leaves the form open with its input.
		assertFalse(form.isFinishing());

		type(form, R.id.createAdvert_input_subject, "Charcoal grill");
		type(form, R.id.createAdvert_input_body, "Round grill with lid.");
		form.findViewById(R.id.createAdvert_input_category).performClick();
		final IntentForResult browse = startedForResult(form, BrowseCategoriesActivity.class.getName());
		final Activity categories = open(browse.intent).get();
		// "Choose" leads away from the suggestions to browsing from the root categories.
		tap(categories, "Choose");
		AppDriver.await("root categories", () -> AppDriver.texts(categories).contains("Home & Garden"));
		tap(categories, "Home & Garden");
		// Tapping a category that has children starts another BrowseCategoriesActivity for a
		// result, nested in the first.
		final IntentForResult nested = startedForResult(categories, BrowseCategoriesActivity.class.getName());
		final Activity homeAndGarden = open(nested.intent).get();
		AppDriver.await("sub categories", () -> AppDriver.texts(homeAndGarden).contains("Garden"));
		tap(homeAndGarden, "Garden");
		// Results unwind innermost first, as the back stack would: the sub category goes to the
		// root browser, and the root browser passes the choice on to the form.
		returnResult(categories, nested, homeAndGarden);
		returnResult(form, browse, categories);
		pick(form.findViewById(R.id.createAdvert_priceInput_input_priceType), "Free");
		// A place name instead of a zip code. The assertion below expects the stored region's zip
		// code to be 14467.
		type(form, R.id.geoInput_input, "Potsdam");
		// Mixed case on input, and the Backend and the user record are both expected to hold it in
		// lower case.
		type(form, R.id.createAdvert_input_email, "Carl@Example.com");
		form.findViewById(R.id.createAdvert_button_submit).performClick();

		final Notification done = run(CreateAdvertUploadService.class, "Your advert was uploaded");
		final Backend.Advert advert = advertWithSubject("Charcoal grill");
		// This notification puts its text in EXTRA_BIG_TEXT, unlike the logged-in case that checks
		// EXTRA_TEXT.
		assertEquals("Your advert \"Charcoal grill\" (" + advert.id + ") was uploaded. Please activate it with the link in the e-mail we sent you.",
				text(done, Notification.EXTRA_BIG_TEXT));
		// The activation mail is the last one the Backend recorded.
		final Backend.Mail mail = AppDriver.backend().mails.get(AppDriver.backend().mails.size() - 1);
		// With no account, the advert has no owner and waits in MAIL_SENT. "Free" leaves the price
		// null.
		assertEquals(Arrays.asList("MAIL_SENT", null, 1120000000L, null, "14467", "carl@example.com", "Please activate your advert \"Charcoal grill\""),
				Arrays.asList(advert.status, advert.ownerId, advert.categoryId, advert.price, advert.region.zipcode, mail.to, mail.subject));
		assertTrue(AppDriver.texts(tap(done)).contains("Check your e-mail"));
		// Remembered for the next advert.
		assertEquals("carl@example.com", PulseFactory.getUserManager().getUser().getEmail());
		assertEquals("Potsdam", PulseFactory.getUserManager().getUser().getPreferredAdvertCreationRegion());
	}

	/** H1 image checks: no storage; no camera (straight to the gallery); a missing, an empty, a too large file; the image limit. */
	@Test
	public void h1_imageChecks() throws Exception {
		// device() has not run yet in this test, so storage counts as unavailable and the first
		// add-photo attempt is refused.
		final Activity form = openCreateAdvert(AppDriver.start(), "anna@example.com", "secret1");
		form.findViewById(R.id.selectImage_button_addPhoto).performClick();
		assertEquals(Arrays.asList("No storage is available for photos.", "OK"), texts(ShadowDialog.getLatestDialog()));
		tap(ShadowDialog.getLatestDialog(), "OK");

		// From here on storage is mounted but there is no camera, so choosePhoto goes straight to
		// the gallery.
		device(false);
		// galleryFile only makes the folder, so this URI points to a file that does not exist.
		choosePhoto(form, galleryFile("missing.jpg"));
		assertEquals(Arrays.asList("The image file does not exist.", "OK"), texts(ShadowDialog.getLatestDialog()));
		tap(ShadowDialog.getLatestDialog(), "OK");
		final File empty = galleryFile("empty.jpg");
		empty.createNewFile();
		choosePhoto(form, empty);
		assertEquals(Arrays.asList("The image file is empty.", "OK"), texts(ShadowDialog.getLatestDialog()));
		tap(ShadowDialog.getLatestDialog(), "OK");
		final File large = galleryFile("large.jpg");
		try (FileOutputStream out = new FileOutputStream(large)) {
			// 5,000,000 zero bytes are over the limit the message states. The content never
			// matters, since the size check rejects it.
			out.write(new byte[5000000]);
		}
		choosePhoto(form, large);
		assertEquals(Arrays.asList("The image is too large. The maximum size is 4.8 MB.", "OK"), texts(ShadowDialog.getLatestDialog()));
		tap(ShadowDialog.getLatestDialog(), "OK");

		// Each pass checks that the button is still shown before adding a distinct red shade, 20 *
		// i. After the tenth image the button hides.
		for (int i = 0; i < 10; i++) {
			assertTrue(form.findViewById(R.id.selectImage_button_addPhoto).isShown());
			choosePhoto(form, jpeg(galleryFile(i + ".jpg"), 64, 48, Color.rgb(20 * i, 0, 0)));
		}
		assertEquals(10, images(form).size());
		assertFalse(form.findViewById(R.id.selectImage_button_addPhoto).isShown());
	}

	/** H1 failure: a refused upload shows the error notification and its screen; retry after login succeeds (delayed for review). */
	@Test
	public void h1_uploadFailureAndRetry() throws Exception {
		device(false);
		final Activity start = AppDriver.start();
		final Activity form = openCreateAdvert(start, "anna@example.com", "secret1");
		choosePhoto(form, jpeg(galleryFile("green.jpg"), 300, 200, Color.GREEN));
		type(form, R.id.createAdvert_input_subject, "Mountain bike 26 inch");
		type(form, R.id.createAdvert_input_body, "More photos on www.example.com");
		chooseSuggestedCategory(form, "Vehicles » Bicycles");
		type(form, R.id.createAdvert_priceInput_input_price, "120");
		type(form, R.id.geoInput_input, "10115");
		form.findViewById(R.id.createAdvert_button_submit).performClick();
		// The upload intent is taken before the logout, so the service runs later as it would
		// have, only without a login.
		final Intent upload = started(CreateAdvertUploadService.class);
		// Logged out (as the settings' logout does) before the upload runs.
		PulseFactory.getUserManager().getUser().invalidateLogin();

		final Notification failed = run(CreateAdvertUploadService.class, upload, "Advert upload failed");
		assertEquals("Tap to retry or cancel.", text(failed, Notification.EXTRA_TEXT));
		final Backend.Advert advert = advertWithSubject("Mountain bike 26 inch");
		// The advert was created on the server, but none of its images went up.
		assertEquals("NEW", advert.status);
		assertTrue(advert.images.isEmpty());
		// The failure notification opens a screen that states the cause and offers a retry.
		final Activity aborted = tap(failed);
		assertEquals(Arrays.asList("Upload failed", "Your advert \"Mountain bike 26 inch\" could not be uploaded.",
				"The server did not accept the upload.", "Please log in first.", "Cancel", "Retry"), AppDriver.texts(aborted));

		// The login happens through the drawer of the start activity, while the failure screen
		// stays open.
		drawerLogin(start, "anna@example.com", "secret1");
		aborted.findViewById(R.id.uploadAborted_buttonRetry).performClick();
		// Retry closes the failure screen and starts the upload service again. The run below picks
		// up that new intent through started.
		assertTrue(aborted.isFinishing());
		final Notification done = run(CreateAdvertUploadService.class, "Your advert was uploaded");
		assertEquals("Your advert \"Mountain bike 26 inch\" (" + advert.id + ") was uploaded and will be online after a short review.",
				text(done, Notification.EXTRA_BIG_TEXT));
		// This time the advert goes to DELAYED rather than ACTIVE, which the notification text
		// above reflects.
		assertEquals("DELAYED", advert.status);
		assertEquals(Arrays.asList("300x200"), imageSizes(advert));
		// A successful retry removes the failure notification.
		assertNull(notification("Advert upload failed"));
		assertTrue(AppDriver.texts(tap(done)).contains("Advert uploaded"));
	}


	/** Puts an active advert of the given user, with two images of a seed advert, into the stand-in backend. */
	private static Backend.Advert seed(final long owner, final String subject) {
		// Activated a day before now, so the advert runs its 60 days from yesterday.
		final Backend.Advert a = AppDriver.seedAdvert("h", owner, subject, "ACTIVE", System.currentTimeMillis() - 86400000L);
		a.attributes.put("material", "Pine");
		// Hundredths again: the editor shows 5000 as "50.0".
		a.price = 5000;
		a.body = subject + " with two drawers.";
		// Takes the first two image ids of advert b2000001 from the Backend's data. Those images
		// already exist, so h2 can check the size of a kept one.
		a.images.addAll(AppDriver.backend().adverts.get("b2000001").images.subList(0, 2));
		return a;
	}

	/** Drawer "My adverts", tap the advert's row, contextual "edit"; returns the editor with the advert loaded. */
	private static ActivityController<Activity> editFromMyAdverts(final Activity start, final Backend.Advert advert) throws Exception {
		start.findViewById(R.id.navigationMenu_itemMyAdverts).performClick();
		final MyAdvertsActivity my = AppDriver.next(start);
		final RecyclerView list = (RecyclerView) my.findViewById(R.id.myAdverts_listView);
		// Waits until the adapter holds rows from the Backend.
		AppDriver.await("my adverts", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			final int position = i;
			// RecyclerView only binds rows near the visible area, so each position is scrolled to
			// and waited for before its holder is read.
			list.scrollToPosition(position);
			AppDriver.await("list item " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
			final View row = list.findViewHolderForAdapterPosition(position).itemView;
			if (advert.id.equals(((TextView) row.findViewById(R.id.myAdvertsListItem_advertIdValue)).getText().toString())) {
				// A row tap starts the contextual action mode rather than opening the advert.
				row.performClick();
				break;
			}
		}
		AppDriver.settle(100);
		// The action mode is private, so its menu is reached by reflection to trigger the edit
		// item.
		final Field actionMode = MyAdvertsActivity.class.getDeclaredField("actionMode");
		actionMode.setAccessible(true);
		((ActionMode) actionMode.get(my)).getMenu().performIdentifierAction(R.id.myAdverts_contextualActionMenu_itemEdit, 0);
		final IntentForResult edit = startedForResult(my, EditAdvertActivity.class.getName());
		// The edit request code is fixed at 50. The test asserts it, since the caller's result
		// handling is keyed to it.
		assertEquals(50, edit.requestCode);
		final ActivityController<Activity> editor = open(edit.intent);
		// The editor loads the advert from the Backend, so the test waits until its subject fills
		// the field.
		AppDriver.await("the advert in the editor", () -> advert.subject.equals(
				((EditText) editor.get().findViewById(R.id.createAdvert_input_subject)).getText().toString()));
		return editor;
	}

	@Test
	public void h2_editOwnAdvertSavesFieldsAndImages() throws Exception {
		device(false);
		final Activity start = AppDriver.start();
		final Backend.Advert advert = seed(1, "Pine desk");
		// The second seeded image. Once the first one is deleted, this one is expected first in
		// the saved advert.
		final String keptImage = advert.images.get(1);
		drawerLogin(start, "anna@example.com", "secret1");
		final Activity form = editFromMyAdverts(start, advert).get();
		assertEquals(2, images(form).size());
		AppDriver.await("the advert's details", () -> AppDriver.texts(form).contains("Pine"));
		assertTrue(AppDriver.texts(form).containsAll(Arrays.asList("Edit advert " + advert.id, "Home & Garden » Furniture",
				"Pine desk with two drawers.", "Fixed price", "50.0", "anna@example.com")));
		// The share option does not show when editing an existing advert.
		assertFalse(form.findViewById(R.id.createAdvert_checkbox_shareOnFacebook).isShown());

		final RecyclerView thumbnails = (RecyclerView) form.findViewById(R.id.createAdvertImages_list_images);
		// Deleting a thumbnail first asks the server, so the count is awaited rather than read
		// right away.
		thumbnails.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.createAdvert_imageItem_deleteButton).performClick();
		AppDriver.await("the first image removed", () -> images(form).size() == 1);
		choosePhoto(form, jpeg(galleryFile("yellow.jpg"), 600, 600, Color.YELLOW));
		type(form, R.id.createAdvert_input_subject, "Pine desk, 120 cm");
		type(form, R.id.createAdvert_priceInput_input_price, "45");
		editText(form.findViewById(R.id.createAdvert_fragment_genericAttributes)).setText("Pine, oiled");
		form.findViewById(R.id.createAdvert_button_submit).performClick();

		final Dialog saved = awaitDialog("Changes saved");
		assertEquals(Arrays.asList("Changes saved", "Your changes to \"Pine desk, 120 cm\" have been saved.", "OK"), texts(saved));
		// The Backend holds the new fields as soon as the save dialog shows, before the edit
		// service runs. "45" is stored as 4500.
		assertEquals(Arrays.asList("Pine desk, 120 cm", 4500, "Pine, oiled"), Arrays.asList(advert.subject, advert.price, advert.attributes.get("material")));
		tap(saved, "OK");
		assertTrue(form.isFinishing());
		// The editor returns RESULT_OK to My adverts, which started it with request code 50.
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

		final Notification done = run(EditAdvertUploadService.class, "Advert changes saved");
		assertEquals("\"Pine desk, 120 cm\" (" + advert.id + ") was updated.", text(done, Notification.EXTRA_TEXT));
		assertEquals(keptImage, advert.images.get(0));
		// 640x480 is the kept seed image and 600x600 the new yellow one, in that order.
		assertEquals(Arrays.asList("640x480", "600x600"), imageSizes(advert));
		final Activity details = tap(done);
		AppDriver.await("the edited advert", () -> AppDriver.texts(details).contains("Pine desk, 120 cm"));
	}

	/** H2 on an Italian device: the price the editor shows is saved unchanged. */
	@Test
	public void h2_unchangedPriceIsKeptOnAnItalianDevice() throws Exception {
		final Locale locale = Locale.getDefault();
		// Italy's decimal comma is what the shown price has to survive. The default is put back in
		// finally, since it is JVM-wide.
		Locale.setDefault(Locale.ITALY);
		try {
			final Activity start = AppDriver.start();
			final Backend.Advert advert = seed(1, "Oak shelf");
			drawerLogin(start, "anna@example.com", "secret1");
			final Activity form = editFromMyAdverts(start, advert).get();
			// Submitted untouched, so any reparsing of the shown price must still give 5000.
			form.findViewById(R.id.createAdvert_button_submit).performClick();
			awaitDialog("Changes saved");
			assertEquals(Integer.valueOf(5000), advert.price);
		} finally {
			Locale.setDefault(locale);
		}
	}

	/** H2 images: after a fault on the image request, the next removal asks the server again. */
	@Test
	public void h2_anImageRemovalAfterAFaultAsksAgain() throws Exception {
		final Activity start = AppDriver.start();
		final Backend.Advert advert = seed(1, "Maple bench");
		drawerLogin(start, "anna@example.com", "secret1");
		final Activity form = editFromMyAdverts(start, advert).get();
		final RecyclerView thumbnails = (RecyclerView) form.findViewById(R.id.createAdvertImages_list_images);
		// The Backend is locked while its adverts are changed, as seedAdvert does, because
		// requests are served on other threads.
		synchronized (AppDriver.backend()) {
			// Without the advert, the server answers the image removal with a fault.
			AppDriver.backend().adverts.remove(advert.id);
		}
		thumbnails.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.createAdvert_imageItem_deleteButton).performClick();
		tap(awaitDialog("This advert does not exist."), "OK");
		synchronized (AppDriver.backend()) {
			// The advert is put back, so a new request succeeds. The second tap only removes the
			// image if it really reaches the server again.
			AppDriver.backend().adverts.put(advert.id, advert);
		}
		thumbnails.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.createAdvert_imageItem_deleteButton).performClick();
		AppDriver.await("the first image removed", () -> images(form).size() == 1);
	}

	/** H2 owner check: with someone else logged in, the editor asks for the owner's login; leaving it closes the editor. */
	@Test
	public void h2_someoneElsesAdvertAsksForLogin() throws Exception {
		final Activity start = AppDriver.start();
		final Backend.Advert advert = seed(1, "Birch stool");
		drawerLogin(start, "anna@example.com", "secret1");
		final ActivityController<Activity> editor = editFromMyAdverts(start, advert);
		final Activity form = editor.get();
		final EditText email = (EditText) form.findViewById(R.id.createAdvert_input_email);
		// The editor fills the e-mail field from the owner's logged-in account.
		assertEquals("anna@example.com", email.getText().toString());

		// Ben logs in on this device while the editor is open.
		passwordLogin(AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)), "ben@example.com", "secret2");
		// On resume the editor sees a user who does not own the advert and starts LoginActivity
		// for a result.
		editor.pause().resume();
		final IntentForResult ownerLogin = startedForResult(form, LoginActivity.class.getName());
		final Activity prompt = open(ownerLogin.intent).get();
		assertTrue(AppDriver.texts(prompt).containsAll(Arrays.asList("Edit advert " + advert.id,
				"Log in with the account that owns advert " + advert.id + ".")));

		// The owner logs in: editing goes on with her e-mail.
		passwordLogin(prompt, "anna@example.com", "secret1");
		// The finished login's result goes back to the editor, and the resume below re-checks the
		// owner.
		returnResult(form, ownerLogin, prompt);
		editor.pause().resume();
		assertFalse(form.isFinishing());
		assertEquals("anna@example.com", email.getText().toString());

		// Ben again; this time the owner's login is left without logging in.
		passwordLogin(AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)), "ben@example.com", "secret2");
		editor.pause().resume();
		// A cancelled owner login is delivered straight away, without opening the prompt, and
		// closes the editor.
		shadowOf(form).callOnActivityResult(startedForResult(form, LoginActivity.class.getName()).requestCode, Activity.RESULT_CANCELED, null);
		assertTrue(form.isFinishing());
	}

	/** Taps "Log in with Facebook" (the social network stand-in) and confirms the "logged in" dialog. */
	private static void facebookLogin(final Activity login) {
		login.findViewById(R.id.login_facebookLoginButton).performClick();
		// The login button completes against the social network's test account at once, so only
		// the confirmation dialog is left.
		tap(awaitDialog("Logged in as", "social.user@example.com"), "OK");
	}

	private static int sharesOf(final String advertId) {
		int count = 0;
		for (final Backend.Share share : AppDriver.backend().shares) {
			// Counts every share recorded for the advert, so a repeated share would show up as 2.
			count += share.advertId.equals(advertId) ? 1 : 0;
		}
		return count;
	}

	@Test
	public void h3_shareAfterPublishLoginFromNotification() throws Exception {
		// The device's social network session starts empty.
		final Field token = LoginManager.class.getDeclaredField("currentToken");
		token.setAccessible(true);
		token.set(LoginManager.getInstance(), null);

		final Activity start = AppDriver.start();
		start.findViewById(R.id.navigationMenu_itemCreateAdverts).performClick();
		final ActivityController<Activity> create = open(shadowOf(start).getNextStartedActivity());
		final Activity form = create.get();
		facebookLogin(AppDriver.next(form));
		create.pause().resume();
		final User user = PulseFactory.getUserManager().getUser();
		assertTrue(user.isLoggedInViaFacebook());
		// A plain social login has no publish permission. Sharing later needs a second login that
		// grants it.
		assertFalse(user.hasFacebookPublishPermission());

		type(form, R.id.createAdvert_input_subject, "Teak garden chair");
		type(form, R.id.createAdvert_input_body, "Folding chair, weatherproof.");
		chooseSuggestedCategory(form, "Home & Garden » Furniture");
		type(form, R.id.createAdvert_priceInput_input_price, "20");
		type(form, R.id.geoInput_input, "10115");
		form.findViewById(R.id.createAdvert_checkbox_shareOnFacebook).performClick();
		form.findViewById(R.id.createAdvert_button_submit).performClick();
		// The upload intent is taken before OK, because the form starts the social login while it
		// finishes.
		final Intent upload = started(CreateAdvertUploadService.class);
		tap(awaitDialog("Advert is being uploaded"), "OK");
		// Finishing, the form asks for the social login with publishing, which the user leaves for now.
		final Activity askedAtOnce = AppDriver.next(form);
		assertTrue(AppDriver.texts(askedAtOnce).containsAll(Arrays.asList("Share on Facebook",
				"Log in with Facebook to share \"Teak garden chair\".", "Don't share")));
		assertFalse(askedAtOnce.findViewById(R.id.login_switchToPasswordLoginButton).isShown());

		// The upload runs with the intent captured earlier. Once it succeeds, the app starts the
		// share service.
		run(CreateAdvertUploadService.class, upload, "Your advert is online");
		final Backend.Advert advert = advertWithSubject("Teak garden chair");
		final Notification loginToShare = run(ShareAdvertOnFacebookService.class, "Log in to share your advert");
		assertEquals("Log in to share advert " + advert.id + " on Facebook.", text(loginToShare, Notification.EXTRA_TEXT));
		// Without publish permission, the share service only posts a login request and shares
		// nothing.
		assertEquals(0, sharesOf(advert.id));

		// Logging in from that notification grants publish permission.
		facebookLogin(tap(loginToShare));
		assertTrue(user.hasFacebookPublishPermission());
		// The login starts the share service again. It is run directly, because success shows up
		// as a Backend share rather than a notification.
		Robolectric.buildService(ShareAdvertOnFacebookService.class, started(ShareAdvertOnFacebookService.class)).create().startCommand(0, 1);
		AppDriver.await("the share", () -> sharesOf(advert.id) == 1);
		// The latest share is read, since shares accumulate in the Backend, and it must carry user
		// id 3.
		assertEquals(3, AppDriver.backend().shares.get(AppDriver.backend().shares.size() - 1).userId);
		// A successful share also removes the login request notification.
		assertNull(notification("Log in to share your advert"));
	}
}
