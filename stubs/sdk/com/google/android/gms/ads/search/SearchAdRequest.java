// Stand-in for the Mobile Ads SearchAdRequest and its Builder.
package com.google.android.gms.ads.search;

public final class SearchAdRequest {

    private final String query;
    private final int headerTextColor;
    private final int descriptionTextColor;
    private final int backgroundColor;

    private SearchAdRequest(Builder builder) {
        query = builder.query;
        headerTextColor = builder.headerTextColor;
        descriptionTextColor = builder.descriptionTextColor;
        backgroundColor = builder.backgroundColor;
    }

    /**
     * Keeps only the query and three colours. The SDK's builder also has many more styling and
     * targeting setters.
     */
    public static final class Builder {

        private String query;
        private int headerTextColor;
        private int descriptionTextColor;
        private int backgroundColor;

        public Builder setQuery(String query) {
            this.query = query;
            return this;
        }

        public Builder setHeaderTextColor(int color) {
            headerTextColor = color;
            return this;
        }

        public Builder setDescriptionTextColor(int color) {
            descriptionTextColor = color;
            return this;
        }

        public Builder setBackgroundColor(int color) {
            backgroundColor = color;
            return this;
        }

        public SearchAdRequest build() {
            return new SearchAdRequest(this);
        }
    }
}
