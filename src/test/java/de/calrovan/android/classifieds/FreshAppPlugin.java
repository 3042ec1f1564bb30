package de.calrovan.android.classifieds;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Robolectric makes a new Application for every test, but the app's singletons live in static fields
 * that would keep the previous test's context and state. Before each test's Application is created,
 * this empties those of PulseFactory and ServerTimeHelper (other static state stays) and takes back the
 * crash handler that the previous Application installed. First it ends the previous test's webservice
 * requests (see {@link #endPreviousRequests}).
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
		try {
			endPreviousRequests(loader);
		} catch (final ReflectiveOperationException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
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
	}

	/**
	 * The webservice's request queue is a static final that outlives the test, and so do its threads. A
	 * request of the previous test that is still on the wire is parsed on one of them, and parsing reaches
	 * PulseFactory: the details screen's advert makes the AdvertTypeManager, which loads the configuration
	 * through the Application of that moment. Done after PulseFactory was emptied and before the next
	 * Application exists, that leaves the next test's app believing it is configured, so it skips
	 * initialization. So the queue cancels those requests and its threads finish the one they hold before
	 * anything is emptied, then it starts anew. Robolectric also drops what is still queued on the main
	 * looper, Volley's answers among it; a request whose answer was dropped never finishes, and Volley holds
	 * each later request to the same method back until it does, so the queue also forgets those waits. All
	 * of this only once the app has made the queue: making it here would tie it to the previous test's
	 * Application, and only Unsafe tells whether a class is initialized without initializing it.
	 */
	private static void endPreviousRequests(final ClassLoader loader) throws ReflectiveOperationException, InterruptedException {
		final Class<?> requests = Class.forName("de.calrovan.android.classifieds.webservice.MarktWebserviceRequest", false, loader);
		final Class<?> unsafeType = Class.forName("sun.misc.Unsafe");
		if ((Boolean) unsafeType.getMethod("shouldBeInitialized", Class.class).invoke(field(unsafeType, "theUnsafe").get(null), requests)) {
			return;
		}
		final Object queue = field(requests, "DEFAULT_REQUEST_QUEUE").get(null);
		final Class<?> queueType = Class.forName("com.android.volley.RequestQueue", false, loader);
		final Collection<?> current = (Collection<?>) field(queueType, "mCurrentRequests").get(queue);
		final Method cancel = Class.forName("com.android.volley.Request", false, loader).getMethod("cancel");
		synchronized (current) {
			for (final Object request : current) {
				cancel.invoke(request);
			}
		}
		final Thread[] network = (Thread[]) field(queueType, "mDispatchers").get(queue);
		final Thread[] threads = Arrays.copyOf(network, network.length + 1, Thread[].class);
		threads[network.length] = (Thread) field(queueType, "mCacheDispatcher").get(queue);
		queueType.getMethod("stop").invoke(queue);
		for (final Thread thread : threads) {
			// stop() interrupts each thread once, and the request it is working on may use that interrupt up
			while (thread.isAlive()) {
				thread.interrupt();
				thread.join(100);
			}
		}
		final Map<?, ?> waits = (Map<?, ?>) field(queueType, "mWaitingRequests").get(queue);
		synchronized (waits) {
			waits.clear();
		}
		queueType.getMethod("start").invoke(queue);
	}

	/** The type's own field of that name, made accessible. */
	static Field field(final Class<?> type, final String name) throws NoSuchFieldException {
		final Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
