package de.calrovan.android.classifieds.webservice;

import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.model.StartPageConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Webservice for retrieving the current
 * {@link StartPageConfiguration}
 * and caching it for
 * {@link GetStartPageConfigurationRequest#HARDCODED_CACHE_LIFETIME_MILLIS}.
 */
public class GetStartPageConfigurationRequest extends TypedCachingWebserviceRequest<StartPageConfiguration> {

    /**
     * Cache lifetime for the {@link GetStartPageConfigurationRequest}
     * results (3 hours).
     */
    private static final long HARDCODED_CACHE_LIFETIME_MILLIS = 3 * 60 * 60 * 1000;

    /**
     * Results are stored for 3 * 60 * 60 * 1000 = 10,800,000 ms. The product fits in an int, so it
     * does not overflow before widening to long.
     */
    public GetStartPageConfigurationRequest() {
        super(PulseFactory.getStartPageConfigurationStore(), "getStartPageConfiguration", HARDCODED_CACHE_LIFETIME_MILLIS);
    }

    @Override
    protected String getTypedCacheKey() {
        // arbitrary key, only one possible value
        return "startPageConfiguration";
    }

    @Override
    protected StartPageConfiguration parseWebserviceResultInternal(JSONObject json) throws JSONException {
        return parser.parseStartPageConfiguration(json);
    }

}
