/*
 * Stores the settings for fetching one advert by ID: the ID, plainText, myAdvert and
 * onlyEditableAdvert. It builds either a GetAdvertRequest from them or a one-advert search
 * request. Requests keep this object by reference, so changes made before sending are picked up.
 */
package de.calrovan.android.classifieds.webservice;

import de.calrovan.android.classifieds.model.Advert;
import de.calrovan.android.classifieds.model.IAdvertSearchResult;

public class GetAdvertRequestParams implements RequestSource<Advert>, SearchRequestSource {

    private static final long serialVersionUID = 7759548807835305293L;

    private final String advertId;
    /**
     * Defaults: plainText true, myAdvert and onlyEditableAdvert false. Only the plainText default
     * can be changed through a constructor.
     */
    private boolean plainText = true;
    private boolean myAdvert = false;
    private boolean onlyEditableAdvert = false;

    public GetAdvertRequestParams(final String advertId) {
        this.advertId = advertId;
    }

    public GetAdvertRequestParams(final String advertId, final boolean plainText) {
        this.advertId = advertId;
        this.plainText = plainText;
    }

    public final boolean isPlainText() {
        return plainText;
    }

    public final void setPlainText(boolean plainText) {
        this.plainText = plainText;
    }

    public final String getAdvertId() {
        return advertId;
    }

    @Override
    public final MarktRequest<Advert> createRequest() {
        return new GetAdvertRequest(this);
    }
    
    @Override
    public final MarktRequest<IAdvertSearchResult> createSearchRequest() {
        // RequestUtils wraps the advert request so the single advert arrives as a search result.
        return RequestUtils.advertToSingletonSearchRequest(new GetAdvertRequest(this));
    }

    public final boolean isMyAdvert() {
        return myAdvert;
    }

    /**
     * Returns this so it can be chained, for example new
     * GetAdvertRequestParams(id).setMyAdvert(true).setOnlyEditableAdvert(true). setPlainText
     * returns void, so it cannot be chained this way.
     */
    public GetAdvertRequestParams setMyAdvert(boolean myAdvert) {
        this.myAdvert = myAdvert;
        return this;
    }

    public final boolean isOnlyEditableAdvert() {
        return onlyEditableAdvert;
    }

    public GetAdvertRequestParams setOnlyEditableAdvert(boolean onlyEditableAdvert) {
        this.onlyEditableAdvert = onlyEditableAdvert;
        return this;
    }
}
