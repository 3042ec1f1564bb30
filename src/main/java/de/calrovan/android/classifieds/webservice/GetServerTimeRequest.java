package de.calrovan.android.classifieds.webservice;

import android.os.Looper;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MarktRequest for webservice method getServerTime
 */
public class GetServerTimeRequest extends MarktWebserviceRequest<Long> {

    public GetServerTimeRequest() {
        super("getServerTime");
    }

    /**
     * Does not call super.getRequestParams, so nothing the base class adds is sent. The returned
     * list is immutable, so overrides must not add to it.
     */
    @Override
    protected List<NameValuePair> getRequestParams() {
        // no request params for this request
        return Collections.emptyList();
    }

    /**
     * getLong throws JSONException when serverTime is missing.
     */
    @Override
    protected Long parseWebserviceResult(JSONObject json) throws JSONException {

        // parse result
        long serverTime = json.getLong("serverTime");

        return serverTime;
    }

    @Override
    protected void submitInternal() {

        /*
         * Perform this request directly on the network of the request queue
         * instead of adding it to the queue
         */

        boolean mainThread = Looper.getMainLooper().getThread() == Thread.currentThread();

        if (mainThread) {
            super.submitInternal();
            return;
        }


        // perform the request synchronously and deliver the result
        try {
            // Network.performRequest blocks the calling thread until the network answers or
            // throws.
            NetworkResponse networkResponse = requestQueue.getNetwork().performRequest(this);
            Response<Long> response = parseNetworkResponse(networkResponse);
            if (response.error != null) {
                deliverError(response.error);
                return;
            }
            deliverResponse(response.result);
        } catch (VolleyError volleyError) {
            // Network failures are passed to deliverError.
            deliverError(volleyError);
        }

    }

}
