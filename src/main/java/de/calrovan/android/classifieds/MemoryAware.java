package de.calrovan.android.classifieds;

import android.annotation.SuppressLint;
import android.content.ComponentCallbacks2;

/**
 * Interface implemented by classes that need to react on memory trimming notifications. Implement {@link #onTrimMemory(int)} to
 * do the actual cleanup and clear all cached information. Check the {@code TRIM_MEMORY_*} constants delivered within
 * the interface to see {@code how far} you should trim the memory in your implementation.
 *
 */
public interface MemoryAware {

    /**
     * Process has started to run critically low on memory.
     * The process list remains unchanged, but almost cached processes are killed to reclaim memory.
     */
    @SuppressLint("InlinedApi")
    public static final int TRIM_MEMORY_RUNNING_CRITICAL = ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL;

    /**
     * Process is running low on memory.
     * A good chunk of cached processes are killed, but no running processes (= processes with visible and/or foreground
     * UI).
     */
    @SuppressLint("InlinedApi")
    public static final int TRIM_MEMORY_RUNNING_LOW = ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW;

    /**
     * Process is running moderate. Your application should try and trim some more of his caches / extra resources.
     */
    @SuppressLint("InlinedApi")
    public static final int TRIM_MEMORY_RUNNING_MODERATE = ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE;

    /**
     * Process has gone into the background.
     * The system is probably running low on memory.
     */
    @SuppressLint("InlinedApi")
    public static final int TRIM_MEMORY_BACKGROUND = ComponentCallbacks2.TRIM_MEMORY_BACKGROUND;

    /**
     * The UI for your process is now hidden. This is a good time to release resources associated with your UI.
     */
    @SuppressLint("InlinedApi")
    public static final int TRIM_MEMORY_UI_HIDDEN = ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN;

    /**
     * A full trim: clear everything that can be cleared.
     */
    @SuppressLint("InlinedApi")
    public static final int TRIM_MEMORY_COMPLETE = ComponentCallbacks2.TRIM_MEMORY_COMPLETE;

    /**
     * A rather full trim: e.g. cache.
     */
    @SuppressLint("InlinedApi")
    public static final int TRIM_MEMORY_MODERATE = ComponentCallbacks2.TRIM_MEMORY_MODERATE;

    /**
     * Called whenever the device comes under memory pressure.
     *
     * @param level Level of memory.
     * @see ComponentCallbacks2#onTrimMemory(int)
     */
    void onTrimMemory(int level);

}
