/*
 * Requests category suggestions for an advert's subject and body through "getSuggestedCategories".
 * The constructors chain, so each overload sets only what it adds. limit defaults to 10,
 * forAdvertCreation to false and onlyLeaf to true. The setters can still change these values until
 * getRequestParams builds the list, which sends all five values. The "categories" array in the
 * response is parsed without advert counts.
 */
package de.calrovan.android.classifieds.webservice;

import de.calrovan.android.classifieds.model.Category;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GetSuggestedCategoriesRequest extends MarktWebserviceRequest<List<Category>> {

    private final String advertSubject;

    private final String advertBody;

    /**
     * The two constructors without a limit argument keep this default of 10. The value is sent as
     * given, so a zero or negative limit reaches the server unchanged.
     */
    private int limit = 10;

    private boolean forAdvertCreation = false;

    /**
     * Defaults to true, so only leaf categories are asked for unless a constructor or setOnlyLeaf
     * says otherwise.
     */
    private boolean onlyLeaf = true;


    public GetSuggestedCategoriesRequest(String advertSubject, String advertBody) {
        super("getSuggestedCategories");
        this.advertSubject = advertSubject;
        this.advertBody = advertBody;
    }

    public GetSuggestedCategoriesRequest(String advertSubject, String advertBody, int limit) {
        this(advertSubject, advertBody);
        this.limit = limit;
    }

    /**
     * Chains through the three-argument constructor. For example, (subject, body, 20, true, false)
     * gives limit 20, forAdvertCreation true and onlyLeaf false.
     */
    public GetSuggestedCategoriesRequest(String advertSubject, String advertBody, int limit, boolean forAdvertCreation, boolean onlyLeaf) {
        this(advertSubject, advertBody, limit);
        this.forAdvertCreation = forAdvertCreation;
        this.onlyLeaf = onlyLeaf;
    }

    /**
     * Works like the five-argument form but leaves limit at its default of 10.
     */
    public GetSuggestedCategoriesRequest(String advertSubject, String advertBody, boolean forAdvertCreation, boolean onlyLeaf) {
        this(advertSubject, advertBody);
        this.forAdvertCreation = forAdvertCreation;
        this.onlyLeaf = onlyLeaf;
    }

    public String getAdvertSubject() {
        return advertSubject;
    }

    public String getAdvertBody() {
        return advertBody;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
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
     * @return <code>true</code> if only leaf categories should be returned
     */
    public boolean isOnlyLeaf() {
        return onlyLeaf;
    }

    /**
     * @param onlyLeaf <code>true</code> if only leaf categories should be returned
     */
    public void setOnlyLeaf(boolean onlyLeaf) {
        this.onlyLeaf = onlyLeaf;
    }

    @Override
    protected List<NameValuePair> getRequestParams() {
        // The base parameters come first, then subject, body, limit, forAdvertCreation and
        // onlyLeaf in that order. Subject and body are passed exactly as given, and nothing here
        // checks them for null or empty.
        List<NameValuePair> params = super.getRequestParams();

        // subject
        params.add(new BasicNameValuePair("subject", getAdvertSubject()));

        // body
        params.add(new BasicNameValuePair("body", getAdvertBody()));

        // limit
        params.add(new BasicNameValuePair("limit", String.valueOf(getLimit())));

        // forAdvertCreation
        params.add(new BooleanNameValuePair("forAdvertCreation", isForAdvertCreation()));

        // onlyLeaf
        params.add(new BooleanNameValuePair("onlyLeaf", isOnlyLeaf()));

        return params;
    }

    /**
     * The category list requests pass their own includeAdvertCount flag, but this request always
     * passes false. A missing "categories" array throws JSONException.
     */
    @Override
    protected List<Category> parseWebserviceResult(JSONObject json) throws JSONException {

        // parse categories
        List<Category> categories = parser.parseCategoriesList(
            json.getJSONArray("categories"),
            // no advert count for suggested categories
            false
        );

        return categories;
    }

}
