package de.calrovan.android.classifieds.webservice;

import de.calrovan.android.classifieds.interstitial.RatingRequestManager;
import de.calrovan.android.classifieds.mailbox.MailboxManager;
import de.calrovan.android.classifieds.model.LoggedInUser;
import de.calrovan.android.classifieds.model.MailboxState;
import de.calrovan.android.classifieds.model.PiggybackData;
import de.calrovan.android.classifieds.model.PiggybackData.RatingRequest;
import de.calrovan.android.classifieds.persistence.UserManager;

/**
 * Handler for webservice piggyback data
 * 
 */
public class PiggybackDataHandler {

	/**
	 * Collaborators are injected, so each kind of piggyback data goes to its own manager.
	 */
	private final UserManager userManager;

	private final RatingRequestManager ratingRequestManager;

	private final MailboxManager mailboxManager;

	/**
	 * Creates a new {@link PiggybackDataHandler}
	 * 
	 * @param userManager the {@link UserManager}
	 * @param ratingRequestManager the {@link RatingRequestManager}
	 * @param mailboxManager the {@link MailboxManager}
	 */
	public PiggybackDataHandler(UserManager userManager, RatingRequestManager ratingRequestManager,
			MailboxManager mailboxManager) {
		this.userManager = userManager;
		this.ratingRequestManager = ratingRequestManager;
		this.mailboxManager = mailboxManager;
	}

	/**
	 * Handle the given {@link PiggybackData}
	 * 
	 * @param piggybackData the piggyback data
	 */
	public void handle(PiggybackData piggybackData) {
		// Every part is optional, and null parts are skipped. This runs during response parsing,
		// before any fault or result is handled, in the order rating, mailbox, user.
		RatingRequest ratingRequest = piggybackData.getRatingRequest();
		if (ratingRequest != null) {
			ratingRequestManager.handleRatingRequest(ratingRequest);
		}

		MailboxState mailboxState = piggybackData.getMailboxState();
		if (mailboxState != null) {
			mailboxManager.handleMailboxState(mailboxState);
		}

		LoggedInUser loggedInUser = piggybackData.getLoggedInUser();
		if (loggedInUser != null) {
			userManager.updateLoggedInUserData(loggedInUser);
		}
	}

}
