/*
 * Keeps the search filters for an advert list as a HashMap on top of the shared per-load count. It
 * builds a GetAdvertsRequest that reads this map when it sends its parameters.
 */
package de.calrovan.android.classifieds.webservice;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.R;

import java.util.HashMap;
import java.util.Map;

public class GetAdvertsRequestParams extends AbstractGetAdvertsRequestParams {
    private static final long serialVersionUID = -3908596339683548788L;

    private final HashMap<String, String> searchParams;

    public GetAdvertsRequestParams(int advertsPerLoad) {
        this(null, advertsPerLoad);
    }

    public GetAdvertsRequestParams(final Map<String, String> searchParams,
                                   final int advertsPerLoad) {
        super(advertsPerLoad);

        // A null map becomes a new empty one. A HashMap is kept as is, so the caller's later
        // changes to it show up in the request. Any other Map is copied into a new HashMap.
        if (searchParams == null) {
            this.searchParams = new HashMap<>();
        } else if (searchParams instanceof HashMap) {
            this.searchParams = (HashMap<String, String>) searchParams;
        } else {
            this.searchParams = new HashMap<>(searchParams);
        }
    }

    public HashMap<String, String> getSearchParams() {
        return searchParams;
    }

    @Override
    public GetAdvertsRequest createSearchRequest() {
        // The request keeps this object, so filters added afterwards, for example through
        // setUserId, are still sent.
        return new GetAdvertsRequest(GetAdvertsRequestParams.this);
    }

    public GetAdvertsRequestParams setUserId(final long userId) {
        // The key comes from string resources and the ID is sent as decimal text. A second call
        // replaces the earlier value instead of adding another.
        searchParams.put(Application.getContext().getString(R.string.REST_SEARCH_PARAM_USERID), Long.toString(userId));
        return this;
    }
}
