package de.calrovan.android.classifieds.webservice;

import java.io.Serializable;

/**
 * Container for the parameters of a
 * {@link GetUsersAdvertsRequest} request.
 * Implements {@link RequestSource} to hide the concrete request from the
 * user.
 */
public class GetUsersAdvertsRequestParams implements Serializable, RequestSource<GetUsersAdvertsResult> {

    private static final long serialVersionUID = 1243679161628255130L;

    // not more than limit adverts returned if skipping adverts
    private final int limit = 5;

    /**
     * Load adverts of this user
     */
    private final long userId;

    /**
     * This advert will be skipped if contained in the list of adverts for the user.
     */
    private String skipAdvertId = null;

    /**
     * Without a skip id no advert is skipped. The request then only trims the extra advert.
     */
    public GetUsersAdvertsRequestParams(long userId) {
        this.userId = userId;
    }

    public GetUsersAdvertsRequestParams(long userId, String skipAdvertId) {
        this.userId = userId;
        this.skipAdvertId = skipAdvertId;
    }

    public final long getUserId() {
        return this.userId;
    }

    public final int getLimit() {
        return this.limit;
    }

    public String getSkipAdvertId() {
        return skipAdvertId;
    }

    /**
     * Only userId goes into the key, because limit is fixed and the skip is applied per request
     * after loading.
     */
    public String getCacheKey() {
        return String.valueOf(userId);
    }

    @Override
    public MarktRequest<GetUsersAdvertsResult> createRequest() {
        return GetUsersAdvertsRequest.createRequest(this);
    }

    @Override
    public String toString() {
        return "GetUsersAdvertsRequestParams [userId=" + this.userId + ", limit=" + this.limit + ", skipAdvertId=" + this.skipAdvertId + "]";
    }

    /**
     * Combines limit, userId and skipAdvertId with factor 31, folding the long userId by XOR of
     * its high and low 32 bits. It must use the same fields as equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + this.limit;
        result = prime * result + (int) (this.userId ^ (this.userId >>> 32));
        result = prime * result + ((this.skipAdvertId == null) ? 0 : this.skipAdvertId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // The same instance is equal at once. Otherwise the class and all three fields must match,
        // and two null skip ids count as equal.
        if (this != obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            GetUsersAdvertsRequestParams other = (GetUsersAdvertsRequestParams) obj;
            if (this.limit != other.limit) {
                return false;
            }
            if (this.userId != other.userId) {
                return false;
            }
            if (this.skipAdvertId == null ? other.skipAdvertId != null : !this.skipAdvertId.equals(other.skipAdvertId)) {
                return false;
            }
        }
        return true;
    }

}
