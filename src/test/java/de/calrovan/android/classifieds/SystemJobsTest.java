/*
 * Robolectric tests that drive the whole app through AppDriver against one in-process Backend,
 * covering the new-version notification, settings, feedback, push messages, the rating prompt,
 * ads, tracking, crash reports and disk-cache cleanup. Every test calls AppDriver.start() before
 * it touches any screen. Configuration values are written into the backend with config() before
 * that start, because the app loads its configuration when it starts; each test puts the old value
 * back in a finally block. The backend's users, threads, feedback and reports are kept across
 * tests, so tests that leave unread messages clean them up. Helpers read Robolectric's queues of
 * started activities and services, and reading a queue empties it.
 */
package de.calrovan.android.classifieds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Looper;
import android.preference.Preference;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.search.SearchAdView;

import de.infonline.lib.IOLSession;

import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.model.PiggybackData;
import de.calrovan.android.classifieds.persistence.PreferencesManager;
import de.calrovan.android.classifieds.tracking.GoogleAnalyticsTrackerImpl;
import de.calrovan.android.classifieds.ui.AdvertDetailsActivity;
import de.calrovan.android.classifieds.ui.AdvertSearchResultsActivity;
import de.calrovan.android.classifieds.ui.ChangeLogDialogActivity;
import de.calrovan.android.classifieds.ui.FeedbackActivity;
import de.calrovan.android.classifieds.ui.MailboxActivity;
import de.calrovan.android.classifieds.ui.MailboxNotificationSettingsActivity;
import de.calrovan.android.classifieds.ui.MailboxThreadDetailsActivity;
import de.calrovan.android.classifieds.ui.MailboxThreadInstanceForThreadActivity;
import de.calrovan.android.classifieds.ui.RequestRatingActivity;
import de.calrovan.android.classifieds.ui.SendMessageActivity;
import de.calrovan.android.classifieds.ui.SettingsActivity;
import de.calrovan.android.classifieds.ui.widget.AdapterViewPager;
import de.calrovan.android.classifieds.ui.widget.LoadingButton;
import de.calrovan.android.classifieds.utils.MarktUncaughtExceptionHandler;
import de.calrovan.android.classifieds.utils.cache.CacheCleanupService;
import standin.Backend;

/** Jobs J1, J2 and A2–A6: settings, feedback, new version, push messages, rating prompt, ads, tracking. */
@RunWith(RobolectricTestRunner.class)
public class SystemJobsTest {

	/** The backend runs before the first test's Application starts, as the server does before the app. */
	@BeforeClass
	public static void backendUp() {
		// Every later AppDriver.backend() call in this class reaches the same backend, so stored
		// feedback, messages, pushes and exception reports add up from test to test.
		AppDriver.backend();
	}

