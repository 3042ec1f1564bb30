/*
 * Reports a Throwable to the reportException webservice method. The shared parser serializes the
 * exception into one parameter, which is sent alongside the auth and metadata params, and caching
 * is turned off. submit() sends the request with a handler that discards every outcome. A failure
 * while adding metadata is only logged, while any other failure in building params becomes an
 * IllegalStateException.
 */
package de.calrovan.android.classifieds.webservice;

import android.util.Log;

import de.calrovan.android.classifieds.model.WebserviceFault;
import de.calrovan.android.classifieds.utils.MetadataUtils;
import de.calrovan.android.classifieds.utils.Retryable;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls the reportException webservice method
 */
public class ReportExceptionRequest extends MarktWebserviceRequest<Void> {

    /**
     * Log tag
     */
    private static final String TAG = "ReportExceptionRequest";

    private final Throwable exception;

    /**
     * Constructs a new ReportExceptionRequest
     *
     * @param exception the exception to report
     */
    public ReportExceptionRequest(Throwable exception) {
        super("reportException");

        this.exception = exception;
        // Keeps Volley from storing this request's response in its cache or answering it from
        // there.
        setShouldCache(false);
    }

    @Override
    protected List<NameValuePair> getRequestParams() {
        List<NameValuePair> params;
        try {
            params = super.getRequestParams();
            params.add(new BasicNameValuePair("exception", parser.serializeExceptions(exception).toString()));
            // Metadata is optional, so its failure is logged and the report is still sent without
            // it.
            try {
                MetadataUtils.addMetadataParams(params);
            } catch (Exception e) {
                Log.w(TAG, "Unable to add metadata to request: " + e.getMessage(), e);
            }

        } catch (Exception e) {
            throw new IllegalStateException("Unable to serialize exception params");
        }
        return params;
    }

    @Override
    protected Void parseWebserviceResult(JSONObject jsonResult) throws JSONException {
        return null; // intentionally left blank
    }

    /**
     * Submits report exception request
     */
    public void submit() {
        // Exceptions thrown by submit itself are swallowed, so reporting an exception never throws
        // back to the caller.
        try {
            submit(new SilentRequestResultHandler());
        } catch (Exception ignored) {
            // ignored intentionally
        }
    }

    /**
     * Every callback is empty: results, faults and exceptions are all dropped, and the passed
     * retryable is never retried.
     */
    private final class SilentRequestResultHandler implements RequestResultHandler<Void> {

        @Override
        public void handleResult(Void result) {
            // ignored intentionally
        }

        @Override
        public void handleException(Exception exception, Retryable retryable) {
            // ignored intentionally
        }

        @Override
        public void handleError(WebserviceFault fault) {
            // ignored intentionally
        }
    }

}
