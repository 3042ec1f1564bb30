/*
 * Holds the per-field rules for a user's profile form: each of the twelve profile fields gets one
 * ProfileMetadataItem, which says whether that field is editable and mandatory and which warning
 * ids apply to it. The shared warningMessages map turns those ids into text. To find a field's
 * warnings, look up each id from its getWarningMessageIds in getWarningMessages. The object is a
 * mutable bean filled through its setters, and nothing here derives one field from another.
 */
package de.calrovan.android.classifieds.model;

import java.io.Serializable;
import java.util.Map;

/**
 * This class defines various metadata for the profile data of user.
 * That is which values should the user fill into the profile and whether
 * the proposed values are editable.
 *
 * {@link ProfileMetadataItem} may contain warning messages, which should be shown to the user.
 */
public class ProfileMetadata implements Serializable {

	/**
	 * Fixed serialization version: changing it makes instances serialized under the old value fail
	 * to deserialize.
	 */
	private static final long serialVersionUID = 1221950785185712337L;

	/**
	 * Every item field starts as null and stays null until its setter runs, so a getter returns
	 * null for a field with no metadata rather than a default item; callers must check before
	 * calling isEditable or isMandatory.
	 */
	private ProfileMetadataItem profileName;
	private ProfileMetadataItem profileImage;
	private ProfileMetadataItem companyName;
	private ProfileMetadataItem companyImage;
	private ProfileMetadataItem birthDate;
	private ProfileMetadataItem gender;
	private ProfileMetadataItem firstName;
	private ProfileMetadataItem lastName;
	private ProfileMetadataItem phoneNumber;
	private ProfileMetadataItem addressStreet;
	private ProfileMetadataItem addressCity;
	private ProfileMetadataItem addressZip;

	/**
	 * contains messages with message ids as keys, which can appear in the meta data
	 */
	private Map<Integer, String> warningMessages;

	public ProfileMetadataItem getProfileName() {
		return profileName;
	}

	public void setProfileName(ProfileMetadataItem profileName) {
		this.profileName = profileName;
	}

	public ProfileMetadataItem getProfileImage() {
		return profileImage;
	}

	public void setProfileImage(ProfileMetadataItem profileImage) {
		this.profileImage = profileImage;
	}

	public ProfileMetadataItem getCompanyName() {
		return companyName;
	}

	public void setCompanyeName(ProfileMetadataItem companyName) {
		this.companyName = companyName;
	}

	public ProfileMetadataItem getCompanyImage() {
		return companyImage;
	}

	public void setCompanyImage(ProfileMetadataItem companyImage) {
		this.companyImage = companyImage;
	}

	public ProfileMetadataItem getBirthDate() {
		return birthDate;
	}

	public void setBirthDate(ProfileMetadataItem birthDate) {
		this.birthDate = birthDate;
	}

	public ProfileMetadataItem getGender() {
		return gender;
	}

	public void setGender(ProfileMetadataItem gender) {
		this.gender = gender;
	}

	public ProfileMetadataItem getFirstName() {
		return firstName;
	}

	public void setFirstName(ProfileMetadataItem firstName) {
		this.firstName = firstName;
	}

	public ProfileMetadataItem getLastName() {
		return lastName;
	}

	public void setLastName(ProfileMetadataItem lastName) {
		this.lastName = lastName;
	}

	public ProfileMetadataItem getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(ProfileMetadataItem phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public ProfileMetadataItem getAddressStreet() {
		return addressStreet;
	}

	public void setAddressStreet(ProfileMetadataItem addressStreet) {
		this.addressStreet = addressStreet;
	}

	public ProfileMetadataItem getAddressCity() {
		return addressCity;
	}

	public void setAddressCity(ProfileMetadataItem addressCity) {
		this.addressCity = addressCity;
	}

	public ProfileMetadataItem getAddressZip() {
		return addressZip;
	}

	public void setAddressZip(ProfileMetadataItem addressZip) {
		this.addressZip = addressZip;
	}

	/**
	 * Returns the stored map itself, not a copy, so changes a caller makes to it show up in this
	 * object and in every item lookup that uses it.
	 */
	public Map<Integer, String> getWarningMessages() {
		return warningMessages;
	}

	/**
	 * Stores the given map by reference; later changes to it by the caller are visible here.
	 */
	public void setWarningMessages(Map<Integer, String> warningMessages) {
		this.warningMessages = warningMessages;
	}
}
