package de.calrovan.android.classifieds.webservice;

import android.content.Context;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.model.PiggybackData;
import de.calrovan.android.classifieds.model.WebserviceFault;
import de.calrovan.android.classifieds.persistence.User;
import de.calrovan.android.classifieds.utils.Assert;
import de.calrovan.android.classifieds.webservice.OnLoadingStateChangeListener.LoadingState;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extension of the volley {@link Request} class which handles the MARKT specific webservice protocol
 * 
 */
public abstract class MarktWebserviceRequest<T> extends Request<T> implements MarktRequest<T> {

	/**
	 * Charset for both the form-encoded request body and the Basic auth credential bytes.
	 */
	private static final String ENCODING = "UTF-8";

	/**
	 * Created once at class load and shared by every request built without an explicit queue.
	 */
	private static final MarktRequestQueue DEFAULT_REQUEST_QUEUE = MarktVolley.newRequestQueue();

	private static final UsernamePasswordCredentials BASIC_HTTP_AUTH;

	/** Provides the rest uri, client id and secret */
	private static final RestClientManager restClientManager = PulseFactory.getRestClientManager();

	static {
		// Application.getContext() must already be available when this class is first loaded. When
		// the username resource is empty, BASIC_HTTP_AUTH stays null and getHeaders adds no
		// Authorization header.
		Context context = Application.getContext();
		String restHttpUsername = context.getString(R.string.REST_HTTP_AUTH_USERNAME);
		if (Assert.isNotEmpty(restHttpUsername)) {
			String restHttpPassword = context.getString(R.string.REST_HTTP_AUTH_PASSWORD);
			BASIC_HTTP_AUTH = new UsernamePasswordCredentials(restHttpUsername, restHttpPassword);
		} else {
			BASIC_HTTP_AUTH = null;
		}
	}

	/**
	 * The method name is appended as-is with no separator, so the REST URI must already end in
	 * whatever the method names expect.
	 */
	private static final String buildUrl(String webserviceMethod) {
		StringBuilder url = new StringBuilder(restClientManager.getRestUri());
		url.append(webserviceMethod);

		return url.toString();
	}

	/** Parser for webservice result DTOs */
	protected final Parser parser = PulseFactory.getParser();

	/** Handler for piggybacked data */
	protected final PiggybackDataHandler piggybackDataHandler = PulseFactory.getPiggybackDataHandler();

	/** The request queue to add the requests to */
	protected final MarktRequestQueue requestQueue;

	/** The optional request result handler */
	private RequestResultHandler<T> resultHandler;

	/** The optional loading state change listeners */
	private OnLoadingStateChangeListener[] loadingStateListeners;

	private HttpEntity cachedRequestEntity;

	/**
	 * Constructs a new MarktWebserviceRequest which is added to the given requestQueue on submit.
	 * 
	 * @param webserviceMethod the name of the webservice method to call
	 * @param requestQueue the {@link MarktRequestQueue}
	 * @see MarktVolley#newRequestQueue()
	 */
	public MarktWebserviceRequest(String webserviceMethod, MarktRequestQueue requestQueue) {
		// Every webservice call is a POST. No error listener is passed because errors are routed
		// through deliverError below.
		super(Method.POST, buildUrl(webserviceMethod), null);
		this.requestQueue = requestQueue;
	}

	/**
	 * Constructs a new MarktWebserviceRequest using the default queue
	 * 
	 * @param webserviceMethod the name of the webservice method to call
	 * @see #MarktWebserviceRequest(String, MarktRequestQueue)
	 */
	public MarktWebserviceRequest(String webserviceMethod) {
		this(webserviceMethod, DEFAULT_REQUEST_QUEUE);
	}

	/**
	 * @see #getRequestParams()
	 */
	@Override
	protected final Map<String, String> getParams() throws AuthFailureError {
		// Final and null so subclasses cannot bypass the entity path. Parameters come from
		// getRequestParams via getRequestEntity.
		return null;
	}

	/**
	 * @see #getRequestEntity()
	 */
	@Override
	public final String getBodyContentType() {
		// Uses the same cached entity as getBody, so the content type always matches the body that
		// is sent.
		HttpEntity entity = getRequestEntityInternal();

		return entity == null ? super.getBodyContentType() : entity.getContentType().getValue();
	}

	/**
	 * @see #getRequestEntity()
	 */
	@Override
	public final byte[] getBody() throws AuthFailureError {
		HttpEntity entity = getRequestEntityInternal();

		if (entity == null) {
			return super.getBody();
		}

		// The buffer is pre-sized from the entity's declared content length.
		ByteArrayOutputStream bos = new ByteArrayOutputStream((int) entity.getContentLength());
		try {
			entity.writeTo(bos);

			return bos.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException("Error while writing into byte-array stream: " + e.getMessage(), e);
		}
	}

