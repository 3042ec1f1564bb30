/*
 * Runs the mailbox features of the classifieds app end to end under Robolectric. Each test seeds
 * mail through AppDriver.ws calls made as Ben or without a login, drives the screens as Anna, and
 * then checks both what the screen shows and what the Backend object holds. The helpers fall into
 * three groups: moving between screens (openMailbox, open, loginFirst, openAdvert, followLoader),
 * reading views (row, badge, rowTexts, find, views) and reading Backend data (thread, state,
 * unread, last). Robolectric only records a started service, so pump builds and runs
 * OutgoingMailboxMessageService each time the app starts it, keeping the instance in the static
 * service field. The @After hook clears that field and invalidates the user's login.
 */
package de.calrovan.android.classifieds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.android.gms.location.places.ui.PlacePicker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.mailbox.OutgoingMailboxMessageConnectivityBroadcastReceiver;
import de.calrovan.android.classifieds.mailbox.OutgoingMailboxMessageService;
import de.calrovan.android.classifieds.ui.AdvertDetailsActivity;
import de.calrovan.android.classifieds.ui.LoginActivity;
import de.calrovan.android.classifieds.ui.MailboxActivity;
import de.calrovan.android.classifieds.ui.MailboxThreadDetailsActivity;
import de.calrovan.android.classifieds.ui.SendMessageActivity;
import de.calrovan.android.classifieds.ui.widget.AdapterViewPager;
import de.calrovan.android.classifieds.ui.widget.LoadingButton;
import standin.Backend;

