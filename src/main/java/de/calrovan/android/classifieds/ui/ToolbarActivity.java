/*
 * Builds each screen from an optional decorator layout plus a content layout, installs the toolbar
 * as the action bar, and wires pull-to-refresh when the layout contains a SwipeRefreshLayout.
 * onCreate is final and fixes the order: registration check, layout inflation, toolbar setup, the
 * subclass hook onContentSet, and then the refresh listener. onContentSet and onRefreshRequested
 * are chains that every override must pass up to this class. A flag is reset before each call and
 * checked after it, so a missing super call becomes an IllegalStateException. Up navigation asks
 * onUpPressedInternal first and falls back to back navigation.
 */
package de.calrovan.android.classifieds.ui;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.gcm.GcmManager;
import de.calrovan.android.classifieds.ui.swiperefresh.SwipeToRefreshIndicator;
import de.calrovan.android.support.v7.internal.widget.TintSeekBar;

@SuppressWarnings("UnusedDeclaration")
public class ToolbarActivity extends AppCompatActivity {

  /**
   * Zero means no decorator, and the content layout is then set directly.
   */
  protected final int decoratorLayoutId;

  protected final int layoutId;

  private Toolbar toolbar;

  /**
   * Only gates the options-menu home item; toolbar navigation clicks reach onUpPressed regardless
   * of this flag.
   */
  protected boolean upEnabled;

  private boolean calledOnContentSet;

  private boolean calledOnRefreshRequested;

  private SwipeRefreshLayout swipeRefreshLayout;

  private SwipeToRefreshIndicator swipeToRefreshIndicator;

  private final GcmManager gcmManager = PulseFactory.getGcmManager();

  public ToolbarActivity(@LayoutRes int decoratorLayoutResId, @LayoutRes int layoutResId) {
    this.decoratorLayoutId = decoratorLayoutResId;
    this.layoutId = layoutResId;
  }

  public final Toolbar getToolbar() {
    return toolbar;
  }

  public void setUpIconEnabled(boolean enabled) {
    this.upEnabled = enabled;
  }

  protected void setActivityTitle(CharSequence title) {
    getSupportActionBar().setTitle(title);
  }

  protected void setActivityTitle(@StringRes int titleResId) {
    getSupportActionBar().setTitle(titleResId);
  }

  protected void setActivitySubtitle(CharSequence subtitle) {
    getSupportActionBar().setSubtitle(subtitle);
  }

  protected void setActivitySubtitle(@StringRes int subtitleResId) {
    getSupportActionBar().setSubtitle(subtitleResId);
  }

  protected void setActivityTitle(CharSequence title, CharSequence subtitle) {
    setActivityTitle(title);
    setActivitySubtitle(subtitle);
  }

  protected void setActivityTitle(@StringRes int titleResId, @StringRes int subtitleResId) {
    setActivityTitle(titleResId);
    setActivitySubtitle(subtitleResId);
  }

