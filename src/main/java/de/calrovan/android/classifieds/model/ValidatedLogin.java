/*
 * Holds the result of a validated login. The user id and email are fixed at construction, and
 * every other field starts as false or null until set. Most setters return this so calls can be
 * chained, e.g. new ValidatedLogin(id, email).setCommercial(true).setLoginName(name). setPassword,
 * setFacebookEmail and setFacebookAccessToken return void, so they end a chain. Most getters, plus
 * setLoginName, setLoginImage and setPhone, are final, so subclasses cannot override them.
 */
package de.calrovan.android.classifieds.model;

import java.util.Date;

/**
 * POJO holding the login state and some user info
 */
public class ValidatedLogin {
	
	/**
	 * Only these two fields are final; every other field can change after construction through its
	 * setter.
	 */
	private final long userId;
	private final String email;
	private boolean isCommercial;
	private String password;
	private String facebookEmail;
	private String facebookAccessToken;
	private String loginName;
	private String loginImage;
	private String firstName;
	private String lastName;
	private String phone;
	/**
	 * The Date is stored and returned by reference, so a caller that mutates it also changes the
	 * expiration held here.
	 */
	private Date facebookTokenExpiration;
	private boolean firstTimeFacebookLogin;
	private String prefillProfileName;
	
	
	public ValidatedLogin(final long userId, final String email) {
		this.userId = userId;
		this.email = email;
	}
	
	public final long getUserId() {
		return userId;
	}
	
	public final String getEmail() {
		return email;
	}
	
	public final boolean isCommercial() {
		return isCommercial;
	}
	
	public ValidatedLogin setCommercial(final boolean isCommercial) {
		this.isCommercial = isCommercial;
		return this;
	}

	public final String getPassword() {
		return password;
	}

	/**
	 * Returns void, unlike most setters here, so it cannot be placed in the middle of a chained
	 * call.
	 */
	public void setPassword(final String password) {
		this.password = password;
	}

	public final String getFacebookEmail() {
		return facebookEmail;
	}

	public void setFacebookEmail(final String facebookEmail) {
		this.facebookEmail = facebookEmail;
	}

	public final String getFacebookAccessToken() {
		return facebookAccessToken;
	}

	public void setFacebookAccessToken(final String facebookAccessToken) {
		this.facebookAccessToken = facebookAccessToken;
	}

	public final String getLoginName() {
		return loginName;
	}

	public final ValidatedLogin setLoginName(final String loginName) {
		this.loginName = loginName;
		return this;
	}

	public final String getLoginImage() {
		return loginImage;
	}

	public final ValidatedLogin setLoginImage(final String loginImage) {
		this.loginImage = loginImage;
		return this;
	}

	public final String getFirstName() {
		return firstName;
	}

	public ValidatedLogin setFirstName(final String firstName) {
		this.firstName = firstName;
		return this;
	}

	public final String getLastName() {
		return lastName;
	}

	public ValidatedLogin setLastName(final String lastName) {
		this.lastName = lastName;
		return this;
	}

	public final String getPhone() {
		return phone;
	}

	public final ValidatedLogin setPhone(final String phone) {
		this.phone = phone;
		return this;
	}

	public final Date getFacebookTokenExpiration() {
		return facebookTokenExpiration;
	}

	public ValidatedLogin setFacebookTokenExpiration(final Date facebookTokenExpiration) {
		this.facebookTokenExpiration = facebookTokenExpiration;
		return this;
	}

	/**
	 * Returns <code>true</code> if this login was a first time Facebook login.
	 */
	public boolean isFirstTimeFacebookLogin() {
		return firstTimeFacebookLogin;
	}
	
	/**
	 * Defaults to false until this setter is called.
	 */
	public ValidatedLogin setFirstTimeFacebookLogin(boolean isFirstTimeFacebookLogin) {
		this.firstTimeFacebookLogin = isFirstTimeFacebookLogin;
		return this;
	}

	/**
	 * Getter for the prefill profile name.
	 */
	public String getPrefillProfileName() {
		return prefillProfileName;
	}

	/**
	 * Setter for the prefill profile name.
	 */
	public ValidatedLogin setPrefillProfileName(String prefillProfileName) {
		this.prefillProfileName = prefillProfileName;
		return this;
	}
}