/** Jobs I1–I5: mailbox conversations, replies and the send queue, new conversations, blocks, notification settings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MailboxJobsTest {

	/**
	 * Each pair is {e-mail, password}: login types index 0 and 1, and the Backend's usersByEmail
	 * is keyed by index 0. The UI always logs in as Anna, while Ben acts only through direct ws
	 * calls.
	 */
	private static final String[] ANNA = {"anna@example.com", "secret1"}, BEN = {"ben@example.com", "secret2"};
	/**
	 * These bodies both seed threads and locate those threads' mailbox rows by substring.
	 */
	private static final String TABLE = "Would you deliver the table?", MONITOR = "Is the monitor 60 Hz?";
	/**
	 * The text a thread shows under a message the server refused because of a block; sendQueue
	 * waits for it twice.
	 */
	private static final String BLOCKED = "Not sent: Messages between you and this user are blocked.";

	/**
	 * Static so that one send service carries over across the polls of a wait and across several
	 * waits within one test; pump builds a new one only when this is null or the old one has
	 * stopped itself.
	 */
	private static ServiceController<OutgoingMailboxMessageService> service;

	@After
	public void logOut() {
		// Without this reset the next test's pump would keep starting commands on this test's
		// service instance.
		service = null;
		PulseFactory.getUserManager().getUser().invalidateLogin();
	}

	/** I1: drawer -> login -> threads with unread badges; two are marked read, filtered, trashed, restored and deleted. */
	@Test
	public void conversations() throws Exception {
		// Seeds three threads with one unread message each for Anna: Ben's reply in the seeded
		// bike thread and new threads on adverts a1000002 and a1000005.
		AppDriver.ws(BEN, "submitMailboxMessage", "threadId", bikeThread(), "message", "Saturday is fine.");
		AppDriver.ws(BEN, "sendMessage", "advertId", "a1000002", "message", TABLE);
		AppDriver.ws(BEN, "sendMessage", "advertId", "a1000005", "message", MONITOR);
		final MailboxActivity mailbox = openMailbox();
		// Rows come from a load that finishes later, so the test polls instead of asserting right
		// after the screen opens.
		AppDriver.await("threads", () -> row(mailbox, TABLE) != null && row(mailbox, MONITOR) != null);
		assertTrue(rowTexts(row(mailbox, TABLE)).contains("Oak dining table"));
		// Each new thread holds exactly one message from Ben, so its badge reads 1.
		assertEquals("1", badge(mailbox, TABLE));
		assertEquals("1", badge(mailbox, MONITOR));

		// The long press on the table row starts the action mode and the tap on the monitor row
		// adds it, giving the "2 conversations" in the toast.
		select(mailbox, TABLE, MONITOR);
		act(mailbox, R.id.mailboxActivity_actionMode_item_markRead);
		toast("2 conversations marked as read");
		AppDriver.await("badges gone", () -> badge(mailbox, TABLE) == null && badge(mailbox, MONITOR) == null);
		// Checks the Backend as well as the badge: Anna must have seen every one of Ben's messages
		// in the table thread.
		assertEquals(0, unread("a1000002"));

		filter(mailbox, 0, 1); // inbox, unread
		AppDriver.await("unread filter", () -> row(mailbox, TABLE) == null && row(mailbox, "Saturday is fine.") != null);
		filter(mailbox, 0, 2); // inbox, read
		AppDriver.await("read filter", () -> row(mailbox, TABLE) != null && row(mailbox, "Saturday is fine.") == null);

		select(mailbox, TABLE, MONITOR);
		act(mailbox, R.id.mailboxActivity_actionMode_item_trash);
		toast("2 conversations moved to trash");
		AppDriver.await("trashed", () -> row(mailbox, TABLE) == null && row(mailbox, MONITOR) == null);

		// Thread state 1 is the trash and message state 0 shows every message state, so both
		// trashed threads appear.
		filter(mailbox, 1, 0); // trash, all
		AppDriver.await("trash", () -> row(mailbox, TABLE) != null && row(mailbox, MONITOR) != null);
		select(mailbox, TABLE);
		act(mailbox, R.id.mailboxActivity_actionMode_item_untrash);
		toast("1 conversation restored");
		// A restored thread goes back to the inbox, so it leaves this trash list while the monitor
		// thread stays.
		AppDriver.await("restored", () -> row(mailbox, TABLE) == null);
		select(mailbox, MONITOR);
		act(mailbox, R.id.mailboxActivity_actionMode_item_delete);
		confirm("Delete the selected conversations for good?");
		// Deleting asks for confirmation first; the toast is awaited only after the row has gone.
		AppDriver.await("deleted", () -> row(mailbox, MONITOR) == null);
		toast("1 conversation deleted");
		// The restored table thread no longer carries a trash date in Anna's state, while the
		// deleted monitor thread carries a deletion date.
		assertNull(state("a1000002").trashedOn);
		assertNotNull(state("a1000005").deletedOn);
	}

	/** I1 rules: the drawer's unread badge; block is offered for one thread only; mark unread; clear trash asks first. */
	@Test
	public void conversationRules() throws Exception {
		// Two unread threads: a new one about advert a1000001 and Ben's reply in the bike thread.
		final String sale = "Is the city bike still for sale?", helmet = "Bring a helmet.";
		AppDriver.ws(BEN, "sendMessage", "advertId", "a1000001", "message", sale);
		AppDriver.ws(BEN, "submitMailboxMessage", "threadId", bikeThread(), "message", helmet);
		final MailboxActivity mailbox = openMailbox();
		AppDriver.await("threads", () -> row(mailbox, sale) != null && row(mailbox, helmet) != null);
		final DrawerLayout drawer = (DrawerLayout) mailbox.findViewById(R.id.markt_drawerLayout);
		// Opening without animation and then settling gives the drawer time to bind its unread
		// count.
		drawer.openDrawer(GravityCompat.START, false);
		AppDriver.settle(300);
		// The expected figure is taken from the Backend's own getMailboxThreads reply for Anna, as
		// the first "unreadMessageCount" number in that text; the drawer must show the same
		// number.
		final Matcher unread = Pattern.compile("\"unreadMessageCount\":(\\d+)").matcher(AppDriver.ws(ANNA, "getMailboxThreads"));
		assertTrue(unread.find());
		assertEquals(unread.group(1), ((TextView) mailbox.findViewById(R.id.navigationMenu_mailboxUnreadCount)).getText().toString());
		drawer.closeDrawers();
		AppDriver.settle(300);
		// In the inbox view the clear-trash item is hidden; it is only used after the filter
		// switches to the trash.
		assertFalse(toolbarMenu(mailbox).findItem(R.id.mailboxActivity_menuItem_clearTrash).isVisible());

		select(mailbox, sale);
		// With one thread selected, blocking is offered; tapping the helmet row adds a second
		// thread and the block item must disappear.
		assertTrue(actionMode(mailbox).getMenu().findItem(R.id.mailboxActivity_actionMode_item_block).isVisible());
		row(mailbox, helmet).performClick();
		assertFalse(actionMode(mailbox).getMenu().findItem(R.id.mailboxActivity_actionMode_item_block).isVisible());
		// Both selected threads are marked read, then the sale thread alone is marked unread
		// again, which brings its badge back to 1.
		act(mailbox, R.id.mailboxActivity_actionMode_item_markRead);
		AppDriver.await("read", () -> badge(mailbox, sale) == null);
		select(mailbox, sale);
		act(mailbox, R.id.mailboxActivity_actionMode_item_markUnread);
		toast("1 conversation marked as unread");
		AppDriver.await("unread again", () -> "1".equals(badge(mailbox, sale)));
		// The Backend agrees: one message from Ben in that thread is unseen by Anna.
		assertEquals(1, unread("a1000001"));

		select(mailbox, sale);
		act(mailbox, R.id.mailboxActivity_actionMode_item_trash);
		// The sale thread is trashed and the filter switches to the trash, the only view where
		// clear trash is tested.
		filter(mailbox, 1, 0); // trash, all
		AppDriver.await("trash", () -> row(mailbox, sale) != null);
		menu(mailbox, R.id.mailboxActivity_menuItem_clearTrash);
		confirm("Delete all conversations in the trash for good?");
		AppDriver.await("trash emptied", () -> mailbox.findViewById(R.id.mailbox_threads_emptyView).isShown());
		toast("Trash emptied");
		// Emptying the trash records a deletion date in Anna's state for the thread.
		assertNotNull(state("a1000001").deletedOn);
	}

	/** I2: open a thread (marked read), send a text, a gallery image and a picked place; each shows pending, then delivered. */
	@Test
	public void readAndReply() throws Exception {
		// The bike thread id as a long, the key that last uses to look up the Backend's threads
		// map.
		final long threadId = Long.parseLong(bikeThread());
		AppDriver.ws(BEN, "submitMailboxMessage", "threadId", bikeThread(), "message", "The bike has new tyres.");
		final MailboxActivity mailbox = openMailbox();
		AppDriver.await("bike thread", () -> row(mailbox, "The bike has new tyres.") != null);
		row(mailbox, "The bike has new tyres.").performClick();
		final MailboxThreadDetailsActivity details = AppDriver.next(mailbox);
		AppDriver.await("messages", () -> AppDriver.texts(details).contains("The bike has new tyres."));
		// Opening the thread marks its messages seen, which shows up at the Backend after a short
		// delay.
		AppDriver.await("marked read", () -> unread("b2000001") == 0);

		send(details, "Saturday at ten?");
		// The message first shows locally as pending; it reaches the Backend only once pump runs
		// the send service, and then the pending label goes away.
		AppDriver.await("pending", () -> AppDriver.texts(details).contains("Sending…"));
		pump("text delivered", () -> !AppDriver.texts(details).contains("Sending…") && "Saturday at ten?".equals(last(threadId).text));
		assertTrue(AppDriver.texts(details).contains("Saturday at ten?"));

		// an image from the gallery (the device has storage), with a caption
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A 2800 x 2100 JPEG is written under the cache directory and added to the test gallery
		// provider, which setupContentProvider then installs under the "media" authority so the
		// returned Uri resolves.
		final Uri lock = TestGallery.add(jpeg(new File(details.getCacheDir(), "gallery/lock.jpg"), 2800, 2100));
		Robolectric.setupContentProvider(TestGallery.class, "media");
		details.findViewById(R.id.imagePicker_button).performClick();
		// The image button opens a list dialog; choosing the gallery entry starts an ACTION_PICK
		// activity for a result.
		choose(ShadowDialog.getLatestDialog(), "Choose from gallery");
		final ShadowActivity.IntentForResult gallery = shadowOf(details).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		// Stands in for the gallery: hands back RESULT_OK with the picked image's Uri.
		shadowOf(details).receiveResult(gallery.intent, Activity.RESULT_OK,
				new Intent().setData(lock));
		// The picked image is shown above the input before sending, and the next send carries it
		// with "My lock" as the caption.
		assertTrue(details.findViewById(R.id.mailboxThreadDetailsInput_pickedImageContainer).isShown());
		send(details, "My lock");
		pump("image delivered", () -> "My lock".equals(last(threadId).text) && !AppDriver.texts(details).contains("Sending…"));
		// halved while both halves stay above the configured 1024
		assertEquals(1400, AppDriver.backend().images.get(last(threadId).imageId).width);

		// a place from the place picker: sent at once
		details.findViewById(R.id.imagePicker_button).performClick();
		// The location entry starts the place picker; its result extras carry name, address and
		// coordinates.
		choose(ShadowDialog.getLatestDialog(), "Send location");
		final ShadowActivity.IntentForResult picker = shadowOf(details).getNextStartedActivityForResult();
		shadowOf(details).receiveResult(picker.intent, Activity.RESULT_OK, new Intent()
				.putExtra(PlacePicker.EXTRA_NAME, "Bike shop").putExtra(PlacePicker.EXTRA_ADDRESS, "Invalidenstr. 5, Berlin")
				.putExtra(PlacePicker.EXTRA_LATITUDE, 52.531).putExtra(PlacePicker.EXTRA_LONGITUDE, 13.383));
		// The Backend's latest message holds the picked place's fields; the coordinates are
		// compared with a tolerance of 1e-6.
		pump("location delivered", () -> "Bike shop".equals(last(threadId).locationName) && !AppDriver.texts(details).contains("Sending…"));
		assertEquals("Invalidenstr. 5, Berlin", last(threadId).locationAddress);
		assertEquals(52.531, last(threadId).latitude, 1e-6);
		assertEquals(13.383, last(threadId).longitude, 1e-6);
	}

	/** I2 rules: an empty message is refused; offline a message waits for the network; a refused one is sent again or cancelled. */
	@Test
	public void sendQueue() throws Exception {
		final long threadId = Long.parseLong(bikeThread());
		AppDriver.ws(BEN, "submitMailboxMessage", "threadId", bikeThread(), "message", "Any news?");
		final MailboxActivity mailbox = openMailbox();
		AppDriver.await("bike thread", () -> row(mailbox, "Any news?") != null);
		row(mailbox, "Any news?").performClick();
		// Unlike AppDriver.next, this keeps the ActivityController, which the test needs later to
		// pause and resume the thread screen.
		final ActivityController<MailboxThreadDetailsActivity> controller = open(mailbox);
		final MailboxThreadDetailsActivity details = controller.get();

		// Three spaces count as empty: the app shows a toast and must not start the send service.
		send(details, "   ");
		assertEquals("The message is empty.", ShadowToast.getTextOfLatestToast());
		// Drains every service start recorded so far and checks that none is the send service;
		// afterwards pump only sees starts made after this point.
		for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
			assertFalse(started.getComponent().getClassName().equals(OutgoingMailboxMessageService.class.getName()));
		}

		// offline: the message stays queued until the connectivity receiver sees the network again
		final ConnectivityManager connectivity = (ConnectivityManager) details.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the test can restore the working network later.
		final NetworkInfo online = connectivity.getActiveNetworkInfo();
		// Makes a disconnected Wi-Fi network the active one.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		send(details, "Sent from the tunnel");
		final ComponentName receiver = new ComponentName(details, OutgoingMailboxMessageConnectivityBroadcastReceiver.class);
		final PackageManager packages = details.getPackageManager();
		// The wait ends once the app has enabled the connectivity receiver component; pump keeps
		// running the send service whenever it is started meanwhile.
		pump("receiver enabled", () -> packages.getComponentEnabledSetting(receiver) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
		// After a further pause the message must still be pending and still absent from the
		// Backend.
		AppDriver.settle(500);
		assertTrue(AppDriver.texts(details).contains("Sending…"));
		assertFalse("Sent from the tunnel".equals(last(threadId).text));
		shadowOf(connectivity).setActiveNetworkInfo(online);
		// Restoring the network alone does nothing; the broadcast is what lets the enabled
		// receiver resume sending.
		details.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		pump("sent when online", () -> "Sent from the tunnel".equals(last(threadId).text) && !AppDriver.texts(details).contains("Sending…"));
		// After the queued message is delivered the receiver component is disabled again.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packages.getComponentEnabledSetting(receiver));

		// refused by the server (Ben blocks Anna): the failed message keeps the server's message
		final String anna = String.valueOf(AppDriver.backend().usersByEmail.get(ANNA[0]).mailboxId);
		// Ben blocks the bike thread, so the server refuses Anna's next message with the BLOCKED
		// text.
		AppDriver.ws(BEN, "executeMailboxThreadAction", "threadId", bikeThread(), "action", "BLOCK");
		// The finally block lifts the block even when an assertion inside fails.
		try {
			((EditText) details.findViewById(R.id.mailboxThreadDetailsInput_message)).setText("Are you there?");
			AppDriver.settle(300);
			controller.pause(); // sent as the user leaves the thread: the failure is announced by a notification
			// The text was set before the pause, so this submit happens while the screen is
			// paused.
			details.findViewById(R.id.mailboxThreadDetailsInput_submitButton).performClick();
			final ShadowNotificationManager notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
					.getSystemService(Context.NOTIFICATION_SERVICE));
			// The notification appears only after pump has run the service and the server has
			// refused the message.
			pump("undelivered notification", () -> undelivered(notifications) != null);
			assertEquals("A message could not be sent. Tap to see it.", shadowOf(undelivered(notifications)).getContentText());
			controller.resume(); // reading the thread clears it
			AppDriver.await("failure shown", () -> AppDriver.texts(details).contains(BLOCKED));
			AppDriver.await("notification removed", () -> undelivered(notifications) == null);
			// Ben unblocks before the retry, so "Send again" is expected to succeed.
			AppDriver.ws(BEN, "unblockMailboxes", "mailboxId", anna);
			// A failed message's context menu offers exactly these three entries, in this order.
			assertEquals(Arrays.asList("Copy text", "Send again", "Cancel sending"), contextMenu(details, "Are you there?"));
			choose(ShadowDialog.getLatestDialog(), "Send again");
			pump("sent again", () -> "Are you there?".equals(last(threadId).text) && !AppDriver.texts(details).contains("Sending…"));

			// Blocks again so that the cancel path starts from a fresh refusal.
			AppDriver.ws(BEN, "executeMailboxThreadAction", "threadId", bikeThread(), "action", "BLOCK");
			send(details, "Hello?");
			pump("refused again", () -> AppDriver.texts(details).contains("Hello?") && AppDriver.texts(details).contains(BLOCKED));
			contextMenu(details, "Hello?");
			choose(ShadowDialog.getLatestDialog(), "Cancel sending");
			AppDriver.await("cancelled", () -> !AppDriver.texts(details).contains("Hello?"));
			// After the cancel, the app's local mailbox.db must hold no queued row in
			// outgoing_messages; it is opened read-only just to count.
			final SQLiteDatabase db = SQLiteDatabase.openDatabase(details.getDatabasePath("mailbox.db").getPath(), null,
					SQLiteDatabase.OPEN_READONLY);
			assertEquals(0, DatabaseUtils.queryNumEntries(db, "outgoing_messages"));
			db.close();
		} finally {
			AppDriver.ws(BEN, "unblockMailboxes", "mailboxId", anna);
		}
		// The Backend's latest message is still the retried one, so the cancelled "Hello?" never
		// reached it.
		assertEquals("Are you there?", last(threadId).text);
	}

	/** I3: "send message" on Ben's advert and "contact user" on his profile start conversations; then the thread opens. */
	@Test
	public void newConversation() throws Exception {
		final Activity start = AppDriver.start();
		// Logging in first means the send form should not ask for a sender name and address.
		start.findViewById(R.id.navigationMenu_itemLogin).performClick();
		login(AppDriver.next(start), ANNA);
		final AdvertDetailsActivity details = openAdvert(start, "golf", "VW Golf 1.4, 2012");
		// The send button leads through a loader screen, which finishes and hands on to the send
		// form; followLoader follows both steps.
		page(details).findViewById(R.id.advertDetails_button_sendMessage).performClick();
		final SendMessageActivity send = followLoader(details);
		assertFalse(send.findViewById(R.id.sendMessage_notLoggedInSender).isShown());
		type(send, R.id.sendMessage_text_body, "Could I see the Golf on Monday?");
		click(send.findViewById(R.id.sendMessage_button_send));
		AppDriver.await("sent", send::isFinishing);
		assertEquals("Message sent", ShadowToast.getTextOfLatestToast());
		assertTrue(AppDriver.ws(BEN, "getMailboxThreads").contains("Could I see the Golf on Monday?"));

		// Once a thread about this advert exists, the same button leads through the loader to that
		// thread instead of a new form.
		page(details).findViewById(R.id.advertDetails_button_sendMessage).performClick();
		final MailboxThreadDetailsActivity thread = followLoader(details);
		AppDriver.await("existing thread", () -> AppDriver.texts(thread).contains("Could I see the Golf on Monday?"));

		// Tapping the seller block opens Ben's profile, whose menu offers contacting him.
		page(details).findViewById(R.id.advertDetails_profile_container).performClick();
		final Activity profile = AppDriver.next(details);
		AppDriver.await("profile", () -> AppDriver.texts(profile).contains("Ben"));
		menu(profile, R.id.userProfile_menu_contactUser);
		final SendMessageActivity contact = followLoader(profile);
		type(contact, R.id.sendMessage_text_body, "Do you also repair bikes?");
		final LoadingButton sendToUser = (LoadingButton) contact.findViewById(R.id.sendMessage_button_send);
		// Tapping the inner button directly, then checking it was disabled at once, guards against
		// a double send.
		sendToUser.getButton().performClick();
		assertFalse("a second tap would send the message again", sendToUser.getButton().isEnabled());
		AppDriver.await("sent to the user", contact::isFinishing);
		assertTrue(AppDriver.ws(BEN, "getMailboxThreads").contains("Do you also repair bikes?"));
	}

	/** I3 rules: logged out, a message takes name and a checked e-mail address; contacting oneself is refused. */
	@Test
	public void newConversationRules() throws Exception {
		final Activity start = AppDriver.start();
		// No login happens in this test, so the send form must show the sender name and e-mail
		// fields.
		final AdvertDetailsActivity wanted = openAdvert(start, "children", "Wanted: children's bike");
		page(wanted).findViewById(R.id.advertDetails_button_sendMessage).performClick();
		final SendMessageActivity send = AppDriver.next(wanted);
		assertTrue(send.findViewById(R.id.sendMessage_notLoggedInSender).isShown());
		type(send, R.id.sendMessage_text_name, "Carla");
		type(send, R.id.sendMessage_text_body, "I have a 20 inch bike for you.");
		// Validation order as tested: a missing e-mail, then an invalid e-mail, then a blank body,
		// each reported in a dialog.
		click(send.findViewById(R.id.sendMessage_button_send));
		assertEquals("Please enter your e-mail address.", text(ShadowDialog.getLatestDialog()));
		type(send, R.id.sendMessage_text_email, "carla.example.com");
		click(send.findViewById(R.id.sendMessage_button_send));
		assertEquals("Please enter a valid e-mail address.", text(ShadowDialog.getLatestDialog()));
		type(send, R.id.sendMessage_text_email, "carla@example.com");
		type(send, R.id.sendMessage_text_body, "  ");
		click(send.findViewById(R.id.sendMessage_button_send));
		assertEquals("Please enter a message.", text(ShadowDialog.getLatestDialog()));
		type(send, R.id.sendMessage_text_body, "I have a 20 inch bike for you.");
		click(send.findViewById(R.id.sendMessage_button_send));
		AppDriver.await("sent", send::isFinishing);
		final String benThreads = AppDriver.ws(BEN, "getMailboxThreads");
		assertTrue(benThreads.contains("I have a 20 inch bike for you.") && benThreads.contains("Carla"));

		// "City bike 28 inch" is one of Anna's adverts, so contacting its seller means contacting
		// herself.
		final AdvertDetailsActivity own = openAdvert(start, "city", "City bike 28 inch");
		page(own).findViewById(R.id.advertDetails_profile_container).performClick();
		final Activity profile = AppDriver.next(own);
		AppDriver.await("profile", () -> AppDriver.texts(profile).contains("Anna"));
		menu(profile, R.id.userProfile_menu_contactUser);
		// open is used instead of followLoader because the loader first asks for a login and must
		// get the login result.
		final ActivityController<Activity> loader = open(profile);
		loginFirst(loader.get());
		// Pausing and resuming lets the loader proceed with the login that loginFirst handed back;
		// it then refuses the request and finishes.
		loader.pause().resume();
		assertEquals("You can't send a message to yourself.", ShadowToast.getTextOfLatestToast());
		assertTrue(loader.get().isFinishing());
	}

	/** I4: block two people who wrote (one from the thread, with report; one from the list), then unblock both together. */
	@Test
	public void blockedUsers() throws Exception {
		// A null user sends without a login, giving senders known only by name and e-mail: Dora
		// and Emil.
		AppDriver.ws(null, "sendMessage", "advertId", "a1000001", "senderName", "Dora", "senderEmail", "dora.writes@example.org",
				"message", "Dora asks: does the bike have gears?");
		AppDriver.ws(null, "sendMessage", "advertId", "a1000002", "senderName", "Emil", "senderEmail", "emil.writes@example.org",
				"message", "Emil asks: is the table still there?");
		final MailboxActivity mailbox = openMailbox();
		AppDriver.await("threads", () -> row(mailbox, "Dora asks") != null && row(mailbox, "Emil asks") != null);

		row(mailbox, "Dora asks").performClick();
		final MailboxThreadDetailsActivity thread = AppDriver.next(mailbox);
		AppDriver.await("thread", () -> AppDriver.texts(thread).contains("Dora asks: does the bike have gears?"));
		// Blocking from the thread opens a dialog with a report checkbox; with it checked,
		// confirming blocks, reports and closes the thread screen.
		menu(thread, R.id.mailboxThreadDetails_menu_openBlockDialog);
		final AlertDialog block = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Block Dora? You will no longer get messages from this user.",
				((TextView) block.findViewById(R.id.mailboxThreadDetails_blockDialog_info)).getText().toString());
		((CheckBox) block.findViewById(R.id.mailboxThreadDetails_blockDialog_checkbox)).setChecked(true);
		block.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.await("blocked and reported", thread::isFinishing);
		// The newest report must be for this thread; its count is kept to show that the next block
		// adds none.
		final List<Backend.ThreadReport> reports = AppDriver.backend().threadReports;
		final int reported = reports.size();
		assertEquals(thread.getIntentExtras().getThreadId(), reports.get(reported - 1).threadId);

		select(mailbox, "Emil asks");
		// Blocking from the mailbox list only asks to confirm and offers no report.
		act(mailbox, R.id.mailboxActivity_actionMode_item_block);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		toast("1 conversation blocked");
		assertEquals(reported, reports.size()); // blocked without report

		menu(mailbox, R.id.mailboxActivity_menuItem_manageBlockedMailboxes);
		final Activity blocks = AppDriver.next(mailbox);
		final ListView list = (ListView) blocks.findViewById(R.id.mailbox_manageBlocks_list);
		AppDriver.await("blocked users", () -> AppDriver.texts(blocks).containsAll(Arrays.asList("Dora", "Emil")));
		// find returns the name's TextView; its parent is taken as the list row. A long click
		// starts selection on Dora and a tap adds Emil.
		final View dora = (View) find(list, "Dora").getParent(), emil = (View) find(list, "Emil").getParent();
		list.getOnItemLongClickListener().onItemLongClick(list, dora, list.getPositionForView(dora), 0);
		list.performItemClick(emil, list.getPositionForView(emil), 0);
		act(blocks, R.id.mailbox_manageBlocks_menu_unblock);
		toast("2 users unblocked");
		AppDriver.await("list reloaded", () -> !AppDriver.texts(blocks).contains("Dora") && !AppDriver.texts(blocks).contains("Emil"));
		// The Backend confirms that neither user is still blocked for Anna.
		final String stillBlocked = AppDriver.ws(ANNA, "getBlockedMailboxes");
		assertFalse(stillBlocked.contains("Dora") || stillBlocked.contains("Emil"));
	}

	/** I5: settings -> message notifications -> push registration, the switches per type as stored, each toggle saved. */
	@Test
	public void notificationSettings() throws Exception {
		// Turns price-offer e-mails off at the Backend before the screen loads, so the fourth
		// switch starts unchecked; the finally block restores both settings this test changes.
		AppDriver.ws(ANNA, "setMailboxNotificationSetting", "notificationType", "BEST_OFFER", "channel", "EMAIL", "enabled", "false");
		try {
			final Activity start = AppDriver.start();
			start.findViewById(R.id.navigationMenu_itemSettings).performClick();
			final Activity settings = AppDriver.next(start);
			final ListView preferences = (ListView) settings.findViewById(android.R.id.list);
			View row = find(preferences, "Message notifications");
			// Climbs from the title view up to the list's direct child, the only view the list can
			// give a position for.
			while (row.getParent() != preferences) {
				row = (View) row.getParent();
			}
			preferences.performItemClick(row, preferences.getPositionForView(row), 0);
			// Message notifications open behind a login prompt, answered as Anna.
			final ActivityController<Activity> controller = open(settings);
			loginFirst(controller.get());
			controller.pause().resume();
			final Activity screen = controller.get();
			final List<Switch> switches = new ArrayList<>();
			// Polls until four shown switches exist, collected in depth-first screen order: for
			// each type, push and then e-mail.
			AppDriver.await("settings", () -> views(screen.getWindow().getDecorView(), Switch.class, switches).size() == 4);
			assertTrue(AppDriver.texts(screen).containsAll(Arrays.asList("New messages", "Price offers")));
			// new messages: push, e-mail; price offers: push, e-mail
			assertEquals("Push notification", switches.get(0).getText().toString());
			assertEquals("E-mail", switches.get(1).getText().toString());
			assertTrue(switches.get(0).isChecked() && switches.get(1).isChecked() && switches.get(2).isChecked());
			assertFalse(switches.get(3).isChecked());
			// Opening the screen also registered for push, so the Backend now holds a registration
			// id for Anna.
			assertTrue(AppDriver.backend().usersByEmail.get(ANNA[0]).gcmRegistrationId.startsWith("gcm:"));

			// Turns new-message push off and price-offer e-mail on; each toggle is stored under a
			// "TYPE/CHANNEL" key.
			switches.get(0).performClick();
			switches.get(3).performClick();
			final Map<String, Boolean> stored = AppDriver.backend().usersByEmail.get(ANNA[0]).notificationSettings;
			AppDriver.await("saved", () -> Boolean.FALSE.equals(stored.get("NEW_MESSAGE/MOBILE_PUSH_NOTIFICATION"))
					&& Boolean.TRUE.equals(stored.get("BEST_OFFER/EMAIL")));
		} finally {
			// Puts both toggled settings back to enabled.
			AppDriver.ws(ANNA, "setMailboxNotificationSetting", "notificationType", "NEW_MESSAGE", "channel", "MOBILE_PUSH_NOTIFICATION", "enabled", "true");
			AppDriver.ws(ANNA, "setMailboxNotificationSetting", "notificationType", "BEST_OFFER", "channel", "EMAIL", "enabled", "true");
		}
	}

	// ---------------------------------------------------------------- helpers


	/** Writes a grainy JPEG photo of the given size. */
	private static File jpeg(final File file, final int width, final int height) throws Exception {
		// The fixed seed 7 gives the same pixels on every run; nextInt(40) keeps red at 40–79,
		// green at 90–129 and blue at 160–199. For 2800 x 2100 the array holds 5,880,000 ints.
		file.getParentFile().mkdirs();
		final int[] pixels = new int[width * height];
		final Random random = new Random(7);
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = Color.rgb(40 + random.nextInt(40), 90 + random.nextInt(40), 160 + random.nextInt(40));
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/** From the start, the drawer's mailbox item, with the login (Anna) it asks for first. */
	private static MailboxActivity openMailbox() throws Exception {
		// The mailbox item asks for a login first, so open builds the mailbox from its intent and
		// loginFirst answers the prompt.
		final Activity start = AppDriver.start();
		start.findViewById(R.id.navigationMenu_itemMailbox).performClick();
		final ActivityController<MailboxActivity> controller = open(start);
		loginFirst(controller.get());
		// Pausing and resuming lets the mailbox continue with the login result handed back by
		// loginFirst.
		controller.pause().resume();
		return controller.get();
	}

	/** Builds the activity that the given one started last, keeping its controller. */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> ActivityController<T> open(final Activity from) throws ClassNotFoundException {
		// Takes the most recent recorded start and fails with the starting screen's name if there
		// is none.
		final Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(from.getClass().getSimpleName() + " started no activity", intent);
		// The class is loaded by the name in the intent's component; the unchecked cast relies on
		// the caller asking for that same class. setup runs the activity through create, start and
		// resume.
		final ActivityController<T> controller = Robolectric.buildActivity(
				(Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
		// Runs the work the new screen posted to the main looper before the caller inspects it.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/** Answers the login prompt the activity started (as Anna) and hands the result back. */
	private static void loginFirst(final Activity activity) {
		// The screen must have started LoginActivity for a result; a real LoginActivity is built
		// with that intent.
		final ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), prompt.intent.getComponent().getClassName());
		final Activity login = Robolectric.buildActivity(LoginActivity.class, prompt.intent).setup().get();
		login(login, ANNA);
		// Passes back the login's result code and intent as if the login screen had returned them.
		shadowOf(activity).receiveResult(prompt.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
	}

	/** Logs in on the login screen's password form and confirms the greeting. */
	private static void login(final Activity login, final String[] user) {
		// The login screen does not open on the password form; settling lets the switch show the
		// fields.
		login.findViewById(R.id.login_switchToPasswordLoginButton).performClick();
		AppDriver.settle(300);
		type(login, R.id.login_emailAddress, user[0]);
		type(login, R.id.login_password, user[1]);
		click(login.findViewById(R.id.login_buttonLogin));
		// Waits for a shown support AlertDialog whose message starts with "Logged in as";
		// confirming it closes the login screen.
		AppDriver.await("greeting", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing() && text(ShadowDialog.getLatestDialog()).startsWith("Logged in as"));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.await("login screen closes", login::isFinishing);
	}

	/** From the start page: a keyword search, then a tap on the result with the subject. */
	private static AdvertDetailsActivity openAdvert(final Activity start, final String keyword, final String subject) {
		final MenuItem item = toolbarMenu(start).findItem(R.id.startPage_menuItem_search);
		// The search box lives in the item's action view, so it is expanded first; setQuery with
		// true submits and starts the results screen.
		MenuItemCompat.expandActionView(item);
		((SearchView) MenuItemCompat.getActionView(item)).setQuery(keyword, true);
		final Activity results = AppDriver.next(start);
		AppDriver.await("results", () -> AppDriver.texts(results).contains(subject));
		View row = find(results.getWindow().getDecorView(), subject);
		// Climbs from the subject's text view to the nearest clickable ancestor, the result row.
		while (!row.isClickable()) {
			row = (View) row.getParent();
		}
		row.performClick();
		final AdvertDetailsActivity details = AppDriver.next(results);
		// The page counts as loaded once the pager has a current page whose texts include "Views:
		// ".
		AppDriver.await("details of " + subject, () -> page(details) != null && String.join("|", rowTexts(page(details))).contains("Views: "));
		return details;
	}

	/**
	 * The pager's current page; it can be null before loading, as openAdvert's wait allows.
	 */
	private static View page(final AdvertDetailsActivity details) {
		return ((AdapterViewPager) details.findViewById(R.id.advertDetails_content)).getCurrentView();
	}

	/** Follows the loader screen that the activity started to the screen it hands on to. */
	private static <T extends Activity> T followLoader(final Activity from) {
		final Activity loader = AppDriver.next(from);
		// The loader finishes after it has started the next screen, which is then taken from the
		// loader.
		AppDriver.await("loader", loader::isFinishing);
		return AppDriver.next(loader);
	}

	/** Types into the thread's input and taps send. */
	private static void send(final Activity details, final String text) {
		type(details, R.id.mailboxThreadDetailsInput_message, text);
		details.findViewById(R.id.mailboxThreadDetailsInput_submitButton).performClick();
	}

	/** Waits for the condition while the host runs the send service whenever the app starts it. */
	private static void pump(final String what, final Callable<Boolean> condition) {
		// Each poll handles at most one recorded service start; starts of other services are
		// consumed and dropped.
		AppDriver.await(what, () -> {
			final Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (started != null && started.getComponent().getClassName().equals(OutgoingMailboxMessageService.class.getName())) {
				// A new service is built and created only when none exists or the current one has
				// stopped itself; otherwise the command goes to the running one.
				if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
					service = Robolectric.buildService(OutgoingMailboxMessageService.class, started).create();
				}
				// Every command uses flags 0 and start id 1.
				service.startCommand(0, 1);
			}
			return condition.call();
		});
	}

	/** Long-presses the message that shows the text and returns the entries of the context menu it opens. */
	private static List<String> contextMenu(final Activity details, final String text) {
		// Only rows currently attached to the list are searched; a message scrolled out of view is
		// not found.
		final ListView list = (ListView) details.findViewById(R.id.mailboxThreadDetails_messagesList);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (rowTexts(list.getChildAt(i)).contains(text)) {
				list.showContextMenuForChild(list.getChildAt(i));
				shadowOf(Looper.getMainLooper()).idle();
				// The context menu is a framework AlertDialog, not the support one, and its
				// entries are read by building each adapter view.
				final ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
				final List<String> entries = new ArrayList<>();
				for (int j = 0; j < menu.getAdapter().getCount(); j++) {
					entries.addAll(rowTexts(menu.getAdapter().getView(j, null, menu)));
				}
				return entries;
			}
		}
		// Fails when no attached row holds the text.
		throw new AssertionError("no message " + text);
	}

	/** Taps the entry of a list dialog that shows the text. */
	private static void choose(final Dialog dialog, final String text) {
		// Handles both the support AlertDialog and the framework one, since list dialogs here come
		// from either.
		final ListView list = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getListView()
				: ((android.app.AlertDialog) dialog).getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Builds each entry view from the adapter and clicks the match with its position and
			// id.
			final View row = list.getAdapter().getView(i, null, list);
			if (rowTexts(row).contains(text)) {
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no entry " + text);
	}

	/** The "message not delivered" notification, or null. */
	private static Notification undelivered(final ShadowNotificationManager notifications) {
		for (final Notification notification : notifications.getAllNotifications()) {
			// String.valueOf turns a missing title into "null", which never matches.
			if ("Message not delivered".equals(String.valueOf(shadowOf(notification).getContentTitle()))) {
				return notification;
			}
		}
		return null;
	}

	/** The mailbox row whose texts contain the text, or null. */
	private static View row(final Activity mailbox, final String text) {
		// Only attached rows are searched. Texts are joined with "|" so a substring can match
		// within one text of the row.
		final RecyclerView list = (RecyclerView) mailbox.findViewById(R.id.mailbox_threads_list);
		for (int i = 0; i < list.getChildCount(); i++) {
			// Returns the first row that matches, so texts passed here must be unique among
			// visible rows.
			if (String.join("|", rowTexts(list.getChildAt(i))).contains(text)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** The unread badge of the mailbox row, or null when it shows none. */
	private static String badge(final Activity mailbox, final String text) {
		// The row must be on screen; a hidden badge means no unread messages and gives null.
		final TextView badge = (TextView) row(mailbox, text).findViewById(R.id.mailbox_thread_unreadMessagesCount);
		return badge.isShown() ? badge.getText().toString() : null;
	}

	/** Long-presses the first row and taps the others, as a user selects several threads. */
	private static void select(final Activity mailbox, final String... texts) {
		// The long press starts the action mode; the taps add the other threads; settling lets the
		// action mode update its items.
		row(mailbox, texts[0]).performLongClick();
		for (int i = 1; i < texts.length; i++) {
			row(mailbox, texts[i]).performClick();
		}
		AppDriver.settle(100);
	}

	/** The activity's contextual action bar. */
	private static ActionMode actionMode(final Activity activity) throws Exception {
		// getDeclaredField looks only at the activity's own class, so the "actionMode" field must
		// be declared there.
		final java.lang.reflect.Field field = activity.getClass().getDeclaredField("actionMode");
		field.setAccessible(true);
		return (ActionMode) field.get(activity);
	}

	/** Taps a (shown) item of the activity's contextual action bar. */
	private static void act(final Activity activity, final int itemId) throws Exception {
		final Menu menu = actionMode(activity).getMenu();
		// Fails if the item is hidden, so a hidden action is never triggered by accident.
		assertTrue(menu.findItem(itemId).isVisible());
		menu.performIdentifierAction(itemId, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Menu toolbarMenu(final Activity activity) {
		return ((Toolbar) activity.findViewById(R.id.markt_toolbar)).getMenu();
	}

	/** Taps a (shown) item of the toolbar's menu. */
	private static void menu(final Activity activity, final int itemId) {
		// Same visibility check as act, for the toolbar menu.
		assertTrue(toolbarMenu(activity).findItem(itemId).isVisible());
		toolbarMenu(activity).performIdentifierAction(itemId, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the mailbox filter, picks thread state and message state by position and submits. */
	private static void filter(final Activity mailbox, final int threadState, final int messageState) {
		// The filter panel opens from the toolbar; both spinners take positions, not values.
		menu(mailbox, R.id.mailboxActivity_menuItem_filter);
		((Spinner) mailbox.findViewById(R.id.mailbox_threads_filter_threadState_input)).setSelection(threadState);
		((Spinner) mailbox.findViewById(R.id.mailbox_threads_filter_messageState_input)).setSelection(messageState);
		mailbox.findViewById(R.id.mailbox_threads_filter_submitButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the toast that the app shows once its request is answered. */
	private static void toast(final String text) {
		// Only the latest toast is compared, so a later toast replaces an earlier one before it is
		// seen.
		AppDriver.await("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Checks the confirmation dialog's question and confirms. */
	private static void confirm(final String question) {
		// Expects the latest dialog to be a support AlertDialog.
		final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(question, text(dialog));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static void type(final Activity activity, final int id, final String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Clicks the view; a LoadingButton takes its clicks on the button inside it. */
	private static void click(final View view) {
		(view instanceof LoadingButton ? ((LoadingButton) view).getButton() : view).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(final Dialog dialog) {
		final TextView message = (TextView) dialog.findViewById(android.R.id.message);
		// Dialogs without a message view give "", which never equals an expected question or
		// greeting.
		return message == null ? "" : String.valueOf(message.getText());
	}

	/** The views of the type under the root (shown ones only), in screen order. */
	private static <T extends View> List<T> views(final View root, final Class<T> type, final List<T> found) {
		// The list is cleared and refilled, so a caller that polls with the same list, as
		// notificationSettings does, never collects duplicates.
		found.clear();
		collect(root, type, found);
		return found;
	}

	private static <T extends View> void collect(final View view, final Class<T> type, final List<T> found) {
		// Depth-first order with the parent before its children; isShown also needs visible
		// ancestors, so views under hidden groups are visited but skipped.
		if (view.isShown() && type.isInstance(view)) {
			found.add(type.cast(view));
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			collect(((ViewGroup) view).getChildAt(i), type, found);
		}
	}

	/** The shown text view with exactly this text, or null. */
	private static TextView find(final View root, final String text) {
		// Needs an exact match and returns the first one in screen order.
		for (final TextView view : views(root, TextView.class, new ArrayList<TextView>())) {
			if (text.equals(view.getText().toString())) {
				return view;
			}
		}
		return null;
	}

	/** The non-empty texts of a view and its children, shown or not. */
	private static List<String> rowTexts(final View view) {
		final List<String> texts = new ArrayList<>();
		// Unlike views, this ignores visibility, so texts of hidden children count too.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts.addAll(rowTexts(((ViewGroup) view).getChildAt(i)));
		}
		return texts;
	}

	/** The seeded thread of Anna and Ben about Ben's racing bike. */
	private static String bikeThread() {
		// The id of the thread about advert b2000001, as text for ws parameters.
		return String.valueOf(thread("b2000001").id);
	}

	/** The backend's thread between Anna and Ben about the advert. */
	private static Backend.MailThread thread(final String advertId) {
		final Backend backend = AppDriver.backend();
		// Returns the first thread about the advert that contains both mailbox ids; it fails if
		// there is none.
		final long anna = backend.usersByEmail.get(ANNA[0]).mailboxId, ben = backend.usersByEmail.get(BEN[0]).mailboxId;
		for (final Backend.MailThread t : backend.threads.values()) {
			if (advertId.equals(t.advertId) && t.mailboxIds.contains(anna) && t.mailboxIds.contains(ben)) {
				return t;
			}
		}
		throw new AssertionError("no thread about " + advertId);
	}

	/** Anna's state of her thread with Ben about the advert. */
	private static Backend.ThreadState state(final String advertId) {
		// States are keyed by mailbox id; without one for Anna a new ThreadState is used.
		final Backend.ThreadState state = thread(advertId).states.get(AppDriver.backend().usersByEmail.get(ANNA[0]).mailboxId);
		return state == null ? new Backend.ThreadState() : state;
	}

	/** Messages of Anna's thread with Ben about the advert that she can see and has not seen yet. */
	private static int unread(final String advertId) {
		final long anna = AppDriver.backend().usersByEmail.get(ANNA[0]).mailboxId;
		int count = 0;
		final Long deletedOn = state(advertId).deletedOn;
		for (final Backend.Message m : thread(advertId).messages) {
			// A message counts when Ben sent it, Anna has not seen it, it is not hidden for her
			// and, if she deleted the thread, it came later: with deletedOn 100, a message sent at
			// 90 is skipped and one sent at 150 counts.
			count += m.senderMailboxId != anna && !m.seenOn.containsKey(anna) && !m.hiddenFor.contains(anna)
					&& (deletedOn == null || m.sendDate > deletedOn) ? 1 : 0;
		}
		return count;
	}

	/** The thread's latest message at the backend. */
	private static Backend.Message last(final long threadId) {
		final List<Backend.Message> messages = AppDriver.backend().threads.get(threadId).messages;
		// The last element of the Backend's message list is taken as the latest message.
		return messages.get(messages.size() - 1);
	}
}
