package de.calrovan.android.classifieds.factory;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates threads like the default factory, named after a prefix and a running number, for
 * example "de.calrovan.generic_thread_pool-1", so they can be told apart in thread dumps.
 */
public class NamingThreadFactory implements ThreadFactory {

	private final ThreadFactory defaultFactory = Executors.defaultThreadFactory();
	private final AtomicInteger threadNumber = new AtomicInteger(1);
	private final String namePrefix;

	public NamingThreadFactory(final String namePrefix) {
		this.namePrefix = namePrefix;
	}

	@Override
	public Thread newThread(final Runnable runnable) {
		final Thread thread = defaultFactory.newThread(runnable);
		thread.setName(namePrefix + "-" + threadNumber.getAndIncrement());
		return thread;
	}
}
