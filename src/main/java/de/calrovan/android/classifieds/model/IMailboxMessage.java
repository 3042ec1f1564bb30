/*
 * Read access to a mailbox message's id, location, text and images.
 */
package de.calrovan.android.classifieds.model;

import java.util.List;

public interface IMailboxMessage {

	long getMessageId();

	Location getLocation();

	String getText();

	List<IMarktImage> getImages();

}