	/** A2: the start's check posts "version 1.1"; its "changes" action opens the change log with both releases. */
	@Test
	public void a2_newVersionNotificationOpensTheChangeLog() throws Exception {
		// The start's version check posts the notification without further input;
		// awaitNotification polls until a notification with that title appears.
		AppDriver.start();
		final Notification notification = awaitNotification("New version available");
		assertEquals("Version 1.1 is available", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Changes", String.valueOf(notification.actions[0].title));
		assertEquals("Update", String.valueOf(notification.actions[1].title));

		// Sending the action's PendingIntent only queues the activity start; idling the main
		// looper lets it run, so the start is recorded before started() reads the queue.
		notification.actions[0].actionIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		// started() empties the application's queue of started activities and keeps the last
		// ChangeLogDialogActivity intent; AppDriver.launch then creates that screen from the
		// intent.
		final ChangeLogDialogActivity log = AppDriver.launch(started(ChangeLogDialogActivity.class));
		AppDriver.await("the change log", () -> AppDriver.texts(log).contains("Version 1.1"));
		assertTrue(AppDriver.texts(log).stream().anyMatch(t -> t.contains("Faster search.")));
		assertTrue(log.findViewById(R.id.changeLogDialog_button_update).isShown());
		final RecyclerView versions = (RecyclerView) log.findViewById(R.id.changeLogDialog_recyclerView);
		// One adapter row per release: 1.1 and 1.0 give a count of 2. Row 1 is brought on screen
		// before its texts are read, because AppDriver.texts sees only laid-out views.
		assertEquals(2, versions.getAdapter().getItemCount());
		versions.scrollToPosition(1);
		AppDriver.await("the first release", () -> AppDriver.texts(log).contains("Version 1.0"));
		assertTrue(AppDriver.texts(log).stream().anyMatch(t -> t.contains("First release.")));

		// "update" opens the app's store page
		notification.actions[1].actionIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		// started() emptied the queue earlier, so the next entry is the start caused by the
		// "update" action.
		final Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("market://details?id=" + log.getPackageName(), store.getDataString());
	}

	/** A2: a dismissed release comes back neither on the next start nor when the next day's check finds it again. */
	@Test
	public void a2_dismissedReleaseIsNotShownAgain() throws Exception {
		AppDriver.start();
		final Notification notification = awaitNotification("New version available");
		// The delete intent is what the system sends when the user swipes the notification away.
		notification.deleteIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		final SharedPreferences stored = RuntimeEnvironment.getApplication()
				.getSharedPreferences("marktNewVersionInfoPreferences", Context.MODE_PRIVATE);
		// After the dismissal, "lastNewVersion" in that preference file is expected to be unset.
		assertNull(stored.getString("lastNewVersion", null));
		// The notification is cleared so that the notification() lookups below can only find a
		// newly posted one.
		cancelAll();

		// This check runs right away, within the same day; 500 ms gives any asynchronous posting
		// time to happen before the absence is asserted.
		PulseFactory.getNewVersionInfoManager().fetchAndShowNewVersionNotificationIfNeeded();
		AppDriver.settle(500);
		assertNull(notification("New version available"));

		// a day later the check asks again and finds the same release
		final PreferencesManager checks = ReflectionHelpers.getField(PulseFactory.getNewVersionInfoManager(), "preferencesManager");
		final long dayBefore = checks.getLong("lastRequestTimestamp", 0) - 86400000L;
		checks.setLong("lastRequestTimestamp", dayBefore);
		PulseFactory.getNewVersionInfoManager().fetchAndShowNewVersionNotificationIfNeeded();
		// The wait ends only when the check has written a timestamp later than the rewound one,
		// which shows the fetch really ran. The extra 200 ms then leaves time for a notification
		// that must not appear.
		AppDriver.await("the next check", () -> checks.getLong("lastRequestTimestamp", 0) > dayBefore);
		AppDriver.settle(200);
		assertNull(notification("New version available"));
	}

	/** J1: drawer -> settings: light, sound and audience measurement are kept; the entries open their screens. */
	@Test
	public void j1_settingsKeepTheirValuesAndOpenTheirScreens() {
		// The audience-measurement consent entry exists only while this configuration switch is
		// on, and it has to be set before the start.
		final Object ivw = config("ivwTrackingEnabled", true);
		try {
			final Activity start = AppDriver.start();
			start.findViewById(R.id.navigationMenu_itemSettings).performClick();
			final SettingsActivity settings = AppDriver.next(start);
			// The summaries are the defaults of a fresh install: no ringtone picked and version
			// 1.0.
			assertEquals("Silent", summary(settings, "notificationSound"));
			assertEquals("Classifieds version 1.0", summary(settings, "launchChangelog"));
			// Nobody is logged in yet, so the logout entry is not in the list.
			assertNull(preference(settings, "logout"));

			assertTrue(PulseFactory.getSettingsManager().isNotificationLEDActive());
			// click() idles the main looper after the tap, so the toggled value can already be
			// read back from the settings manager.
			click(settings, "notificationLEDActive");
			assertFalse(PulseFactory.getSettingsManager().isNotificationLEDActive());
			assertTrue(PulseFactory.getSettingsManager().isInfonlineTrackingAccepted());
			click(settings, "acceptAudienceMeasurement");
			assertFalse(PulseFactory.getSettingsManager().isInfonlineTrackingAccepted());

			click(settings, "notificationSound");
			// The sound entry opens the system ringtone picker for a result; receiveResult hands
			// back the default notification sound as the picked URI.
			final ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
			assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
			shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK,
					new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Settings.System.DEFAULT_NOTIFICATION_URI));
			assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, PulseFactory.getSettingsManager().getNotificationSoundUri());

