package de.calrovan.android.classifieds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import de.calrovan.android.classifieds.ui.StartActivity;
import standin.Backend;

/**
 * Drives the app as its host would: starts the stand-in backend, launches the launcher activity resolved
 * through the package manager, follows the activities the app starts and runs the main looper while the
 * backend answers.
 */
public final class AppDriver {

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
		final Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		if (launch == null || !StartActivity.class.getName().equals(launch.getComponent().getClassName())) {
			throw new AssertionError("The launcher does not resolve to StartActivity: " + launch);
		}
		final Activity start = launch(launch);
		final ShadowActivity shadow = shadowOf(start);
		final ShadowActivity.IntentForResult init = shadow.getNextStartedActivityForResult();
		if (init != null) {
			final Activity initializing = launch(init.intent);
			await("initialization", initializing::isFinishing);
			final ShadowActivity initShadow = shadowOf(initializing);
			shadow.receiveResult(init.intent, initShadow.getResultCode(), initShadow.getResultIntent());
			if (start.isFinishing() && shadow.getNextStartedActivity() == null) {
				return start;
			}
			return next(start);
		}
		return next(start);
	}

	/** Builds and shows the activity that the given intent names. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T launch(final Intent intent) {
		try {
			final Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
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
		if (intent == null) {
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		if (intent == null) {
			throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
		}
		return launch(intent);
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

	/** Draws the activity's window into a PNG file. */
	public static File screenshot(final Activity activity, final String name) {
		final View decor = activity.getWindow().getDecorView();
		final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
				Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		final File file = new File("target", name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (final IOException e) {
			throw new AssertionError(e);
		}
		return file;
	}
}
