package de.calrovan.android.classifieds.webservice;

import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.model.Category;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GetSubCategoriesRequest extends TypedCachingWebserviceRequest<ArrayList<Category>> {

    /**
     * Final because it forms part of the cache key. The flags may still change, since the key is
     * built on each call.
     */
    private final long categoryId;

    private boolean forAdvertCreation = false;

    private boolean includeAdvertCount = true;

    /**
     * The flags default to browsing with advert counts, as in GetRootCategoriesRequest.
     */
    public GetSubCategoriesRequest(long categoryId) {
        super(PulseFactory.getSubCategoriesCache(), "getSubCategories");
        this.categoryId = categoryId;
    }

    public GetSubCategoriesRequest(long categoryId, boolean forAdvertCreation, boolean includeAdvertCount) {
        this(categoryId);
        this.forAdvertCreation = forAdvertCreation;
        this.includeAdvertCount = includeAdvertCount;
    }

    /**
     * Example: category 42 for browsing with counts gives 42-nofac-iac. Every value that changes
     * the answer must be part of the key, or different requests would share one cache entry.
     */
    @Override
    protected String getTypedCacheKey() {
        // the cache key is built from the category id and the two boolean flags
        return categoryId + "-" + (isForAdvertCreation() ? "fac" : "nofac") + "-" + (isIncludeAdvertCount() ? "iac" : "noiac");
    }

    public long getCategoryId() {
        return categoryId;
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

        // categoryId
        params.add(new BasicNameValuePair("categoryId", String.valueOf(getCategoryId())));

        // forAdvertCreation
        params.add(new BooleanNameValuePair("forAdvertCreation", isForAdvertCreation()));

        // includeAdvertCount
        params.add(new BooleanNameValuePair("includeAdvertCount", isIncludeAdvertCount()));

        return params;
    }

    /**
     * The same flag that was sent is passed to the parser, so both always agree on whether counts
     * are present.
     */
    @Override
    protected ArrayList<Category> parseWebserviceResultInternal(JSONObject json) throws JSONException {
        // parse categories
        return parser.parseCategoriesList(json.getJSONArray("categories"), isIncludeAdvertCount());
    }

}
