package de.calrovan.android.classifieds.model;

/**
 * Object class for data which is exchanged with server calls as a piggyback.
 */
public class PiggybackData {

	/**
	 * Rating request object.
	 */
	public static class RatingRequest {

		/**
		 * create() hands out only these two shared instances. They are the only instances built,
		 * since the constructor is private.
		 */
		public static RatingRequest REQUEST_RATING = new RatingRequest(true);

		public static RatingRequest DONT_REQUEST_RATING = new RatingRequest(false);

		/**
		 * Whether a rating should be requested.
		 */
		private final boolean requestRating;

		private RatingRequest(final boolean requestRating) {
			this.requestRating = requestRating;
		}

		public boolean isRequestRating() {
			return requestRating;
		}

		/**
		 * Returns the matching rating request constant.
		 *
		 * @param requestRating whether a rating should be requested
		 */
		public static RatingRequest create(final boolean requestRating) {
			// Callers get the same object for the same flag, never a new instance.
			return requestRating ? REQUEST_RATING : DONT_REQUEST_RATING;
		}

	}

	/**
	 * Each field stays null until set. A null ratingRequest carries no rating information and is
	 * distinct from DONT_REQUEST_RATING.
	 */
	private RatingRequest ratingRequest;

	private MailboxState mailboxState;

	private LoggedInUser loggedInUser;

	/**
	 * Constructs a new object instance.
	 */
	public PiggybackData() {
	}

	/**
	 * @return the rating request object or <code>null</code> (default)
	 */
	public RatingRequest getRatingRequest() {
		return ratingRequest;
	}

	/**
	 * Sets the rating request object.
	 *
	 * @param pRatingRequest the rating request object
	 */
	public void setRatingRequest(final RatingRequest pRatingRequest) {
		ratingRequest = pRatingRequest;
	}

	/**
	 * @return the mailbox state information
	 */
	public MailboxState getMailboxState() {
		return mailboxState;
	}

	/**
	 * Sets the mailbox state information.
	 *
	 * @param pMailboxState the mailbox state representation
	 */
	public void setMailboxState(final MailboxState pMailboxState) {
		mailboxState = pMailboxState;
	}

	/**
	 * @return the authenticated user or <code>null</code>
	 */
	public final LoggedInUser getLoggedInUser() {
		return loggedInUser;
	}

	/**
	 * Sets the currently logged in user.
	 *
	 * @param pLoggedInUser user objects which is logged in
	 */
	public final void setLoggedInUser(final LoggedInUser pLoggedInUser) {
		loggedInUser = pLoggedInUser;
	}

}
