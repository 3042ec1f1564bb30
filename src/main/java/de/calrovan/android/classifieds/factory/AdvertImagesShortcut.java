package de.calrovan.android.classifieds.factory;

import de.calrovan.android.classifieds.model.IMarktImage;

import java.util.List;

/**
 * Shortcut for a list of images belonging to (probably) one advert.
 * <p>
 * Remembers the images and the position currently shown, so that they don't have to be
 * passed within an intent.
 */
public class AdvertImagesShortcut {

    /**
     * Stored as given rather than copied, so later changes to the caller's list are visible
     * through this shortcut.
     */
    private List<IMarktImage> advertImages;

    /**
     * Image position of the current, probably to be opened detailed view within the current
     * open instance of the slider.
     */
    private int position;

    /**
     * @return Remembered list of advert images.
     */
    public List<IMarktImage> getAdvertImages() {
        return advertImages;
    }

    /**
     * Return remembered position.
     */
    public int getPosition() {
        return position;
    }

    /**
     * @param advertImages List of images belonging to an advert (probably).
     * @param position Position of the image which should be shown initially.
     */
    public void setAdvertImages(List<IMarktImage> advertImages, int position) {
        this.advertImages = advertImages;
        // The position is not checked against the list size, so any value is accepted.
        this.position = position;
    }

    /**
     * Convenience method to determine if this shortcut is available, will return true
     * if images are set.
     */
    public boolean isAvailable() {
        // Only the list is checked. The position means nothing when no images are set.
        return advertImages != null;
    }

    /**
     * Clears current shortcut so that it is not available anymore.
     */
    public void clear() {
        advertImages = null;
        // After clearing, the position is -1, whereas a fresh instance starts at 0.
        position = -1;
    }
}
