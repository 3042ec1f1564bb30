package de.calrovan.android.classifieds;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.android.volley.RequestQueue;

import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.ui.LoginActivity;
import de.calrovan.android.classifieds.ui.StartActivity;
import de.calrovan.android.classifieds.ui.widget.LoadingButton;
import de.calrovan.android.classifieds.webservice.MarktWebserviceRequest;
import standin.Backend;

/**
 * Drives the app as its host would: starts the stand-in backend, launches the launcher activity resolved
 * through the package manager, follows the activities the app starts and runs the main looper while the
 * backend answers.
 */
public final class AppDriver {

	/** Intents already launched, which the started-activities list may still hold. */
	private static final Set<Intent> LAUNCHED = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());

	private static int seeded;

	private AppDriver() {
	}

	public static Backend backend() {
		return Backend.start();
	}

	/** Runs the main looper (and its clock) until the condition holds; fails after the timeout. */
	public static void await(final String what, final Callable<Boolean> condition) {
		final long end = System.currentTimeMillis() + 20000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("Timed out waiting for " + what);
				}
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				Thread.sleep(10);
			}
		} catch (final AssertionError | RuntimeException e) {
			throw e;
		} catch (final Exception e) {
			throw new AssertionError(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets queued work and a short stretch of time pass. */
	public static void settle(final long millis) {
		final long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(10);
			} catch (final InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Launches the launcher activity as the home screen does and follows the startup chain. */
	public static Activity start() {
		backend();
		final Activity start = launch(launcherIntent());
		final ShadowActivity shadow = shadowOf(start);
		final ShadowActivity.IntentForResult init = shadow.getNextStartedActivityForResult();
		if (init != null) {
			final Activity initializing = launch(init.intent);
			try {
				await("initialization", initializing::isFinishing);
			} catch (final AssertionError e) {
				throw new AssertionError(e.getMessage() + "; shown: " + texts(initializing) + ", dialog: " + dialogMessage()
						+ ", toast: " + ShadowToast.getTextOfLatestToast() + ", " + requestQueue(), e);
			}
			final ShadowActivity initShadow = shadowOf(initializing);
			shadow.receiveResult(init.intent, initShadow.getResultCode(), initShadow.getResultIntent());
			shadowOf(Looper.getMainLooper()).idle();
			return initShadow.getResultCode() == Activity.RESULT_OK ? next(start) : initializing;
		}
		return next(start);
	}

	/** What the webservice's request queue holds and whether its dispatcher threads run. */
	private static String requestQueue() {
		try {
			final RequestQueue queue = (RequestQueue) FreshAppPlugin.field(MarktWebserviceRequest.class, "DEFAULT_REQUEST_QUEUE").get(null);
			final Map<?, ?> waits = (Map<?, ?>) FreshAppPlugin.field(RequestQueue.class, "mWaitingRequests").get(queue);
			final Set<?> current = (Set<?>) FreshAppPlugin.field(RequestQueue.class, "mCurrentRequests").get(queue);
			final List<Boolean> alive = new ArrayList<>();
			alive.add(((Thread) FreshAppPlugin.field(RequestQueue.class, "mCacheDispatcher").get(queue)).isAlive());
			for (final Thread thread : (Thread[]) FreshAppPlugin.field(RequestQueue.class, "mDispatchers").get(queue)) {
				alive.add(thread.isAlive());
			}
			synchronized (waits) {
				synchronized (current) {
					return "request queue: waiting " + waits.keySet() + ", current " + current
							+ ", cache and network dispatchers alive: " + alive;
				}
			}
		} catch (final ReflectiveOperationException e) {
			return "request queue: " + e;
		}
	}

	/** The launcher's intent for this app, resolved through the package manager as the home screen does. */
	public static Intent launcherIntent() {
		final Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		if (launch == null || !StartActivity.class.getName().equals(launch.getComponent().getClassName())) {
			throw new AssertionError("The launcher does not resolve to StartActivity: " + launch);
		}
		return launch;
	}

	/** Builds and shows the activity that the given intent names. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T launch(final Intent intent) {
		try {
			final Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			LAUNCHED.add(intent);
			final T activity = Robolectric.buildActivity(cls, intent).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			return activity;
		} catch (final ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Launches the activity that the given one has started last (or fails if it started none). */
	public static <T extends Activity> T next(final Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		while (intent != null && LAUNCHED.contains(intent)) {
			intent = shadowOf(from).getNextStartedActivity();
		}
		if (intent == null) {
			throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
		}
		return launch(intent);
	}

	/**
	 * Puts an advert of the given user straight into the stand-in backend: a private offer at a fixed price in
	 * the first region and category 1110000000, running 60 days from its activation. The caller sets the rest.
	 */
	public static Backend.Advert seedAdvert(final String idPrefix, final long owner, final String subject,
			final String status, final long activatedOn) {
		final Backend backend = backend();
		final Backend.Advert a = new Backend.Advert();
		synchronized (backend) {
			a.id = idPrefix + System.nanoTime() % 1000000 + "x" + (++seeded);
			a.ownerId = owner;
			a.email = backend.usersById.get(owner).email;
			a.categoryId = 1110000000L;
			a.advertType = "po";
			a.region = backend.regions.get(0);
			a.priceType = "e";
			a.subject = subject;
			a.status = status;
			a.createdOn = a.activatedOn = activatedOn;
			a.expiresOn = activatedOn + 60 * 86400000L;
			backend.adverts.put(a.id, a);
		}
		return a;
	}

	/** Logs in through LoginActivity's password form (switching to it first), as a user does. */
	public static Activity login(final String email, final String password) {
		backend();
		final Activity login = launch(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
		login.findViewById(R.id.login_switchToPasswordLoginButton).performClick();
		settle(500);
		((EditText) login.findViewById(R.id.login_emailAddress)).setText(email);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		((LoadingButton) login.findViewById(R.id.login_buttonLogin)).getButton().performClick();
		await("login of " + email, () -> PulseFactory.getUserManager().getUser().isLoggedIn());
		return login;
	}

	/**
	 * Calls a backend method as another device of the given user does (null: anonymous; {email, password}, or
	 * {email, null, token} for a Facebook login), signed as the app signs its requests; fails on a fault.
	 */
	public static String ws(final String[] user, final String method, final String... params) throws Exception {
		final String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
		final byte[] digest = MessageDigest.getInstance("SHA-1")
				.digest(("standin-secret" + timestamp).getBytes(StandardCharsets.UTF_8));
		final StringBuilder body = new StringBuilder("authId=android&authTimestamp=" + timestamp + "&authToken="
				+ String.format("%040x", new BigInteger(1, digest)));
		if (user != null) {
			body.append(user.length > 2
					? "&authUserFacebookEmail=" + enc(user[0]) + "&authUserFacebookAccessToken=" + enc(user[2])
					: "&authUserEmail=" + enc(user[0]) + "&authUserPassword=" + enc(user[1]));
		}
		for (int i = 0; i < params.length; i += 2) {
			body.append('&').append(params[i]).append('=').append(enc(params[i + 1]));
		}
		final HttpURLConnection connection = (HttpURLConnection) new URL(backend().baseUrl + "/ws/" + method)
				.openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
			final String answer = in.useDelimiter("\\A").next();
			assertFalse(answer, answer.contains("\"fault\""));
			return answer;
		}
	}

	private static String enc(final String value) throws IOException {
		return URLEncoder.encode(value, "UTF-8");
	}

	/** The message of the dialog showing last, or null when none shows. */
	public static String dialogMessage() {
		final Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog == null || !dialog.isShowing()) {
			return null;
		}
		final TextView message = (TextView) dialog.findViewById(android.R.id.message);
		return message == null ? null : String.valueOf(message.getText());
	}

	/** Taps the view that shows the text, as a finger on it does (the nearest clickable one). */
	public static void click(final Activity activity, final String text) {
		View view = find(activity.getWindow().getDecorView(), v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
		if (view == null) {
			throw new AssertionError("No \"" + text + "\" in " + texts(activity));
		}
		while (!view.isClickable()) {
			view = (View) view.getParent();
		}
		view.performClick();
		settle(50);
	}

	/** The first shown view that matches. */
	public static View find(final View view, final Predicate<View> match) {
		if (!view.isShown() || match.test(view)) {
			return view.isShown() ? view : null;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				final View found = find(((ViewGroup) view).getChildAt(i), match);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The texts that the activity's window shows. */
	public static List<String> texts(final Activity activity) {
		final List<String> texts = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(final View view, final List<String> texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			final CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0) {
				texts.add(text.toString().trim());
			}
		}
		if (view instanceof ViewGroup) {
			final ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	/**
	 * Draws the activity's window once, as a frame on the device would; animations that advance in
	 * computeScroll (drawers, scrollers) move on only when drawn.
	 */
	public static Bitmap draw(final Activity activity) {
		final View decor = activity.getWindow().getDecorView();
		final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
				Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** Draws the activity's window into a PNG file. */
	public static File screenshot(final Activity activity, final String name) {
		final Bitmap bitmap = draw(activity);
		final File file = new File("target", name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (final IOException e) {
			throw new AssertionError(e);
		}
		return file;
	}
}
