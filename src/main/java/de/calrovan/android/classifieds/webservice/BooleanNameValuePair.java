package de.calrovan.android.classifieds.webservice;

import org.apache.http.message.BasicNameValuePair;

/**
 * Request parameter with a boolean value, sent as "true" or "false".
 */
public class BooleanNameValuePair extends BasicNameValuePair {

	private static final long serialVersionUID = 2871530391487318946L;

	public BooleanNameValuePair(final String name, final boolean value) {
		super(name, String.valueOf(value));
	}
}
