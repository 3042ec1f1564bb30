/*
 * Converts JSON from the classifieds web service into the app's model objects, and writes several
 * model objects back into the same JSON shapes. Each public parse method takes a JSONObject or
 * JSONArray and hands nested structures to private helpers, one per structure. A required key that
 * is missing therefore surfaces as a JSONException from the top-level call. The serialize methods
 * for configuration, saved searches, locations, cookies and exception chains write the keys their
 * parse counterparts read. The class has no instance state; the only shared data are the static
 * key constants and the set of advert image formats treated as cropped, while advert and price
 * type codes are resolved through managers obtained from PulseFactory.
 */
package de.calrovan.android.classifieds.webservice;

import android.annotation.SuppressLint;
import android.net.Uri;

import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.model.Advert;
import de.calrovan.android.classifieds.model.AdvertAttribute;
import de.calrovan.android.classifieds.model.AdvertSearchResult;
import de.calrovan.android.classifieds.model.AdvertType;
import de.calrovan.android.classifieds.model.AppVersion;
import de.calrovan.android.classifieds.model.AutocompleteEntry;
import de.calrovan.android.classifieds.model.BlockedMailbox;
import de.calrovan.android.classifieds.model.BookmarkedAdverts;
import de.calrovan.android.classifieds.model.Category;
import de.calrovan.android.classifieds.model.ChangeLog;
import de.calrovan.android.classifieds.model.ChangeLogEntry;
import de.calrovan.android.classifieds.model.ChangeMyAdvertResult;
import de.calrovan.android.classifieds.model.Configuration;
import de.calrovan.android.classifieds.model.Coordinates;
import de.calrovan.android.classifieds.model.Dimension;
import de.calrovan.android.classifieds.model.Gender;
import de.calrovan.android.classifieds.model.GenericAttributeDefinition;
import de.calrovan.android.classifieds.model.GeoObject;
import de.calrovan.android.classifieds.model.IMarktImage;
import de.calrovan.android.classifieds.model.Location;
import de.calrovan.android.classifieds.model.LoggedInUser;
import de.calrovan.android.classifieds.model.MailboxAdvert;
import de.calrovan.android.classifieds.model.MailboxBlocksResult;
import de.calrovan.android.classifieds.model.MailboxMessage;
import de.calrovan.android.classifieds.model.MailboxMessageInstance;
import de.calrovan.android.classifieds.model.MailboxNotificationChannelSettings;
import de.calrovan.android.classifieds.model.MailboxNotificationSettings;
import de.calrovan.android.classifieds.model.MailboxNotificationTypeSetting;
import de.calrovan.android.classifieds.model.MailboxParticipant;
import de.calrovan.android.classifieds.model.MailboxPushNotification;
import de.calrovan.android.classifieds.model.MailboxPushNotificationMessage;
import de.calrovan.android.classifieds.model.MailboxPushNotificationThread;
import de.calrovan.android.classifieds.model.MailboxResult;
import de.calrovan.android.classifieds.model.MailboxState;
import de.calrovan.android.classifieds.model.MailboxThread;
import de.calrovan.android.classifieds.model.MailboxThreadAction;
import de.calrovan.android.classifieds.model.MailboxThreadInstance;
import de.calrovan.android.classifieds.model.MailboxThreadMessages;
import de.calrovan.android.classifieds.model.MailboxThreadResult;
import de.calrovan.android.classifieds.model.MarktDate;
import de.calrovan.android.classifieds.model.MyAdvert;
import de.calrovan.android.classifieds.model.NewVersionInfo;
import de.calrovan.android.classifieds.model.PiggybackData;
import de.calrovan.android.classifieds.model.PriceInfo;
import de.calrovan.android.classifieds.model.PriceType;
import de.calrovan.android.classifieds.model.ProfileData;
import de.calrovan.android.classifieds.model.ProfileMetadata;
import de.calrovan.android.classifieds.model.ProfileMetadataItem;
import de.calrovan.android.classifieds.model.RemoteMarktImage;
import de.calrovan.android.classifieds.model.ReportReason;
import de.calrovan.android.classifieds.model.SearchCriterion;
import de.calrovan.android.classifieds.model.SearchModifier;
import de.calrovan.android.classifieds.model.SearchNavigator;
import de.calrovan.android.classifieds.model.SecondaryAdvertDataResult;
import de.calrovan.android.classifieds.model.SortingOption;
import de.calrovan.android.classifieds.model.StartPageAction;
import de.calrovan.android.classifieds.model.StartPageButton;
import de.calrovan.android.classifieds.model.StartPageConfiguration;
import de.calrovan.android.classifieds.model.UserData;
import de.calrovan.android.classifieds.model.ValidatedLogin;
import de.calrovan.android.classifieds.model.WSUser;
import de.calrovan.android.classifieds.model.WebserviceFault;
import de.calrovan.android.classifieds.persistence.SavedSearch;
import de.calrovan.android.classifieds.utils.Assert;
import de.calrovan.android.classifieds.utils.HttpCookieHolder;

import java.net.HttpCookie;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declares no instance fields. Every method works only on its arguments, the static constants
 * below and the type managers it asks PulseFactory for.
 */
public class Parser {

    /**
     * Key names for the four optional image configurations. Both parseImageConfigurations and
     * serializeImageConfigurations use them, so the key a configuration is written under is always
     * the key it is read back from.
     */
    private static final String KEY_PROFILE_IMAGE_CONFIG = "profileImage";

    private static final String KEY_COMPANY_IMAGE_CONFIG = "companyImage";

    private static final String KEY_SHOP_IMAGE_CONFIG = "shopImage";

    private static final String KEY_MAILBOX_MESSAGE_IMAGE_CONFIG = "mailboxMessageImage";

    /**
     * Advert image formats whose renditions count as cropped. parseAdvertImage reads no per-format
     * crop flag from the JSON, so it derives the flag from membership in this set. The set is
     * wrapped as unmodifiable, so the shared static cannot be altered at runtime.
     */
    private static final Set<String> CROPPED_ADVERT_IMAGE_FORMATS;
    static {
        Set<String> tmp = new HashSet<String>(Arrays.asList("THUMBNAIL", "MEDIUM_THUMBNAIL"));
        CROPPED_ADVERT_IMAGE_FORMATS = Collections.unmodifiableSet(tmp);
    }

    /**
     * userId, email and isCommercial are required and throw JSONException when missing. The name,
     * image and phone fields become null when absent or JSON null. Here loginImage is a plain
     * string, whereas parseLoggedInUser reads a key of the same name as a structured image object.
     */
    public ValidatedLogin parseValidatedLogin(JSONObject jsonObject) throws JSONException {
        final long userId = jsonObject.getLong("userId");
        final String email = jsonObject.getString("email");
        final ValidatedLogin result = new ValidatedLogin(userId, email);
        result.setCommercial(jsonObject.getBoolean("isCommercial"));
        result.setLoginName(stringOrNull(jsonObject, "loginName"));
        final String loginImage = stringOrNull(jsonObject, "loginImage");
        result.setLoginImage(loginImage);
        result.setFirstName(stringOrNull(jsonObject, "firstName"));
        result.setLastName(stringOrNull(jsonObject, "lastName"));
        result.setPhone(stringOrNull(jsonObject, "phone"));
        // The flag is set only when the key is present and non-null, so otherwise the
        // ValidatedLogin keeps its own default; calling getBoolean on a missing key would throw
        // instead.
        if (!jsonObject.isNull("firstTimeFacebookLogin")) {
            result.setFirstTimeFacebookLogin(jsonObject.getBoolean("firstTimeFacebookLogin"));
        }
        result.setPrefillProfileName(stringOrNull(jsonObject, "prefillProfileName"));
        return result;
    }

    /**
     * Reads the loggedInUser part of piggyback data. userId and isCommercial are required.
     * loginImage is parsed as an image with formats, and it becomes null when the key is missing
     * or not an object, because optJSONObject then returns null.
     */
    private LoggedInUser parseLoggedInUser(
            JSONObject jsonObject) throws JSONException {
        final LoggedInUser result = new LoggedInUser();
        result.setUserId(jsonObject.getLong("userId"));
        result.setCommercial(jsonObject.getBoolean("isCommercial"));
        result.setLoginName(stringOrNull(jsonObject, "loginName"));
        result.setLoginImage(parseMarktImage(jsonObject.optJSONObject("loginImage")));
        result.setFirstName(stringOrNull(jsonObject, "firstName"));
        result.setLastName(stringOrNull(jsonObject, "lastName"));
        result.setPhone(stringOrNull(jsonObject, "phone"));
        return result;
    }

    /**
     * Apart from maxNumberOfImages, advertisingEnabled and the individual image configurations,
     * every key is mandatory. One missing key aborts the whole call with JSONException, so no
     * partially filled Configuration is returned. serializeConfiguration writes exactly these
     * keys, so its output can be passed back into this method.
     */
    public Configuration parseConfiguration(JSONObject jsonObject)
            throws JSONException {
        final Configuration result = new Configuration();
        result.setMaxNumberOfImages(
                integerOrNull(jsonObject, "maxNumberOfImages"));
        result.setMaxImageFileSizeInBytes(jsonObject.getLong("maxImageFileSizeInBytes"));
        result.setMaxProfileImageFileSizeInBytes(
                jsonObject.getLong("maxProfileImageFileSizeInBytes"));
        result.setTrackingEnabled(jsonObject.getBoolean("trackingEnabled"));
        result.setFacebookTrackingEnabled(jsonObject.getBoolean("facebookTrackingEnabled"));
        result.setIVWTrackingEnabled(jsonObject.getBoolean("ivwTrackingEnabled"));
        // An absent or null advertisingEnabled defaults to true, while the other tracking and
        // feature flags in this method are required.
        result.setAdvertisingEnabled(getBoolean(jsonObject, "advertisingEnabled", true));
        result.setRequestRatingAgainAfterMillis(jsonObject.getLong("requestRatingAgainAfterMillis"));
        result.setImageFormatConfigurations(
                parseImageFormatConfigurations(
                        jsonObject.getJSONObject("imageFormatConfiguration")));
        result.setImageConfigurations(
                parseImageConfigurations(jsonObject.getJSONObject("imageConfig")));
        result.setAdvertTypes(
                parseAdvertTypes(jsonObject.getJSONArray("advertTypes")));
        result.setPriceTypes(
                parsePriceTypes(jsonObject.getJSONArray("priceTypes")));
        // Read with getInt, so a missing key throws; a fractional value is truncated by org.json's
        // number coercion.
        result.setSearchCountBeforeInterstitial(jsonObject.getInt("searchCountBeforeInterstitial"));
        result.setSearchResultAdvertEnabled(jsonObject.getBoolean("searchResultAdvertEnabled"));
        result.setAdvertCreationForceLogin(jsonObject.getBoolean("advertCreationForceLogin"));
        return result;
    }

    /**
     * Keeps server order, and each element must be an object or getJSONObject throws. An empty
     * array yields an empty list.
     */
    private List<AdvertType> parseAdvertTypes(JSONArray jsonTypes) throws JSONException {
        final List<AdvertType> result = new ArrayList<>(jsonTypes.length());
        for (int i=0;i<jsonTypes.length();i++) {
            final JSONObject jsonType = jsonTypes.getJSONObject(i);
            final AdvertType advertType = parseAdvertType(jsonType);
            result.add(advertType);
        }
        return result;
    }

