/*
 * Recognises advert ids, builds intents that open the advert detail screen, and checks whether the
 * signed-in user owns an advert. The id and URL builders each wrap their input in a request-params
 * object and hand it to one shared builder, which puts it and the subject into the intent extras.
 * The launch methods build the intent and start it from the given context. The ownership check
 * compares the advert's owner id with the current user from the shared user manager.
 */
package de.calrovan.android.classifieds.utils;

import android.content.Context;
import android.content.Intent;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.model.Advert;
import de.calrovan.android.classifieds.persistence.User;
import de.calrovan.android.classifieds.ui.AdvertDetailsActivity;
import de.calrovan.android.classifieds.webservice.GetAdvertForUrlRequestParams;
import de.calrovan.android.classifieds.webservice.GetAdvertRequestParams;
import de.calrovan.android.classifieds.webservice.SearchRequestSource;

import java.util.regex.Pattern;

public final class AdvertUtils {

    /**
     * Matches exactly eight lowercase hexadecimal characters. For example, "0a1b2c3d" passes,
     * while "0A1B2C3D" and "0a1b2c3" fail.
     */
    private static final Pattern advertIdPattern = Pattern.compile("^[0-9a-f]{8}$");

    private AdvertUtils() {
    }

    public static boolean isAdvertId(final String id) {
        // The null check comes first so the matcher never gets null. The length test rejects wrong
        // sizes before the regex runs.
        return id != null &&
                id.length() == 8 &&
                advertIdPattern.matcher(id).matches();
    }

    public static void launchExposeForAdvertId(final Context context, final String advertId, final String advertsubject) {
        Intent exposeIntent = getExposeIntentForAdvertId(advertId, advertsubject);
        context.startActivity(exposeIntent);
    }

    public static void launchExposeForAdvertUrl(final Context context, final String advertUrl, final String advertSubject) {
        Intent exposeIntent = getExposeIntentForAdvertUrl(advertUrl, advertSubject);
        context.startActivity(exposeIntent);
    }

    public static void launchExposeForAdvertRequest(final Context context, final SearchRequestSource advertRequest, final String advertSubject) {
        Intent exposeIntent = getExposeIntentForAdvertRequest(advertRequest, advertSubject);
        context.startActivity(exposeIntent);
    }

    public static Intent getExposeIntentForAdvertId(final String advertId, final String advertSubject) {
        // A null or empty id throws IllegalArgumentException before any intent is built; the URL
        // variant below does the same.
        Assert.assertNotEmpty(advertId);
        GetAdvertRequestParams requestParams = new GetAdvertRequestParams(advertId);
        return getExposeIntentForAdvertRequest(requestParams, advertSubject);
    }

    public static Intent getExposeIntentForAdvertUrl(final String advertUrl, final String advertSubject) {
        Assert.assertNotEmpty(advertUrl);
        GetAdvertForUrlRequestParams requestParams = new GetAdvertForUrlRequestParams(advertUrl);
        return getExposeIntentForAdvertRequest(requestParams, advertSubject);
    }

    private static Intent getExposeIntentForAdvertRequest(final SearchRequestSource requestSource, final String advertSubject) {
        Assert.assertNotNull(requestSource);
        // The application context only names the target component. The launch methods start the
        // intent from whatever context they are given.
        Intent intent = new Intent(Application.getContext(), AdvertDetailsActivity.class);
        intent.putExtra("AdvertDetailsActivity_IntentExtras",
                new AdvertDetailsActivity.IntentExtras(requestSource)
                        .setTitle(advertSubject)
        );
        return intent;
    }

    public static boolean isOwnerLoggedIn(final Advert advert) {
        boolean isOwner = false;
        if(advert != null) {
            Long ownerId = advert.getOwnerId();
            if(ownerId != null) {
                User user = PulseFactory.getUserManager().getUser();
                // A null advert, a null owner id or a signed-out user all give false. Only when
                // all three checks pass is the owner id compared with the signed-in user's id.
                if(user.isLoggedIn() && ownerId.longValue() == user.getLoginUserId()) {
                    isOwner = true;
                }
            }
        }
        return isOwner;
    }

}
