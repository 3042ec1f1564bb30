// Stand-in for the Mobile Ads AdSize.
package com.google.android.gms.ads;

/**
 * Has no getWidth or getHeight, unlike the SDK's AdSize.
 */
public final class AdSize {

    public static final AdSize LARGE_BANNER = new AdSize(320, 100);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
