/*
 * Submits a message to a mailbox thread through one request queue that every instance of this
 * class shares, rather than through the queue used by the plain constructor. It always sends the
 * thread id and message text. It also adds location fields when a location was given and an image
 * id when one is set. Caching is turned off, a no-retry policy built with 15000 is used, and the
 * response is parsed into nothing. The image id is only read while the parameters are built, so
 * setImageId has to be called before that happens.
 */
package de.calrovan.android.classifieds.webservice;

import de.calrovan.android.classifieds.model.Location;
import de.calrovan.android.classifieds.utils.Assert;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * A MarktWebserviceRequest to submit a mailbox message.
 * 
 */
public class MailboxSubmitMessageRequest extends MarktWebserviceRequest<Void> {

    private static final String TAG = "SubmitMessageRequest";

    private static volatile MarktRequestQueue _OUTGOING_MESSAGE_REQUEST_QUEUE = null;

    /**
     * Creates the shared queue lazily with double-checked locking. The volatile field lets later
     * calls return without taking the lock. The second check inside the lock stops two threads
     * that both saw null from each creating and starting a queue.
     */
    private static final MarktRequestQueue getOutgoingMessageRequestQueue() {
        if (_OUTGOING_MESSAGE_REQUEST_QUEUE != null) {
            return _OUTGOING_MESSAGE_REQUEST_QUEUE;
        }
        synchronized (MailboxSubmitMessageRequest.class) {
            if (_OUTGOING_MESSAGE_REQUEST_QUEUE != null) {
                return _OUTGOING_MESSAGE_REQUEST_QUEUE;
            }
            _OUTGOING_MESSAGE_REQUEST_QUEUE = MarktVolley.newRequestQueue();

        }
        return _OUTGOING_MESSAGE_REQUEST_QUEUE;
    }

    private long threadId;
    private String message;
    private Location location;
    private String imageId;

    public MailboxSubmitMessageRequest(long threadId, String message, Location location) {
        // The queue is fetched while the superclass is constructed, so the first message built in
        // the process triggers creation of the shared queue.
        super("submitMailboxMessage", getOutgoingMessageRequestQueue());
        setShouldCache(false);
        setRetryPolicy(new NoRetryPolicy(15000));
        this.threadId = threadId;
        this.message = message;
        this.location = location;
    }

    public long getThreadId() {
        return threadId;
    }

    public String getMessage() {
        return message;
    }

    public Location getLocation() {
        return location;
    }

    public final String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    @Override
    protected List<NameValuePair> getRequestParams() {
        List<NameValuePair> params = super.getRequestParams();
        params.add(new BasicNameValuePair("threadId", String.valueOf(getThreadId())));
        params.add(new BasicNameValuePair("message", getMessage()));

        // All four location parameters are added together, and only when a location was passed in;
        // the name, the address and the coordinates are each read from that location.
        if (getLocation() != null) {
            params.add(new BasicNameValuePair("locationName", getLocation().getName()));
            params.add(new BasicNameValuePair("locationAddress", getLocation().getAddress()));
            params.add(new BasicNameValuePair("locationLat", String.valueOf(getLocation().getCoordinates().getLatitude())));
            params.add(new BasicNameValuePair("locationLong", String.valueOf(getLocation().getCoordinates()
                    .getLongitude())));
        }
        // The imageUUID parameter is added only when Assert.isNotEmpty accepts the current image
        // id.
        if (Assert.isNotEmpty(getImageId())) {
            params.add(new BasicNameValuePair("imageUUID", getImageId()));
        }
        return params;
    }

    @Override
    protected Void parseWebserviceResult(JSONObject result) throws JSONException {
        return null;
    }
}
