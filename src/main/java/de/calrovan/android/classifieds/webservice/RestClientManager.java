/*
 * Supplies the REST endpoint, secret and client id for web service calls. The URI and secret are
 * read once from string resources when the class loads. The client id depends on a build flag and
 * a persisted preference, and switching to the adult id is written to preferences so that it
 * sticks.
 */
package de.calrovan.android.classifieds.webservice;

import android.content.Context;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.persistence.PreferencesManager;

public class RestClientManager {

  private static final String FIELD_IS_ADULT_CLIENT = "isAdultClient";

  private static final String REST_URI;
  private static final String REST_SECRET;

  static {
    // Runs at class load, so the Application context must be available before this class is first
    // used.
    Context context = Application.getContext();
    String host = context.getString(R.string.REST_HOST);
    REST_URI = context.getString(R.string.REST_SCHEME) + host +
               context.getString(R.string.REST_PATH);
    REST_SECRET = context.getString(R.string.REST_SECRET);
  }

  private final boolean IS_ADULT_VERSION;
  private final String REST_CLIENT_ID_ADULT;
  private final String REST_CLIENT_ID_DATINGFREE;

  private final PreferencesManager preferencesManager;

  public RestClientManager() {
    super();
    final Context application = Application.getContext();
    IS_ADULT_VERSION = application.getResources().getBoolean(R.bool.IS_ADULT_VERSION);

    REST_CLIENT_ID_ADULT = application.getString(R.string.REST_CLIENT_ID_ADULT);
    REST_CLIENT_ID_DATINGFREE = application.getString(R.string.REST_CLIENT_ID_DATINGFREE);

    preferencesManager = new PreferencesManager("marktRestClientManager");
  }

  public String getRestClientId() {
    String restClientId;
    // Once the stored flag is true, the adult id is returned from then on, regardless of
    // IS_ADULT_VERSION.
    if (preferencesManager.getBoolean(FIELD_IS_ADULT_CLIENT, false)) {
      restClientId = REST_CLIENT_ID_ADULT;
    } else if (IS_ADULT_VERSION) {
      // explicitly lock in adult mode
      preferencesManager.setBoolean(FIELD_IS_ADULT_CLIENT, true);
      // Only reached on the first lock-in, because later calls take the branch above; the two
      // caches are therefore cleared once rather than on every call.
      PulseFactory.getRootCategoriesCache().invalidateAll();
      PulseFactory.getStartPageConfigurationStore().invalidateAll();
      restClientId = REST_CLIENT_ID_ADULT;
    } else {
      restClientId = REST_CLIENT_ID_DATINGFREE;
    }
    return restClientId;
  }

  public String getRestUri() {
    return REST_URI;
  }

  public String getRestSecret() {
    return REST_SECRET;
  }

}
