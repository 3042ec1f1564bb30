package de.calrovan.android.classifieds.model;

import de.calrovan.android.classifieds.utils.Assert;

import java.io.Serializable;

/**
 * Subject and body of an advert being created, used to suggest categories.
 */
public class SubjectAndBody implements Serializable {

	private static final long serialVersionUID = 7613405127873625210L;

	private final String subject;
	private final String body;

	public SubjectAndBody(final String subject, final String body) {
		this.subject = subject;
		this.body = body;
	}

	public String getSubject() {
		return subject;
	}

	public String getBody() {
		return body;
	}

	/**
	 * @return <code>true</code> if subject or body is null or empty
	 */
	public boolean isAnyEmpty() {
		return Assert.isAnyEmpty(subject, body);
	}

}
