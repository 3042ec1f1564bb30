/*
 * A mutable bag of profile-edit values that the caller fills through its setters and then turns
 * into a request with createRequest. That method passes this very object to a new
 * EditProfileDataRequest, so every field should be set before the call. The two delete flags are
 * primitives and start as false. Unlike the text fields and the gender, they have no null state
 * meaning "unchanged".
 */
package de.calrovan.android.classifieds.webservice;

import de.calrovan.android.classifieds.model.Gender;

/**
 * Container for the parameters of an {@link EditProfileDataRequest}. A null value leaves that
 * field as it is; the birth date is text in the form dd.MM.yyyy.
 * Implements {@link RequestSource} to hide the concrete request from the user.
 */
public class EditProfileDataParams implements RequestSource<Void> {

	private String profileName;
	/**
	 * Stays false unless set. The existing profile image is kept only as far as this flag tells
	 * the request.
	 */
	private boolean deleteProfileImage;
	private String companyName;
	/**
	 * Same as deleteProfileImage, but for the company image.
	 */
	private boolean deleteCompanyImage;
	/**
	 * Null keeps the stored gender, as for the text fields.
	 */
	private Gender gender;
	private String firstName;
	private String lastName;
	private String birthDate;
	private String addressStreet;
	private String addressCity;
	private String addressZip;
	private String phoneNumber;

	public String getProfileName() {
		return profileName;
	}

	public void setProfileName(final String profileName) {
		this.profileName = profileName;
	}

	public boolean isDeleteProfileImage() {
		return deleteProfileImage;
	}

	public void setDeleteProfileImage(final boolean deleteProfileImage) {
		this.deleteProfileImage = deleteProfileImage;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(final String companyName) {
		this.companyName = companyName;
	}

	public boolean isDeleteCompanyImage() {
		return deleteCompanyImage;
	}

	public void setDeleteCompanyImage(final boolean deleteCompanyImage) {
		this.deleteCompanyImage = deleteCompanyImage;
	}

	public Gender getGender() {
		return gender;
	}

	public void setGender(final Gender gender) {
		this.gender = gender;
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

	public String getBirthDate() {
		return birthDate;
	}

	public void setBirthDate(final String birthDate) {
		this.birthDate = birthDate;
	}

	public String getAddressStreet() {
		return addressStreet;
	}

	public void setAddressStreet(final String addressStreet) {
		this.addressStreet = addressStreet;
	}

	public String getAddressCity() {
		return addressCity;
	}

	public void setAddressCity(final String addressCity) {
		this.addressCity = addressCity;
	}

	public String getAddressZip() {
		return addressZip;
	}

	public void setAddressZip(final String addressZip) {
		this.addressZip = addressZip;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(final String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	/**
	 * Builds a fresh request on each call; nothing is cached here, so two calls give two requests
	 * over the same params object.
	 */
	@Override
	public MarktRequest<Void> createRequest() {
		return new EditProfileDataRequest(this);
	}
}