    /**
     * name, codeValue and label are required. insertionAllowed and hidden use optBoolean and so
     * default to false when absent; serializeAdvertType relies on this by writing those keys only
     * when true.
     */
    private AdvertType parseAdvertType(JSONObject jsonObject) throws JSONException {
        final String name = jsonObject.getString("name");
        final String codeValue = jsonObject.getString("codeValue");
        final String label = jsonObject.getString("label");
        final boolean insertionAllowed = jsonObject.optBoolean("insertionAllowed");
        final boolean hidden = jsonObject.optBoolean("hidden");
        return new AdvertType(name, codeValue, label, insertionAllowed, hidden);
    }

    private List<PriceType> parsePriceTypes(JSONArray jsonTypes) throws JSONException {
        final List<PriceType> result = new ArrayList<>(jsonTypes.length());
        for (int i=0;i<jsonTypes.length();i++) {
            final JSONObject jsonType = jsonTypes.getJSONObject(i);
            final PriceType priceType = parsePriceType(jsonType);
            result.add(priceType);
        }
        return result;
    }

    /**
     * valueRequirement must match a ValueRequirement constant name exactly. Otherwise Enum.valueOf
     * throws IllegalArgumentException, which is not a JSONException and so is not covered by this
     * method's throws clause. valueTemplate may be null.
     */
    private PriceType parsePriceType(JSONObject jsonType) throws JSONException {
        final String name = jsonType.getString("name");
        final String codeValue = jsonType.getString("codeValue");
        final String label = jsonType.getString("label");
        final String template = stringOrNull(jsonType, "valueTemplate");
        final PriceType.ValueRequirement valueRequirement =
                PriceType.ValueRequirement.valueOf(
                        jsonType.getString("valueRequirement"));
        return new PriceType(name, codeValue, label, template, valueRequirement);
    }