	/**
	 * Builds a fresh map on every call, so callers may modify it. It is empty unless Basic auth
	 * credentials are configured.
	 */
	@Override
	public final Map<String, String> getHeaders() throws AuthFailureError {
		Map<String, String> headers = new HashMap<String, String>();

		if (BASIC_HTTP_AUTH == null) {
			return headers;
		}

		try {
			// NO_WRAP keeps the Base64 text on one line. A trailing line break would end up inside
			// the header value.
			String encodedCredentials = Base64.encodeToString(
					(BASIC_HTTP_AUTH.getUserName() + ":" + BASIC_HTTP_AUTH.getPassword()).getBytes(ENCODING),
					Base64.NO_WRAP);
			String header = "Basic " + encodedCredentials;
			headers.put("Authorization", header);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(ENCODING + " not supported???");
		}

		return headers;
	}

	/**
	 * Returns the request params for the webservice call
	 * 
	 * @return the List of key value pairs representing the request params
	 */
	protected List<NameValuePair> getRequestParams() {
		// Order here is form order. The client auth params always come first, and subclasses
		// append after calling super.
		List<NameValuePair> params = new LinkedList<NameValuePair>();

		params.add(new BasicNameValuePair("authId", restClientManager.getRestClientId()));

		// The same timestamp string is hashed into authToken and sent as authTimestamp. Reading it
		// twice could give a pair that does not match.
		String timestamp = ServerTimeHelper.getTimestamp();

		params.add(new BasicNameValuePair("authToken", getToken(timestamp)));
		params.add(new BasicNameValuePair("authTimestamp", timestamp));

		// The returned user id is not needed here.
		addUserAuthRequestParams(params);

		return params;
	}

	/**
	 * Adds the user authentication (if there is a user logged in) to the given request parameter list
	 * 
	 * @param params the non-null request parameter list to add the user authentication params to
	 * @return the authenticated UserId or null if there is no user logged in
	 */
	protected Long addUserAuthRequestParams(List<NameValuePair> params) {
		// Nothing is added for a user who is not logged in. If both the password and Facebook
		// flags are true, both sets of params are sent.
		User user = PulseFactory.getUserManager().getUser();
		if (!user.isLoggedIn()) {
			return null;
		}

		if (user.isLoggedInViaPassword()) {
			params.add(new BasicNameValuePair("authUserEmail", user.getEmail()));
			params.add(new BasicNameValuePair("authUserPassword", user.getPassword()));
		}

		if (user.isLoggedInViaFacebook()) {
			params.add(new BasicNameValuePair("authUserFacebookEmail", user.getFacebookEmail()));
			params.add(new BasicNameValuePair("authUserFacebookAccessToken", user.getFacebookAccessToken()));
			// The expiration is sent as epoch milliseconds in decimal text.
			params.add(new BasicNameValuePair("authUserFacebookTokenExpiration", Long.toString(user
					.getFacebookTokenExpiration()
					.getTime())));
		}

		return user.getLoginUserId();
	}

