/*
 * Activates a user account by sending the URL from the intent extras to the webservice, then shows
 * the outcome. Without valid extras the screen closes at once. On success a confirmation text and
 * a login button appear. On failure the error text is shown once the error dialog is dismissed.
 * The login button replaces this screen with the start page and then opens login.
 */
package de.calrovan.android.classifieds.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.model.WebserviceFault;
import de.calrovan.android.classifieds.ui.swiperefresh.SwipeToRefreshIndicator;
import de.calrovan.android.classifieds.ui.widget.LoadingIndicator;
import de.calrovan.android.classifieds.webservice.ActivateUserWithUrlRequest;
import de.calrovan.android.classifieds.webservice.DefaultRequestResultHandler;

import java.io.Serializable;

public class UserActivatedActivity extends MarktActivity implements View.OnClickListener {

  public static final String INTENT_EXTRAS = "UserActivatedActivity_IntentExtras";

  public UserActivatedActivity() {
    super(R.layout.user_activated, R.layout.decorator_main_scroll);
  }

  @Override
  protected void onContentSet(Bundle savedInstanceState) {
    // super must run first because ToolbarActivity throws if the chain does not reach it; this
    // also covers the early return below.
    super.onContentSet(savedInstanceState);
    setActivityTitle(R.string.userActivated_title);
    final IntentExtras intentExtras = getIntentExtras();
    if (intentExtras == null) {
      finish();
      return;
    }

    final Button loginButton = (Button) findViewById(R.id.userActivated_button_login);
    loginButton.setOnClickListener(this);

    final View textContainer = findViewById(R.id.userActivated_text_container);
    final TextView text = (TextView) findViewById(R.id.userActivated_text);

    LoadingIndicator circle = (LoadingIndicator) findViewById(R.id.userActivated_loadingIndicator);
    // May be null when the layout has no SwipeRefreshLayout.
    SwipeToRefreshIndicator headerProgress = getSwipeToRefreshIndicator();

    ActivateUserWithUrlRequest request = new ActivateUserWithUrlRequest(intentExtras.getUrl());
    request.submit(new DefaultRequestResultHandler<Void>(this) {
      @Override
      protected void onErrorDialogDismissed(WebserviceFault fault) {
        text.setText(R.string.userActivated_text_error);
        textContainer.setVisibility(View.VISIBLE);
      }

      @Override
      public void handleResult(Void v) {
        text.setText(R.string.userActivated_text_successful);
        textContainer.setVisibility(View.VISIBLE);
        loginButton.setVisibility(View.VISIBLE);
      }
    }, circle, headerProgress);
  }

  /**
   * Null when there is no intent, when the extra is missing, or when it holds some other
   * Serializable type.
   */
  public final IntentExtras getIntentExtras() {
    Intent intent = getIntent();
    if (intent == null) {
      return null;
    }
    Serializable intentExtras = intent.getSerializableExtra(INTENT_EXTRAS);
    return intentExtras instanceof IntentExtras ? (IntentExtras) intentExtras : null;
  }

  @Override
  public void onClick(View v) {
    int viewId = v.getId();
    if (viewId == R.id.userActivated_button_login) {
      // finish only marks the activity for closing, so the two start calls below still run from
      // it.
      finish();
          startActivity(new Intent(this, StartPageActivity.class));
          LoginActivity.IntentExtras loginExtras = new LoginActivity.IntentExtras();
          LoginActivity.start(this, loginExtras);
    }
  }

  public static final class IntentExtras implements Serializable {

    /**
     * A fixed value keeps serialized extras readable after the class changes.
     */
    private static final long serialVersionUID = 4870255090580586759L;

    private final String url;

    public IntentExtras(String url) {
      this.url = url;
    }

    public String getUrl() {
      return url;
    }
  }
}
