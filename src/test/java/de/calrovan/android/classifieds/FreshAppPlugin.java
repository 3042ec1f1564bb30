package de.calrovan.android.classifieds;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Robolectric makes a new Application for every test, but the app's singletons live in static fields
 * that would keep the previous test's context and state. Before each test's Application is created,
 * this empties those of PulseFactory and ServerTimeHelper (other static state stays) and takes back the
 * crash handler that the previous Application installed. It also empties the webservice's request queue
 * of requests left waiting (see {@link #forgetWaitingRequests}).
 */
public final class FreshAppPlugin implements TestEnvironmentLifecyclePlugin {

	private final Thread.UncaughtExceptionHandler hostHandler = Thread.getDefaultUncaughtExceptionHandler();

	private static final String[] HOLDERS = {
			"de.calrovan.android.classifieds.factory.PulseFactory",
			"de.calrovan.android.classifieds.webservice.ServerTimeHelper",
	};

	@Override
	public void onSetupApplicationState() {
		Thread.setDefaultUncaughtExceptionHandler(hostHandler);
		final ClassLoader loader = Thread.currentThread().getContextClassLoader();
		for (final String holder : HOLDERS) {
			try {
				for (final Field field : Class.forName(holder, true, loader).getDeclaredFields()) {
					final int modifiers = field.getModifiers();
					if (!Modifier.isStatic(modifiers) || field.getType().isPrimitive()) {
						continue;
					}
					field.setAccessible(true);
					if (!Modifier.isFinal(modifiers)) {
						field.set(null, null);
					} else if (field.get(null) instanceof Collection) {
						((Collection<?>) field.get(null)).clear();
					}
				}
			} catch (final ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		try {
			forgetWaitingRequests(loader);
		} catch (final ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Robolectric drops what is still queued on the main looper when a test ends, Volley's answers among
	 * it, and a request whose answer was dropped never finishes. The webservice's request queue is a static
	 * final that outlives the test, and Volley holds each later request to the same method back until the
	 * earlier one finishes: with its answer dropped, that request waits for ever, in every later test. So
	 * the queue forgets those waits, once the app has made it: making it here would tie it to the previous
	 * test's Application, and only Unsafe tells whether a class is initialized without initializing it.
	 */
	private static void forgetWaitingRequests(final ClassLoader loader) throws ReflectiveOperationException {
		final Class<?> requests = Class.forName("de.calrovan.android.classifieds.webservice.MarktWebserviceRequest", false, loader);
		final Class<?> unsafeType = Class.forName("sun.misc.Unsafe");
		final Field unsafe = unsafeType.getDeclaredField("theUnsafe");
		unsafe.setAccessible(true);
		if ((Boolean) unsafeType.getMethod("shouldBeInitialized", Class.class).invoke(unsafe.get(null), requests)) {
			return;
		}
		final Field queue = requests.getDeclaredField("DEFAULT_REQUEST_QUEUE");
		queue.setAccessible(true);
		final Field waiting = Class.forName("com.android.volley.RequestQueue", false, loader).getDeclaredField("mWaitingRequests");
		waiting.setAccessible(true);
		final Map<?, ?> waits = (Map<?, ?>) waiting.get(queue.get(null));
		synchronized (waits) {
			waits.clear();
		}
	}
}
