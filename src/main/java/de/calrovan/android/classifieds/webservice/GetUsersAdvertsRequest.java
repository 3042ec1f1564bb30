package de.calrovan.android.classifieds.webservice;

import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.model.Advert;
import de.calrovan.android.classifieds.utils.Assert;
import de.calrovan.android.classifieds.utils.cache.Cache;

import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GetUsersAdvertsRequest extends TypedCachingWebserviceRequest<GetUsersAdvertsResult> {

    private final GetUsersAdvertsRequestParams params;

    /**
     * This key holds only the userId. Requests that differ only in skipAdvertId therefore share
     * one cached result, and the skip is applied per request in modifyResultBeforeDelivery.
     */
    private final String cacheKey;

    public static final GetUsersAdvertsRequest createRequest(GetUsersAdvertsRequestParams params) {
        return new GetUsersAdvertsRequest(params, PulseFactory.getUsersAdvertsCache(), params.getCacheKey());
    }

    private GetUsersAdvertsRequest(GetUsersAdvertsRequestParams params, Cache<GetUsersAdvertsResult> cache, String cacheKey) {
        super(cache, "getUsersAdverts");
        this.cacheKey = cacheKey;
        this.params = params;
    }

    @Override
    protected List<NameValuePair> getRequestParams() {
        List<NameValuePair> params = super.getRequestParams();

        // userId
        params.add(new BasicNameValuePair("userId", Long.toString(this.params.getUserId())));

        // limit. plus one because we skip the advert with the skipAdvertId
        int limit = this.params.getLimit();
        // One extra advert is requested so that one can be dropped later and limit adverts still
        // remain. With limit 5, 6 are requested. A limit of 0 or less is sent unchanged.
        if (limit > 0) {
            limit += 1;
        }
        params.add(new BasicNameValuePair("limit", String.valueOf(limit)));

        return params;
    }

    @Override
    protected String getTypedCacheKey() {
        return this.cacheKey;
    }

    @Override
    protected GetUsersAdvertsResult parseWebserviceResultInternal(JSONObject json) throws JSONException {

        // adverts
        List<Advert> adverts;
        // isNull is also true when the key is missing. The result constructor turns a null list
        // into an empty one.
        if (json.isNull("adverts")) {
            adverts = null;
        } else {
            adverts = parser.parseAdvertsList(
                json.getJSONArray("adverts")
            );
        }

        // totalResultSize
        int totalResultSize = json.getInt("totalResultSize");

        // result
        GetUsersAdvertsResult result = new GetUsersAdvertsResult(
            adverts,
            totalResultSize
        );

        return result;
    }

    /**
     * Works on a copy, so removals never alter originalResult's list. When the server returned
     * limit + 1 adverts, either the skipped advert or the last one is dropped, leaving limit.
     */
    @Override
    protected GetUsersAdvertsResult modifyResultBeforeDelivery(GetUsersAdvertsResult originalResult) {

        /*
         * We skip the advert with the advertId of params.getSkipAdvertId() from
         * the list of other adverts of the user, so the currently shown advert
         * is not listed again in the list of other adverts.
         */

        GetUsersAdvertsResult result = originalResult.copyWithNewListInstance();
        String skipAdvertId = this.params.getSkipAdvertId();

        if (Assert.isEmpty(result.getAdverts())) {
            // nothing to skip
            return result;
        }

        if (!Assert.isEmpty(skipAdvertId)) {

            // remove the advert with the skip advert id
            boolean removedAdvert = false;
            Iterator<Advert> iterator = result.getAdverts().iterator();
            while (iterator.hasNext()) {
                Advert advert = iterator.next();
                if (skipAdvertId.equals(advert.getAdvertId())) {
                    iterator.remove();
                    removedAdvert = true;
                    // Only the first matching advert is removed.
                    break;
                }
            }

            /*
             * If we did not remove the advert from the list, this
             * means the list did not contain the advert to skip.
             * Thus we remove the last advert from the list so
             * we retrieve only the requested limit.
             *
             * Same procedure will be used if we do not want to skip
             * any advert.
             */
            if (!removedAdvert) {
                result = handleResultWhenNotSkippingAdvert(result);
            }

        } else {

            // remove last advert so we retrieve only the requested limit
            result = handleResultWhenNotSkippingAdvert(result);

        }

        return result;
    }

    /**
     * Drops only the last advert, and only when there are more than limit. With limit 5, 6 adverts
     * become 5, and 4 stay 4. totalAdvertsCount is never adjusted.
     */
    private GetUsersAdvertsResult handleResultWhenNotSkippingAdvert(GetUsersAdvertsResult result) {
        if (result.getAdverts().size() > this.params.getLimit()) {
            result.getAdverts().remove(result.getAdverts().size() - 1);
        }
        return result;
    }

}
