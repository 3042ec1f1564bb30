/*
 * Serializable summary of a user with a profile name, an online flag and a profile image, all set
 * once in the constructor and exposed through getters only.
 */
package de.calrovan.android.classifieds.model;

import java.io.Serializable;

/**
 * Data object holding an user's publicly available information.
 * 
 */
public class UserData implements Serializable {

	/**
	 * Fixed serialization version: changing it breaks deserializing instances written under the
	 * old value.
	 */
	private static final long serialVersionUID = 8367267680594697676L;
	
	private final String profileName;
	private final boolean isOnline;
	private IMarktImage profileImage;
	
	public UserData(final String profileName, final boolean isOnline, final IMarktImage profileImage) {
		this.profileName = profileName;
		this.isOnline = isOnline;
		this.profileImage = profileImage;
	}

	public String getProfileName() {
		return profileName;
	}

	public boolean isOnline() {
		return isOnline;
	}

	public IMarktImage getProfileImage() {
		return profileImage;
	}

	
}