  @Override
  public View onCreateView(String name, @NonNull Context context, @NonNull AttributeSet attrs) {
    View result = super.onCreateView(name, context, attrs);
    // A replacement is made only when the superclass returned no view. Below Lollipop a SeekBar
    // tag then becomes a TintSeekBar, and any other name still yields null.
    if (result == null) {
      // tinted seek bar for pre-Lollipop devices
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        switch (name) {
          case "SeekBar":
            return new TintSeekBar(context, attrs);
        }
      }
    }
    return result;
  }

  protected void onContentSet(Bundle savedInstanceState) {
    calledOnContentSet = true;
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {

    gcmManager.checkRegistration(this);

    super.onCreate(savedInstanceState);
    if (decoratorLayoutId == 0) {
      // no decorator layout
      setContentView(layoutId);
    } else {
      // has decorator layout
      setContentView(decoratorLayoutId);
      // decorator layout is set => now inflate the layout into the decorator frame
      LayoutInflater layoutInflater = getLayoutInflater();
      // The content is inflated into the decorator's R.id.markt_content frame, so every decorator
      // layout must contain a ViewGroup with that id.
      layoutInflater.inflate(layoutId, (ViewGroup) findViewById(R.id.markt_content), true);
    }

    // Every layout combination must provide R.id.markt_toolbar; without it the listener call below
    // fails with a NullPointerException.
    toolbar = (Toolbar) findViewById(R.id.markt_toolbar);
    setSupportActionBar(toolbar);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onUpPressed();
      }
    });

    ActionBar actionBar = getSupportActionBar();
    actionBar.setElevation(getResources().getDimension(R.dimen.toolbar_elevation));
    actionBar.setDisplayHomeAsUpEnabled(true);

    getApplicationInfo().icon = R.drawable.appicon_flat;

    // Null when the layout has no such view; the refresh listener and the swipe indicator are then
    // both skipped.
    swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.markt_swipeRefreshLayout);

    // Cleared before the call so that only this class's onContentSet, reached through the super
    // chain, can set it again.
    calledOnContentSet = false;
    onContentSet(savedInstanceState);
    if (!calledOnContentSet) {
      throw new IllegalStateException("A class between " + getClass().getSimpleName() + " and " +
              MarktActivity.class.getSimpleName() + " did not call super.onContentSet()");
    }

    setWindowContentOverlayCompat();

    if (swipeRefreshLayout != null) {
      swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
          dispatchRefreshRequested();
        }
      });
    }
  }

  /**
   * Same check as in onCreate: the flag is cleared, the hook runs with the possibly null
   * indicator, and a chain that never reaches this class throws.
   */
  protected final void dispatchRefreshRequested() {
    calledOnRefreshRequested = false;
    onRefreshRequested(getSwipeToRefreshIndicator());
    if (!calledOnRefreshRequested) {
      throw new IllegalStateException("A class between " + getClass().getSimpleName() + " and " +
              MarktActivity.class.getSimpleName() + " did not call super.onRefreshRequested()");
    }
  }

  protected void onRefreshRequested(SwipeToRefreshIndicator indicator) {
    calledOnRefreshRequested = true;
  }

  /**
   * The fragment is ignored here; the call goes on to the single-argument hook, so the super-call
   * check still applies.
   */
  protected void onRefreshRequested(Fragment fragment, SwipeToRefreshIndicator indicator) {
    onRefreshRequested(indicator);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        if (upEnabled) {
          onUpPressed();
          return true;
        }
    }
    return super.onOptionsItemSelected(item);
  }

  protected final void onUpPressed() {
    if (!onUpPressedInternal()) {
      onBackPressed();
    }
  }

  /**
   * Subclasses return true when they handled up navigation themselves; the default false makes
   * onUpPressed fall back to onBackPressed.
   */
  protected boolean onUpPressedInternal() {
    return false;
  }

  @SuppressWarnings("deprecation")
  private void setWindowContentOverlayCompat() {
    // Applies only on API 18, and only when the theme resolves windowContentOverlay to a real
    // resource; that drawable is then drawn as a foreground across the top of the content root.
    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
      View contentView = findViewById(android.R.id.content);
      if (contentView instanceof FrameLayout) {
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.windowContentOverlay, tv, true)) {
          if (tv.resourceId != 0) {
            FrameLayout contentRoot = (FrameLayout) contentView;
            contentRoot.setForeground(getResources().getDrawable(tv.resourceId));
            contentRoot.setForegroundGravity(Gravity.FILL_HORIZONTAL|Gravity.TOP);
          }
        }
      }
    }
  }

  /**
   * Returns null when there is no SwipeRefreshLayout; otherwise it creates one indicator on the
   * first call and returns that same one on later calls.
   */
  protected SwipeToRefreshIndicator getSwipeToRefreshIndicator() {
    SwipeToRefreshIndicator result;
    if (swipeRefreshLayout == null) {
      result = null;
    } else if (swipeToRefreshIndicator != null) {
      result = swipeToRefreshIndicator;
    } else {
      result = new SwipeToRefreshIndicator(swipeRefreshLayout);
      swipeToRefreshIndicator = result;
    }
    return result;
  }
}
