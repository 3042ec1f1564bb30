/*
 * Static validators for form input. Each field has a core check that returns VALIDATION_OK or the
 * R.string ID of an error message, with checks run in a fixed order so the first failure wins.
 * Each core check is paired with a Context overload that shows that message in an error dialog and
 * returns a boolean. Required fields (email, password, profile name, message body, advert offer)
 * fail on blank input. Optional fields (phone, first name, last name, sender name) accept blank
 * input and only apply a length check.
 */
package de.calrovan.android.classifieds.utils;

import android.content.Context;

import de.calrovan.android.classifieds.R;

import java.util.regex.Pattern;

public final class ValidationUtils {

    /**
     * Sentinel for success; every other value returned by the int validators is an R.string
     * resource ID, so callers compare against this constant rather than testing for zero.
     */
    public static final int VALIDATION_OK = -1;

    public static final Pattern PATTERN_EMAIL = Pattern
            .compile("[!#$%&'*+/=?^_`{|}~a-zA-Z0-9öäüÖÄÜß_.-]+@[a-zA-Z0-9\\-.]+[.][a-zA-Z]{2,4}");

    /**
     * Letters, digits, umlauts, ß, dot, underscore, hyphen and space; length is checked
     * separately.
     */
    private static final Pattern PATTERN_PROFILE_NAME = Pattern
            .compile("[a-zA-Z0-9öäüÖÄÜß._\\- ]+");

    public static final int MAX_EMAIL_LENGTH = 250;
    public static final int MAX_PASSWORD_LENGTH = Integer.MAX_VALUE;
    public static final int MAX_PHONE_LENGTH = 80;
    public static final int MAX_FIRST_NAME_LENGTH = Integer.MAX_VALUE;
    public static final int MAX_LAST_NAME_LENGTH = Integer.MAX_VALUE;
    private static final int MAX_PROFILE_NAME_LENGTH = 25;
    private static final int MIN_PROFILE_NAME_LENGTH = 4;
    private static final int MAX_SENDER_NAME_LENGTH = Integer.MAX_VALUE;
    private static final int MAX_MESSAGE_BODY_LENGTH = Integer.MAX_VALUE;

    /**
     * Checks run in order: blank, then longer than MAX_EMAIL_LENGTH, then the pattern, so a
     * 300-character string reports tooLong even if its format is also invalid.
     */
    public static int validateEmailAddress(String emailAddressParam) {
        if (Assert.isTrimmedEmpty(emailAddressParam))
            return R.string.validation_email_empty;
        if (emailAddressParam.length() > MAX_EMAIL_LENGTH)
            return R.string.validation_email_tooLong;
        if (!PATTERN_EMAIL.matcher(emailAddressParam).matches())
            return R.string.validation_email_invalid;
        return VALIDATION_OK;
    }

    public static int validatePassword(String passwordParam) {
        if (Assert.isTrimmedEmpty(passwordParam))
            return R.string.validation_password_empty;
        // The limit here is the literal 250, so MAX_PASSWORD_LENGTH plays no part in this check.
        if (passwordParam.length() > 250)
            return R.string.validation_password_tooLong;
        return VALIDATION_OK;
    }

    /**
     * The single-password check runs first and its error is returned unchanged, so ("", "")
     * reports validation_password_empty rather than a mismatch. equals is only reached once
     * passwordParam has passed that check.
     */
    public static int validatePassword(String passwordParam, String passwordParamConfirm) {
        int ret = validatePassword(passwordParam);
        if (ret != VALIDATION_OK)
            return ret;

        if (!passwordParam.equals(passwordParamConfirm))
            return R.string.validation_password_dontMatch;
        return VALIDATION_OK;
    }

    /**
     * The empty test uses the trimmed value, but the length bounds (4 to 25) use the raw length.
     * For example "ab" returns tooShort, while "  ab  " has length 6 and passes both the bounds
     * and the pattern, since spaces are allowed.
     */
    private static int validateProfileName(String profileName) {
        if (Assert.isTrimmedEmpty(profileName))
            return R.string.validation_profileName_empty;
        if (profileName.length() < MIN_PROFILE_NAME_LENGTH)
            return R.string.validation_profileName_tooShort;
        if (profileName.length() > MAX_PROFILE_NAME_LENGTH)
            return R.string.validation_profileName_tooLong;
        if (!PATTERN_PROFILE_NAME.matcher(profileName).matches())
            return R.string.validation_profileName_invalid;
        return VALIDATION_OK;
    }

