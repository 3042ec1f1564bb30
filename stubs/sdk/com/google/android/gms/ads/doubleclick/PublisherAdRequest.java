// Stand-in for the Mobile Ads PublisherAdRequest and its Builder.
package com.google.android.gms.ads.doubleclick;

import android.location.Location;

public final class PublisherAdRequest {

    private final Location location;

    private PublisherAdRequest(Builder builder) {
        location = builder.location;
    }

    /**
     * Keeps only the location, whereas the SDK's builder takes many more fields.
     */
    public static final class Builder {

        private Location location;

        public Builder setLocation(Location location) {
            this.location = location;
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest(this);
        }
    }
}
