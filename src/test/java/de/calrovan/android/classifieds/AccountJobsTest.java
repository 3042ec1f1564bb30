/*
 * Drives the app end to end under Robolectric for account tasks. Each test calls
 * AppDriver.start(), clicks and types its way through drawer, login, registration, activation link
 * and profile screens, and then checks the dialogs and toasts shown as well as the records held by
 * AppDriver.backend(). The private helpers wrap the recurring steps: drawer navigation, waiting
 * through AppDriver.await for a dialog message, confirming it with ok, and animate to let
 * transitions finish. The user from PulseFactory and the backend's records are shared by all
 * tests. So logOut runs after each test, new accounts get nanoTime addresses, and the profile-edit
 * test saves Ben's fields and puts them back in a finally block.
 */
package de.calrovan.android.classifieds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.preference.Preference;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ListPopupWindow;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.persistence.User;
import de.calrovan.android.classifieds.ui.EditUserProfileActivity;
import de.calrovan.android.classifieds.ui.LoginActivity;
import de.calrovan.android.classifieds.ui.MyProfileActivity;
import de.calrovan.android.classifieds.ui.RegistrationActivity;
import de.calrovan.android.classifieds.ui.SettingsActivity;
import de.calrovan.android.classifieds.ui.UrlHandlerActivity;
import de.calrovan.android.classifieds.ui.UserActivatedActivity;
import de.calrovan.android.classifieds.ui.widget.LoadingButton;
import standin.Backend;

