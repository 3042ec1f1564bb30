/*
 * Holds app settings as a mutable bean: image count and file-size limits, tracking and advertising
 * switches, rating and interstitial values, advert and price types, and image size rules. Image
 * format rules arrive as a map keyed by format name. Setting that map also builds a
 * KnownImageConfigurations that picks four formats out of it by fixed keys, so the two stay in
 * step only through that setter. Nested types carry per-format maximum dimensions and per-use
 * upload limits, and each can derive a scaled dimension from them.
 */
package de.calrovan.android.classifieds.model;

import de.calrovan.android.classifieds.Application;

import java.util.List;
import java.util.Map;

public class Configuration {

    /**
     * Boxed, unlike the other limits, so it stays null when no value was set, and callers that
     * unbox it must check first.
     */
    private Integer maxNumberOfImages;
    private long maxImageFileSizeInBytes;
    private long maxProfileImageFileSizeInBytes;
    private boolean trackingEnabled;
    private boolean facebookTrackingEnabled;
    private boolean ivwTrackingEnabled;
    private boolean advertisingEnabled;
    private long requestRatingAgainAfterMillis;
    private List<AdvertType> advertTypes;
    private List<PriceType> priceTypes;
    /**
     * Assigned only through setImageFormatConfigurations, which also rebuilds
     * knownImageConfigurations. Until that setter runs, both fields are null.
     */
    private Map<String, ImageFormatConfiguration> imageFormatConfigurations;
    private KnownImageConfigurations knownImageConfigurations;
    private ImageConfigurations imageConfigurations;
    private int searchCountBeforeInterstitial;
    private boolean searchResultAdvertEnabled;
    private boolean advertCreationForceLogin;

    public Integer getMaxNumberOfImages() {
        return maxNumberOfImages;
    }

    public void setMaxNumberOfImages(Integer maxNumberOfImages) {
        this.maxNumberOfImages = maxNumberOfImages;
    }

    public long getMaxImageFileSizeInBytes() {
        return maxImageFileSizeInBytes;
    }

    public void setMaxImageFileSizeInBytes(long maxImageFileSizeInBytes) {
        this.maxImageFileSizeInBytes = maxImageFileSizeInBytes;
    }

    public long getMaxProfileImageFileSizeInBytes() {
        return maxProfileImageFileSizeInBytes;
    }

    public void setMaxProfileImageFileSizeInBytes(
            long maxProfileImageFileSizeInBytes) {
        this.maxProfileImageFileSizeInBytes = maxProfileImageFileSizeInBytes;
    }

    public boolean isTrackingEnabled() {
        return trackingEnabled;
    }

    public void setTrackingEnabled(boolean trackingEnabled) {
        this.trackingEnabled = trackingEnabled;
    }

    public boolean isFacebookTrackingEnabled() {
        return facebookTrackingEnabled;
    }

    public void setFacebookTrackingEnabled(boolean facebookTrackingEnabled) {
        this.facebookTrackingEnabled = facebookTrackingEnabled;
    }

    public boolean isIVWTrackingEnabled() {
        return ivwTrackingEnabled;
    }

    public void setIVWTrackingEnabled(boolean ivwTrackingEnabled) {
        this.ivwTrackingEnabled = ivwTrackingEnabled;
    }

    public boolean isAdvertisingEnabled() {
        return advertisingEnabled;
    }

    public void setAdvertisingEnabled(boolean advertisingEnabled) {
        this.advertisingEnabled = advertisingEnabled;
    }

    public long getRequestRatingAgainAfterMillis() {
        return requestRatingAgainAfterMillis;
    }

    public void setRequestRatingAgainAfterMillis(long requestRatingAgainAfterMillis) {
        this.requestRatingAgainAfterMillis = requestRatingAgainAfterMillis;
    }

    public List<AdvertType> getAdvertTypes() {
        return advertTypes;
    }

    public void setAdvertTypes(List<AdvertType> advertTypes) {
        this.advertTypes = advertTypes;
    }

    public List<PriceType> getPriceTypes() {
        return priceTypes;
    }

    public void setPriceTypes(List<PriceType> priceTypes) {
        this.priceTypes = priceTypes;
    }

    public Map<String, ImageFormatConfiguration> getImageFormatConfigurations() {
        return imageFormatConfigurations;
    }

    public KnownImageConfigurations getKnownImageConfigurations() {
        return knownImageConfigurations;
    }

    /**
     * The map must be non-null, because the derived object reads four keys from it immediately.
     * The lookups happen only here, so later puts into the same map do not reach the known fields,
     * while getImageFormatConfigurations still returns the changed map.
     */
    public void setImageFormatConfigurations(Map<String, ImageFormatConfiguration> imageFormatConfigurations) {
        this.imageFormatConfigurations = imageFormatConfigurations;
        this.knownImageConfigurations = new KnownImageConfigurations(imageFormatConfigurations);
    }

    public ImageConfigurations getImageConfigurations() {
        return imageConfigurations;
    }

