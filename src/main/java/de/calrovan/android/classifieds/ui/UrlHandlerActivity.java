/*
 * Routes an incoming URL to the screen that handles it, judged only by the last path segment, so
 * the query string plays no part in the choice. Each handler passes the whole URL string on to its
 * target. A URL without data, without path segments or with an unknown last segment ends in abort.
 */
package de.calrovan.android.classifieds.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.utils.AdvertUtils;
import de.calrovan.android.classifieds.utils.Assert;

import java.util.List;

public class UrlHandlerActivity extends TrackingActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent intent = getIntent();
    Uri uri = intent.getData();
    if (uri == null) {
      abort();
    } else {
      List<String> pathSegments = uri.getPathSegments();
      if (Assert.isEmpty(pathSegments)) {
        abort();
      } else {
        // For the path /a/b/expose.htm with query id=7 the segments are a, b and expose.htm, so
        // handleExposeUrl runs and still receives the query inside the full URI string.
        String pathAction = pathSegments.get(pathSegments.size() - 1);
        // Comparisons are exact and case-sensitive, so SUCHE.HTM is rejected.
        if (pathAction.equals("suche.htm") || pathAction.equals("galeriesuche.htm")) {
          handleSearchUrl(uri);
        } else if (pathAction.equals("expose.htm")) {
          handleExposeUrl(uri);
        } else if (pathAction.equals("aktivieren.htm")) {
          handleActivateAdvertUrl(uri);
        } else if (pathAction.equals("benutzeraktivieren.htm")) {
          handleActivateUserUrl(uri);
        } else {
          abort();
        }
      }
    }
  }

  private void handleSearchUrl(Uri uri) {
    Intent intent = new Intent(this, AdvertSearchResultsActivity.class);
    AdvertSearchResultsActivity.IntentExtras intentExtras = AdvertSearchResultsActivity.IntentExtras.forUrl(uri.toString());
    intent.putExtra("AdvertSearchResultsActivity_IntentExtras", intentExtras);
    startActivity(intent);
  }

  private void handleExposeUrl(Uri uri) {
    AdvertUtils.launchExposeForAdvertUrl(this, uri.toString(), null);
  }

  private void handleActivateAdvertUrl(Uri uri) {
    Intent intent = new Intent(Application.getContext(), AdvertActivatedActivity.class);
    intent.putExtra("AdvertActivatedActivity_IntentExtras", new AdvertActivatedActivity.IntentExtras(uri.toString()));
    startActivity(intent);
  }

  private void handleActivateUserUrl(Uri uri) {
    Intent intent = new Intent(Application.getContext(), UserActivatedActivity.class);
    intent.putExtra(UserActivatedActivity.INTENT_EXTRAS, new UserActivatedActivity.IntentExtras(uri.toString()));
    startActivity(intent);
  }

  /**
   * Shows the unsupported-URL toast, reports RESULT_CANCELED to any caller and closes this
   * activity.
   */
  private void abort() {
    Toast.makeText(this, R.string.urlHandler_unsupportedUrl, Toast.LENGTH_LONG).show();
    setResult(RESULT_CANCELED);
    finish();
  }
}
