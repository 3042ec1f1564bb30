/*
 * Immutable holder for a view count, user data and a best offer in cents; the two numbers are
 * Integer rather than int, so each may be null.
 */
package de.calrovan.android.classifieds.model;

public class SecondaryAdvertDataResult {

	private final Integer viewCount;
	private final UserData userData;
	private final Integer bestOfferCents;

	public SecondaryAdvertDataResult(Integer viewCount, UserData userData, Integer bestOfferCents) {
		this.viewCount = viewCount;
		this.userData = userData;
		this.bestOfferCents = bestOfferCents;
	}

	public Integer getViewCount() {
		return viewCount;
	}

	public UserData getUserData() {
		return userData;
	}

	public Integer getBestOfferCents() {
		return bestOfferCents;
	}
}