    /**
     * Blank input is accepted as OK; only non-blank values longer than 80 characters fail.
     */
    public static int validatePhoneNumber(String phoneNumberParam) {
        if (!Assert.isTrimmedEmpty(phoneNumberParam) && phoneNumberParam.length() > MAX_PHONE_LENGTH)
            return R.string.validation_phoneNumber_tooLong;
        return VALIDATION_OK;
    }

    public static int validateFirstName(String firstNameParam) {
        if (!Assert.isTrimmedEmpty(firstNameParam)
                && firstNameParam.length() > MAX_FIRST_NAME_LENGTH)
            return R.string.validation_firstName_tooLong;
        return VALIDATION_OK;
    }

    public static int validateLastName(String lastNameParam) {
        if (!Assert.isTrimmedEmpty(lastNameParam) && lastNameParam.length() > MAX_LAST_NAME_LENGTH)
            return R.string.validation_lastName_tooLong;
        return VALIDATION_OK;
    }

    private static int validateSenderName(String senderName) {
        if (!Assert.isTrimmedEmpty(senderName) && senderName.length() > MAX_SENDER_NAME_LENGTH)
            return R.string.validation_senderName_tooLong;
        return VALIDATION_OK;
    }

    /**
     * The body is required, so blank input fails before the length check.
     */
    private static int validateMessageBody(String body) {
        if (Assert.isTrimmedEmpty(body))
            return R.string.validation_body_empty;
        if (body.length() > MAX_MESSAGE_BODY_LENGTH)
            return R.string.validation_lastName_tooLong;
        return VALIDATION_OK;
    }

    private static int validateAdvertOffer(String advertOffer) {
        if (Assert.isTrimmedEmpty(advertOffer))
            return R.string.validation_advertOffer_empty;
        return VALIDATION_OK;
    }

    /**
     * Maps the int result to a boolean: on success it returns true without any UI; otherwise it
     * shows the error message through DialogUtils.showErrorDialog using the given context and
     * returns false. The remaining Context overloads follow the same pattern.
     */
    public static boolean validateEmailAddress(Context context, String emailAddressParam) {
        int validationMessage = validateEmailAddress(emailAddressParam);
        if (validationMessage == VALIDATION_OK)
            return true;

        DialogUtils.showErrorDialog(context, validationMessage);
        return false;
    }

    public static boolean validatePassword(Context context, String passwordParam) {
        int validationMessage = validatePassword(passwordParam);
        if (validationMessage == VALIDATION_OK)
            return true;

        DialogUtils.showErrorDialog(context, validationMessage);
        return false;
    }

    /**
     * Any error from either the single-password check or the match comparison is shown in the
     * dialog.
     */
    public static boolean validatePassword(Context context, String passwordParam,
            String passwordParamConfirm) {
        int validationMessage = validatePassword(passwordParam, passwordParamConfirm);
        if (validationMessage == VALIDATION_OK)
            return true;

        DialogUtils.showErrorDialog(context, validationMessage);
        return false;
    }

    public static boolean validatePhoneNumber(Context context, String phoneNumberParam) {
        int validationMessage = validatePhoneNumber(phoneNumberParam);
        if (validationMessage == VALIDATION_OK)
            return true;

        DialogUtils.showErrorDialog(context, validationMessage);
        return false;
    }

    public static boolean validateFirstName(Context context, String firstNameParam) {
        int validationMessage = validateFirstName(firstNameParam);
        if (validationMessage == VALIDATION_OK)
            return true;

        DialogUtils.showErrorDialog(context, validationMessage);
        return false;
    }

    public static boolean validateLastName(Context context, String lastNameParam) {
        int validationMessage = validateLastName(lastNameParam);
        if (validationMessage == VALIDATION_OK)
            return true;

        DialogUtils.showErrorDialog(context, validationMessage);
        return false;
    }

    public static boolean validateSenderName(Context context, String senderName) {
        int validationMessage = validateSenderName(senderName);
        if (validationMessage == VALIDATION_OK)
            return true;

        DialogUtils.showErrorDialog(context, validationMessage);
        return false;
    }

    public static boolean validateMessageBody(Context context, String body) {
        int validationMessage = validateMessageBody(body);
        if (validationMessage == VALIDATION_OK)
            return true;

        DialogUtils.showErrorDialog(context, validationMessage);
        return false;
    }

    public static boolean validateAdvertOffer(Context context, String advertOffer) {
        int validationMessage = validateAdvertOffer(advertOffer);
        if (validationMessage == VALIDATION_OK)
            return true;

        DialogUtils.showErrorDialog(context, validationMessage);
        return false;
    }

    public static boolean validateProfileName(Context context, String profileName) {
        int validationMessage = validateProfileName(profileName);
        if (validationMessage == VALIDATION_OK)
            return true;

        DialogUtils.showErrorDialog(context, validationMessage);
        return false;
    }

}