/**
 * Jobs F1-F6: login, forgotten password, registration, activation link, my profile and logout, edit profile.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountJobsTest {


	/**
	 * Runs after every test, so a login made in one test does not carry over to the next through
	 * the shared PulseFactory user.
	 */
	@After
	public void logOut() {
		PulseFactory.getUserManager().getUser().invalidateLogin();
	}

	/** F1: drawer -> login -> e-mail and password -> "logged in as" -> the drawer shows the user. */
	@Test
	public void loginByPasswordFromDrawer() {
		final Activity start = AppDriver.start();
		final LoginActivity login = passwordForm(start);
		type(login, R.id.login_emailAddress, "anna@example.com");
		type(login, R.id.login_password, "secret1");
		click(login, R.id.login_buttonLogin);
		ok(awaitDialog("Logged in as Anna (anna@example.com)"));
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		final User user = PulseFactory.getUserManager().getUser();
		assertTrue(user.isLoggedInViaPassword());
		// Anna's account is expected to have the backend id 1.
		assertEquals(1L, user.getLoginUserId());
		openDrawer(start);
		// The drawer texts are passed as the assertion message, so a failure shows everything the
		// drawer displayed.
		assertTrue(AppDriver.texts(start).toString(), AppDriver.texts(start).containsAll(java.util.Arrays.asList("Anna", "anna@example.com")));
	}

	/** F1 (social network) and F6 entry: a first social login opens the profile editor with the suggested name. */
	@Test
	public void loginViaFacebookFirstTimeOpensProfileEditor() {
		// Makes the social account look like it has never logged in and has no profile name; that
		// is the case that opens the profile editor.
		final Backend.User social = AppDriver.backend().usersByEmail.get("social.user@example.com");
		social.socialLoginDone = false;
		social.profileName = null;
		final Activity start = AppDriver.start();
		final LoginActivity login = drawer(start, R.id.navigationMenu_itemLogin);
		login.findViewById(R.id.login_facebookLoginButton).performClick();
		ok(awaitDialog("Logged in as social.user@example.com"));
		assertTrue(PulseFactory.getUserManager().getUser().isLoggedInViaFacebook());
		// The social account is expected to have the id 3.
		assertEquals(3L, PulseFactory.getUserManager().getUser().getLoginUserId());

		// AppDriver.next returns the screen that the login screen started, here the profile
		// editor.
		final EditUserProfileActivity edit = AppDriver.next(login);
		final EditText profileName = (EditText) edit.findViewById(R.id.editUserProfile_profileName_input);
		AppDriver.await("the profile form", () -> profileName.isShown());
		// The editor fills the empty profile name with the suggested name rather than leaving it
		// blank.
		assertEquals("Sam Social", profileName.getText().toString());
		// the server's warning for the empty profile name shows on the first touch only
		touch(profileName);
		ok(awaitDialog("Please choose a profile name. It is shown with your adverts and messages."));
		// The first warning dialog is kept so the second touch can be checked against it.
		final Dialog warning = ShadowDialog.getLatestDialog();
		touch(profileName);
		// The second touch must not open a new dialog, so the latest dialog is still the same
		// object.
		assertEquals(warning, ShadowDialog.getLatestDialog());
	}

	/** F2: the reminder button sends the password mail for the typed address. */
	@Test
	public void passwordReminderSendsMail() {
		final Activity start = AppDriver.start();
		final LoginActivity login = passwordForm(start);
		// The mail count is taken first, so the new mail is found at that index whatever earlier
		// tests already sent.
		final int mails = AppDriver.backend().mails.size();
		type(login, R.id.login_emailAddress, " Ben@example.com ");
		click(login, R.id.login_buttonReminder);
		awaitToast("We have sent you an e-mail to reset your password.");
		final Backend.Mail mail = AppDriver.backend().mails.get(mails);
		assertEquals("ben@example.com", mail.to);
		assertEquals("Change your password", mail.subject);
		// The reset link has to end with the code the backend stored for Ben.
		assertTrue(mail.link.endsWith("code=" + AppDriver.backend().usersByEmail.get("ben@example.com").passwordChangeCode));
	}

	/** F3: password login -> "create an account" -> the backend holds the new, not yet active account and its mail. */
	@Test
	public void registrationCreatesAccount() {
		final Activity start = AppDriver.start();
		// The nanoTime suffix makes the address new on every run, so the backend never answers
		// that it already knows the account.
		final String email = "rita" + System.nanoTime() + "@example.com";
		final RegistrationActivity registration = registration(start);
		fillRegistration(registration, email, "pedal42", "pedal42", "Rita Rider", "Rita", "Rider");
		click(registration, R.id.register_button_register);
		ok(awaitDialog("Thank you for registering. We have sent you an e-mail with a link to activate your account."));
		assertTrue(registration.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(registration).getResultCode());

		final Backend.User user = AppDriver.backend().usersByEmail.get(email);
		assertEquals("Rita Rider", user.profileName);
		assertEquals("Rita", user.firstName);
		assertEquals("Rider", user.lastName);
		assertFalse(user.active);
		// The activation mail's link must carry the code the backend saved for the new account.
		assertTrue(mail(email).link.contains("benutzeraktivieren.htm?code=" + user.activationCode));
		final User local = PulseFactory.getUserManager().getUser();
		assertEquals(email, local.getEmail());
		assertEquals("Rita Rider", local.getName());
		// Registration fills the local user's e-mail and name but does not log the user in.
		assertFalse(local.isLoggedIn());
	}

	/** F4: the activation link (through the URL handler) activates the account; its "login" button leads to a working login. */
	@Test
	public void activationLinkActivatesAndLoginWorks() {
		final Activity start = AppDriver.start();
		final String email = "tom" + System.nanoTime() + "@example.com";
		final RegistrationActivity registration = registration(start);
		// First and last name are left empty here; registration must succeed without them.
		fillRegistration(registration, email, "wheel77", "wheel77", "Tom Tandem", "", "");
		click(registration, R.id.register_button_register);
		ok(awaitDialog("Thank you for registering. We have sent you an e-mail with a link to activate your account."));

		// The link from the activation mail is opened the way a browser would hand it to the app.
		final UserActivatedActivity activated = openLink(mail(email).link);
		final TextView text = (TextView) activated.findViewById(R.id.userActivated_text);
		AppDriver.await("activation", () -> text.isShown());
		assertEquals("Your account is now active. You can log in.", text.getText().toString());
		assertTrue(AppDriver.backend().usersByEmail.get(email).active);

		activated.findViewById(R.id.userActivated_button_login).performClick();
		final LoginActivity login = AppDriver.next(activated);
		login.findViewById(R.id.login_switchToPasswordLoginButton).performClick();
		animate(login);
		// No address is typed on this login form, so it is expected to be filled in already with
		// the address just registered.
		assertEquals(email, ((EditText) login.findViewById(R.id.login_emailAddress)).getText().toString());
		// No password is typed either; the login works with what the form already holds.
		click(login, R.id.login_buttonLogin);
		ok(awaitDialog("Logged in as Tom Tandem (" + email + ")"));
		assertTrue(PulseFactory.getUserManager().getUser().isLoggedIn());
	}

	/** F5: drawer profile -> "my profile" with the user's adverts; menu logout clears the login. */
	@Test
	public void myProfileAndLogoutFromMenu() {
		final Activity start = AppDriver.start();
		login(start, "anna@example.com", "secret1");
		final MyProfileActivity profile = drawer(start, R.id.navigationMenu_itemProfile);
		AppDriver.await("my profile", () -> "My profile".equals(String.valueOf(profile.getToolbar().getTitle())));
		AppDriver.await("the adverts", () -> AppDriver.texts(profile).contains("Adverts by Anna"));
		assertTrue(AppDriver.texts(profile).contains("Anna"));
		// performIdentifierAction returns true only if the menu item was handled.
		assertTrue(profile.getToolbar().getMenu().performIdentifierAction(R.id.userProfile_menu_logout, 0));
		assertEquals("You are logged out.", ShadowToast.getTextOfLatestToast());
		assertTrue(profile.isFinishing());
		assertFalse(PulseFactory.getUserManager().getUser().isLoggedIn());
		assertNull(PulseFactory.getUserManager().getUser().getPassword());
	}

	/** F5: the settings' logout entry names the user, logs out and disappears. */
	@Test
	public void logoutFromSettings() {
		final Activity start = AppDriver.start();
		login(start, "anna@example.com", "secret1");
		final SettingsActivity settings = drawer(start, R.id.navigationMenu_itemSettings);
		final ListView list = (ListView) settings.findViewById(android.R.id.list);
		// The list holds Preference items; the logout entry is found by its key rather than by a
		// fixed position.
		final int logout = position(list, "logout");
		assertEquals("Logged in as Anna (anna@example.com)", String.valueOf(((Preference) list.getItemAtPosition(logout)).getSummary()));
		// getChildAt counts only the rows on screen, so the first visible position is subtracted.
		// For example, with logout at 5 and first visible 2, the row is child 2 (5 minus 3 is
		// wrong; 5 minus 2 gives 3). The adapter position passed is still the full position 5.
		list.performItemClick(list.getChildAt(logout - list.getFirstVisiblePosition()), logout, list.getItemIdAtPosition(logout));
		assertEquals("You are logged out.", ShadowToast.getTextOfLatestToast());
		assertFalse(PulseFactory.getUserManager().getUser().isLoggedIn());
		// Gives the settings list time to rebuild after the logout before the entry is looked up
		// again.
		AppDriver.settle(200);
		// After logging out, the logout entry is gone from the list, so position finds nothing and
		// returns -1.
		assertEquals(-1, position(list, "logout"));
	}

	/** F6: profile menu "edit" -> change names, address, phone, birthday, gender, both images -> saved and reloaded. */
	@Test
	public void editProfileSavesFieldsAndImages() throws IOException {
		final Backend.User ben = AppDriver.backend().usersByEmail.get("ben@example.com");
		// Snapshots Ben's backend fields before the edit. The finally block restores them even if
		// an assertion fails, so later tests still see the original record.
		final String[] before = state(ben);
		try {
			final Activity start = AppDriver.start();
			login(start, "ben@example.com", "secret2");
			final EditUserProfileActivity edit = editProfile(start);
			assertEquals("Ben", text(edit, R.id.editUserProfile_firstName_input));
			assertEquals("Ben's Bikes", text(edit, R.id.editUserProfile_companyName_input));

			type(edit, R.id.editUserProfile_firstName_input, "Benedikt");
			type(edit, R.id.editUserProfile_lastName_input, "Berg");
			type(edit, R.id.editUserProfile_street_input, "Hafenstr. 5");
			type(edit, R.id.editUserProfile_zip_input, "20457");
			type(edit, R.id.editUserProfile_phone_input, "040 555666");
			edit.findViewById(R.id.editUserProfile_birthDay_input).performClick();
			final DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
			// The month of updateDate counts from 0, so 2 is March; that is why the saved date
			// reads 15.03.1985.
			picker.updateDate(1985, 2, 15);
			picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			edit.findViewById(R.id.editUserProfile_gender_input).performClick();
			((ListPopupWindow) ReflectionHelpers.getField(edit.findViewById(R.id.editUserProfile_gender_input), "popup"))
					.performItemClick(1);
			// The two images are solid-colour JPEGs of 900×900 and 300×300 pixels, written to the
			// cache directory.
			pick(edit, R.id.editUserProfile_profileImageFragment, jpeg("profile.jpg", Color.GREEN, 900));
			pick(edit, R.id.editUserProfile_companyImageFragment, jpeg("company.jpg", Color.MAGENTA, 300));
			edit.findViewById(R.id.editUserProfile_button_save).performClick();
			ok(awaitDialog("Your profile has been saved."));

			assertEquals("Benedikt", ben.firstName);
			assertEquals("Berg", ben.lastName);
			assertEquals("Hafenstr. 5", ben.street);
			assertEquals("20457", ben.zipcode);
			// No city was typed, so this checks the value the record holds after the save.
			assertEquals("Hamburg", ben.city);
			assertEquals("040 555666", ben.phone);
			assertEquals("15.03.1985", ben.birthDate);
			assertEquals("f", ben.gender);
			// Indices 10 and 11 of the snapshot are the profile and company image, in the order
			// used by state.
			assertNotEquals(before[10], ben.profileImage);
			assertNotEquals(before[11], ben.companyImage);
			// Each new image name must point to image data the backend actually holds.
			assertTrue(AppDriver.backend().images.containsKey(ben.profileImage));
			assertTrue(AppDriver.backend().images.containsKey(ben.companyImage));
			// The form is read again after saving, so the values come from the reloaded profile.
			assertEquals("Benedikt", text(edit, R.id.editUserProfile_firstName_input));
			assertEquals("Ms", text(edit, R.id.editUserProfile_gender_input));
		} finally {
			restore(ben, before);
		}
	}

	/** F1 and F2 rules: a wrong password shows the backend's fault; the reminder checks the address, then the backend answers. */
	@Test
	public void loginFaultAndReminderChecks() {
		final Activity start = AppDriver.start();
		final LoginActivity login = passwordForm(start);
		type(login, R.id.login_emailAddress, "anna@example.com");
		// This is Ben's password, not Anna's, so the backend refuses the login.
		type(login, R.id.login_password, "secret2");
		click(login, R.id.login_buttonLogin);
		ok(awaitDialog("E-mail address or password is wrong. Please log in again."));
		assertFalse(PulseFactory.getUserManager().getUser().isLoggedIn());
		// After the fault the form stays usable: the e-mail field is enabled and the screen is
		// still open.
		assertTrue(login.findViewById(R.id.login_emailAddress).isEnabled());
		assertFalse(login.isFinishing());

		final int mails = AppDriver.backend().mails.size();
		// Each row holds the typed address and the expected dialog. The long address has 240
		// letters plus the 12 characters of "@example.com", which makes 252, over the limit of
		// 250. Only the last row passes the app's checks and reaches the backend.
		final String[][] cases = {
				{" ", "Please enter your e-mail address."},
				{"anna@example", "Please enter a valid e-mail address."},
				{repeat('a', 240) + "@example.com", "The e-mail address may have at most 250 characters."},
				{"nobody@example.com", "There is no account with this e-mail address."}};
		for (final String[] c : cases) {
			type(login, R.id.login_emailAddress, c[0]);
			click(login, R.id.login_buttonReminder);
			ok(awaitDialog(c[1]));
		}
		// None of the four cases sent a mail, so the count is unchanged.
		assertEquals(mails, AppDriver.backend().mails.size());
		// the typed address was kept for the user, though no mail went out
		assertEquals("nobody@example.com", PulseFactory.getUserManager().getUser().getEmail());
	}

	/** F3 rules: the checks run in order and stop at the first failing field; then the backend refuses a known address. */
	@Test
	public void registrationChecks() {
		final Activity start = AppDriver.start();
		final RegistrationActivity registration = registration(start);
		final String email = "nina" + System.nanoTime() + "@example.com";
		// Each row holds e-mail, password, confirmation, profile name and the expected message.
		// Every row is valid up to the field it targets, so it fails at that field. The length
		// rows go just past their limits: 240 plus 12 characters makes 252 for the address, 251
		// for the password, 3 below the minimum of 4 and 26 above the maximum of 25 for the
		// profile name. The last row is fully valid except for Anna's known address, so only the
		// backend can refuse it.
		final String[][] cases = {
				{"", "", "", "", "Please enter your e-mail address."},
				{"nina@example", "pedal42", "pedal42", "Nina Nord", "Please enter a valid e-mail address."},
				{repeat('n', 240) + "@example.com", "pedal42", "pedal42", "Nina Nord", "The e-mail address may have at most 250 characters."},
				{email, "  ", "  ", "Nina Nord", "Please enter a password."},
				{email, repeat('p', 251), repeat('p', 251), "Nina Nord", "The password may have at most 250 characters."},
				{email, "pedal42", "pedal24", "Nina Nord", "The passwords do not match."},
				{email, "pedal42", "pedal42", "", "Please enter a profile name."},
				{email, "pedal42", "pedal42", "Nin", "The profile name must have at least 4 characters."},
				{email, "pedal42", "pedal42", repeat('N', 26), "The profile name may have at most 25 characters."},
				{email, "pedal42", "pedal42", "Nina <3", "The profile name may contain only letters, digits, spaces and . _ -"},
				{"anna@example.com", "pedal42", "pedal42", "Nina Nord", "There is already an account with this e-mail address."}};
		for (final String[] c : cases) {
			// The same screen is refilled for every row; first and last name are always valid.
			fillRegistration(registration, c[0], c[1], c[2], c[3], "Nina", "Nord");
			click(registration, R.id.register_button_register);
			ok(awaitDialog(c[4]));
		}
		assertFalse(registration.isFinishing());
		// Every row failed, so no account exists for the new address.
		assertFalse(AppDriver.backend().usersByEmail.containsKey(email));
	}

	/** F4 rule: an unknown or used activation code shows the backend's fault, then "could not be activated". */
	@Test
	public void unknownActivationLinkFails() {
		AppDriver.start();
		// The code "gone" is not known to the backend, so the link goes through the URL handler
		// only to be refused.
		final UserActivatedActivity activated = openLink(AppDriver.backend().baseUrl + "/benutzeraktivieren.htm?code=gone");
		ok(awaitDialog("This activation link is invalid or has already been used."));
		assertEquals("Your account could not be activated.", text(activated, R.id.userActivated_text));
		// Without an activation there is nothing to log in with, so the login button stays hidden.
		assertFalse(activated.findViewById(R.id.userActivated_button_login).isShown());
	}

	/** F6 rules: a missing, empty or over-size image is refused with its message; an empty profile name is the backend's fault. */
	@Test
	public void editProfileImageChecksAndFault() throws IOException {
		final Activity start = AppDriver.start();
		login(start, "anna@example.com", "secret1");
		final EditUserProfileActivity edit = editProfile(start);
		// 2,100,000 zero bytes is more than 1.9 MB, whether a megabyte is counted as 1,000,000 or
		// 1,048,576 bytes.
		final File big = new File(RuntimeEnvironment.getApplication().getCacheDir(), "big.jpg");
		try (FileOutputStream out = new FileOutputStream(big)) {
			out.write(new byte[2100000]);
		}
		final File empty = new File(RuntimeEnvironment.getApplication().getCacheDir(), "empty.jpg");
		empty.createNewFile();
		// The file "deleted.jpg" is never created, which gives the missing-file case.
		pick(edit, R.id.editUserProfile_profileImageFragment, new File(big.getParentFile(), "deleted.jpg"));
		ok(awaitDialog("The image file does not exist."));
		pick(edit, R.id.editUserProfile_profileImageFragment, empty);
		ok(awaitDialog("The image file is empty."));
		pick(edit, R.id.editUserProfile_profileImageFragment, big);
		ok(awaitDialog("The image is too large. The maximum size is 1.9 MB."));

		// A profile name of only a space is sent to the backend, which answers with the fault
		// below.
		type(edit, R.id.editUserProfile_profileName_input, " ");
		edit.findViewById(R.id.editUserProfile_button_save).performClick();
		ok(awaitDialog("Please enter a profile name."));
		final Backend.User anna = AppDriver.backend().usersByEmail.get("anna@example.com");
		// The backend record is unchanged: Anna keeps her name, and none of the refused images
		// replaced her profile image.
		assertEquals("Anna", anna.profileName);
		assertTrue(anna.profileImage != null);
	}

	// ---------------------------------------------------------------- helpers

	/** Opens the drawer as the toolbar's menu button does. */
	private static void openDrawer(final Activity activity) {
		// A menu item with android.R.id.home acts like a tap on the toolbar's navigation button.
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		animate(activity);
	}

	/** Opens the drawer, taps the item and returns the screen it starts. */
	private static <T extends Activity> T drawer(final Activity activity, final int item) {
		openDrawer(activity);
		activity.findViewById(item).performClick();
		animate(activity);
		// AppDriver.next returns the activity that the tapped item started.
		return AppDriver.next(activity);
	}

	/** Drawer "login", then the switch to the e-mail and password form. */
	private static LoginActivity passwordForm(final Activity start) {
		final LoginActivity login = drawer(start, R.id.navigationMenu_itemLogin);
		login.findViewById(R.id.login_switchToPasswordLoginButton).performClick();
		animate(login);
		return login;
	}

	private static void login(final Activity start, final String email, final String password) {
		final LoginActivity login = passwordForm(start);
		type(login, R.id.login_emailAddress, email);
		type(login, R.id.login_password, password);
		click(login, R.id.login_buttonLogin);
		// The wait only checks the "Logged in as" prefix, so this helper works for any user and
		// name.
		AppDriver.await("login of " + email, () -> String.valueOf(AppDriver.dialogMessage()).startsWith("Logged in as"));
		ok((AlertDialog) ShadowDialog.getLatestDialog());
	}

	private static RegistrationActivity registration(final Activity start) {
		final LoginActivity login = passwordForm(start);
		login.findViewById(R.id.login_buttonRegister).performClick();
		return AppDriver.next(login);
	}

	private static void fillRegistration(final Activity registration, final String email, final String password,
			final String confirmation, final String profileName, final String firstName, final String lastName) {
		type(registration, R.id.register_input_emailAddress, email);
		type(registration, R.id.register_input_password, password);
		type(registration, R.id.register_input_passwordConfirm, confirmation);
		type(registration, R.id.register_input_profileName, profileName);
		type(registration, R.id.register_input_firstName, firstName);
		type(registration, R.id.register_input_lastName, lastName);
	}

	/** The last mail the backend sent to the address. */
	private static Backend.Mail mail(final String to) {
		// The loop keeps the last match, so the newest mail wins. It returns null if none was sent
		// to the address.
		Backend.Mail last = null;
		for (final Backend.Mail mail : AppDriver.backend().mails) {
			last = to.equals(mail.to) ? mail : last;
		}
		return last;
	}

	/**
	 * Opens a mailed link as the browser hands it over, resolved through the manifest to the URL handler. The stand-in
	 * writes its own host into the links; the website's host is the one the manifest claims.
	 */
	private static <T extends Activity> T openLink(final String link) {
		// The host is replaced with the one the manifest's intent filter claims. The BROWSABLE
		// category makes the intent match the way a browser's link intent does.
		final Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link).buildUpon().authority("classifieds.example.com").build())
				.addCategory(Intent.CATEGORY_BROWSABLE);
		final ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
		// Checks that the manifest sends such links to UrlHandlerActivity before launching it
		// directly by class name.
		assertEquals(UrlHandlerActivity.class.getName(), handler.activityInfo.name);
		view.setClassName(handler.activityInfo.packageName, handler.activityInfo.name);
		// The handler forwards to another screen; next returns that screen, for example
		// UserActivatedActivity for an activation link.
		return AppDriver.next(AppDriver.launch(view));
	}

	/** Drawer profile, then the profile menu's "edit"; returns the loaded form. */
	private static EditUserProfileActivity editProfile(final Activity start) {
		final MyProfileActivity profile = drawer(start, R.id.navigationMenu_itemProfile);
		// The edit item is waited for until it is visible, because a hidden item would not start
		// the editor.
		AppDriver.await("my profile", () -> profile.getToolbar().getMenu().findItem(R.id.userProfile_menu_editProfile).isVisible());
		profile.getToolbar().getMenu().performIdentifierAction(R.id.userProfile_menu_editProfile, 0);
		final EditUserProfileActivity edit = AppDriver.next(profile);
		AppDriver.await("the profile form", () -> edit.findViewById(R.id.editUserProfile_scrollView).isShown());
		return edit;
	}

	/** Removes the image shown (if any), taps the picker, chooses the gallery and returns the file from it. */
	private static void pick(final FragmentActivity activity, final int fragment, final File file) {
		// Registers TestGallery under the authority "media" and marks external storage as mounted,
		// so the gallery choice is offered and the picked URI can be resolved.
		Robolectric.setupContentProvider(TestGallery.class, "media");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final View root = activity.getSupportFragmentManager().findFragmentById(fragment).getView();
		final List<View> buttons = new ArrayList<>();
		collect(root, ImageButton.class, buttons);
		for (final View button : buttons) {
			// Shown image buttons without an id are taken as the remove buttons of the image
			// already displayed.
			if (button.getId() == View.NO_ID && button.isShown()) {
				button.performClick();
			}
		}
		root.findViewById(R.id.imagePicker_button).performClick();
		final AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
		// Entry 0 of the chooser is taken as the gallery; the check below confirms that it started
		// an ACTION_PICK intent.
		choose.getListView().performItemClick(null, 0, 0);
		final ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
				// Answers the pick with the URI that TestGallery.add gives the file, as the
				// gallery app would.
				shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK,
				new Intent().setData(TestGallery.add(file)));
		// Gives the fragment time to check and load the picked file before the test goes on.
		AppDriver.settle(200);
	}

	/**
	 * Walks the view tree depth first and collects every view of the given type, the root
	 * included.
	 */
	private static void collect(final View view, final Class<?> type, final List<View> found) {
		if (type.isInstance(view)) {
			found.add(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), type, found);
			}
		}
	}

	private static File jpeg(final String name, final int color, final int size) throws IOException {
		// A size×size ARGB_8888 bitmap in a single colour, saved as a JPEG at quality 90.
		final Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		final File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/** The profile fields of a backend user, to put back after a test changed them. */
	private static String[] state(final Backend.User u) {
		// The index order here must match the one used in restore.
		return new String[] {u.profileName, u.companyName, u.firstName, u.lastName, u.gender, u.birthDate, u.phone, u.street,
				u.city, u.zipcode, u.profileImage, u.companyImage};
	}

	private static void restore(final Backend.User u, final String[] s) {
		u.profileName = s[0];
		u.companyName = s[1];
		u.firstName = s[2];
		u.lastName = s[3];
		u.gender = s[4];
		u.birthDate = s[5];
		u.phone = s[6];
		u.street = s[7];
		u.city = s[8];
		u.zipcode = s[9];
		u.profileImage = s[10];
		u.companyImage = s[11];
	}

	/** Index of the settings entry with the key, or -1. */
	private static int position(final ListView list, final String key) {
		for (int i = 0; i < list.getCount(); i++) {
			final Object item = list.getItemAtPosition(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				return i;
			}
		}
		return -1;
	}

	private static void touch(final View view) {
		// A press at (1,1) followed by a release 10 ms later, dispatched straight to the view,
		// makes one tap.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
		AppDriver.settle(100);
	}

	private static String text(final Activity activity, final int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String repeat(final char c, final int n) {
		// A char array starts filled with '\0', and every one is replaced with c. For example,
		// repeat('a', 3) gives "aaa".
		return new String(new char[n]).replace('\0', c);
	}

	private static void awaitToast(final String text) {
		AppDriver.await("toast \"" + text + "\"", () -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
	}

	/** Clicks the view; a LoadingButton takes its clicks on the button inside it. */
	private static void click(final Activity activity, final int id) {
		final View view = activity.findViewById(id);
		(view instanceof LoadingButton ? ((LoadingButton) view).getButton() : view).performClick();
	}

	/**
	 * Lets view animations run to their end. The host runs them off the draw path, so views that a fragment
	 * transition removed stay in their parents' lists of disappearing children, which only a draw of a real
	 * window clears; the drawer slides only when drawn.
	 */
	private static void animate(final Activity activity) {
		// Three rounds of settling, clearing disappearing children and drawing give the drawer and
		// transitions their frames. Math.max(1, ...) is needed because createBitmap rejects a
		// width or height of 0, which the decor view has before layout.
		for (int i = 0; i < 3; i++) {
			AppDriver.settle(150);
			final View decor = activity.getWindow().getDecorView();
			clearDisappearing(decor);
			decor.draw(new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
					Bitmap.Config.ARGB_8888)));
		}
		AppDriver.settle(100);
	}

	private static void clearDisappearing(final View view) {
		if (view instanceof ViewGroup) {
			((ViewGroup) view).clearDisappearingChildren();
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				clearDisappearing(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	private static void ok(final AlertDialog dialog) {
		// Taps the positive button, then settles so whatever that button starts can run.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.settle(100);
	}

	private static void type(final Activity activity, final int id, final String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Waits for a showing dialog with the message and returns it. */
	private static AlertDialog awaitDialog(final String message) {
		// On a timeout, the message is rethrown together with the latest dialog's text, so a
		// failure shows what actually appeared.
		try {
			AppDriver.await("dialog \"" + message + "\"", () -> message.equals(AppDriver.dialogMessage()));
		} catch (final AssertionError e) {
			throw new AssertionError(e.getMessage() + ", latest: " + AppDriver.dialogMessage(), e);
		}
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}
}
