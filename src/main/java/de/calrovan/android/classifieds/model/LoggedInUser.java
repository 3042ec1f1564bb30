package de.calrovan.android.classifieds.model;

/**
 * Data of the logged in user as sent along with webservice responses. Unlike
 * {@link ValidatedLogin}, the login image is an image with formats, not a URL.
 */
public class LoggedInUser {

	private long userId;
	private boolean commercial;
	private String loginName;
	private RemoteMarktImage loginImage;
	private String firstName;
	private String lastName;
	private String phone;

	public long getUserId() {
		return userId;
	}

	public void setUserId(final long userId) {
		this.userId = userId;
	}

	public boolean isCommercial() {
		return commercial;
	}

	public void setCommercial(final boolean commercial) {
		this.commercial = commercial;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(final String loginName) {
		this.loginName = loginName;
	}

	public RemoteMarktImage getLoginImage() {
		return loginImage;
	}

	public void setLoginImage(final RemoteMarktImage loginImage) {
		this.loginImage = loginImage;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(final String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(final String lastName) {
		this.lastName = lastName;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(final String phone) {
		this.phone = phone;
	}

}
