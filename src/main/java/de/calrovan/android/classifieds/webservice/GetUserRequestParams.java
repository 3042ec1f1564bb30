package de.calrovan.android.classifieds.webservice;

import de.calrovan.android.classifieds.model.WSUser;

import java.io.Serializable;

/**
 * Container for the parameters of a {@link GetUserRequest} request.
 * Implements {@link RequestSource} to hide the concrete request from the user.
 */
public class GetUserRequestParams implements Serializable, RequestSource<WSUser> {

    /**
     * generated serialVersionUID
     */
    private static final long serialVersionUID = -9097479265040094602L;

    /**
     * Final, so a params object always describes one user. createRequest builds a new request from
     * it on every call.
     */
    private final long userId;

    public GetUserRequestParams(long userId) {
        this.userId = userId;
    }

    public final long getUserId() {
        return this.userId;
    }

    @Override
    public MarktRequest<WSUser> createRequest() {
        return new GetUserRequest(this);
    }

}
