/*
 * Lays out an activity's content either as swipeable pages under a tab strip or as a single
 * fragment when only one tab exists. Subclasses describe their pages by filling a Tabs list in
 * prepareTabs. onContentSet reads that list, wraps it in a TabAdapter and attaches the adapter to
 * a pager inside the content container. Each Tab creates its fragment on first request. While an
 * action mode is showing, swiping between pages is switched off, and it is switched back on when
 * the mode ends.
 */
package de.calrovan.android.classifieds.ui;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.app.ActionBar;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.ui.widget.SuspendableViewPager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class TabMarktActivity extends MarktActivity {

  /**
   * Set only when more than one tab is shown; stays null in the single-tab layout, which is why
   * both action mode hooks check it.
   */
  private SuspendableViewPager mViewPager;

  public TabMarktActivity() {
    super(R.layout.tab_activity, R.layout.decorator_tab_fixed);
  }

  @Override
  public void onContentSet(Bundle savedInstanceState) {
    super.onContentSet(savedInstanceState);
    ActionBar actionBar = getSupportActionBar();
    actionBar.setElevation(0);

    ViewGroup container = (FrameLayout) findViewById(R.id.markt_content);
    TabLayout tabLayout = (TabLayout) findViewById(R.id.markt_tabs);

    Tabs tabs = new Tabs();
    // prepareTabs must add at least one tab: with none, the else branch calls getTab(0), which
    // throws IndexOutOfBoundsException.
    prepareTabs(tabs, savedInstanceState);

    if (tabs.getTabCount() > 1) {
      int selectedTabIndex = 0;
      // The first tab flagged as selected wins, and page 0 opens when none is flagged; for tabs A,
      // B(selected), C(selected) the index is 1.
      for (int i = 0; i < tabs.getTabCount(); i++) {
        if (tabs.getTab(i).selected) {
          selectedTabIndex = i;
          break;
        }
      }

      TabAdapter adapter = new TabAdapter(getSupportFragmentManager(), tabs);

      LayoutInflater inflater = getLayoutInflater();
      // inflate with attachToRoot true returns the container, so the pager is looked up inside it
      // rather than taken from the return value.
      SuspendableViewPager viewPager = (SuspendableViewPager)inflater.inflate(
              R.layout.tab_activity_pager,
              container, true).findViewById(R.id.marktTabActivity_viewPager);
      viewPager.setAdapter(adapter);
      // Tab titles come from the adapter's getPageTitle, so the pager needs its adapter before
      // this call.
      tabLayout.setupWithViewPager(viewPager);
      viewPager.setCurrentItem(selectedTabIndex);

      mViewPager = viewPager;
    } else {
      tabLayout.setVisibility(View.GONE);
      // After recreation the fragment manager restores the earlier fragment into this container,
      // so a new one is added only when none is there yet.
      if (getSupportFragmentManager().findFragmentById(R.id.markt_content) == null) {
        Fragment fragment = tabs.getTab(0).createFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.markt_content, fragment).commit();
      }
    }
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  @Override
  public void onActionModeStarted(ActionMode mode) {
    super.onActionModeStarted(mode);
    onActionModeStarted();
  }

  @Override
  public void onSupportActionModeStarted(android.support.v7.view.ActionMode mode) {
    super.onSupportActionModeStarted(mode);
    onActionModeStarted();
  }

  private void onActionModeStarted() {
    // no pager exists when only a single tab is shown
    if (mViewPager != null) {
      mViewPager.setPagingEnabled(false);
    }
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  @Override
  public void onActionModeFinished(ActionMode mode) {
    // Paging is re-enabled before the superclass finishes the mode, the reverse of the start
    // order.
    onActionModeFinished();
    super.onActionModeFinished(mode);
  }

  @Override
  public void onSupportActionModeFinished(android.support.v7.view.ActionMode mode) {
    onActionModeFinished();
    super.onSupportActionModeFinished(mode);
  }

  private void onActionModeFinished() {
    if (mViewPager != null) {
      mViewPager.setPagingEnabled(true);
    }
  }

  protected abstract void prepareTabs(Tabs tabs, Bundle savedInstanceState);

  private static class TabAdapter extends FragmentPagerAdapter {

    private Tabs tabs;

    public TabAdapter(FragmentManager fragmentManager, Tabs tabs) {
      super(fragmentManager);
      this.tabs = tabs;
    }

    @Override
    public Fragment getItem(int position) {
      // FragmentPagerAdapter asks for an item only when the fragment manager has none stored for
      // that position, and the Tab returns the same cached instance on repeated calls.
      return tabs.getTab(position).getFragment();
    }

    @Override
    public CharSequence getPageTitle(int position) {
      return tabs.getTab(position).label;
    }

    @Override
    public int getCount() {
      return tabs.getTabCount();
    }
  }

  public static abstract class Tab {

    private Fragment fragment;

    final CharSequence label;

    final int iconId;

    final boolean selected;

    public Tab(CharSequence label, int iconId) {
      this(label, iconId, false);
    }

    public Tab(CharSequence label, int iconId, boolean selected) {
      this.label = label;
      this.iconId = iconId;
      this.selected = selected;
    }

    public Fragment getFragment() {
      if (fragment == null) {
        fragment = createFragment();
      }
      return fragment;
    }

    protected abstract Fragment createFragment();
  }

  /**
   * Keeps tabs in insertion order, which is also the page order and the order searched for the
   * selected tab.
   */
  public final static class Tabs implements Iterable<Tab> {

    private final List<Tab> tabs;

    public Tabs() {
      tabs = new ArrayList<>(2);
    }

    public final void addTab(Tab tab) {
      tabs.add(tab);
    }

    @Override
    public Iterator<Tab> iterator() {
      return tabs.iterator();
    }

    public final Tab getTab(int i) {
      return tabs.get(i);
    }

    public final int getTabCount() {
      return tabs.size();
    }
  }
}
