package de.calrovan.android.classifieds;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Robolectric makes a new Application for every test, but the app's singletons live in static fields
 * that would keep the previous test's context and state. Before each test's Application is created,
 * this empties those of PulseFactory and ServerTimeHelper (other static state stays) and takes back the
 * crash handler that the previous Application installed.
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
	}
}