			// Each nextScreen() takes the next start from the settings screen's own queue, so the
			// three entries are checked in the order they are tapped.
			click(settings, "launchMailboxNotifications");
			assertEquals(MailboxNotificationSettingsActivity.class.getName(), nextScreen(settings));
			click(settings, "launchFeedback");
			assertEquals(FeedbackActivity.class.getName(), nextScreen(settings));
			click(settings, "launchChangelog");
			assertEquals(ChangeLogDialogActivity.class.getName(), nextScreen(settings));
		} finally {
			config("ivwTrackingEnabled", ivw);
		}
	}

	/** J1: without the configuration's consent switch there is no audience-measurement entry; logout shows only while logged in. */
	@Test
	public void j1_trackingEntryFollowsTheConfigurationAndLogoutTheLogin() {
		// ivwTrackingEnabled is not set here, so the consent entry depends on the configuration
		// the backend already holds.
		final Activity start = AppDriver.start();
		login(start, ANNA);
		start.findViewById(R.id.navigationMenu_itemSettings).performClick();
		final SettingsActivity settings = AppDriver.next(start);
		assertNull(preference(settings, "acceptAudienceMeasurement"));
		assertEquals("Logged in as Anna (anna@example.com)", summary(settings, "logout"));
		// Logging out from the entry shows a toast and removes the entry from the list straight
		// away.
		click(settings, "logout");
		assertEquals("You are logged out.", ShadowToast.getTextOfLatestToast());
		assertNull(preference(settings, "logout"));
	}

	/** J2: settings -> feedback with e-mail and a two-line message; the backend stores it and the e-mail is remembered. */
	@Test
	public void j2_feedbackIsSentWithTheEmail() {
		final Activity start = AppDriver.start();
		start.findViewById(R.id.navigationMenu_itemSettings).performClick();
		final SettingsActivity settings = AppDriver.next(start);
		click(settings, "launchFeedback");
		final FeedbackActivity feedback = AppDriver.next(settings);
		// type() only sets the field text; send() taps the loading button and idles the main
		// looper.
		type(feedback, R.id.sendFeedback_text_email, "carla@example.org");
		type(feedback, R.id.sendFeedback_text_body, "Please remember my last radius.\nThanks for the app!");
		send(feedback);
		AppDriver.await("sent", feedback::isFinishing);
		assertEquals("Thank you for your feedback!", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(feedback).getResultCode());
		final Backend.Feedback stored = last(AppDriver.backend().feedback);
		assertEquals("carla@example.org", stored.email);
		assertEquals("Please remember my last radius.\nThanks for the app!", stored.message);
		// The backend stores the app's metadata next to the message; "1" is the version code the
		// app reports.
		assertEquals("1", stored.meta.get("meta_appVersionCode"));

		// Opening the form a second time from the same settings screen shows that the e-mail from
		// the first send is prefilled.
		click(settings, "launchFeedback");
		final FeedbackActivity again = AppDriver.launch(shadowOf(settings).getNextStartedActivity());
		assertEquals("carla@example.org", ((EditText) again.findViewById(R.id.sendFeedback_text_email)).getText().toString());
	}

	/** J2: a missing, too long or malformed e-mail and a blank message each show their error; nothing is sent. */
	@Test
	public void j2_badEmailOrEmptyMessageShowsItsError() {
		AppDriver.start();
		final FeedbackActivity feedback = AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), FeedbackActivity.class));
		final int before = AppDriver.backend().feedback.size();
		// Each row holds the e-mail, the message and the expected error dialog text. In the third
		// row, 250 NUL chars are turned into 250 'c', and with "@example.org" the address is 262
		// characters long, over the 250 limit. In the last row the message is only spaces.
		final String[][] cases = {
				{"", "Works fine.", "Please enter your e-mail address."},
				{"carla@", "Works fine.", "Please enter a valid e-mail address."},
				{new String(new char[250]).replace('\0', 'c') + "@example.org", "Works fine.",
						"The e-mail address may have at most 250 characters."},
				{"carla@example.org", "   ", "Please enter a message."}};
		for (final String[] c : cases) {
			type(feedback, R.id.sendFeedback_text_email, c[0]);
			type(feedback, R.id.sendFeedback_text_body, c[1]);
			send(feedback);
			// dialogMessage() reads the latest dialog; dismissing it brings the form back to the
			// front for the next row.
			assertEquals(c[2], AppDriver.dialogMessage());
			ShadowDialog.getLatestDialog().dismiss();
		}
		// The wait gives a stray asynchronous send time to arrive before the test asserts that the
		// form stayed open and no feedback was stored.
		AppDriver.settle(300);
		assertFalse(feedback.isFinishing());
		assertEquals(before, AppDriver.backend().feedback.size());
	}

	/** A3: a push for the logged-in user brings the new message from the backend; the notification opens the thread. */
	@Test
	public void a3_pushPostsTheNewMessageNotificationWhichOpensTheThread() throws Exception {
		final Activity start = AppDriver.start();
		login(start, DORA);
		// The backend's own record for dora, shared with the app; its registration id is set once
		// the app has registered for push.
		final Backend.User dora = AppDriver.backend().usersByEmail.get("dora@example.com");
		// deliverLastPush checks the push's registration id against this field, so registration
		// must be finished before Ben writes.
		AppDriver.await("push registration", () -> dora.gcmRegistrationId != null);
		// Ben's message goes through the backend's web service with Ben's credentials, which makes
		// the backend queue a push for dora.
		AppDriver.ws(BEN, "sendProfileMessage", "contactedUserId", String.valueOf(dora.id), "message", "Hello Dora, is the sofa still for sale?");
		deliverLastPush(dora);
		final Notification single = awaitNotification("New message");
		assertEquals("Ben: Hello Dora, is the sofa still for sale?", String.valueOf(single.extras.getCharSequence(Notification.EXTRA_TEXT)));
		// The light is on by default (see the settings test), so the notification carries an LED
		// on-time.
		assertTrue(single.ledOnMS > 0);

		// the notification opens the thread; reading it removes the notification
		final Intent open = last(Arrays.asList(shadowOf(single.contentIntent).getSavedIntents()));
		assertEquals(MailboxThreadInstanceForThreadActivity.class.getName(), open.getComponent().getClassName());
		// The loading screen finishes and hands over to the thread details; the notification goes
		// away once the thread is shown as read.
		final Activity loader = AppDriver.launch(open);
		AppDriver.await("the thread", loader::isFinishing);
		final MailboxThreadDetailsActivity thread = AppDriver.next(loader);
		AppDriver.await("read", () -> notification("New message") == null);
		assertTrue(AppDriver.texts(thread).contains("Hello Dora, is the sofa still for sale?"));

		// messages in two threads: the notification counts them and opens the mailbox
		AppDriver.ws(BEN, "sendProfileMessage", "contactedUserId", String.valueOf(dora.id), "message", "I could pick it up on Friday.");
		AppDriver.ws(SOCIAL, "sendProfileMessage", "contactedUserId", String.valueOf(dora.id), "message", "Hi Dora, do you still have the lamp?");
		deliverLastPush(dora);
		final Notification several = awaitNotification("2 new messages");
		final Intent mailbox = last(Arrays.asList(shadowOf(several.contentIntent).getSavedIntents()));
		assertEquals(MailboxActivity.class.getName(), mailbox.getComponent().getClassName());
	}

	/** A3: with a message waiting for dora, pushes for another user, or while nobody is logged in, are not fetched. */
	@Test
	public void a3_pushForAnotherOrNoUserIsIgnored() throws Exception {
		// Ben writes while nobody is logged in, so the backend holds an unread message for dora
		// during both pushes.
		final Activity start = AppDriver.start();
		final Backend.User dora = AppDriver.backend().usersByEmail.get("dora@example.com");
		AppDriver.ws(BEN, "sendProfileMessage", "contactedUserId", String.valueOf(dora.id), "message", "Are you there, Dora?");
		try {
			// The first push arrives logged out; the second, after dora's login, names anna as
			// recipient. Neither may lead to a message notification within the one-second wait.
			deliverPush(dora.id);
			login(start, DORA);
			deliverPush(AppDriver.backend().usersByEmail.get("anna@example.com").id);
			AppDriver.settle(1000);
			// Other notifications, such as the version notice, may be posted; only titles that
			// mention a message fail the test.
			for (final Notification n : notifications()) {
				assertFalse(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)).contains("message"));
			}
		} finally {
			// The backend is shared with later tests, so dora's unread thread is found and marked
			// read. The search runs under the backend's lock because the backend may change its
			// maps on other threads.
			final long threadId;
			synchronized (AppDriver.backend()) {
				threadId = AppDriver.backend().threads.values().stream().filter(t -> t.mailboxIds.contains(dora.mailboxId)
						&& "Are you there, Dora?".equals(last(t.messages).text)).findFirst().get().id;
			}
			AppDriver.ws(DORA, "markMailboxThreadAsRead", "threadId", String.valueOf(threadId));
		}
	}

	/** A4: the backend asks with dora's second message; that success opens the prompt, whose "rate" opens the store. */
	@Test
	public void a4_ratingPromptFollowsTheSuccessThatTheBackendMarks() {
		final Activity start = AppDriver.start();
		login(start, DORA);
		// messageForm searches, opens the advert by id and presses "send message". The
		// startedScreens() call that follows empties the queue, so only screens started by the
		// first send are seen.
		final SendMessageActivity first = messageForm(start, "golf", "b2000002");
		startedScreens();
		sendMessage(first, "Hello, can I see the car on Saturday?");
		// The first contact alone does not bring the prompt; the backend's request comes with the
		// second.
		assertFalse(startedScreens().contains(RequestRatingActivity.class.getName()));

		final SendMessageActivity second = messageForm(start, "laptop", "b2000003");
		sendMessage(second, "Is the laptop still under warranty?");
		final RequestRatingActivity rating = AppDriver.next(second);
		assertTrue(AppDriver.texts(rating).containsAll(Arrays.asList("Rate now", "Send feedback", "Remind me later", "No, thanks")));
		rating.findViewById(R.id.ratingRequest_rateButton).performClick();
		final Intent store = shadowOf(rating).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=" + rating.getPackageName(), store.getDataString());
		assertTrue(rating.isFinishing());
		// After "rate", the rating manager's preferences hold action 1.
		assertEquals(1, ratingPrefs().getInt("_RRM_action", -1));
	}

	/** A4: "feedback" closes the prompt once the feedback is sent; then no prompt comes again. */
	@Test
	public void a4_feedbackAnswerClosesThePromptAfterSending() {
		final Activity start = AppDriver.start();
		// prompt() marks the backend's request and has the manager engage for an advert contact,
		// so the screen opens without sending a real message.
		final RequestRatingActivity rating = prompt(start);
		rating.findViewById(R.id.ratingRequest_feedbackButton).performClick();
		// The feedback form is started for a result; Robolectric does not deliver that result by
		// itself, so the test hands over the form's result code.
		final ShadowActivity.IntentForResult form = shadowOf(rating).getNextStartedActivityForResult();
		final FeedbackActivity feedback = AppDriver.launch(form.intent);
		type(feedback, R.id.sendFeedback_text_email, "dora@example.com");
		type(feedback, R.id.sendFeedback_text_body, "Five stars, but dark mode please.");
		send(feedback);
		AppDriver.await("feedback sent", feedback::isFinishing);
		// The prompt is still open until that result arrives; it closes only once receiveResult
		// passes the code back.
		assertFalse(rating.isFinishing());
		shadowOf(rating).receiveResult(form.intent, shadowOf(feedback).getResultCode(), null);
		assertTrue(rating.isFinishing());
		assertEquals("Five stars, but dark mode please.", last(AppDriver.backend().feedback).message);
		// Even with a new request from the backend, no prompt opens after the feedback answer.
		assertNoPrompt(start);
	}

	/** A4: "later" waits the configured time before the next prompt; "never" ends them. */
	@Test
	public void a4_laterWaitsTheConfiguredTimeAndNeverEndsThePrompts() {
		// 1500 ms is the wait after "later". Each 1600 ms settle goes 100 ms past it: right after
		// "later" engage refuses, 1600 ms later it opens again, and after "never" it still refuses
		// 1600 ms later.
		final Object wait = config("requestRatingAgainAfterMillis", 1500);
		try {
			final Activity start = AppDriver.start();
			final RequestRatingActivity rating = prompt(start);
			rating.findViewById(R.id.ratingRequest_laterButton).performClick();
			assertTrue(rating.isFinishing());
			assertNoPrompt(start);
			AppDriver.settle(1600);
			final RequestRatingActivity again = prompt(start);
			again.findViewById(R.id.ratingRequest_dismissButton).performClick();
			assertTrue(again.isFinishing());
			AppDriver.settle(1600);
			assertNoPrompt(start);
		} finally {
			config("requestRatingAgainAfterMillis", wait);
		}
	}

	/**
	 * A5: with advertising on, the search gets its sponsored row and interstitial, a message sent without login its
	 * interstitial; the stand-in ad never fills, and the screens go on.
	 */
	@Test
	public void a5_adsThatNeverLoadLeaveTheScreensGoingOn() {
		// searchCountBeforeInterstitial 1 makes the very first search eligible for the
		// interstitial; all three values must be set before the start that loads them.
		final Object[] old = {config("advertisingEnabled", true), config("searchResultAdvertEnabled", true),
				config("searchCountBeforeInterstitial", 1)};
		try {
			final AdvertSearchResultsActivity results = search(AppDriver.start(), "bike");
			AppDriver.await("bikes", () -> AppDriver.texts(results).contains("Racing bike carbon"));
			final RecyclerView list = (RecyclerView) results.findViewById(R.id.advertSearchResult_recyclerView);
			// The sponsored row sits at position 1 of the result list. An ad that never loads
			// keeps height 0, so it takes no room.
			final View ad = list.getLayoutManager().findViewByPosition(1);
			assertTrue(String.valueOf(ad), ad instanceof SearchAdView);
			assertEquals(0, ad.getHeight());
			assertFalse(results.isFinishing());
			// Without a login the message form also asks for a name and an e-mail.
			final SendMessageActivity form = contact(results, "b2000002");
			type(form, R.id.sendMessage_text_name, "Carla");
			type(form, R.id.sendMessage_text_email, "carla@example.org");
			// The queue is emptied right before the send, so the empty list shows that no
			// interstitial screen was started by sending.
			startedScreens();
			sendMessage(form, "Would you take 6000 euros?");
			assertEquals("Message sent", ShadowToast.getTextOfLatestToast());
			assertEquals(Collections.emptyList(), startedScreens());
		} finally {
			config("advertisingEnabled", old[0]);
			config("searchResultAdvertEnabled", old[1]);
			config("searchCountBeforeInterstitial", old[2]);
		}
	}

	/** A6: with tracking, audience measurement and app events switched on, screen views and events reach the trackers. */
	@Test
	public void a6_screenViewsAndEventsReachTheTrackers() {
		final Object[] old = {config("trackingEnabled", true), config("ivwTrackingEnabled", true),
				config("facebookTrackingEnabled", true)};
		try {
			// The recorded calls are static lists shared by every test, so they are cleared before
			// the start and only this run's entries count.
			audienceEvents().clear();
			appEvents().clear();
			final Activity start = AppDriver.start();
			start.findViewById(R.id.navigationMenu_itemSettings).performClick();
			final SettingsActivity settings = AppDriver.next(start);
			click(settings, "launchFeedback");
			final FeedbackActivity feedback = AppDriver.next(settings);
			type(feedback, R.id.sendFeedback_text_email, "carla@example.org");
			type(feedback, R.id.sendFeedback_text_body, "Tracking test feedback.");
			send(feedback);
			AppDriver.await("sent", feedback::isFinishing);

			// Hit parameters use Measurement Protocol keys: "&t" hit type, "&cd" screen name,
			// "&ec" and "&ea" event category and action, "&cd3" custom dimension 3.
			final List<Map<String, String>> hits = analyticsHits();
			for (final String screen : Arrays.asList("StartPageActivity", "SettingsActivity", "FeedbackActivity")) {
				assertTrue(screen + " in " + hits, hits.stream().anyMatch(h -> "screenview".equals(h.get("&t")) && screen.equals(h.get("&cd"))));
			}
			assertTrue(hits.toString(), hits.stream().anyMatch(h -> "event".equals(h.get("&t")) && "Feedback".equals(h.get("&ec"))
					&& "FeedbackSent".equals(h.get("&ea")) && "true".equals(h.get("&cd3"))));
			assertTrue(audienceEvents().toString(), audienceEvents().containsAll(Arrays.asList(
					"ViewAppeared StartPage", "ViewAppeared Settings", "ViewAppeared Feedback")));
			assertTrue(appEvents().toString(), appEvents().containsAll(Arrays.asList(
					"activateApp StartPageActivity", "activateApp SettingsActivity", "activateApp FeedbackActivity")));
		} finally {
			config("trackingEnabled", old[0]);
			config("ivwTrackingEnabled", old[1]);
			config("facebookTrackingEnabled", old[2]);
		}
	}

	/** A6: what the configuration switches off gets nothing; withdrawn consent ends the audience measurement. */
	@Test
	public void a6_trackersFollowTheConfigurationAndTheConsent() {
		// Only audience measurement is switched on here; general tracking and app events keep
		// whatever the backend's configuration already holds.
		final Object ivw = config("ivwTrackingEnabled", true);
		try {
			audienceEvents().clear();
			appEvents().clear();
			final Activity start = AppDriver.start();
			// Consent is given by default, so the start page is logged before the user withdraws
			// it.
			assertTrue(audienceEvents().toString(), audienceEvents().contains("ViewAppeared StartPage"));
			start.findViewById(R.id.navigationMenu_itemSettings).performClick();
			final SettingsActivity settings = AppDriver.next(start);
			// The tap withdraws consent; the feedback screen opened next must not be logged.
			click(settings, "acceptAudienceMeasurement");
			click(settings, "launchFeedback");
			AppDriver.next(settings);
			assertFalse(audienceEvents().toString(), audienceEvents().contains("ViewAppeared Feedback"));
			// (hits from before the configuration arrived depend on the analytics' previous opt-out)
			assertFalse(analyticsHits().toString(), analyticsHits().stream().anyMatch(h -> "StartPageActivity".equals(h.get("&cd"))));
			assertFalse(appEvents().toString(), appEvents().contains("activateApp StartPageActivity"));
		} finally {
			config("ivwTrackingEnabled", ivw);
		}
	}

	/** A6: an uncaught exception (with its cause) is sent to the backend, which stores it with the app's metadata. */
	@Test
	public void a6_uncaughtExceptionIsReportedToTheBackend() throws Exception {
		// The start installs the app's crash handler as the default uncaught exception handler.
		AppDriver.start();
		// This JVM ran earlier tests' Applications, each of which chained its handler to the one before;
		// a process has only this Application's handler, which here passes on to none.
		final Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
		assertTrue(installed instanceof MarktUncaughtExceptionHandler);
		// With the handler it chains to set to null, the crash stops at the app's handler and goes
		// no further.
		ReflectionHelpers.setField(installed, "defaultHandler", null);
		// nanoTime makes the text unique, so reports left in the shared backend by earlier tests
		// cannot match.
		final String marker = "crash " + System.nanoTime();
		final Thread crashing = new Thread(() -> {
			throw new IllegalStateException(marker, new java.io.IOException("disk full"));
		}, "crashing");
		crashing.start();
		crashing.join();
		// The report arrives asynchronously. Waiting 500 ms more before counting makes a second,
		// duplicate report show up as a failure.
		AppDriver.await("the report", () -> reports(marker).size() > 0);
		AppDriver.settle(500);
		assertEquals(1, reports(marker).size());
		final Backend.ExceptionReport report = reports(marker).get(0);
		// The exception array starts with the thrown exception; element 1 is its cause, the
		// IOException.
		assertEquals(IllegalStateException.class.getName(), report.exception.getJSONObject(0).getString("name"));
		assertEquals("disk full", report.exception.getJSONObject(1).getString("message"));
		assertTrue(report.exception.getJSONObject(0).getJSONArray("stacktrace").toString().contains("SystemJobsTest"));
		assertEquals("1", report.meta.get("meta_appVersionCode"));
	}

	/** A6: the cleanup that each disk cache starts deletes its files older than the cache's time to live, and only those. */
	@Test
	public void a6_cacheCleanupRemovesFilesPastTheirTimeToLive() throws Exception {
		// Each disk cache starts a cleanup service at app start. Robolectric only records those
		// starts, so the loop empties the service queue and keeps the cleanup intents.
		AppDriver.start();
		final List<Intent> cleanups = new ArrayList<>();
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
			if (CacheCleanupService.class.getName().equals(i.getComponent().getClassName())) {
				cleanups.add(i);
			}
		}
		assertTrue(cleanups.toString(), cleanups.stream().anyMatch(
				i -> i.getStringExtra(CacheCleanupService.INTENT_EXTRA_CACHEDIR).endsWith("persistentCache/startPageConfiguration")));
		// For each cache two files are placed 60 s on either side of its time to live: with a TTL
		// of one hour, "expired" was last modified 61 minutes ago and "young" 59 minutes ago.
		final List<File> expired = new ArrayList<>(), young = new ArrayList<>();
		final long now = System.currentTimeMillis();
		for (final Intent cleanup : cleanups) {
			final File dir = new File(cleanup.getStringExtra(CacheCleanupService.INTENT_EXTRA_CACHEDIR));
			final long ttl = cleanup.getLongExtra(CacheCleanupService.INTENT_EXTRA_TTL, -1);
			expired.add(file(dir, "expired", now - ttl - 60000));
			young.add(file(dir, "young", now - ttl + 60000));
		}
		for (final Intent cleanup : cleanups) {
			// Each service is built and started by hand with the recorded intent, as the system
			// would.
			Robolectric.buildService(CacheCleanupService.class, cleanup).create().startCommand(0, 1);
		}
		AppDriver.await("the cleanup", () -> expired.stream().noneMatch(File::exists));
		for (final File file : young) {
			assertTrue(file.getPath(), file.exists());
		}
		// The cleanup must leave the start-page configuration readable from its store.
		assertNotNull(PulseFactory.getStartPageConfigurationStore().get("startPageConfiguration"));
	}

	// ---------------------------------------------------------------- helpers

	private static File file(final File dir, final String name, final long lastModified) throws Exception {
		// The file may be left from an earlier run in the same cache directory; either way its
		// modification time is then set.
		final File file = new File(dir, name);
		assertTrue(file.createNewFile() || file.exists());
		assertTrue(file.setLastModified(lastModified));
		return file;
	}

	/**
	 * Under the backend's lock, the reports are copied into a new list, so callers can read it
	 * while the backend keeps adding reports.
	 */
	private static List<Backend.ExceptionReport> reports(final String marker) {
		synchronized (AppDriver.backend()) {
			return AppDriver.backend().exceptionReports.stream().filter(r -> String.valueOf(r.text).contains(marker))
					.collect(Collectors.toList());
		}
	}

	/** The hits the analytics stand-in's tracker was given (with its parameters), this app's run only. */
	@SuppressWarnings("unchecked")
	private static List<Map<String, String>> analyticsHits() {
		// Reflection path: the tracker manager's combined tracker holds an array of trackers; the
		// analytics one has a "gaTracker" whose "sentHits" list holds every hit as a parameter
		// map.
		final Object combined = ReflectionHelpers.getField(PulseFactory.getTrackerManager(), "trackerImpl");
		for (final Object tracker : (Object[]) ReflectionHelpers.getField(combined, "trackers")) {
			if (tracker instanceof GoogleAnalyticsTrackerImpl) {
				return ReflectionHelpers.getField(ReflectionHelpers.getField(tracker, "gaTracker"), "sentHits");
			}
		}
		throw new AssertionError("no analytics tracker");
	}

	/** What the audience-measurement stand-in was given to log. */
	private static List<String> audienceEvents() {
		return ReflectionHelpers.getStaticField(IOLSession.class, "logged");
	}

	/** The app-events stand-in's activations. */
	private static List<String> appEvents() {
		return ReflectionHelpers.getStaticField(AppEventsLogger.class, "calls");
	}

	/**
	 * Each user is e-mail, password and, for SOCIAL, a third token. SOCIAL is only passed to
	 * AppDriver.ws here, never to login().
	 */
	private static final String[] ANNA = {"anna@example.com", "secret1"}, BEN = {"ben@example.com", "secret2"},
			DORA = {"dora@example.com", "secret4"}, SOCIAL = {"social.user@example.com", null, "standin-facebook-token-1000001"};

	/** Logs in through the drawer's login and its password form, as a user does. */
	private static void login(final Activity start, final String[] user) {
		// Login opens on another method; the switch to the password form needs a short settle
		// before its fields can be typed into.
		start.findViewById(R.id.navigationMenu_itemLogin).performClick();
		final Activity login = AppDriver.next(start);
		login.findViewById(R.id.login_switchToPasswordLoginButton).performClick();
		AppDriver.settle(300);
		type(login, R.id.login_emailAddress, user[0]);
		type(login, R.id.login_password, user[1]);
		((LoadingButton) login.findViewById(R.id.login_buttonLogin)).getButton().performClick();
		// A successful login shows a dialog; the wait needs both the logged-in user and that
		// dialog, and the dialog is dismissed so the caller's screen is in front again.
		AppDriver.await("login of " + user[0], () -> PulseFactory.getUserManager().getUser().isLoggedIn()
				&& ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();
		AppDriver.settle(100);
	}

	/** Hands the backend's last push for the user to the app as the device does: the push service's RECEIVE broadcast. */
	private static void deliverLastPush(final Backend.User user) {
		final Backend.Push push;
		synchronized (AppDriver.backend()) {
			// The backend's push list is filtered to this recipient under its lock; last() fails
			// if no push was queued for the user.
			push = last(AppDriver.backend().pushes.stream().filter(p -> p.recipient == user.id).collect(Collectors.toList()));
		}
		assertEquals(user.gcmRegistrationId, push.registrationId);
		deliverPush(push.recipient);
	}

	private static void deliverPush(final long recipient) {
		// The broadcast carries a "MAILBOX" type, the recipient id as a string and a sender id;
		// idling the main looper runs the app's receiver before returning.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("type", "MAILBOX").putExtra("recipient", String.valueOf(recipient))
				.putExtra("from", "123456789012"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The start page's keyword search. */
	private static AdvertSearchResultsActivity search(final Activity start, final String keyword) {
		// The search field is the start page's options-menu action view; setQuery with submit true
		// starts the results screen.
		final SearchView search = (SearchView) MenuItemCompat.getActionView(
				shadowOf(start).getOptionsMenu().findItem(R.id.startPage_menuItem_search));
		search.setQuery(keyword, true);
		return AppDriver.next(start);
	}

	/** From a result list, the advert (typed as its id into the search field) and its "send message". */
	private static SendMessageActivity contact(final AdvertSearchResultsActivity results, final String advertId) {
		((SearchView) results.findViewById(R.id.customSearchToolbar_searchView)).setQuery(advertId, true);
		final AdvertDetailsActivity details = AppDriver.next(results);
		final AdapterViewPager pager = (AdapterViewPager) details.findViewById(R.id.advertDetails_content);
		AppDriver.await("the advert", () -> pager.getCurrentView() != null
				&& pager.getCurrentView().findViewById(R.id.advertDetails_button_sendMessage).isShown());
		pager.getCurrentView().findViewById(R.id.advertDetails_button_sendMessage).performClick();
		// Pressing "send message" either opens the form directly or first opens a screen that
		// finishes and then starts the form; both paths end at the form.
		final Activity next = AppDriver.next(details);
		if (next instanceof SendMessageActivity) {
			return (SendMessageActivity) next;
		}
		AppDriver.await("the new conversation", next::isFinishing);
		return AppDriver.next(next);
	}

	private static SendMessageActivity messageForm(final Activity start, final String keyword, final String advertId) {
		return contact(search(start, keyword), advertId);
	}

	private static void sendMessage(final SendMessageActivity form, final String text) {
		type(form, R.id.sendMessage_text_body, text);
		final View send = form.findViewById(R.id.sendMessage_button_send);
		(send instanceof LoadingButton ? ((LoadingButton) send).getButton() : send).performClick();
		AppDriver.await("message sent", form::isFinishing);
	}

	private static SharedPreferences ratingPrefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("marktRatingRequestPreferences", Context.MODE_PRIVATE);
	}

	/** The prompt as the rating manager opens it after a success, once the backend has asked. */
	private static RequestRatingActivity prompt(final Activity from) {
		// handleRatingRequest plays the backend's request; engage returns whether the manager
		// opened the prompt for the "AdvertContact" success.
		PulseFactory.getRatingRequestManager().handleRatingRequest(PiggybackData.RatingRequest.REQUEST_RATING);
		assertTrue(PulseFactory.getRatingRequestManager().engage(from, "AdvertContact", null));
		return AppDriver.next(from);
	}

	private static void assertNoPrompt(final Activity from) {
		// The request is marked again, so a refusal here is due to the stored answer or the wait,
		// not to a missing request.
		PulseFactory.getRatingRequestManager().handleRatingRequest(PiggybackData.RatingRequest.REQUEST_RATING);
		assertFalse(PulseFactory.getRatingRequestManager().engage(from, "AdvertContact", null));
	}

	/** Sets a value of the backend's configuration, which the app loads at its start; returns the old one. */
	private static Object config(final String key, final Object value) {
		// opt returns null for a missing key. org.json's put with a null value removes the key, so
		// putting back a missing old value removes the key again.
		final Object old = AppDriver.backend().configuration.opt(key);
		try {
			AppDriver.backend().configuration.put(key, value);
		} catch (final org.json.JSONException e) {
			throw new AssertionError(e);
		}
		return old;
	}

	private static <T> T last(final List<T> list) {
		// Lists passed here may be the backend's own, so the check and the read happen under its
		// lock.
		synchronized (AppDriver.backend()) {
			assertFalse(list.isEmpty());
			return list.get(list.size() - 1);
		}
	}

	private static void type(final Activity activity, final int id, final String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static void send(final FeedbackActivity feedback) {
		((LoadingButton) feedback.findViewById(R.id.sendFeedback_button_send)).getButton().performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ListView preferenceList(final SettingsActivity settings) {
		return (ListView) settings.findViewById(android.R.id.list);
	}

	/** The settings entry with the given key, or null if it is not shown. */
	private static Preference preference(final SettingsActivity settings, final String key) {
		// Preferences are looked for in the list adapter's items, so entries that are hidden or
		// never added give null.
		final ListView list = preferenceList(settings);
		for (int i = 0; i < list.getCount(); i++) {
			final Object item = list.getItemAtPosition(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				return (Preference) item;
			}
		}
		return null;
	}

	private static String summary(final SettingsActivity settings, final String key) {
		// String.valueOf turns a null summary into "null"; a missing entry ends in a
		// NullPointerException.
		return String.valueOf(preference(settings, key).getSummary());
	}

	/** Taps the settings entry as the list does. */
	private static void click(final SettingsActivity settings, final String key) {
		final ListView list = preferenceList(settings);
		for (int i = 0; i < list.getCount(); i++) {
			final Object item = list.getItemAtPosition(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				// performItemClick needs the row's child view, found by subtracting the first
				// visible position; the row must be on screen. The looper is idled so the
				// preference's handler runs before return.
				list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// A missing entry fails the test here, so callers need no null check.
		throw new AssertionError("no settings entry " + key);
	}

	/** The screens started since last asked (by any part of the app). */
	private static List<String> startedScreens() {
		final List<String> screens = new ArrayList<>();
		// Reading empties the queue; intents without a component, such as implicit views, are
		// listed by their text form.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
			screens.add(i.getComponent() == null ? i.toString() : i.getComponent().getClassName());
		}
		return screens;
	}

	private static String nextScreen(final Activity from) {
		// Reads from the given activity's own queue, not the application's; a screen started
		// elsewhere is not seen here.
		final Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(intent);
		return intent.getComponent().getClassName();
	}

	private static void cancelAll() {
		((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
	}

	/** The last activity intent the app started for the given screen (from any context). */
	private static Intent started(final Class<? extends Activity> screen) {
		Intent found = null;
		// The whole queue is emptied; the last matching intent is kept and every other start read
		// along the way is dropped.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
			if (i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName())) {
				found = i;
			}
		}
		assertNotNull(screen.getSimpleName() + " was not started", found);
		return found;
	}

	private static List<Notification> notifications() {
		final NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// All notifications the manager's shadow holds as posted; cancelled ones are no longer in
		// the list.
		return shadowOf(manager).getAllNotifications();
	}

	private static Notification notification(final String title) {
		for (final Notification n : notifications()) {
			// The first notification whose title matches is returned; String.valueOf makes a
			// missing title "null" and not a crash.
			if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
				return n;
			}
		}
		return null;
	}

	private static Notification awaitNotification(final String title) {
		// notification() is called again after the wait, so the returned object is the one posted
		// when the wait ended.
		AppDriver.await("notification " + title, () -> notification(title) != null);
		return notification(title);
	}
}
