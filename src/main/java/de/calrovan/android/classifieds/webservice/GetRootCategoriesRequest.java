package de.calrovan.android.classifieds.webservice;

import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.model.Category;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DTO for Webservice method getRootCategories
 */
public class GetRootCategoriesRequest extends TypedCachingWebserviceRequest<ArrayList<Category>> {

    /**
     * These defaults match the no-argument constructor: categories for browsing, with advert
     * counts.
     */
    private boolean forAdvertCreation = false;

    private boolean includeAdvertCount = true;

    public GetRootCategoriesRequest() {
        super(PulseFactory.getRootCategoriesCache(), "getRootCategories");
    }

    public GetRootCategoriesRequest(boolean forAdvertCreation, boolean includeAdvertCount) {
        this();
        this.forAdvertCreation = forAdvertCreation;
        this.includeAdvertCount = includeAdvertCount;
    }

    /**
     * Only the two flags vary, so there are four keys. For example, forAdvertCreation true with
     * includeAdvertCount false gives fac-noiac. A new parameter that changes the answer must go
     * into this key, or differing requests share one cache entry.
     */
    @Override
    protected String getTypedCacheKey() {
        // the cache key is built from the two boolean flags only
        return (isForAdvertCreation() ? "fac" : "nofac") + "-" + (isIncludeAdvertCount() ? "iac" : "noiac");
    }

    /**
     * @return <code>true</code> if this request is used for getting categories for advert creation
     */
    public boolean isForAdvertCreation() {
        return forAdvertCreation;
    }

    /**
     * @param forAdvertCreation use <code>true</code> if this request is used for getting categories for advert creation
     */
    public void setForAdvertCreation(boolean forAdvertCreation) {
        this.forAdvertCreation = forAdvertCreation;
    }

    /**
     * @return <code>true</code> to retrieve advert counts
     */
    public boolean isIncludeAdvertCount() {
        return includeAdvertCount;
    }

    /**
     * @param includeAdvertCount <code>true</code> to retrieve advert counts
     */
    public void setIncludeAdvertCount(boolean includeAdvertCount) {
        this.includeAdvertCount = includeAdvertCount;
    }

    @Override
    protected List<NameValuePair> getRequestParams() {
        List<NameValuePair> params = super.getRequestParams();

        // forAdvertCreation
        params.add(new BooleanNameValuePair("forAdvertCreation", isForAdvertCreation()));

        // includeAdvertCount
        params.add(new BooleanNameValuePair("includeAdvertCount", isIncludeAdvertCount()));

        return params;
    }

    /**
     * The flag sent to the server is also passed to the parser, so both always agree on whether
     * counts are present.
     */
    @Override
    protected ArrayList<Category> parseWebserviceResultInternal(JSONObject json) throws JSONException {
        // parse categories
        return parser.parseCategoriesList(
            json.getJSONArray("categories"),
            isIncludeAdvertCount()
        );
    }

}