	/**
	 * Returns null for an empty parameter list, which makes getBody and getBodyContentType fall
	 * back to the base Request behaviour.
	 */
	protected HttpEntity getRequestEntity() {
		List<NameValuePair> params = getRequestParams();
		try {
			return Assert.isEmpty(params) ? null : new UrlEncodedFormEntity(params, ENCODING);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Built at most once per submission, because each getRequestParams call takes a new timestamp
	 * and token. A null entity is not cached and is rebuilt on every call.
	 */
	private final HttpEntity getRequestEntityInternal() {
		HttpEntity entity;
		if (cachedRequestEntity != null) {
			entity = cachedRequestEntity;
		} else {
			cachedRequestEntity = entity = getRequestEntity();
		}

		return entity;
	}

	/**
	 * Parses the main webservice result JSON node into an object
	 * 
	 * @param jsonResult the JSON object of the root 'result' node {@code {"id":1}}
	 * @return the parsed object
	 * @throws JSONException in case of a json mapping error
	 */
	protected abstract T parseWebserviceResult(JSONObject jsonResult) throws JSONException;

	/**
	 * ERROR reaches the listeners even when there is no result handler. A WebserviceFault from
	 * parseNetworkResponse goes to handleError. Connection and server errors are passed whole.
	 * Anything else is unwrapped to its cause when one exists.
	 */
	@Override
	public void deliverError(VolleyError error) {
		dispatchLoadingStateChangedEvent(LoadingState.ERROR);

		if (resultHandler == null) {
			// there is no result listener, so lets abort here
			return;
		}

		Throwable cause = error.getCause();
		if (cause instanceof WebserviceFault) {
			resultHandler.handleError((WebserviceFault) cause);
		} else if (error instanceof NoConnectionError || error instanceof ServerError) {
			resultHandler.handleException(error, this);
		} else if (cause instanceof Exception) {
			resultHandler.handleException((Exception) cause, this);
		} else {
			resultHandler.handleException(error, this);
		}
	}

	@Override
	protected void deliverResponse(T response) {
		dispatchLoadingStateChangedEvent(LoadingState.SUCCESS);

		if (resultHandler == null) {
			// there is no result listener, so lets abort here
			return;
		}

		resultHandler.handleResult(response);
	}

	/**
	 * The root JSON may hold piggybackData, fault and result. Piggyback data is handled first,
	 * even when a fault follows. A fault becomes an error response, and result is parsed by the
	 * subclass.
	 */
	@Override
	protected final Response<T> parseNetworkResponse(NetworkResponse networkResponse) {
		try {
			String resultString = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers));
			try {
				JSONObject rootResult = new JSONObject(resultString);

				if (!rootResult.isNull("piggybackData")) {
					// the webservice returned some piggyback data
					PiggybackData piggybackData = parser.parsePiggybackData(rootResult.getJSONObject("piggybackData"));

					// handle them here in order to have them inside the currently running request task
					piggybackDataHandler.handle(piggybackData);
				}

				// volley will call the onError state in case of an error response...
				if (!rootResult.isNull("fault")) {
					WebserviceFault webserviceFault = parser.parseFault(rootResult.getJSONObject("fault"));
					return Response.error(new VolleyError(webserviceFault));
				}

				if (!rootResult.isNull("result")) {
					T response = parseWebserviceResult(rootResult.getJSONObject("result"));
					return Response.success(response, HttpHeaderParser.parseCacheHeaders(networkResponse));
				}
				// With neither fault nor result, the request still succeeds and the handler
				// receives null.
				return Response.success(null, HttpHeaderParser.parseCacheHeaders(networkResponse));

			} catch (JSONException e) {
				// A malformed body becomes an unchecked exception that carries the full response
				// text.
				throw new IllegalStateException("Illegal server response. Cause: " + e.getMessage() + ". Response: "
						+ resultString, e);
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException("Encoding not supported: " + HttpHeaderParser.parseCharset(networkResponse.headers), e);
		}
	}

	@Override
	public final void submit(RequestResultHandler<T> resultHandler) {
		submit(resultHandler, (OnLoadingStateChangeListener[]) null);
	}

	@Override
	public final Future<T> submitAndGet() {
		// The future is completed through the result-handler callbacks. No loading listeners are
		// attached.
		RequestResultFuture<T> futureResultHandler = new RequestResultFuture<T>();
		submit(futureResultHandler, (OnLoadingStateChangeListener[]) null);

		return futureResultHandler;
	}

	@Override
	public final void submit(RequestResultHandler<T> resultHandler,
			OnLoadingStateChangeListener... loadingStateListeners) {
		// Handler and listeners are kept on the request so retry can resubmit with the same ones.
		this.resultHandler = resultHandler;
		this.loadingStateListeners = loadingStateListeners;

		// LOADING is always dispatched before the request is queued, so listeners see it before
		// SUCCESS or ERROR.
		dispatchLoadingStateChangedEvent(LoadingState.LOADING);
		PulseFactory.getTrackerManager().dispatchLocalHits();

		submitInternal();
	}

	@Override
	public final void retry() {
		// invalidate the cached request entity
		cachedRequestEntity = null;
		// With the cache cleared, the resubmitted body gets a new timestamp and token instead of
		// the old ones.
		submit(resultHandler, loadingStateListeners);
	}

	/**
	 * Subclasses can override this to change how the request is enqueued.
	 */
	protected void submitInternal() {
		requestQueue.add(this);
	}

	/**
	 * Update all loading state listeners
	 * 
	 * @param loadingState
	 */
	private final void dispatchLoadingStateChangedEvent(LoadingState loadingState) {
		// A null array (from submit without listeners) and null elements are skipped.
		if (loadingStateListeners == null)
			return;

		for (OnLoadingStateChangeListener loadingStateChangeListener : loadingStateListeners) {
			if (loadingStateChangeListener == null)
				continue;

			loadingStateChangeListener.onLoadingStateChanged(loadingState);
		}
	}

	/**
	 * Generates the token.
	 * 
	 * @param timestamp the timestamp to hash
	 * @return The token.
	 */
	private static final String getToken(String timestamp) {
		MessageDigest messageDigest;
		Formatter formatter;

		try {
			// The token is the lowercase hex SHA-1 of the secret followed by the timestamp. The 20
			// digest bytes give 40 characters: byte 10 becomes "0a" and byte -1 becomes "ff".
			messageDigest = MessageDigest.getInstance("SHA1");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("SHA1 not available");
		}

		byte[] result = messageDigest.digest((restClientManager.getRestSecret() + timestamp).getBytes());
		formatter = new Formatter();

		try {
			for (byte b : result) {
				formatter.format("%02x", b);
			}

			return formatter.toString();
		} finally {
			try {
				// A failure while closing is ignored so it cannot replace the token being
				// returned.
				formatter.close();
			} catch (Exception e) {
			}
		}
	}
}
