/*
 * A plain serializable bean holding one advert: its identity, text, location, price, contact
 * details, images and attributes, plus the view count, best offer and owner data that are filled
 * in later. Each field is set and read through its own setter and getter, with no checks and no
 * copies, so a list passed in stays shared with the caller. There are only two derived values.
 * isNew asks the activation date whether it is today, and the image count treats a null image list
 * as empty.
 */
package de.calrovan.android.classifieds.model;

import java.io.Serializable;
import java.util.List;

/**
 * An advert as the webservice delivers it, or as the create form fills it. View count, best offer
 * and owner data arrive later through the secondary advert data. Every field of an instance must
 * be serializable for the instance to serialize, so the images must be too.
 */
public class Advert implements Serializable {

	/**
	 * Fixed stream version; changing it makes adverts serialized before the change fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = -3390711872460157512L;

	private String advertId;
	/**
	 * Boxed, so null can stand for no value, which a primitive long could not express.
	 */
	private Long ownerId;
	private String subject;
	private String body;
	private MarktDate activatedOn;
	private Category category;
	private AdvertType advertType;
	private String zipcode;
	private String city;
	private String street;
	/**
	 * Distance in km as computed by the server; null when the search had no position.
	 */
	private Double distance;
	private Coordinates coordinates;
	private PriceInfo priceInfo;
	/**
	 * Primitive, so it reads false until a setter sets it, as do bestOfferEnabled and marked.
	 */
	private boolean contactable;
	private String phone;
	private String email;
	private String statelessUrl;
	private List<IMarktImage> images;
	private List<AdvertAttribute> attributes;
	private boolean bestOfferEnabled;
	private boolean marked;
	/**
	 * Boxed, so null can be told apart from a count of zero.
	 */
	private Integer viewCount;
	/**
	 * An amount in whole cents, so a best offer of 12.50 is held as 1250.
	 */
	private Integer bestOfferCents;
	private UserData ownerData;

	public String getAdvertId() {
		return advertId;
	}

	public void setAdvertId(final String advertId) {
		this.advertId = advertId;
	}

	public Long getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(final Long ownerId) {
		this.ownerId = ownerId;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(final String subject) {
		this.subject = subject;
	}

	public String getBody() {
		return body;
	}

	public void setBody(final String body) {
		this.body = body;
	}

	public MarktDate getActivatedOn() {
		return activatedOn;
	}

	public void setActivatedOn(final MarktDate activatedOn) {
		this.activatedOn = activatedOn;
	}

	/**
	 * @return <code>true</code> if the advert was activated today
	 */
	public boolean isNew() {
		// Checking for null first means an advert without an activation date does not throw; such
		// an advert is never new.
		return activatedOn != null && activatedOn.isToday();
	}

	public Category getCategory() {
		return category;
	}

	public void setCategory(final Category category) {
		this.category = category;
	}

	public AdvertType getAdvertType() {
		return advertType;
	}

	public void setAdvertType(final AdvertType advertType) {
		this.advertType = advertType;
	}

	public String getZipcode() {
		return zipcode;
	}

	public void setZipcode(final String zipcode) {
		this.zipcode = zipcode;
	}

	public String getCity() {
		return city;
	}

	public void setCity(final String city) {
		this.city = city;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(final String street) {
		this.street = street;
	}

	public Double getDistance() {
		return distance;
	}

	public void setDistance(final Double distance) {
		this.distance = distance;
	}

	public Coordinates getCoordinates() {
		return coordinates;
	}

	public void setCoordinates(final Coordinates coordinates) {
		this.coordinates = coordinates;
	}

	public PriceInfo getPriceInfo() {
		return priceInfo;
	}

	public void setPriceInfo(final PriceInfo priceInfo) {
		this.priceInfo = priceInfo;
	}

	public boolean isContactable() {
		return contactable;
	}

	public void setContactable(final boolean contactable) {
		this.contactable = contactable;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(final String phone) {
		this.phone = phone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(final String email) {
		this.email = email;
	}

	public String getStatelessUrl() {
		return statelessUrl;
	}

	public void setStatelessUrl(final String statelessUrl) {
		this.statelessUrl = statelessUrl;
	}

	public List<IMarktImage> getImages() {
		return images;
	}

	public void setImages(final List<IMarktImage> images) {
		// Stores the caller's list itself, so later changes to that list show up here.
		this.images = images;
	}

	public boolean hasImages() {
		// Goes through getImageCount, so a null list counts as no images: null gives a count of 0
		// and false.
		return getImageCount() > 0;
	}

	public int getImageCount() {
		// A null list and an empty list both give 0.
		return images == null ? 0 : images.size();
	}

	public List<AdvertAttribute> getAttributes() {
		return attributes;
	}

	public void setAttributes(final List<AdvertAttribute> attributes) {
		this.attributes = attributes;
	}

	public boolean isBestOfferEnabled() {
		return bestOfferEnabled;
	}

	public void setBestOfferEnabled(final boolean bestOfferEnabled) {
		this.bestOfferEnabled = bestOfferEnabled;
	}

	public boolean isMarked() {
		return marked;
	}

	public void setMarked(final boolean marked) {
		this.marked = marked;
	}

	public Integer getViewCount() {
		return viewCount;
	}

	public void setViewCount(final Integer viewCount) {
		this.viewCount = viewCount;
	}

	public Integer getBestOfferCents() {
		return bestOfferCents;
	}

	public void setBestOfferCents(final Integer bestOfferCents) {
		this.bestOfferCents = bestOfferCents;
	}

	public UserData getOwnerData() {
		return ownerData;
	}

	public void setOwnerData(final UserData ownerData) {
		this.ownerData = ownerData;
	}

}