    public void setImageConfigurations(ImageConfigurations imageConfigurations) {
        this.imageConfigurations = imageConfigurations;
    }

    public int getSearchCountBeforeInterstitial() {
        return searchCountBeforeInterstitial;
    }

    public void setSearchCountBeforeInterstitial(int searchCountBeforeInterstitial) {
        this.searchCountBeforeInterstitial = searchCountBeforeInterstitial;
    }

    public boolean isSearchResultAdvertEnabled() {
        return searchResultAdvertEnabled;
    }

    public void setSearchResultAdvertEnabled(boolean searchResultAdvertEnabled) {
        this.searchResultAdvertEnabled = searchResultAdvertEnabled;
    }

    public boolean isAdvertCreationForceLogin() {
        return advertCreationForceLogin;
    }

    public void setAdvertCreationForceLogin(boolean advertCreationForceLogin) {
        this.advertCreationForceLogin = advertCreationForceLogin;
    }

    /**
     * Value type of the format map: holds the largest dimension allowed for one image format.
     */
    public static class ImageFormatConfiguration {

        private Dimension maxDimension;

        /**
         * @return the maxDimension
         */
        public Dimension getMaxDimension() {
            return maxDimension;
        }

        /**
         * Divides each side by the factor and truncates toward zero, so 800 by 600 with factor 1.5
         * gives 533 by 400. Factors above 1 shrink and factors below 1 enlarge. maxDimension must
         * be set first.
         */
        public Dimension getScaledMaxDimension(float scaleFactor) {
            int width = (int) (maxDimension.width / scaleFactor);
            int height = (int) (maxDimension.height / scaleFactor);
            return new Dimension(width, height);
        }

        /**
         * @param maxDimension
         *        the maxDimension to set
         */
        public void setMaxDimension(Dimension maxDimension) {
            this.maxDimension = maxDimension;
        }
    }

    /**
     * Upload rules for four image uses, fixed at construction. The fields are public and final,
     * and the constructor accepts null for any of them.
     */
    public final static class ImageConfigurations {

        public final ImageConfiguration PROFILE_IMAGE;
        public final ImageConfiguration COMPANY_IMAGE;
        public final ImageConfiguration SHOP_IMAGE;
        public final ImageConfiguration MAILBOX_MESSAGE_IMAGE;

        public ImageConfigurations(ImageConfiguration profileImageConfig, ImageConfiguration companyImageConfig,
                                   ImageConfiguration shopImageConfig, ImageConfiguration mailboxMessageImage) {
            this.PROFILE_IMAGE = profileImageConfig;
            this.COMPANY_IMAGE = companyImageConfig;
            this.SHOP_IMAGE = shopImageConfig;
            this.MAILBOX_MESSAGE_IMAGE = mailboxMessageImage;
        }
    }

    /**
     * Non-static inner class, so each instance keeps a reference to the Configuration that created
     * it. Lookups use exact, case-sensitive keys, and a key absent from the map leaves that field
     * null.
     */
    public class KnownImageConfigurations {
        public final ImageFormatConfiguration MEDIUM;
        public final ImageFormatConfiguration LARGE;
        public final ImageFormatConfiguration THUMBNAIL;
        public final ImageFormatConfiguration MEDIUM_THUMBNAIL;

        public KnownImageConfigurations(Map<String, ImageFormatConfiguration> imageFormatConfigurations) {
            this.MEDIUM = imageFormatConfigurations.get("MEDIUM");
            this.LARGE = imageFormatConfigurations.get("LARGE");
            this.THUMBNAIL = imageFormatConfigurations.get("THUMBNAIL");
            this.MEDIUM_THUMBNAIL = imageFormatConfigurations.get("MEDIUM_THUMBNAIL");
        }
    }

    /**
     *
     * A ImageConfiguration hold all constraints, that an image must have for upload
     *
     */
    public static final class ImageConfiguration {

        private Dimension maxUploadDimension;

        private static final float SCALE_FACTOR = 0.685f;

        /**
         * @return the maxUploadDimension
         */
        public Dimension getMaxUploadDimension() {
            return maxUploadDimension;
        }

        /**
         * @return a scaled version of the max upload dimension to fit in the screen
         */
        public Dimension getScaledMaxDimension() {
            // Multiplies by SCALE_FACTOR and truncates before conversion, so a width of 1000
            // becomes 685 and 999 becomes 684 (684.315 truncated). Application.pxFromDps then maps
            // that number to the result. maxUploadDimension must be set first.
            int width = Application.pxFromDps((int) (this.maxUploadDimension.width * SCALE_FACTOR));
            int height = Application.pxFromDps((int) (this.maxUploadDimension.height * SCALE_FACTOR));
            return new Dimension(width, height);
        }

        /**
         * @param maxUploadDimension the maxUploadDimension to set
         */
        public void setMaxUploadDimension(Dimension maxUploadDimension) {
            this.maxUploadDimension = maxUploadDimension;
        }
    }
}
