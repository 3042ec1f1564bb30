/*
 * A serializable summary of an advert shown in a mailbox: a fixed id, active flag and owner, plus
 * a subject and image that can be changed.
 */
package de.calrovan.android.classifieds.model;

import java.io.Serializable;

public class MailboxAdvert implements Serializable {

	private static final long serialVersionUID = -314571958942151735L;

	private final String advertId;
	private final boolean isActive;
	/**
	 * A boxed Long, so the owner may be null.
	 */
	private final Long ownerId;
	private String subject;
	private IMarktImage image;

	public MailboxAdvert(String advertId, boolean isActive, Long ownerId) {
		this.advertId = advertId;
		this.isActive = isActive;
		this.ownerId = ownerId;
	}

	public MailboxAdvert(Advert advert, boolean isActive) {
		// Copies the id, owner and subject from the full Advert. Only the first image is taken,
		// and only when getImageCount is positive; otherwise the image stays null.
		this(advert.getAdvertId(), isActive, advert.getOwnerId());
        this.setSubject(advert.getSubject());
        if (advert.getImageCount() > 0) {
            this.setImage(advert.getImages().get(0));
        }
	}

	public final String getAdvertId() {
		return advertId;
	}

	public final boolean isActive() {
		return isActive;
	}

	public Long getOwnerId() {
		return ownerId;
	}

	public final String getSubject() {
		return subject;
	}

	public final void setSubject(String subject) {
		this.subject = subject;
	}

	public final IMarktImage getImage() {
		return image;
	}

	public final void setImage(IMarktImage image) {
		this.image = image;
	}
}
