/*
 * A mutable bean for the editable profile, with twelve value fields that have plain getters and
 * setters, plus a ProfileMetadata object. Each xxxMetadata getter picks that field's item out of
 * the metadata, so an editor can ask one object for both a value and its edit rules. Images are
 * set as RemoteMarktImage but handed out as IMarktImage.
 */
package de.calrovan.android.classifieds.model;

import java.util.Date;

/**
 * Editable profile data of the logged in user, together with the metadata that tells for each
 * field whether it may be edited and which warnings apply. The xxxMetadata getters read the item
 * of that field from the metadata, which must be set first.
 */
public class ProfileData {

	private String profileName;
	/**
	 * Stored as the concrete remote type but read back as IMarktImage, so the setters accept only
	 * remote images.
	 */
	private RemoteMarktImage profileImage;
	private String companyName;
	private RemoteMarktImage companyImage;
	/**
	 * java.util.Date is mutable and is stored as passed in, so the caller and this object share
	 * the same instance.
	 */
	private Date birthDate;
	private Gender gender;
	private String firstName;
	private String lastName;
	private String phoneNumber;
	private String addressStreet;
	private String addressCity;
	private String addressZip;
	/**
	 * Null until setMetadata is called; every xxxMetadata getter dereferences it without a check
	 * and throws NullPointerException while it is null.
	 */
	private ProfileMetadata metadata;

	public String getProfileName() {
		return profileName;
	}

	public void setProfileName(final String profileName) {
		this.profileName = profileName;
	}

	/**
	 * Returns the interface type, so callers cannot reach remote-only members without a cast.
	 */
	public IMarktImage getProfileImage() {
		return profileImage;
	}

	public void setProfileImage(final RemoteMarktImage profileImage) {
		this.profileImage = profileImage;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(final String companyName) {
		this.companyName = companyName;
	}

	public IMarktImage getCompanyImage() {
		return companyImage;
	}

	public void setCompanyImage(final RemoteMarktImage companyImage) {
		this.companyImage = companyImage;
	}

	public Date getBirthDate() {
		return birthDate;
	}

	public void setBirthDate(final Date birthDate) {
		this.birthDate = birthDate;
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

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(final String phoneNumber) {
		this.phoneNumber = phoneNumber;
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

	public ProfileMetadata getMetadata() {
		return metadata;
	}

	/**
	 * Replaces the whole metadata; items obtained earlier through the xxxMetadata getters still
	 * refer to the old object.
	 */
	public void setMetadata(final ProfileMetadata metadata) {
		this.metadata = metadata;
	}

	/**
	 * Each of these twelve getters maps one field to the metadata item of the same name, for
	 * example profileName to metadata.getProfileName().
	 */
	public ProfileMetadataItem getProfileNameMetadata() {
		return metadata.getProfileName();
	}

	public ProfileMetadataItem getProfileImageMetadata() {
		return metadata.getProfileImage();
	}

	public ProfileMetadataItem getCompanyNameMetadata() {
		return metadata.getCompanyName();
	}

	public ProfileMetadataItem getCompanyImageMetadata() {
		return metadata.getCompanyImage();
	}

	public ProfileMetadataItem getBirthDateMetadata() {
		return metadata.getBirthDate();
	}

	public ProfileMetadataItem getGenderMetadata() {
		return metadata.getGender();
	}

	public ProfileMetadataItem getFirstNameMetadata() {
		return metadata.getFirstName();
	}

	public ProfileMetadataItem getLastNameMetadata() {
		return metadata.getLastName();
	}

	public ProfileMetadataItem getPhoneNumberMetadata() {
		return metadata.getPhoneNumber();
	}

	public ProfileMetadataItem getAddressStreetMetadata() {
		return metadata.getAddressStreet();
	}

	public ProfileMetadataItem getAddressCityMetadata() {
		return metadata.getAddressCity();
	}

	public ProfileMetadataItem getAddressZipMetadata() {
		return metadata.getAddressZip();
	}

}
