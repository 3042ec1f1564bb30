package de.calrovan.android.classifieds.utils;

import de.calrovan.android.classifieds.Application;

import java.text.DateFormat;
import java.text.NumberFormat;

/**
 * For objects which are not thread-safe, this class provides an easy
 * way to get a working instance.
 * <p>
 * If the current thread is the {@link Application#isMainUIThread() main UI thread},
 * it will return the passed instance. If the current thread is not
 * the main UI thread, it will create a new instance per call. For
 * this to work, any object extending this class has to implement
 * the method {@link #createNewInstance()}.
 * 
 * @param <T> The type of objects to provide
 */
public abstract class MainThreadHelper<T> {

    /**
     * The template itself becomes the main-thread instance; it is not copied for that thread.
     */
    public static MainThreadHelper<DateFormat> create(final DateFormat template) {
        return new MainThreadHelper<DateFormat>(template) {

            @Override
            protected DateFormat createNewInstance() {
                return (DateFormat) template.clone();
            }
        };
    }

    public static MainThreadHelper<NumberFormat> create(final NumberFormat template) {
        return new MainThreadHelper<NumberFormat>(template) {

            @Override
            protected NumberFormat createNewInstance() {
                return (NumberFormat) template.clone();
            }
        };
    }

    private final T mainInstance;

    /** Instantiates the MainThreadHelper with the given instance. */
    public MainThreadHelper(T mainInstance) {
        this.mainInstance = mainInstance;
    }

    /** Instantiates the MainThreadHelper and calls {@link #createNewInstance()}. */
    public MainThreadHelper() {
        this.mainInstance = createNewInstance();
    }

    /**
     * @return The corresponding instance for the current thread.
     */
    public final T get() {
        // On the main thread every call returns the same instance. On other threads each call
        // returns a new one, which belongs to that caller and should not be shared across threads.
        return (Application.isMainUIThread() == true) ? mainInstance : createNewInstance();
    }

    /**
     * @return A new instance.
     */
    protected abstract T createNewInstance();
}
