/*
 * Holds the optional keyword and status filters for listing the user's own adverts and turns them
 * into a GetMyAdvertsRequest, which is built from this object. The setters return this so calls
 * can be chained, as in new
 * GetMyAdvertsRequestParams().setKeywordFilter("bike").setStatusFilter(status). Both filters stay
 * null until they are set.
 */
package de.calrovan.android.classifieds.webservice;

import de.calrovan.android.classifieds.model.MyAdvert;

import java.io.Serializable;

/**
 * Container for the parameters of a
 * {@link GetMyAdvertsRequest} request.
 * Implements {@link RequestSource} to hide the concrete request from the
 * user.
 */
public class GetMyAdvertsRequestParams implements Serializable, RequestSource<GetMyAdvertsRequest.MyAdvertsResult> {

    /**
     * A fixed serialVersionUID lets serialized instances be read back as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 7828215307996926278L;

    private String keywordFilter;

    private MyAdvert.Status statusFilter;

    public final String getKeywordFilter() {
        return keywordFilter;
    }

    public final GetMyAdvertsRequestParams setKeywordFilter(String keyword) {
        this.keywordFilter = keyword;
        return this;
    }

    public final MyAdvert.Status getStatusFilter() {
        return statusFilter;
    }

    public final GetMyAdvertsRequestParams setStatusFilter(MyAdvert.Status status) {
        this.statusFilter = status;
        return this;
    }

    @Override
    public MarktRequest<GetMyAdvertsRequest.MyAdvertsResult> createRequest() {
        return new GetMyAdvertsRequest(this);
    }

}
