package de.calrovan.android.classifieds.webservice;

/**
 * A search source that can produce the source for the following page.
 */
public interface PageableSearchRequestSource extends SearchRequestSource {

    /**
     * Create next page search request
     * 
     * @return next page search request
     */
    SearchRequestSource nextPageSearchRequestSource();

    int getLimit();
}
