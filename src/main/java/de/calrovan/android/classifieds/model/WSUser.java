/*
 * Immutable user snapshot that combines a regular profile, a commercial profile, online state, a
 * membership start date and verification flags. The two nested classes are small immutable holders
 * used for the profiles and the badge. The constructor checks nothing, so any object field may be
 * null.
 */
package de.calrovan.android.classifieds.model;

import java.util.Date;

public class WSUser {

	/**
	 * Name and image pair, used for both the profile and the commercialProfile fields.
	 */
	public static class UserProfile {
		private final String name;
		private final IMarktImage image;

		public UserProfile(String name, IMarktImage image) {
			this.name = name;
			this.image = image;
		}

		public final String getName() {
			return name;
		}

		public final IMarktImage getImage() {
			return image;
		}


	}

	/**
	 * Holds two independent flags, so a user can have both verifications, either one or neither.
	 */
	public static class VerificationBadge {
		private final boolean hasPrivateVerification;
		private final boolean hasCommercialVerification;

		public VerificationBadge(boolean hasPrivateVerification, boolean hasCommercialVerification) {
			this.hasPrivateVerification = hasPrivateVerification;
			this.hasCommercialVerification = hasCommercialVerification;
		}

		public final boolean hasPrivateVerification() {
			return hasPrivateVerification;
		}

		public final boolean hasCommercialVerification() {
			return hasCommercialVerification;
		}


	}


	private final UserProfile profile;
	private final UserProfile commercialProfile;
	private final boolean isOnline;
	/**
	 * The Date is shared, not copied, so mutating the value returned by getMemberSince also
	 * changes this user.
	 */
	private final Date memberSince;
	private final VerificationBadge verificationBadge;

	public WSUser(UserProfile profile, UserProfile commercialProfile, boolean isOnline, final Date memberSince, final VerificationBadge verificationBadge) {
		this.profile = profile;
		this.commercialProfile = commercialProfile;
		this.isOnline = isOnline;
		this.memberSince = memberSince;
		this.verificationBadge = verificationBadge;
	}

	public final UserProfile getProfile() {
		return profile;
	}

	public final UserProfile getCommercialProfile() {
		return commercialProfile;
	}

	public final boolean isOnline() {
		return isOnline;
	}

	public final Date getMemberSince() {
		return memberSince;
	}

	public final VerificationBadge getVerificationBadge() {
		return verificationBadge;
	}
}