    /**
     * Each key of the object is a format name that maps to its own configuration object. The
     * result is a HashMap, so the key order of the JSON is not kept; an empty object gives an
     * empty map.
     */
    private Map<String, Configuration.ImageFormatConfiguration> parseImageFormatConfigurations(
            JSONObject jsonObject) throws JSONException {
        final Map<String, Configuration.ImageFormatConfiguration> result = new HashMap<>();
        final Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            final String format = keys.next();
            final JSONObject imageFormatConfig = jsonObject.getJSONObject(format);
            final Configuration.ImageFormatConfiguration imageFormatConfiguration =
                    parseImageFormatConfiguration(imageFormatConfig);
            result.put(format, imageFormatConfiguration);
        }
        return result;
    }

    private Configuration.ImageFormatConfiguration parseImageFormatConfiguration(JSONObject jsonObject)
            throws JSONException {
        final Configuration.ImageFormatConfiguration result = new Configuration.ImageFormatConfiguration();
        // maxDimension is required inside every format configuration.
        Dimension maxDimension = parseDimension(jsonObject.getJSONObject("maxDimension"));
        result.setMaxDimension(maxDimension);
        return result;
    }

    /**
     * width and height are read with getInt, so a number such as 120.7 is truncated to 120 and a
     * numeric string such as "120" is coerced; anything else throws.
     */
    private Dimension parseDimension(JSONObject jsonObject) throws JSONException {
        final int width = jsonObject.getInt("width");
        final int height = jsonObject.getInt("height");
        return new Dimension(width, height);
    }

    /**
     * optJSONObject returns null for a missing key or a non-object value, and
     * parseImageConfiguration turns that into a null configuration, so each of the four can be
     * absent independently. Because serialization leaves null configurations out, a round trip
     * reproduces the same nulls.
     */
    private Configuration.ImageConfigurations parseImageConfigurations(JSONObject jsonObject)
            throws JSONException {
        final JSONObject jsonProfileImageConfig = jsonObject.optJSONObject(KEY_PROFILE_IMAGE_CONFIG);
        final Configuration.ImageConfiguration profileImageConfig = parseImageConfiguration(jsonProfileImageConfig);
        final JSONObject jsonCompanyImageConfig = jsonObject.optJSONObject(KEY_COMPANY_IMAGE_CONFIG);
        final Configuration.ImageConfiguration companyImageConfig = parseImageConfiguration(jsonCompanyImageConfig);
        final JSONObject jsonShopImageConfig = jsonObject.optJSONObject(KEY_SHOP_IMAGE_CONFIG);
        final Configuration.ImageConfiguration shopImageConfig = parseImageConfiguration(jsonShopImageConfig);
        final JSONObject jsonMailboxMessageImageConfig = jsonObject.optJSONObject(KEY_MAILBOX_MESSAGE_IMAGE_CONFIG);
        final Configuration.ImageConfiguration mailboxMessageImageConfig =
                parseImageConfiguration(jsonMailboxMessageImageConfig);

        return new Configuration.ImageConfigurations(profileImageConfig, companyImageConfig, shopImageConfig,
                mailboxMessageImageConfig);
    }

    /**
     * A null argument returns null. When the object is present, maxUploadDimension is mandatory.
     */
    private Configuration.ImageConfiguration parseImageConfiguration(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return null;
        } else {
            final Configuration.ImageConfiguration result = new Configuration.ImageConfiguration();
            final JSONObject jsonMaxUploadDimension = jsonObject.getJSONObject("maxUploadDimension");
            final Dimension maxUploadDimension = parseDimension(jsonMaxUploadDimension);
            result.setMaxUploadDimension(maxUploadDimension);
            return result;
        }
    }

    /**
     * Mirrors parseConfiguration key for key. A null maxNumberOfImages is passed to
     * JSONObject.put, which removes the key, and parseConfiguration's integerOrNull reads the
     * missing key back as null.
     */
    public JSONObject serializeConfiguration(Configuration configuration) throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("maxNumberOfImages", configuration.getMaxNumberOfImages());
        jsonObject.put("maxImageFileSizeInBytes", configuration.getMaxImageFileSizeInBytes());
        jsonObject.put("maxProfileImageFileSizeInBytes",
                configuration.getMaxProfileImageFileSizeInBytes());
        jsonObject.put("trackingEnabled", configuration.isTrackingEnabled());
        jsonObject.put("facebookTrackingEnabled", configuration.isFacebookTrackingEnabled());
        jsonObject.put("ivwTrackingEnabled", configuration.isIVWTrackingEnabled());
        jsonObject.put("advertisingEnabled", configuration.isAdvertisingEnabled());
        jsonObject.put("requestRatingAgainAfterMillis",
                configuration.getRequestRatingAgainAfterMillis());
        jsonObject.put("imageFormatConfiguration",
                serializeImageFormatConfigurations(configuration.getImageFormatConfigurations()));
        jsonObject.put("imageConfig",
                serializeImageConfigurations(configuration.getImageConfigurations()));
        jsonObject.put("advertTypes",
                serializeAdvertTypes(configuration.getAdvertTypes()));
        jsonObject.put("priceTypes",
                serializePriceTypes(configuration.getPriceTypes()));
        jsonObject.put("searchCountBeforeInterstitial",
                configuration.getSearchCountBeforeInterstitial());
        jsonObject.put("searchResultAdvertEnabled",
                configuration.isSearchResultAdvertEnabled());
        jsonObject.put("advertCreationForceLogin",
                configuration.isAdvertCreationForceLogin());
        return jsonObject;
    }

    /**
     * Writes one nested object per format name, under the same keys parseImageFormatConfigurations
     * reads. The map must be non-null, because entrySet is called on it directly.
     */
    private JSONObject serializeImageFormatConfigurations(
            Map<String,Configuration.ImageFormatConfiguration> imageFormatConfigurations) throws JSONException {
        final JSONObject result = new JSONObject();
        for (Map.Entry<String,Configuration.ImageFormatConfiguration> entry :
                imageFormatConfigurations.entrySet()) {
            final String format = entry.getKey();
            final Configuration.ImageFormatConfiguration imageFormatConfig = entry.getValue();
            result.put(format, serializeImageFormatConfiguration(imageFormatConfig));
        }
        return result;
    }

    private JSONObject serializeImageFormatConfiguration(Configuration.ImageFormatConfiguration imageFormatConfig)
            throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        // getMaxDimension must be non-null, since serializeDimension reads its fields directly.
        jsonObject.put("maxDimension", serializeDimension(imageFormatConfig.getMaxDimension()));
        return jsonObject;
    }

    /**
     * Reads the four public fields of ImageConfigurations and writes each under the constant that
     * parseImageConfigurations looks it up by.
     */
    private JSONObject serializeImageConfigurations(Configuration.ImageConfigurations imageConfigurations)
            throws JSONException {
        final JSONObject result = new JSONObject();
        result.put(KEY_PROFILE_IMAGE_CONFIG,
                serializeImageConfiguration(imageConfigurations.PROFILE_IMAGE));
        result.put(KEY_COMPANY_IMAGE_CONFIG,
                serializeImageConfiguration(imageConfigurations.COMPANY_IMAGE));
        result.put(KEY_SHOP_IMAGE_CONFIG,
                serializeImageConfiguration(imageConfigurations.SHOP_IMAGE));
        result.put(KEY_MAILBOX_MESSAGE_IMAGE_CONFIG,
                serializeImageConfiguration(imageConfigurations.MAILBOX_MESSAGE_IMAGE));
        return result;
    }

    private JSONObject serializeImageConfiguration(final Configuration.ImageConfiguration imageConfig)
            throws JSONException {
        // image configurations are optional; a missing one is left out of the JSON
        if (imageConfig == null) {
            return null;
        }
        final JSONObject result = new JSONObject();
        result.put("maxUploadDimension",
                serializeDimension(imageConfig.getMaxUploadDimension()));
        return result;
    }

    /**
     * dimension must be non-null; the width and height fields are read directly.
     */
    private JSONObject serializeDimension(Dimension dimension) throws JSONException {
        final JSONObject result = new JSONObject();
        result.put("width", dimension.width);
        result.put("height", dimension.height);
        return result;
    }

    /**
     * Keeps list order, so parseAdvertTypes rebuilds the list in the same order.
     */
    private JSONArray serializeAdvertTypes(List<AdvertType> advertTypes) throws JSONException {
        final JSONArray result = new JSONArray();
        for (AdvertType advertType : advertTypes) {
            result.put(serializeAdvertType(advertType));
        }
        return result;
    }

    private JSONObject serializeAdvertType(AdvertType advertType) throws JSONException {
        final JSONObject result = new JSONObject();
        result.put("name", advertType.getName());
        result.put("codeValue", advertType.getCodeValue());
        result.put("label", advertType.getLabel());
        // Only true is written. For false, the null value makes JSONObject.put drop the key, and
        // parseAdvertType's optBoolean reads the missing key back as false. A type that is neither
        // insertable nor hidden therefore produces just name, codeValue and label.
        result.put("insertionAllowed", advertType.isInsertionAllowed() ? Boolean.TRUE : null);
        result.put("hidden", advertType.isHidden() ? Boolean.TRUE : null);
        return result;
    }

    private JSONArray serializePriceTypes(List<PriceType> priceTypes) throws JSONException {
        final JSONArray result = new JSONArray();
        for (PriceType priceType : priceTypes) {
            result.put(serializePriceType(priceType));
        }
        return result;
    }

    private JSONObject serializePriceType(PriceType priceType) throws JSONException {
        final JSONObject result = new JSONObject();
        result.put("name", priceType.getName());
        result.put("codeValue", priceType.getCodeValue());
        result.put("label", priceType.getLabel());
        // A null template removes the key, and parsePriceType's stringOrNull turns the missing key
        // back into null.
        result.put("valueTemplate", priceType.getValueTemplate());
        // The enum constant's name is stored so that parsePriceType's valueOf finds the same
        // constant again.
        result.put("valueRequirement", priceType.getValueRequirement().name());
        return result;
    }

    /**
     * Accepts null and returns null. Otherwise profile, isOnline and verificationBadge are
     * required, while commercialProfile and memberSince may be missing. memberSince is epoch
     * milliseconds converted through dateOrNull.
     */
    public WSUser parseWSUser(JSONObject jsonUser) throws JSONException {
        if (jsonUser == null) {
            return null;
        }

        final WSUser.UserProfile profile = parseWsUserProfile(jsonUser.getJSONObject("profile"));
        final WSUser.UserProfile commercialProfile =
                parseWsUserProfile(jsonUser.optJSONObject("commercialProfile"));
        final boolean online = jsonUser.getBoolean("isOnline");
        final Date memberSince = dateOrNull(jsonUser, "memberSince");
        final WSUser.VerificationBadge verificationBade =
                parseVerificationBade(jsonUser.getJSONObject("verificationBadge"));

        return new WSUser(profile, commercialProfile, online, memberSince, verificationBade);
    }

    /**
     * Returns null for a null object, so the optional commercial profile can share this method
     * with the required one. Once the object exists, name is required and image is optional.
     */
    private WSUser.UserProfile parseWsUserProfile(JSONObject jsonProfile) throws JSONException {
        if (jsonProfile == null) {
            return null;
        } else {
            final String name = jsonProfile.getString("name");
            final IMarktImage image = parseMarktImage(jsonProfile.optJSONObject("image"));
            return new WSUser.UserProfile(name, image);
        }
    }

    /**
     * Both verification flags are required booleans.
     */
    private WSUser.VerificationBadge parseVerificationBade(JSONObject jsonBadge) throws JSONException {
        final boolean hasPrivateVerification = jsonBadge.getBoolean("hasPrivateVerification");
        final boolean hasCommercialVerification = jsonBadge.getBoolean("hasCommercialVerification");
        return new WSUser.VerificationBadge(hasPrivateVerification, hasCommercialVerification);
    }

    /**
     * An advert whose advertId is missing or JSON null yields null instead of an exception.
     * Callers that collect adverts receive that null as it is.
     */
    public Advert parseAdvert(JSONObject jsonObject) throws JSONException {
        if (jsonObject.isNull("advertId")) {
            return null;
        }
        final Advert result = new Advert();
        result.setAdvertId(jsonObject.getString("advertId"));
        result.setOwnerId(longOrNull(jsonObject, "ownerId"));
        result.setSubject(jsonObject.getString("subject"));
        result.setBody(jsonObject.getString("body"));
        // activatedOn is required and read as epoch milliseconds.
        result.setActivatedOn(parseMarktDate(jsonObject, "activatedOn"));
        // The flag is false, so advertCount is neither read nor required for a category embedded
        // in an advert.
        Category category = parseCategory(jsonObject.getJSONObject("category"), false);
        result.setCategory(category);
        // The advert type code is resolved through the advert type manager from PulseFactory, so
        // the resulting AdvertType depends on what that manager currently holds.
        AdvertType advertType = PulseFactory.getAdvertTypeManager().fromCodeValue(jsonObject.getString("advertType"));
        result.setAdvertType(advertType);
        result.setZipcode(jsonObject.getString("zipcode"));
        result.setCity(jsonObject.getString("city"));
        result.setStreet(stringOrNull(jsonObject, "street"));
        // optDouble yields NaN for a missing or non-numeric distance. In that case no distance is
        // set and the Advert keeps its own default.
        double distance = jsonObject.optDouble("distance");
        if (!Double.isNaN(distance)) {
            result.setDistance(distance);
        }
        result.setCoordinates(parseCoordinates(jsonObject.optJSONObject("coordinates")));

        // A PriceInfo is always attached, even when price and priceType are both missing, so
        // consumers get an empty PriceInfo rather than null. The price is read with getInt, so a
        // value such as 12.5 becomes 12.
        PriceInfo priceInfo = new PriceInfo();
        if (!jsonObject.isNull("price")) {
            priceInfo.setPrice(jsonObject.getInt("price"));
        }
        if (!jsonObject.isNull("priceType")) {
            priceInfo.setPriceType(PulseFactory.getPriceTypeManager().fromCodeValue(jsonObject.getString("priceType")));
        }
        result.setPriceInfo(priceInfo);
        result.setContactable(jsonObject.getBoolean("contactable"));
        result.setPhone(stringOrNull(jsonObject, "phone"));
        result.setStatelessUrl(stringOrNull(jsonObject, "statelessUrl"));

        // Missing images or attributes become immutable empty lists rather than null; the arrays,
        // when present, keep their order.
        JSONArray jsonImages = jsonObject.optJSONArray("images");
        if (jsonImages != null) {
            result.setImages(parseAdvertImages(jsonImages));
        } else {
            result.setImages(Collections.<IMarktImage>emptyList());
        }

        JSONArray jsonAttributes = jsonObject.optJSONArray("attributes");
        if (jsonAttributes != null) {
            result.setAttributes(parseAttributes(jsonAttributes));
        } else {
            result.setAttributes(Collections.<AdvertAttribute>emptyList());
        }

        result.setBestOfferEnabled(jsonObject.getBoolean("bestOfferEnabled"));
        // bookmarked is optional and defaults to false; bestOfferEnabled on the line above is
        // required.
        result.setMarked(jsonObject.optBoolean("bookmarked"));
        return result;
    }

    /**
     * Parses each element in the advert image form, where formats is an object keyed by format
     * name. It is not the array form that parseMarktImage expects.
     */
    public List<IMarktImage> parseAdvertImages(JSONArray jsonArray) throws JSONException {
        final List<IMarktImage> result = new ArrayList<>(jsonArray.length());
        for (int i=0;i<jsonArray.length();i++) {
            result.add(parseAdvertImage(jsonArray.getJSONObject(i)));
        }
        return result;
    }

    /**
     * Here formats is an object keyed by format name, for example {"THUMBNAIL": {...}, "OTHER":
     * {...}}. Each entry adds one URL and dimension to the image. The crop flag is true for
     * THUMBNAIL and false for any key outside CROPPED_ADVERT_IMAGE_FORMATS. uuid may be null.
     */
    private RemoteMarktImage parseAdvertImage(JSONObject jsonObject) throws JSONException {
        final String uuid = stringOrNull(jsonObject, "uuid");
        final RemoteMarktImage result = new RemoteMarktImage(uuid);
        final JSONObject jsonFormats = jsonObject.getJSONObject("formats");
        final Iterator<String> formatsIterator = jsonFormats.keys();
        while (formatsIterator.hasNext()) {
            final String format = formatsIterator.next();
            final JSONObject jsonFormat = jsonFormats.getJSONObject(format);
            final String url = jsonFormat.getString("url");
            final Dimension dimension = parseDimension(jsonFormat.getJSONObject("dimension"));
            final boolean cropped = CROPPED_ADVERT_IMAGE_FORMATS.contains(format);
            result.add(url, dimension, cropped);
        }
        return result;
    }

    /**
     * A null argument yields null, so callers can pass optJSONObject results straight in for
     * optional images.
     */
    public RemoteMarktImage parseMarktImage(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return null;
        }
        final RemoteMarktImage result = new RemoteMarktImage();
        // Unlike parseAdvertImage, formats is an array here, and each element carries its own
        // isCropped flag, which is required.
        JSONArray jsonFormats = jsonObject.getJSONArray("formats");
        for (int i=0;i<jsonFormats.length();i++) {
            JSONObject jsonFormat = jsonFormats.getJSONObject(i);
            String url = jsonFormat.getString("url");
            Dimension dimension = parseDimension(jsonFormat.getJSONObject("dimension"));
            boolean cropped = jsonFormat.getBoolean("isCropped");
            result.add(url, dimension, cropped);
        }
        return result;
    }

    /**
     * id, paramValue and name are required. value uses optString, so a missing value becomes an
     * empty string rather than null, whereas a missing link becomes null through stringOrNull.
     */
    private List<AdvertAttribute> parseAttributes(
            JSONArray jsonAttributes) throws JSONException {
        final List<AdvertAttribute> result = new ArrayList<>(jsonAttributes.length());
        for (int i=0;i<jsonAttributes.length();i++) {
            final JSONObject jsonAttribute = jsonAttributes.getJSONObject(i);
            final String paramName = jsonAttribute.getString("id");
            final String paramValue = jsonAttribute.getString("paramValue");
            final String name = jsonAttribute.getString("name");
            final String value = jsonAttribute.optString("value");
            final String link = stringOrNull(jsonAttribute, "link");
            final AdvertAttribute advertAttribute =
                    new AdvertAttribute(paramName, paramValue, name, value, link);
            result.add(advertAttribute);
        }
        return result;
    }

    /**
     * The field is required and read as epoch milliseconds; a missing or non-numeric value throws
     * JSONException.
     */
    private MarktDate parseMarktDate(JSONObject jsonObject, String fieldName) throws JSONException {
        long date = jsonObject.getLong(fieldName);
        return new MarktDate(new java.util.Date(date));
    }

    /**
     * fullName is an array of strings kept in JSON order, and parentCategoryId is null for a
     * missing or null value. advertCount is read, and is then required, only when
     * includeAdvertCount is true.
     */
    private Category parseCategory(JSONObject jsonCategory,
                                   boolean includeAdvertCount) throws JSONException {
        final Category result = new Category();
        result.setCategoryId(jsonCategory.getLong("categoryId"));
        result.setParentCategoryId(longOrNull(jsonCategory, "parentCategoryId"));
        result.setName(jsonCategory.getString("name"));
        result.setFullName(parseStringList(jsonCategory.getJSONArray("fullName")));
        result.setLevel(jsonCategory.getInt("level"));
        result.setLeaf(jsonCategory.getBoolean("isLeaf"));
        result.setInsertEnabled(jsonCategory.getBoolean("isInsertEnabled"));
        if (includeAdvertCount) {
            result.setAdvertCount(jsonCategory.getInt("advertCount"));
        }
        return result;
    }

    /**
     * paramName, ltParamName and gtParamName are all optional and stored as found; label and type
     * are required. The type string is converted through Type.valueOfSafe.
     */
    private GenericAttributeDefinition parseGenericAttributeDefinition(JSONObject jsonAttribute)
            throws JSONException {
        final GenericAttributeDefinition result = new GenericAttributeDefinition();
        result.setParamName(stringOrNull(jsonAttribute, "paramName"));
        result.setLtParamName(stringOrNull(jsonAttribute, "ltParamName"));
        result.setGtParamName(stringOrNull(jsonAttribute, "gtParamName"));
        result.setLabel(jsonAttribute.getString("label"));
        result.setType(
                GenericAttributeDefinition.Type.valueOfSafe(jsonAttribute.getString("type")));

        // Constraints and enum values are attached only when their keys are present and non-null;
        // otherwise the definition keeps its own defaults. Inside the constraints object, both
        // minValue and maxValue are required.
        if (!jsonAttribute.isNull("integerConstraints")) {
            final JSONObject jsonIntegerConstraints = jsonAttribute.getJSONObject("integerConstraints");
            final int minValue = jsonIntegerConstraints.getInt("minValue");
            final int maxValue = jsonIntegerConstraints.getInt("maxValue");
            GenericAttributeDefinition.IntegerConstraints integerConstraints =
                    new GenericAttributeDefinition.IntegerConstraints(minValue, maxValue);
            result.setIntegerConstraints(integerConstraints);
        }
        if (!jsonAttribute.isNull("enumValues")) {
            final JSONArray jsonEnumValues = jsonAttribute.getJSONArray("enumValues");
            final ArrayList<GenericAttributeDefinition.EnumValue> enumValues =
                    new ArrayList<>(jsonEnumValues.length());
            // Enum values keep server order, and each needs both label and paramValue.
            for (int i=0;i<jsonEnumValues.length();i++) {
                final JSONObject jsonEnumValue = jsonEnumValues.getJSONObject(i);
                final String label = jsonEnumValue.getString("label");
                final String paramValue = jsonEnumValue.getString("paramValue");
                enumValues.add(new GenericAttributeDefinition.EnumValue(label, paramValue));
            }
            result.setEnumValues(enumValues);
        }
        return result;
    }

    /**
     * geoId, name and position are required; fullName and shortName may be missing. Because
     * position is fetched with getJSONObject, parseCoordinates is never handed null here.
     */
    private GeoObject parseGeoObject(JSONObject jsonObject) throws JSONException {
        final GeoObject result = new GeoObject();
        result.setFullName(stringOrNull(jsonObject, "fullName"));
        result.setGeoId(jsonObject.getString("geoId"));
        result.setName(jsonObject.getString("name"));
        result.setShortName(stringOrNull(jsonObject, "shortName"));
        result.setPosition(parseCoordinates(jsonObject.getJSONObject("position")));
        return result;
    }

	/**
	 * includeAdvertCount applies to every element, so when it is true each category in the array
	 * must have an advertCount.
	 */
	public ArrayList<Category> parseCategoriesList(
	        JSONArray jsonArray, boolean includeAdvertCount) throws JSONException {
		final ArrayList<Category> result = new ArrayList<>(jsonArray.length());
		for (int i=0;i<jsonArray.length();i++) {
			final Category category =
			        parseCategory(jsonArray.getJSONObject(i), includeAdvertCount);
			result.add(category);
		}
		return result;
	}

    /**
     * Parses each definition in array order; an empty array yields an empty list.
     */
    public ArrayList<GenericAttributeDefinition> parseGenericAttributeDefinitionsList(
            JSONArray jsonArray) throws JSONException {
        final ArrayList<GenericAttributeDefinition> result = new ArrayList<>(jsonArray.length());
        for (int i=0;i<jsonArray.length();i++) {
            final GenericAttributeDefinition attribute =
                    parseGenericAttributeDefinition(jsonArray.getJSONObject(i));
            result.add(attribute);
        }
        return result;
    }

    public List<GeoObject> parseGeoObjectsList(JSONArray jsonArray) throws JSONException {
        final List<GeoObject> result = new ArrayList<GeoObject>(jsonArray.length());
        for (int i=0;i<jsonArray.length();i++) {
            final GeoObject geoObject = parseGeoObject(jsonArray.getJSONObject(i));
            result.add(geoObject);
        }
        return result;
    }

    /**
     * Passes a null target, so the overload below allocates a new list sized to the array.
     */
    public List<Advert> parseAdvertsList(JSONArray jsonArray) throws JSONException {
        return parseAdvertsList(jsonArray, null);
    }

    /**
     * When results is non-null, the parsed adverts are appended to it and the same list is
     * returned, so callers can accumulate several arrays into one list. Each parseAdvert result is
     * added unchanged, including null for an advert without an id.
     */
    public List<Advert> parseAdvertsList(
            JSONArray jsonArray, List<Advert> results) throws JSONException {
        if (results == null) {
            results = new ArrayList<>(jsonArray.length());
        }
        for (int i=0;i<jsonArray.length();i++) {
            final Advert advert = parseAdvert(jsonArray.getJSONObject(i));
            results.add(advert);
        }
        return results;
    }

    /**
     * Adverts whose status is not a known MyAdvert.Status are dropped, so the result can be
     * shorter than the array.
     */
    public final List<MyAdvert> parseMyAdvertsList(JSONArray jsonArray) throws JSONException {
        final List<MyAdvert> result = new ArrayList<>(jsonArray.length());
        for (int i=0;i<jsonArray.length();i++) {
            final MyAdvert advert = parseMyAdvert(jsonArray.getJSONObject(i));
            if (advert != null) {
                result.add(advert);
            }
        }
        return result;
    }

    /**
     * advertId is read before the status check, so a missing id throws even for an advert that
     * would then be skipped.
     */
    private final MyAdvert parseMyAdvert(JSONObject jsonObject) throws JSONException {
        final String advertId = jsonObject.getString("advertId");
        final MyAdvert.Status status = MyAdvert.Status.valueOfOrNull(jsonObject.getString("status"));
        if (status == null) {
            return null;
        }
        final MyAdvert result = new MyAdvert();
        result.setAdvertId(advertId);
        result.setStatus(status);
        result.setSubject(jsonObject.getString("subject"));

        // As in parseAdvert, a PriceInfo is always attached and both of its parts are optional.
        PriceInfo priceInfo = new PriceInfo();
        if (!jsonObject.isNull("price")) {
            priceInfo.setPrice(jsonObject.getInt("price"));
        }
        if (!jsonObject.isNull("priceType")) {
            priceInfo.setPriceType(PulseFactory.getPriceTypeManager().fromCodeValue(jsonObject.getString("priceType")));
        }
        result.setPriceInfo(priceInfo);

        final RemoteMarktImage image = parseMarktImage(jsonObject.optJSONObject("image"));
        result.setImage(image);

        // An action name that MyAdvert.Action does not recognise is ignored and the rest of the
        // set is still built. The EnumSet starts empty, so an empty array yields no available
        // actions.
        final JSONArray availableActionsJson = jsonObject.getJSONArray("availableActions");
        final EnumSet<MyAdvert.Action> availableActions = EnumSet.noneOf(MyAdvert.Action.class);
        for (int i=0;i<availableActionsJson.length();i++) {
            final String actionName = availableActionsJson.getString(i);
            final MyAdvert.Action action = MyAdvert.Action.valueOfOrNull(actionName);
            if (action != null) {
                availableActions.add(action);
            }
        }
        result.setAvailableActions(availableActions);

        // expiresOn and viewCount are required; expiresOn is epoch milliseconds.
        result.setExpiresOn(parseMarktDate(jsonObject, "expiresOn"));
        result.setViewCount(jsonObject.getInt("viewCount"));
        return result;
    }

    /**
     * advertId, status and message are required keys. An unrecognised status string becomes a null
     * status that is still stored, whereas parseMyAdvert drops such entries.
     */
    public final List<ChangeMyAdvertResult> parseChangeMyAdvertsResults(JSONArray jsonResults)
            throws JSONException {
        final List<ChangeMyAdvertResult> results = new ArrayList<>(jsonResults.length());
        for (int i=0;i<jsonResults.length();i++) {
            final JSONObject jsonResult = jsonResults.getJSONObject(i);
            final String advertId = jsonResult.getString("advertId");
            final ChangeMyAdvertResult.Status status =
                    ChangeMyAdvertResult.Status.valueOfOrNull(jsonResult.getString("status"));
            final String message = jsonResult.getString("message");
            final ChangeMyAdvertResult result =
                    new ChangeMyAdvertResult(advertId, status, message);
            results.add(result);
        }
        return results;
    }

    /**
     * A null array gives null rather than an empty list, so an absent array stays distinguishable
     * from an empty one.
     */
    public final List<SearchCriterion> parseSearchCriteriaList(
            JSONArray jsonCriteria) throws JSONException {
        if (jsonCriteria == null) {
            return null;
        }
        final List<SearchCriterion> result = new ArrayList<>(jsonCriteria.length());
        for (int i=0;i<jsonCriteria.length();i++) {
            final JSONObject jsonCriterion = jsonCriteria.getJSONObject(i);
            final SearchCriterion searchCriterion = parseSearchCriterion(jsonCriterion);
            result.add(searchCriterion);
        }
        return result;
    }

    /**
     * When Assert.isEmpty reports the collection empty, null is returned. As a value in
     * JSONObject.put, null removes the key, so after serializeSavedSearch and parseSavedSearch
     * such criteria come back as null rather than an empty list.
     */
    public final JSONArray serializeSearchCriteriaList(Collection<SearchCriterion> criteria)
            throws JSONException {
        if (Assert.isEmpty(criteria)) {
            return null;
        }

        final JSONArray result = new JSONArray();
        for (SearchCriterion criterion : criteria) {
            final JSONObject jsonCriterion = serializeSearchCriterion(criterion);
            result.put(jsonCriterion);
        }
        return result;
    }

    /**
     * All four fields are required; the criterion is built through
     * SearchCriterion.withParameterAndLabels.
     */
    private final SearchCriterion parseSearchCriterion(JSONObject jsonObject)
            throws JSONException {
        final String paramName = jsonObject.getString("paramName");
        final String paramValue = jsonObject.getString("paramValue");
        final String nameLabel = jsonObject.getString("nameLabel");
        final String valueLabel = jsonObject.getString("valueLabel");
        return SearchCriterion.withParameterAndLabels(paramName, paramValue,
                nameLabel, valueLabel);
    }

    public JSONObject serializeSearchCriterion(SearchCriterion criterion) throws JSONException {
        final JSONObject result = new JSONObject();
        result.put("paramName", criterion.getParamName());
        result.put("paramValue", criterion.getParamValue());
        result.put("nameLabel", criterion.getNameLabel());
        result.put("valueLabel", criterion.getValueLabel());
        return result;
    }

    /**
     * Null in gives null out, matching parseSearchCriteriaList.
     */
    public final List<SortingOption> parseSortingOptionsList(
            JSONArray jsonSortingOptions) throws JSONException {
        if (jsonSortingOptions == null) {
            return null;
        }
        final List<SortingOption> result = new ArrayList<>(jsonSortingOptions.length());
        for (int i=0;i<jsonSortingOptions.length();i++) {
            final JSONObject jsonSorting = jsonSortingOptions.getJSONObject(i);
            final SortingOption sorting = parseSortingOption(jsonSorting);
            result.add(sorting);
        }
        return result;
    }

    /**
     * id, label, paramValue and isCurrentSorting are all required.
     */
    private final SortingOption parseSortingOption(JSONObject jsonObject) throws JSONException {
        final String id = jsonObject.getString("id");
        final String label = jsonObject.getString("label");
        final String paramValue = jsonObject.getString("paramValue");
        final boolean currentSorting = jsonObject.getBoolean("isCurrentSorting");
        return new SortingOption(id, label, paramValue, currentSorting);
    }

    /**
     * A null sorting yields null, which makes serializeSavedSearch leave the sorting key out.
     */
    public final JSONObject serializeSortingOption(SortingOption sorting) throws JSONException {
        if (sorting == null) {
            return null;
        }
        final JSONObject result = new JSONObject();
        result.put("id", sorting.getId());
        result.put("label", sorting.getLabel());
        result.put("paramValue", sorting.getParamValue());
        result.put("isCurrentSorting", sorting.isCurrentSorting());
        return result;
    }

    /**
     * Null in gives null out; otherwise each navigator is parsed in array order.
     */
    public final List<SearchNavigator> parseNavigatorsList(
            JSONArray jsonNavigators) throws JSONException {
        if (jsonNavigators == null) {
            return null;
        }
        final List<SearchNavigator> result = new ArrayList<>(jsonNavigators.length());
        for (int i=0;i<jsonNavigators.length();i++) {
            final JSONObject jsonNavigator = jsonNavigators.getJSONObject(i);
            final SearchNavigator navigator = parseNavigator(jsonNavigator);
            result.add(navigator);
        }
        return result;
    }

    /**
     * id, label and modifiers are required, although modifiers may be an empty array.
     */
    private final SearchNavigator parseNavigator(JSONObject jsonObject)
            throws JSONException {
        final SearchNavigator navigator = new SearchNavigator();
        navigator.setId(jsonObject.getString("id"));
        navigator.setLabel(jsonObject.getString("label"));
        final JSONArray jsonModifiers = jsonObject.getJSONArray("modifiers");
        final List<SearchModifier> modifiers = parseModifiersList(jsonModifiers);
        navigator.setModifiers(modifiers);
        return navigator;
    }

    private final List<SearchModifier> parseModifiersList(
            JSONArray jsonModifiers) throws JSONException {
        final List<SearchModifier> result = new ArrayList<>(jsonModifiers.length());
        for (int i=0;i<jsonModifiers.length();i++) {
            final JSONObject jsonModifier = jsonModifiers.getJSONObject(i);
            final SearchModifier modifier = parseModifier(jsonModifier);
            result.add(modifier);
        }
        return result;
    }

    /**
     * label and resultCount are required. searchParams is an object whose pairs are copied into a
     * HashMap, so their order is not kept. getString converts non-string values, so 5 becomes "5".
     */
    private final SearchModifier parseModifier(JSONObject jsonModifier) throws JSONException {
        final SearchModifier modifier = new SearchModifier();
        modifier.setLabel(jsonModifier.getString("label"));
        modifier.setResultCount(jsonModifier.getInt("resultCount"));
        final Map<String,String> searchParams = new HashMap<>();
        final JSONObject jsonSearchParams = jsonModifier.getJSONObject("searchParams");
        for (final Iterator<String> it = jsonSearchParams.keys();it.hasNext();) {
            final String key = it.next();
            final String value = jsonSearchParams.getString(key);
            searchParams.put(key, value);
        }
        modifier.setSearchParams(searchParams);
        return modifier;
    }

    /**
     * A missing criteria array gives null criteria. Sorting is parsed only when present and
     * non-null, and both parts are handed to SavedSearch.forCriteria.
     */
    public SavedSearch parseSavedSearch(JSONObject jsonObject) throws JSONException {
        final String label = jsonObject.getString("label");
        final List<SearchCriterion> criteria = parseSearchCriteriaList(jsonObject.optJSONArray("criteria"));
        SortingOption sorting = null;
        if (!jsonObject.isNull("sorting")) {
            sorting = parseSortingOption(jsonObject.optJSONObject("sorting"));
        }
        return SavedSearch.forCriteria(label, criteria, sorting);
    }

    /**
     * Produces the shape parseSavedSearch reads. Null criteria or sorting values remove their
     * keys, and parseSavedSearch turns those missing keys back into nulls.
     */
    public JSONObject serializeSavedSearch(SavedSearch savedSearch) throws JSONException {
        final JSONObject jsonSearch = new JSONObject();
        jsonSearch.put("label", savedSearch.getLabel());
        jsonSearch.put("criteria", serializeSearchCriteriaList(savedSearch.getCriteria()));
        jsonSearch.put("sorting", serializeSortingOption(savedSearch.getSorting()));
        return jsonSearch;
    }

    /**
     * matchIndex is passed on as the matched prefix. AutocompleteEntry.createOrNull decides
     * whether an entry is kept, and rejected entries are left out instead of failing the whole
     * list.
     */
    public List<AutocompleteEntry> parseAutocompleteEntries(JSONArray jsonArray)
            throws JSONException {
        final List<AutocompleteEntry> result = new ArrayList<>(jsonArray.length());
        for (int i=0;i<jsonArray.length();i++) {
            final JSONObject jsonObject = jsonArray.getJSONObject(i);
            final String completion = jsonObject.getString("name");
            final int matchedPrefix = jsonObject.getInt("matchIndex");
            GeoObject geoObject = null;
            // A geoObject is parsed only when present and non-null; otherwise the entry is created
            // with a null geo object.
            if (!jsonObject.isNull("geoObject")) {
                geoObject = parseGeoObject(jsonObject.optJSONObject("geoObject"));
            }
            AutocompleteEntry autocompleteEntry =
                    AutocompleteEntry.createOrNull(completion, matchedPrefix, geoObject);
            if (autocompleteEntry != null) {
                result.add(autocompleteEntry);
            }
        }
        return result;
    }

    /**
     * Builds the settings in three levels: notification types, each with its channels, and each
     * channel with an enabled flag. Every level must be present, and name, label and enabled are
     * required wherever they appear.
     */
    public final MailboxNotificationSettings parseMailboxNotificationSettings(
            JSONObject jsonMailboxNotificationSettings) throws JSONException {
        final MailboxNotificationSettings settings = new MailboxNotificationSettings();
        final JSONArray jsonNotificationSettings =
                jsonMailboxNotificationSettings.getJSONArray("notificationTypes");
        for (int i=0;i<jsonNotificationSettings.length();i++) {
            final JSONObject jsonNotification = jsonNotificationSettings.getJSONObject(i);
            final MailboxNotificationTypeSetting notificationSetting =
                    parseMailboxNotificationTypeSettings(jsonNotification);
            settings.addNotificationTypeSetting(notificationSetting);
        }
        return settings;
    }

    private final MailboxNotificationTypeSetting parseMailboxNotificationTypeSettings(
            JSONObject jsonObject) throws JSONException {
        final MailboxNotificationTypeSetting notificationSettings =
                new MailboxNotificationTypeSetting(
                        jsonObject.getString("name"),
                        jsonObject.getString("label"));
        final JSONArray jsonChannelSettings = jsonObject.getJSONArray("channels");
        for (int i=0;i<jsonChannelSettings.length();i++) {
            final JSONObject jsonChannelSetting = jsonChannelSettings.getJSONObject(i);
            final MailboxNotificationChannelSettings channelSettings =
                    parseMailboxChannelSetting(jsonChannelSetting);
            notificationSettings.addChannelSetting(channelSettings);
        }
        return notificationSettings;
    }

    private final MailboxNotificationChannelSettings parseMailboxChannelSetting(
            JSONObject jsonObject) throws JSONException {
        return new MailboxNotificationChannelSettings(
                jsonObject.getString("name"),
                jsonObject.getString("label"),
                jsonObject.getBoolean("enabled"));
    }

    /**
     * totalUnreadMessages and threads are required.
     */
    public final MailboxPushNotification parseMailboxPushNotification(JSONObject jsonObject)
            throws JSONException {
        final MailboxPushNotification notification = new MailboxPushNotification();
        final int totalUnreadMessages = jsonObject.getInt("totalUnreadMessages");
        // -1 marks an absent totalNotificationMessages, because optInt returns the fallback for a
        // missing or non-numeric value. Only a count of 0 or more is set; for example
        // {"totalUnreadMessages":3,"threads":[]} sets 3 unread and leaves the notification count
        // untouched.
        final int totalNotificationMessages = jsonObject.optInt("totalNotificationMessages", -1);
        notification.setTotalUnreadMessages(totalUnreadMessages);
        if (totalNotificationMessages >= 0) {
            notification.setTotalNotificationMessages(totalNotificationMessages);
        }
        final JSONArray jsonThreads = jsonObject.getJSONArray("threads");
        for (int i=0;i<jsonThreads.length();i++) {
            final JSONObject jsonThread = jsonThreads.getJSONObject(i);
            final MailboxPushNotificationThread pushNotificationThread =
                    parseMailboxPushNotificationThread(jsonThread);
            notification.add(pushNotificationThread);
        }
        return notification;
    }

    /**
     * Each push thread wraps a full MailboxThread plus the messages delivered with it, added in
     * array order.
     */
    private final MailboxPushNotificationThread parseMailboxPushNotificationThread(
            JSONObject jsonObject) throws JSONException {
        final MailboxThread mailboxThread =
                parseMailboxThread(jsonObject.getJSONObject("thread"));
        final MailboxPushNotificationThread pushNotificationThread =
                new MailboxPushNotificationThread(mailboxThread);
        final JSONArray jsonMessages = jsonObject.getJSONArray("messages");
        for (int i=0;i<jsonMessages.length();i++) {
            final JSONObject jsonMessage = jsonMessages.getJSONObject(i);
            final MailboxPushNotificationMessage pushNotificationMessage =
                    parseMailboxPushNotificationMessage(jsonMessage);
            pushNotificationThread.add(pushNotificationMessage);
        }
        return pushNotificationThread;
    }

    /**
     * text is required, while images, send date and location are optional. sender uses optString
     * with a null fallback, so a missing sender becomes null.
     */
    private final MailboxPushNotificationMessage parseMailboxPushNotificationMessage(
            JSONObject jsonObject) throws JSONException {
        final String text = jsonObject.getString("text");
        final List<IMarktImage> images = parseMarktImages(jsonArrayOrNull(jsonObject, "images"));
        final Date sendDate = dateOrNull(jsonObject, "sendDate");
        final Location location = parseLocation(jsonObject.optJSONObject("location"));
        final MailboxPushNotificationMessage notificationMessage =
                new MailboxPushNotificationMessage(text, images, sendDate, location);
        notificationMessage.setSender(jsonObject.optString("sender", null));
        return notificationMessage;
    }

    /**
     * Each thread entry needs threadInstance, lastMessageInstance and unreadMessagesCount. The
     * LinkedList keeps server order, and hasMoreThreads is required and passed through unchanged.
     */
    public final MailboxResult parseMailboxThreadsResult(JSONObject jsonResult) throws JSONException {
        final List<MailboxThreadResult> threads = new LinkedList<MailboxThreadResult>();
        final JSONArray jsonThreads = jsonResult.getJSONArray("threads");
        for (int i=0;i<jsonThreads.length();i++) {
            final JSONObject jsonThreadResult = jsonThreads.getJSONObject(i);
            final MailboxThreadInstance thread =
                    parseMailboxThreadInstance(jsonThreadResult.getJSONObject("threadInstance"));
            final MailboxMessageInstance lastMessageInstance =
                    parseMailboxMessageInstance(jsonThreadResult.getJSONObject("lastMessageInstance"));
            final int unreadMessagesCount = jsonThreadResult.getInt("unreadMessagesCount");
            threads.add(new MailboxThreadResult(thread, lastMessageInstance, unreadMessagesCount));
        }
        final boolean hasMoreThreads = jsonResult.getBoolean("hasMoreThreads");
        return new MailboxResult(threads, hasMoreThreads);
    }

    /**
     * A null object returns null. Otherwise hasOlderMessages and messageInstances are required.
     */
    public final MailboxThreadMessages parseMailboxThreadMessages(JSONObject jsonResult)
            throws JSONException {
        if (jsonResult == null) {
            return null;
        }
        final boolean hasOlderMessages = jsonResult.getBoolean("hasOlderMessages");
        final JSONArray messageInstancesJson = jsonResult.getJSONArray("messageInstances");
        final List<MailboxMessage> messageList = new ArrayList<>(messageInstancesJson.length());
        // The loop walks the array from its end, so the list comes out in reverse JSON order:
        // instances [c, b, a] become messages [a, b, c]. Only the messages are kept, and each
        // instance's seenOn date is discarded.
        for (int i = messageInstancesJson.length() - 1; i >= 0; i--) {
            final MailboxMessageInstance instance = parseMailboxMessageInstance(messageInstancesJson.getJSONObject(i));
            messageList.add(instance.getMessage());
        }
        return new MailboxThreadMessages(messageList, hasOlderMessages);
    }

    /**
     * threadId, subject and participants are required; advert is parsed only when present and
     * non-null.
     */
    public final MailboxThread parseMailboxThread(JSONObject jsonThread) throws JSONException {
        final long threadId = jsonThread.getLong("threadId");
        final String subject = jsonThread.getString("subject");
        MailboxAdvert advert = null;
        if (!jsonThread.isNull("advert")) {
            advert = parseMailboxAdvert(jsonThread.getJSONObject("advert"));
        }
        final Set<MailboxParticipant> participants =
                parseMailboxParticipants(jsonThread.getJSONArray("participants"));
        return new MailboxThread(threadId, subject, participants, advert);
    }

    /**
     * trashedOn and reportedOn are epoch milliseconds or null. As in parseMyAdvert, action names
     * that MailboxThreadAction does not recognise are skipped rather than failing.
     */
    public final MailboxThreadInstance parseMailboxThreadInstance(JSONObject jsonThreadInstance)
            throws JSONException {
        final MailboxThread mailboxThread =
                parseMailboxThread(jsonThreadInstance.getJSONObject("thread"));
        final Date trashedOn = dateOrNull(jsonThreadInstance, "trashedOn");
        final Date reportedOn = dateOrNull(jsonThreadInstance, "reportedOn");

        final JSONArray availableActionsJson = jsonThreadInstance.getJSONArray("availableActions");
        final EnumSet<MailboxThreadAction> availableActions =
                EnumSet.noneOf(MailboxThreadAction.class);
        for (int j=0;j<availableActionsJson.length();j++) {
            final String actionName = availableActionsJson.getString(j);
            final MailboxThreadAction action = MailboxThreadAction.valueOfOrNull(actionName);
            if (action != null) {
                availableActions.add(action);
            }
        }

        return new MailboxThreadInstance(mailboxThread, trashedOn, reportedOn, availableActions);
    }

    /**
     * advertId and isActive are required, while ownerId, subject and image may be missing.
     */
    private final MailboxAdvert parseMailboxAdvert(JSONObject jsonAdvert) throws JSONException {
        final MailboxAdvert result = new MailboxAdvert(
                jsonAdvert.getString("advertId"),
                jsonAdvert.getBoolean("isActive"),
                longOrNull(jsonAdvert, "ownerId"));
        result.setSubject(stringOrNull(jsonAdvert, "subject"));
        result.setImage(parseMarktImage(jsonAdvert.optJSONObject("image")));
        return result;
    }

    /**
     * A HashSet loses JSON order, and participants that MailboxParticipant's equals treats as
     * equal collapse into one entry.
     */
    private final Set<MailboxParticipant> parseMailboxParticipants(JSONArray jsonParticipants)
            throws JSONException {
        final Set<MailboxParticipant> result = new HashSet<>();
        for (int i=0;i<jsonParticipants.length();i++) {
            final JSONObject jsonParticipant = jsonParticipants.getJSONObject(i);
            final MailboxParticipant mailboxParticipant = parseMailboxParticipant(jsonParticipant);
            result.add(mailboxParticipant);
        }
        return result;
    }

    /**
     * mailboxId, isOnline and hasProfile are required, while userId, displayName and displayImage
     * may be missing or null.
     */
    private final MailboxParticipant parseMailboxParticipant(JSONObject jsonParticipant)
            throws JSONException {
        final long mailboxId = jsonParticipant.getLong("mailboxId");
        final Long userId = longOrNull(jsonParticipant, "userId");
        final String name = stringOrNull(jsonParticipant, "displayName");
        final boolean isOnline = jsonParticipant.getBoolean("isOnline");
        final boolean hasProfile = jsonParticipant.getBoolean("hasProfile");
        final IMarktImage image = parseMarktImage(jsonParticipant.optJSONObject("displayImage"));
        return new MailboxParticipant(mailboxId, userId, name, image, isOnline, hasProfile);
    }

    /**
     * messageId, senderMailboxId and threadId are required longs. Send date, text, sender phone,
     * images and location are all optional, so a message can come back with null text.
     */
    private final MailboxMessage parseMailboxMessage(JSONObject jsonMessage) throws JSONException {
        final long messageId = jsonMessage.getLong("messageId");
        final long senderMailboxId = jsonMessage.getLong("senderMailboxId");
        final Date sendDate = dateOrNull(jsonMessage, "sendDate");
        final String text = stringOrNull(jsonMessage, "text");
        final String senderPhoneNumber = stringOrNull(jsonMessage, "senderPhoneNumber");
        final long threadId = jsonMessage.getLong("threadId");
        final JSONArray imagesJson = jsonArrayOrNull(jsonMessage, "images");
        final List<IMarktImage> images = parseMarktImages(imagesJson);
        final Location location = parseLocation(jsonMessage.optJSONObject("location"));
        return new MailboxMessage(messageId, senderMailboxId, sendDate, text,
                senderPhoneNumber, threadId, images, location);
    }

    /**
     * A null array gives an immutable empty list. Each element is parsed with parseMarktImage, so
     * the array form with per-format isCropped flags is expected here.
     */
    private List<IMarktImage> parseMarktImages(final JSONArray imagesJson) throws JSONException {
        final List<IMarktImage> result;
        if (imagesJson == null) {
            result = Collections.emptyList();
        } else {
            result = new ArrayList<>(imagesJson.length());
            for (int i=0;i<imagesJson.length();i++) {
                final IMarktImage image = parseMarktImage(imagesJson.getJSONObject(i));
                result.add(image);
            }
        }
        return result;
    }

    /**
     * Null in gives null out. For a present location, the coordinates object is required, while
     * name and address may be null.
     */
    public Location parseLocation(final JSONObject location) throws JSONException {
        return location == null ?
                null : new Location(stringOrNull(location, "name"),
                stringOrNull(location, "address"),parseCoordinates(location.getJSONObject("coordinates")));
    }

    /**
     * A null location yields an empty object rather than null. Otherwise a null name or address
     * removes its key, and coordinates are always written as an object.
     */
    public JSONObject serializeLocation(final Location location) throws JSONException {
        final JSONObject locationJson = new JSONObject();
        if (location != null) {
            locationJson.put("name", location.getName());
            locationJson.put("address", location.getAddress());
            locationJson.put("coordinates", this.serializeCoordinates(location.getCoordinates()));
        }
        return locationJson;
    }

    /**
     * A null Coordinates gives an empty object instead of null; otherwise both values are written
     * as doubles.
     */
    private JSONObject serializeCoordinates(Coordinates coordinates) throws JSONException {
        final JSONObject jsonCoordinates = new JSONObject();
        if (coordinates != null) {
            jsonCoordinates.put("latitude", coordinates.getLatitude());
            jsonCoordinates.put("longitude", coordinates.getLongitude());
        }
        return jsonCoordinates;
    }

    /**
     * The message object is required, and seenOn may be missing or null.
     */
    private final MailboxMessageInstance parseMailboxMessageInstance(
            JSONObject jsonMessageInstance) throws JSONException {
        final MailboxMessage message = parseMailboxMessage(jsonMessageInstance.getJSONObject("message"));
        final Date seenOn = dateOrNull(jsonMessageInstance, "seenOn");
        return new MailboxMessageInstance(message, seenOn);
    }

    /**
     * hasMoreResults is required, while maxDate and blockedMailboxes are optional. A missing list
     * becomes an empty one, so the result always holds a non-null list.
     */
    public final MailboxBlocksResult parseMailboxBlocksResult(JSONObject blockedMailboxesResultJson)
            throws JSONException {
        final Date maxDate = dateOrNull(blockedMailboxesResultJson, "maxDate");
        final boolean hasMoreResults = blockedMailboxesResultJson.getBoolean("hasMoreResults");
        final JSONArray blockedBoxesJson = jsonArrayOrNull(blockedMailboxesResultJson, "blockedMailboxes");
        final List<BlockedMailbox> blockedMailboxes = parseBlockedMailboxes(blockedBoxesJson);
        return new MailboxBlocksResult(maxDate, hasMoreResults, blockedMailboxes);
    }

    private final List<BlockedMailbox> parseBlockedMailboxes(
            JSONArray blockedBoxesJson) throws JSONException {
        final List<BlockedMailbox> blockedMailboxes;
        if (blockedBoxesJson == null) {
            blockedMailboxes = Collections.emptyList();
        } else {
            blockedMailboxes = new ArrayList<>(blockedBoxesJson.length());
            for (int i=0;i<blockedBoxesJson.length();i++) {
                final JSONObject blockedMailboxJson = blockedBoxesJson.getJSONObject(i);
                blockedMailboxes.add(parseBlockedMailbox(blockedMailboxJson));
            }
        }
        return blockedMailboxes;
    }

    /**
     * Both the nested mailbox and blockedOn, read as epoch milliseconds, are required.
     */
    private final BlockedMailbox parseBlockedMailbox(JSONObject blockedMailboxJson)
            throws JSONException {
        final MailboxParticipant mailbox = parseMailboxParticipant(blockedMailboxJson.getJSONObject("mailbox"));
        final MarktDate blockedOn = parseMarktDate(blockedMailboxJson, "blockedOn");
        return new BlockedMailbox(mailbox, blockedOn);
    }

    /**
     * Returns null for a null argument. Otherwise latitude and longitude are both required
     * numbers.
     */
    private Coordinates parseCoordinates(JSONObject jsonCoordinates) throws JSONException {
        if (jsonCoordinates == null) {
            return null;
        }
        final double latitude = jsonCoordinates.getDouble("latitude");
        final double longitude = jsonCoordinates.getDouble("longitude");
        return new Coordinates(latitude, longitude);
    }

    /**
     * Keeps array order; a non-string element is converted by getString rather than rejected.
     */
    private List<String> parseStringList(
            JSONArray jsonArray) throws JSONException {
        final List<String> result = new ArrayList<>(jsonArray.length());
        for (int i=0;i<jsonArray.length();i++) {
            result.add(jsonArray.getString(i));
        }
        return result;
    }

    /**
     * viewCount and bestOffer may be missing. The user fields are read from this same flat object,
     * so isOnline is required here even though the other two values are optional.
     */
    public SecondaryAdvertDataResult parseSecondaryAdvertData(JSONObject jsonObject)
            throws JSONException {
        Integer viewCount = integerOrNull(jsonObject, "viewCount");
        Integer bestOffer = integerOrNull(jsonObject, "bestOffer");
        final UserData userData = parseUserData(jsonObject);
        return new SecondaryAdvertDataResult(viewCount, userData, bestOffer);
    }

    /**
     * Null in gives null out. isOnline is required, while profileName and profileImage may be
     * missing.
     */
    public UserData parseUserData(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return null;
        }

        final boolean online = jsonObject.getBoolean("isOnline");
        final String profileName = stringOrNull(jsonObject, "profileName");
        final RemoteMarktImage profileImage = parseMarktImage(jsonObject.optJSONObject("profileImage"));
        return new UserData(profileName, online, profileImage);
    }

    /**
     * systemMessage and errors are required, and each error adds its code and user message to the
     * fault in array order.
     */
    public WebserviceFault parseFault(JSONObject jsonObject) throws JSONException {
        final String systemMessage = jsonObject.getString("systemMessage");
        final JSONArray errorsJsonArray = jsonObject.getJSONArray("errors");
        final WebserviceFault result = new WebserviceFault(systemMessage);
        for (int i=0;i<errorsJsonArray.length();i++) {
            final JSONObject jsonError = errorsJsonArray.getJSONObject(i);
            final String errorCode = jsonError.getString("errorCode");
            final String userMessage = jsonError.getString("userMessage");
            result.addError(errorCode, userMessage);
        }
        return result;
    }

    public List<ReportReason> parseReportReasons(JSONArray jsonArray) throws JSONException {
        final List<ReportReason> result = new ArrayList<>(jsonArray.length());
        for (int i=0;i<jsonArray.length();i++) {
            result.add(parseReportReason(jsonArray.getJSONObject(i)));
        }
        return result;
    }

    private ReportReason parseReportReason(JSONObject jsonObject) throws JSONException {
        final String parameterValue = jsonObject.getString("parameterValue");
        final String label = jsonObject.getString("label");
        return new ReportReason(parameterValue, label);
    }

    /**
     * Every profile field is optional except metadata, which must be an object containing all of
     * its item entries. The gender code is passed through Gender.fromCodeValueOrNull.
     */
    public ProfileData parseProfileData(JSONObject jsonObject) throws JSONException {
        final ProfileData result = new ProfileData();
        result.setProfileName(stringOrNull(jsonObject, "profileName"));
        result.setProfileImage(parseMarktImage(jsonObject.optJSONObject("profileImage")));
        result.setCompanyName(stringOrNull(jsonObject, "companyName"));
        result.setCompanyImage(parseMarktImage(jsonObject.optJSONObject("companyImage")));
        result.setBirthDate(parseBirthDate(jsonObject, "birthDate"));
        result.setGender(Gender.fromCodeValueOrNull(stringOrNull(jsonObject, "gender")));
        result.setFirstName(stringOrNull(jsonObject, "firstName"));
        result.setLastName(stringOrNull(jsonObject, "lastName"));
        result.setPhoneNumber(stringOrNull(jsonObject, "phoneNumber"));
        result.setAddressStreet(stringOrNull(jsonObject, "addressStreet"));
        result.setAddressCity(stringOrNull(jsonObject, "addressCity"));
        result.setAddressZip(stringOrNull(jsonObject, "addressZip"));
        result.setMetadata(parseProfileMetadata(jsonObject.getJSONObject("metadata")));
        return result;
    }

    /**
     * Dates use the day.month.year format with dots, for example "24.12.1980", and are interpreted
     * in the default time zone. SimpleDateFormat is lenient by default, so "31.02.1990" rolls over
     * to 3 March 1990 instead of failing. A new formatter is created on each call.
     */
    private Date parseBirthDate(JSONObject jsonObject, String name) throws JSONException {
        Date result = null;
        String rawDate = stringOrNull(jsonObject, name);
        if (rawDate != null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
            try {
                result = dateFormat.parse(rawDate);
            } catch (ParseException e) {
                // an unparseable birth date is treated as missing
            }
        }
        return result;
    }

    /**
     * All twelve field items and warningMessages are required, and a missing one aborts with
     * JSONException.
     */
    private ProfileMetadata parseProfileMetadata(JSONObject jsonObject) throws JSONException {
        final ProfileMetadata result = new ProfileMetadata();
        result.setProfileName(parseProfileMetadataItem(jsonObject.getJSONObject("profileName")));
        result.setProfileImage(parseProfileMetadataItem(jsonObject.getJSONObject("profileImage")));
        result.setCompanyeName(parseProfileMetadataItem(jsonObject.getJSONObject("companyName")));
        result.setCompanyImage(parseProfileMetadataItem(jsonObject.getJSONObject("companyImage")));
        result.setBirthDate(parseProfileMetadataItem(jsonObject.getJSONObject("birthDate")));
        result.setGender(parseProfileMetadataItem(jsonObject.getJSONObject("gender")));
        result.setFirstName(parseProfileMetadataItem(jsonObject.getJSONObject("firstName")));
        result.setLastName(parseProfileMetadataItem(jsonObject.getJSONObject("lastName")));
        result.setPhoneNumber(parseProfileMetadataItem(jsonObject.getJSONObject("phoneNumber")));
        result.setAddressStreet(parseProfileMetadataItem(jsonObject.getJSONObject("addressStreet")));
        result.setAddressCity(parseProfileMetadataItem(jsonObject.getJSONObject("addressCity")));
        result.setAddressZip(parseProfileMetadataItem(jsonObject.getJSONObject("addressZip")));
        result.setWarningMessages(parseWarningMessages(jsonObject.getJSONObject("warningMessages")));
        return result;
    }

    /**
     * warnings is an optional array of integer ids, and a missing array gives an immutable empty
     * list. isEditable and isMandatory are required.
     */
    private ProfileMetadataItem parseProfileMetadataItem(JSONObject jsonItem) throws JSONException {
        final JSONArray jsonWarnings = jsonArrayOrNull(jsonItem, "warnings");
        final List<Integer> warningIds;
        if (jsonWarnings == null) {
            warningIds = Collections.emptyList();
        } else {
            warningIds = new ArrayList<>(jsonWarnings.length());
            for (int i=0;i<jsonWarnings.length();i++) {
                final Integer warning = jsonWarnings.getInt(i);
                warningIds.add(warning);
            }
        }
        final boolean editable = jsonItem.getBoolean("isEditable");
        final boolean mandatory = jsonItem.getBoolean("isMandatory");
        return new ProfileMetadataItem(editable, mandatory, warningIds);
    }

    /**
     * The object's keys are ids written as strings, so {"3": "text"} becomes the entry 3 → "text".
     * A non-numeric key makes Integer.parseInt throw NumberFormatException, which is not a
     * JSONException. The lint suppression keeps a HashMap where SparseArray would be suggested.
     */
    @SuppressLint("UseSparseArrays")
    private Map<Integer, String> parseWarningMessages(
            JSONObject jsonWarningMessages) throws JSONException {
        final Map<Integer, String> result = new HashMap<>();
        for (final Iterator<String> it = jsonWarningMessages.keys();it.hasNext();) {
            final String idString = it.next();
            final String message = jsonWarningMessages.getString(idString);
            result.put(Integer.parseInt(idString), message);
        }
        return result;
    }

    /**
     * Each of the three parts is set only when present and non-null, so a PiggybackData may come
     * back with every part unset.
     */
    public PiggybackData parsePiggybackData(JSONObject jsonObject) throws JSONException {
        PiggybackData result = new PiggybackData();
        if (!jsonObject.isNull("ratingRequest")) {
            result.setRatingRequest(parseRatingRequest(jsonObject.getJSONObject("ratingRequest")));
        }
        if (!jsonObject.isNull("mailboxState")) {
            result.setMailboxState(parseMailboxState(jsonObject.getJSONObject("mailboxState")));
        }
        if (!jsonObject.isNull("loggedInUser")) {
            result.setLoggedInUser(parseLoggedInUser(jsonObject.getJSONObject("loggedInUser")));
        }
        return result;
    }

    /**
     * requestRating defaults to false when absent.
     */
    private PiggybackData.RatingRequest parseRatingRequest(JSONObject jsonObject) throws JSONException {
        final boolean requestRating = jsonObject.optBoolean("requestRating");
        return PiggybackData.RatingRequest.create(requestRating);
    }

    /**
     * searches is required, and getJSONArray throws when it is missing.
     */
    public StartPageConfiguration parseStartPageConfiguration(JSONObject jsonObject)
            throws JSONException {
        final JSONArray jsonButtons = jsonObject.getJSONArray("searches");
        final List<StartPageButton> buttons = parseStartPageButtons(jsonButtons);
        return new StartPageConfiguration(buttons);
    }

    /**
     * Recursive: a button's subActions array is parsed with this same method. A button whose
     * onAction is not recognised by StartPageAction.fromNameOrNull is skipped together with its
     * whole subtree, and its other fields are never read. Every kept button, at any depth, must
     * have a searchCriteria object.
     */
    private List<StartPageButton> parseStartPageButtons(JSONArray jsonButtons)
            throws JSONException {
        final List<StartPageButton> buttons;
        if (jsonButtons == null) {
            buttons = Collections.emptyList();
        } else {
            buttons = new ArrayList<>(jsonButtons.length());
            for (int i=0;i<jsonButtons.length();i++) {
                final JSONObject jsonButton = jsonButtons.getJSONObject(i);
                final StartPageAction action = StartPageAction.fromNameOrNull(jsonButton.getString("onAction"));
                if (action != null) {
                    final Map<String, String> searchCriteria = parseStartPageSearchParams(jsonButton);
                    final RemoteMarktImage image = parseMarktImage(jsonButton.optJSONObject("image"));
                    final String message = stringOrNull(jsonButton, "message");
                    final String name = stringOrNull(jsonButton, "name");
                    final String urlString = stringOrNull(jsonButton, "url");
                    // A missing url stays null and is never passed to Uri.parse.
                    final Uri url = urlString == null ? null : Uri.parse(urlString);
                    final StartPageButton startPageButton =
                            new StartPageButton(name, image, searchCriteria, message, url, action);

                    final JSONArray jsonSubActions = jsonButton.optJSONArray("subActions");
                    if (jsonSubActions != null) {
                        final List<StartPageButton> subActions = parseStartPageButtons(jsonSubActions);
                        startPageButton.setSubActions(subActions);
                    }
                    buttons.add(startPageButton);
                }
            }
        }
        return buttons;
    }

    /**
     * searchCriteria is a required object of string pairs copied into a HashMap, so their order is
     * not kept.
     */
    private Map<String, String> parseStartPageSearchParams(JSONObject jsonStartPageButton)
            throws JSONException {
        final JSONObject jsonSearchCriteria = jsonStartPageButton.getJSONObject("searchCriteria");
        final Map<String, String> result = new HashMap<String, String>();
        final Iterator<String> keys = jsonSearchCriteria.keys();
        while (keys.hasNext()) {
            final String param = keys.next();
            final String value = jsonSearchCriteria.getString(param);
            result.put(param, value);
        }
        return result;
    }

    /**
     * optInt returns 0 for a missing count, so this method needs no throws clause.
     */
    private MailboxState parseMailboxState(JSONObject jsonObject) {
        final int unreadMessageCount = jsonObject.optInt("unreadMessageCount");
        return new MailboxState(unreadMessageCount);
    }

    /**
     * newVersions is required, and each version is parsed in array order.
     */
    public final NewVersionInfo parseNewVersionInfoResult(JSONObject jsonObject) throws JSONException {
        final JSONArray jsonNewVersions = jsonObject.getJSONArray("newVersions");
        final ArrayList<AppVersion> versions = new ArrayList<AppVersion>(jsonNewVersions.length());
        for (int i=0;i<jsonNewVersions.length();i++) {
            final JSONObject jsonNewVersion = jsonNewVersions.getJSONObject(i);
            final AppVersion version = parseAppVersion(jsonNewVersion);
            versions.add(version);
        }
        return new NewVersionInfo(versions);
    }

    /**
     * A missing or null entries key yields ChangeLog.empty().
     */
    public final ChangeLog parseChangeLog(final JSONObject jsonObject) throws JSONException {
        final ChangeLog result;

        if (jsonObject.isNull("entries")) {
            result = ChangeLog.empty();
        } else {
            final JSONArray jsonEntries = jsonObject.getJSONArray("entries");
            if (jsonEntries == null) {
                result = ChangeLog.empty();
            } else {
                final ArrayList<ChangeLogEntry> entries = new ArrayList<>(jsonEntries.length());
                for (int i=0;i<jsonEntries.length();i++) {
                    final JSONObject jsonEntry = jsonEntries.getJSONObject(i);
                    final AppVersion version = parseAppVersion(jsonEntry.getJSONObject("version"));
                    // isNewVersion defaults to false when absent or null.
                    final boolean canUpdate = getBoolean(jsonEntry, "isNewVersion", false);
                    final List<ChangeLogEntry.ChangeLogChange> changes =
                            parseChangeLogChanges(jsonEntry.getJSONArray("changes"));
                    entries.add(new ChangeLogEntry(version, canUpdate, changes));
                }
                result = ChangeLog.forEntries(entries);
            }
        }
        return result;
    }

    /**
     * versionName and versionCode are both read as strings, and releaseDate is required epoch
     * milliseconds.
     */
    private final AppVersion parseAppVersion(JSONObject jsonNewVersion) throws JSONException {
        final String name = jsonNewVersion.getString("versionName");
        final String code = jsonNewVersion.getString("versionCode");
        final MarktDate releaseDate = parseMarktDate(jsonNewVersion, "releaseDate");
        return new AppVersion(name, code, releaseDate);
    }

    private final List<ChangeLogEntry.ChangeLogChange> parseChangeLogChanges(
            final JSONArray jsonChanges) throws JSONException {
        final List<ChangeLogEntry.ChangeLogChange> result;
        if (jsonChanges == null) {
            result = Collections.emptyList();
        } else {
            result = new ArrayList<>(jsonChanges.length());
            for (int i=0;i<jsonChanges.length();i++) {
                final JSONObject jsonChange = jsonChanges.getJSONObject(i);
                final String type = jsonChange.getString("type");
                final String description = jsonChange.getString("description");
                // The type string must equal a ChangeLogBulletType constant name exactly.
                // Otherwise Enum.valueOf throws IllegalArgumentException and the whole change log
                // fails to parse.
                result.add(new ChangeLogEntry.ChangeLogChange(ChangeLogEntry.ChangeLogBulletType.valueOf(type),
                        description));
            }
        }
        return result;
    }

    /**
     * Walks the cause chain starting with the given throwable, so element 0 is the outermost
     * exception and the last element is the root cause. A null throwable gives an empty array.
     */
    public JSONArray serializeExceptions(Throwable throwable) throws JSONException {
        final JSONArray result = new JSONArray();
        for (Throwable tr = throwable;tr != null;tr = tr.getCause()) {
            result.put(serializeSingleException(tr));
        }
        return result;
    }

    private JSONObject serializeSingleException(Throwable t) throws JSONException {
        final JSONObject result = new JSONObject();
        result.put("name", t.getClass().getName());
        // A null message removes the key, so exceptions without a message have only name and
        // stacktrace.
        result.put("message", t.getMessage());
        result.put("stacktrace", serializeStackTrace(t.getStackTrace()));
        return result;
    }

    /**
     * Frames are written in stack order. getLineNumber may be negative when no line information
     * exists, and a null file name drops the fileName key.
     */
    private JSONArray serializeStackTrace(StackTraceElement[] stackTrace) throws JSONException {
        final JSONArray result = new JSONArray();
        for (final StackTraceElement singleStackElement : stackTrace) {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("lineNumber", singleStackElement.getLineNumber());
            jsonObject.put("className", singleStackElement.getClassName());
            jsonObject.put("fileName", singleStackElement.getFileName());
            jsonObject.put("methodName", singleStackElement.getMethodName());
            result.put(jsonObject);
        }
        return result;
    }

    /**
     * isNull is true both for a missing key and for JSON null, so either gives null. Any other
     * value must coerce to a long or getLong throws.
     */
    private Long longOrNull(JSONObject jsonObject, String name) throws JSONException {
        return jsonObject.isNull(name) ? null : Long.valueOf(jsonObject.getLong(name));
    }

    /**
     * Same missing-or-null rule as longOrNull; a fractional number is truncated by getInt.
     */
    private Integer integerOrNull(JSONObject jsonObject, String name) throws JSONException {
        return jsonObject.isNull(name) ? null : Integer.valueOf(jsonObject.getInt(name));
    }

    /**
     * A present non-string value is converted by getString, so 42 becomes "42".
     */
    private String stringOrNull(JSONObject jsonObject, String name) throws JSONException {
        return jsonObject.isNull(name) ? null : jsonObject.getString(name);
    }

    /**
     * A present value that is not an array makes getJSONArray throw rather than return null.
     */
    private JSONArray jsonArrayOrNull(JSONObject jsonObject, String name) throws JSONException {
        return jsonObject.isNull(name) ? null : jsonObject.getJSONArray(name);
    }

    private Date dateOrNull(JSONObject jsonObject, String name) throws JSONException {
        return jsonObject.isNull(name) ? null : getDate(jsonObject, name);
    }

    /**
     * Interprets the number as epoch milliseconds, so 86400000 is exactly one day after the epoch.
     */
    private java.util.Date getDate(JSONObject jsonObject, String fieldName) throws JSONException {
        long date = jsonObject.getLong(fieldName);
        return new java.util.Date(date);
    }

    /**
     * totalResultSize is required. adverts is null when its key is missing or null, and the three
     * optional lists are null when absent, because their parsers return null for a null array.
     * description uses optString with a null fallback.
     */
    public AdvertSearchResult parseAdvertSearchResult(JSONObject jsonObject) throws JSONException {
        final String description = jsonObject.optString("description", null);
        final List<Advert> adverts =
                jsonObject.isNull("adverts") ? null : parseAdvertsList(jsonObject.getJSONArray("adverts"));
        final int totalResultSize = jsonObject.getInt("totalResultSize");
        final List<SearchCriterion> searchCriteria = parseSearchCriteriaList(jsonObject.optJSONArray("searchParams"));
        final List<SortingOption> sortingOptions = parseSortingOptionsList(jsonObject.optJSONArray("sortingOptions"));
        final List<SearchNavigator> navigators = parseNavigatorsList(jsonObject.optJSONArray("navigators"));
        return new AdvertSearchResult(description, adverts, totalResultSize,
                searchCriteria, sortingOptions, navigators);
    }

    /**
     * totalBookmarksCount is required, while the advert list is null when its key is missing or
     * null.
     */
    public BookmarkedAdverts parseBookmarkedAdverts(JSONObject jsonObject) throws JSONException {
        final List<Advert> bookmarkedAdverts = jsonObject.isNull("bookmarkedAdverts")
                ? null : parseAdvertsList(jsonObject.getJSONArray("bookmarkedAdverts"));
        final int totalBookmarksCount = jsonObject.getInt("totalBookmarksCount");
        return new BookmarkedAdverts(bookmarkedAdverts, totalBookmarksCount);
    }

    /**
     * has combined with isNull returns def for a missing key or JSON null. Any other value goes to
     * getBoolean, which throws unless it is a boolean or the string true or false.
     */
    private boolean getBoolean(JSONObject jsonObject, String key, boolean def)
            throws JSONException {
        return (jsonObject.has(key) && !jsonObject.isNull(key))
                ? jsonObject.getBoolean(key) : def;
    }

    /**
     * HttpCookie holds a relative max age in seconds, but the JSON stores an absolute expiry in
     * epoch milliseconds, measured from the moment of serialisation. For max age 3600 the stored
     * value is the current time plus 3,600,000 ms, and max age 0 stores the current time. A null
     * domain or path removes its key.
     */
    public JSONObject serializeCookie(final HttpCookie cookie) throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", cookie.getName());
        jsonObject.put("value", cookie.getValue());
        jsonObject.put("domain", cookie.getDomain());
        jsonObject.put("path", cookie.getPath());
        jsonObject.put("secure", cookie.getSecure());
        final long maxAgeInSeconds = cookie.getMaxAge();
        // Any negative max age, which HttpCookie uses for a session cookie, is stored as the
        // single value -1.
        if (maxAgeInSeconds < 0L) {
            jsonObject.put("expiresOnDate", -1L);
        } else {
            // The 1000L literal keeps the multiplication in long arithmetic, so large max ages do
            // not overflow int.
            final long expiresOnDate = new Date(System.currentTimeMillis() + 1000L * maxAgeInSeconds).getTime();
            jsonObject.put("expiresOnDate", expiresOnDate);
        }
        return jsonObject;
    }

    /**
     * Reverses serializeCookie. name, value, domain and expiresOnDate are required, while path is
     * optional and secure defaults to false.
     */
    public HttpCookieHolder parseCookie(final JSONObject jsonObject) throws JSONException {
        final HttpCookie result =
                new HttpCookie(jsonObject.getString("name"), jsonObject.getString("value"));
        result.setDomain(jsonObject.getString("domain"));
        result.setPath(jsonObject.optString("path", null));
        result.setSecure(jsonObject.optBoolean("secure"));

        final long expiresOnDate = jsonObject.getLong("expiresOnDate");
        final HttpCookieHolder holder;
        // Any negative expiry, including the -1 written by serializeCookie, yields a session
        // cookie holder.
        if (expiresOnDate < 0L) {
            holder = HttpCookieHolder.forSessionCookie(result);
        } else {
            // The remaining milliseconds are divided by 1000 with truncation and clamped at 0. An
            // expiry 90,500 ms ahead gives a max age of 90, and an expiry already passed gives 0
            // rather than a negative value, which HttpCookie would treat as a session cookie.
            final long timeDiff = Math.max(0L, (new Date(expiresOnDate).getTime() - System.currentTimeMillis()) / 1000L);
            result.setMaxAge(timeDiff);
            holder = HttpCookieHolder.forCookie(result);
        }
        return holder;
    }

}
