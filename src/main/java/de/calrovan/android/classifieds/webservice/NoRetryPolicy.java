package de.calrovan.android.classifieds.webservice;

import com.android.volley.DefaultRetryPolicy;

/**
 * Retry policy for requests that must not be sent twice: a single try with the given timeout.
 */
public class NoRetryPolicy extends DefaultRetryPolicy {

	public NoRetryPolicy(final int timeoutMs) {
		super(timeoutMs, 0, 0f);
	}
}
