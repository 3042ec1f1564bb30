/*
 * Shows adverts as swipeable detail pages and fades the toolbar, and on newer API levels the
 * status bar, as the current page scrolls past its image header. The adapter is fed either by a
 * shortcut entry, which gives cached adverts, a start position and a next-page request source, or
 * by a plain search request source that loads from position 0. The pager's scroll and page-change
 * callbacks drive the shared ToolbarAnimator, the options menu and tracking, and each refresh
 * reads the page at the pager's current index. onPause writes the loaded adverts and the current
 * index back under the same shortcut id. In onContentSet the pager must be found before the
 * animator is created, because its constructor copies the activity's pager field, and the animator
 * must exist before the adapter builds pages.
 */
package de.calrovan.android.classifieds.ui;

import android.animation.ArgbEvaluator;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.factory.AdvertsSourceShortcut;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.model.Advert;
import de.calrovan.android.classifieds.model.IAdvertSearchResult;
import de.calrovan.android.classifieds.tracking.TrackingEvent;
import de.calrovan.android.classifieds.ui.widget.AdapterViewPager;
import de.calrovan.android.classifieds.ui.widget.AdvertAdapter;
import de.calrovan.android.classifieds.ui.widget.AdvertDetailsView;
import de.calrovan.android.classifieds.ui.widget.LoadingIndicator;
import de.calrovan.android.classifieds.ui.widget.ParallaxScrollView;
import de.calrovan.android.classifieds.ui.widget.ZoomOutPageTransformer;
import de.calrovan.android.classifieds.utils.AdvertUtils;
import de.calrovan.android.classifieds.utils.Assert;
import de.calrovan.android.classifieds.utils.BookmarkAdvertManager;
import de.calrovan.android.classifieds.utils.DialogUtils;
import de.calrovan.android.classifieds.webservice.DefaultRequestResultHandler;
import de.calrovan.android.classifieds.webservice.OnLoadingStateChangeListener;
import de.calrovan.android.classifieds.webservice.RequestResultHandler;
import de.calrovan.android.classifieds.webservice.SearchRequestSource;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.UUID;

public class AdvertDetailsActivity extends MarktActivity {

    private static final String LOG_TAG = "AdvertDetailsActivity";

    /**
     * Passed unchanged to the AdvertAdapter superclass constructor by AdvertDetailsAdapter.
     */
    private static final int LOAD_MORE_IF_ADVERTS_LEFT = 2;
    /**
     * Key under which the serialized IntentExtras is read from the launch intent.
     */
    public static final String INTENT_EXTRAS = "AdvertDetailsActivity_IntentExtras";
    public static final int REQUEST_CODE_ADVERT_DETAILS = 1001;

    /**
     * Each page view is tagged with this prefix plus its adapter position, for example
     * "marktAdvertView3" for position 3, so ToolbarAnimator can find the two pages around a swipe
     * with findViewWithTag.
     */
    private static final String VIEW_TAG_PREFIX = "marktAdvertView";

    /**
     * Read in onContentSet to restore a browsing session and written in onPause to save it.
     */
    private final AdvertsSourceShortcut advertsSourceShortcut = PulseFactory.getAdvertsSourceShortcut();
    private final BookmarkAdvertManager bookmarkAdvertManager = PulseFactory.getBookmarkAdvertManager();
    private AdvertDetailsAdapter adapter;

    private MenuItem menuItemMarkToggle;
    private MenuItem menuItemShare;
    private ShareActionProvider shareActionProvider;
    private MenuItem menuItemReportAdvert;
    private MenuItem menuItemManageAdvert;
    private AdapterViewPager pager;
    private Drawable drawableMarkAdvertMarked;
    private Drawable drawableMarkAdvertUnmarked;
    private FrameLayout container;
    /**
     * Subclass chosen by API level; it also listens to the content scrolling of every page view
     * the adapter creates.
     */
    private ToolbarAnimator toolbarAnimator;

    public AdvertDetailsActivity() {
        super(R.layout.advert_details, 0);
        setUpIconEnabled(true);
    }

    @Override
    protected void onContentSet(Bundle savedInstanceState) {
        super.onContentSet(savedInstanceState);

        // Resolves both bookmark icons from theme attributes; index 0 is the marked icon and index
        // 1 the unmarked one, and the array is recycled once both are read.
        TypedArray ta = obtainStyledAttributes(new int[] { R.attr.menuItem_markAdvert_marked, R.attr.menuItem_markAdvert_unmarked });
        drawableMarkAdvertMarked = ta.getDrawable(0);
        drawableMarkAdvertUnmarked = ta.getDrawable(1);
        ta.recycle();

        container = (FrameLayout) findViewById(R.id.advertDetails_container);
        pager = (AdapterViewPager) findViewById(R.id.advertDetails_content);
        pager.setPageTransformer(false, new ZoomOutPageTransformer());

        // Must run after pager is assigned, since the animator keeps a reference to it, and before
        // the adapter is set, since getView registers this animator on new pages.
        toolbarAnimator = ToolbarAnimator.create(this);
        getToolbar().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Only vertical changes matter; the new toolbar height (bottom - top) is pushed to
                // every page already attached, while pages built later get the height in getView.
                if (top != oldTop || bottom != oldBottom) {
                    //toolbar bounds have changed --> adapt views
                    for (int i = pager.getChildCount() - 1; i >= 0; i--) {
                        View view = pager.getChildAt(i);
                        if (view instanceof AdvertDetailsView) {
                            ((AdvertDetailsView) view).setToolbarOffset(bottom - top);
                        }
                    }
                }
            }
        });

        // Never null, because getIntentExtras falls back to EMPTY, whose shortcut id and request
        // source are both null and so end the activity just below.
        final IntentExtras intentExtras = getIntentExtras();
        if (Assert.isEmpty(intentExtras.title)) {
            setActivityTitle(R.string.advertDetails_title_default);
        } else {
            setActivityTitle(intentExtras.title);
        }

        if (intentExtras.shortcutId == null && intentExtras.requestSource == null) {
            Log.e(LOG_TAG, "Neither shortcut-id nor request-source is specified in intent extras.");
            finish();
            return;
        }

        AdvertsSourceShortcut.AdvertsSourceShortcutBean shortcutBean = null;
        // A shortcut id whose entry can't be found also finishes the activity instead of falling
        // back to the request source.
        if (intentExtras.shortcutId != null) {
            shortcutBean = advertsSourceShortcut.get(intentExtras.shortcutId);
            if (shortcutBean == null) {
                finish();
                return;
            }
        }

        int position;
        // Request-source path: the adapter starts without adverts at position 0, and a loading
        // indicator is added to the container and registered as the adapter's loading-state
        // listener.
        if (shortcutBean == null) {
            position = 0;
            final LoadingIndicator loadingIndicator = new LoadingIndicator(this);
            loadingIndicator.setLabel(R.string.advertDetails_label_loadingAdvert);
            RelativeLayout.LayoutParams loadingParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            loadingParams.topMargin = Application.pxFromDps(30);
            container.addView(loadingIndicator, loadingParams);

            OnLoadingStateChangeListener[] listeners = new OnLoadingStateChangeListener[] { loadingIndicator };
            RequestResultHandler<IAdvertSearchResult> resultHandler = new DefaultRequestResultHandler<IAdvertSearchResult>(this) {

                @Override
                public void handleResult(IAdvertSearchResult result) {
                    // An empty result shows a dialog and closes the activity once it is dismissed;
                    // otherwise the menu is rebuilt because a current advert now exists.
                    if (result.getTotalResultSize() == 0) {
                        DialogUtils.showInfoDialog(AdvertDetailsActivity.this,
                                AdvertDetailsActivity.this.getString(R.string.advertDetails_title_noSuchAdvert),
                                AdvertDetailsActivity.this.getString(R.string.advertDetails_label_noSuchAdvert),
                                new DialogUtils.DismissListener() {

                                    @Override
                                    public void onDialogDismissed() {
                                        AdvertDetailsActivity.this.finish();
                                    }
                                });
                    } else {
                        supportInvalidateOptionsMenu();
                    }
                }
            };
            adapter = new AdvertDetailsAdapter(this, intentExtras.requestSource, null, resultHandler, listeners);
        } else {
            position = shortcutBean.getCurrentPosition();
            // Shortcut path: results need no handling here, since pages are shown straight from
            // the adapter.
            RequestResultHandler<IAdvertSearchResult> resultHandler = new DefaultRequestResultHandler<IAdvertSearchResult>(this) {

                @Override
                public void handleResult(IAdvertSearchResult result) {
                }
            };
            // Starts from the cached adverts; further pages come from the bean's next-page request
            // source.
            adapter = new AdvertDetailsAdapter(this, shortcutBean.getNextPageSearchRequestSource(), shortcutBean.getAdverts(), resultHandler);
        }
        // Keeps up to two pages on each side of the current one, so the neighbour views that
        // onPagerViewScrolled looks up by tag are usually attached.
        pager.setOffscreenPageLimit(2);
        pager.setCacheColorHint(R.color.app_background);

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                toolbarAnimator.onPagerViewScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                supportInvalidateOptionsMenu();
            }
        });
        pager.setOnCurrentViewChangedListener(new AdapterViewPager.OnCurrentViewChangedListener() {

            // Held weakly so the last advert is not kept in memory; if it has been collected,
            // get() returns null and the next non-null advert is tracked again.
            private WeakReference<Advert> lastAdvert;

            @Override
            public void onCurrentViewChanged(View currentView) {
                updateDetails(false);
                updateActivityTitle();
                toolbarAnimator.onPagerViewChanged(currentView);

                Advert currentAdvert = getCurrentAdvert();
                // A swipe is tracked only when the current advert is a different object from the
                // last one, so repeated callbacks for the same page count once.
                if (lastAdvert == null || lastAdvert.get() != currentAdvert) {
                    getTracker().trackEvent(TrackingEvent.UIEvent.AdvertSwiped, currentAdvert);
                }
                lastAdvert = new WeakReference<Advert>(currentAdvert);
            }
        });
        // The adapter is set before setCurrentItem so that the restored position falls within its
        // count.
        pager.setAdapter(adapter);
        pager.setCurrentItem(position);

        // Only the request-source path starts with no adverts and needs the first load triggered.
        if (shortcutBean == null) {
            adapter.loadMoreAdverts();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Passes the force flag to the page on screen and does nothing while no page is current.
     */
    private final void updateDetails(boolean forceUpdate) {
        AdvertDetailsView advertDetailsView = (AdvertDetailsView) pager.getCurrentView();
        if (advertDetailsView != null) {
            advertDetailsView.updateDetails(forceUpdate);
        }
    }

    /**
     * Keeps the previous title when there is no current advert, for example while the first load
     * is still running.
     */
    private void updateActivityTitle() {
        Advert advert = getCurrentAdvert();
        if (advert != null) {
            setActivityTitle(advert.getSubject());
        }
    }

    @Override
    protected boolean onUpPressedInternal() {
        boolean result;
        IntentExtras intentExtras = getIntentExtras();
        // Without a shortcut, Up goes to the search results with CLEAR_TOP, which clears the
        // activities above an existing results screen instead of stacking a new one.
        if (intentExtras.shortcutId == null) {
            //no shortcut available, go back to the search results
            Intent intent = new Intent(this, AdvertSearchResultsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            result = true;
        } else {
            result = super.onUpPressedInternal();
        }
        return result;
    }

    @Override
    protected void onPause() {
        // State is saved only for sessions started from a shortcut that have loaded adverts; it
        // stores the list, the pager index and the adapter's current request source, so reopening
        // with the same id resumes on that page. super.onPause is called on each path.
        UUID shortcutId = getIntentExtras().shortcutId;
        if (shortcutId == null) {
            super.onPause();
            return;
        }

        List<Advert> loadedAdverts = adapter.getLoadedAdverts();
        if (Assert.isEmpty(loadedAdverts)) {
            super.onPause();
            return;
        }

        int position = pager.getCurrentItem();
        advertsSourceShortcut.set(loadedAdverts, position, adapter.getSearchRequestSource(), shortcutId);
        super.onPause();
    }

    @Override
    protected boolean onActivityResultInternal(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled, and the method returns false on every path.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case SubmitAdvertOfferActivity.REQUEST_CODE_SUBMIT_ADVERT_OFFER: {
                // Forces the current page to reload its details after an offer was submitted.
                updateDetails(true);
                break;
            }
            case ImagesActivity.REQUEST_CODE_IMAGES: {
                // For REQUEST_CODE_IMAGES the result intent must carry ImagesActivity_IntentExtras.
                // The current page's gallery moves to the image position returned there.
                ImagesActivity.IntentExtras intentExtras = (ImagesActivity.IntentExtras) data.getSerializableExtra("ImagesActivity_IntentExtras");
                int position = intentExtras.getPosition();
                AdvertDetailsView advertDetailsView = (AdvertDetailsView) pager.getCurrentView();
                if (advertDetailsView != null) {
                    advertDetailsView.setGalleryPosition(position);
                }
                break;
            }
            }
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenuInternal(Menu menu) {
        // Menu items are cached in fields because onPrepareOptionsMenuInternal updates them on
        // every refresh without searching the menu again.
        getMenuInflater().inflate(R.menu.advert_details, menu);
        menuItemMarkToggle = menu.findItem(R.id.advertDetails_menu_markToggle);
        menuItemShare = menu.findItem(R.id.advertDetails_menu_share);
        shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(menuItemShare);
        menuItemManageAdvert = menu.findItem(R.id.advertDetails_menu_manageAdvert);
        menuItemReportAdvert = menu.findItem(R.id.advertDetails_menu_reportAdvert);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenuInternal(Menu menu) {
        Advert advert = getCurrentAdvert();

        // With no current advert the bookmark toggle is disabled and shows the unmarked state,
        // sharing is hidden and reporting is disabled.
        menuItemMarkToggle.setEnabled(advert != null);
        MenuItem menuItem = menuItemMarkToggle;
        if (advert != null && isAdvertMarked(advert)) {
            menuItem.setChecked(true);
            menuItem.setIcon(drawableMarkAdvertMarked);
            menuItem.setTitle(R.string.advertDetails_menu_unmarkAdvert);
        } else {
            menuItem.setChecked(false);
            menuItem.setIcon(drawableMarkAdvertUnmarked);
            menuItem.setTitle(R.string.advertDetails_menu_markAdvert);
        }

        // Sharing is offered only when the advert has a non-empty stateless URL, which becomes the
        // shared text.
        if (advert != null && !Assert.isEmpty(advert.getStatelessUrl())) {
            shareActionProvider.setShareIntent(getShareIntent(advert));
            menuItemShare.setVisible(true);
        } else {
            menuItemShare.setVisible(false);
        }

        onPrepareOptionsMenuManageAdvert();
        menuItemReportAdvert.setEnabled(advert != null);
        return true;
    }

    private final void onPrepareOptionsMenuManageAdvert() {
        Advert advert = getCurrentAdvert();
        // The manage item is both visible and enabled only while AdvertUtils.isOwnerLoggedIn
        // returns true for the current advert, which may be null.
        boolean ownerLoggedIn = AdvertUtils.isOwnerLoggedIn(advert);
        menuItemManageAdvert.setVisible(ownerLoggedIn).setEnabled(ownerLoggedIn);
    }

    private Intent getShareIntent(Advert advert) {
        // Plain-text share with the advert subject as the subject and its stateless URL as the
        // body.
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, advert.getSubject());
        sendIntent.putExtra(Intent.EXTRA_TEXT, advert.getStatelessUrl());
        return sendIntent;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        case R.id.advertDetails_menu_markToggle: {
            // Once the bookmark is toggled, the menu is rebuilt to show the new state and the
            // cached adverts of the advert's owner are invalidated, keyed by the owner id as a
            // string.
            bookmarkAdvertManager.toggleBookmark(getCurrentAdvert(), new BookmarkAdvertManager.OnToggleAdvertBookmarkListener() {

                @Override
                public void onToggleAdvertBookmark(Advert advert) {
                    invalidateOptionsMenu();
                    if (advert.getOwnerId() != null) {
                        PulseFactory.getUsersAdvertsCache().invalidate(String.valueOf(advert.getOwnerId()));
                    }
                }
            });
            break;
        }
        case R.id.advertDetails_menu_manageAdvert: {
            Advert advert = getCurrentAdvert();
            // Both the manage and report screens receive the current advert inside their own
            // IntentExtras under a class-specific key.
            Intent intent = new Intent(this, MyAdvertsActivity.class);
            intent.putExtra("MyAdvertsActivity_IntentExtras", new MyAdvertsActivity.IntentExtras(advert));
            startActivity(intent);
            break;
        }
        case R.id.advertDetails_menu_reportAdvert: {
            Advert advert = getCurrentAdvert();
            Intent intent = new Intent(this, ReportAdvertActivity.class);
            intent.putExtra("ReportAdvertActivity_IntentExtras", new ReportAdvertActivity.IntentExtras(advert));
            startActivity(intent);
            break;
        }
        default: {
            // Any other item, such as Up, is left to the superclass.
            result = super.onOptionsItemSelected(item);
            break;
        }//default
        }//switch
        return result;
    }

    /**
     * Returns null before the pager or adapter exist and whenever the pager's index is outside the
     * adapter's range, for example index 0 while the first request is still loading.
     */
    private Advert getCurrentAdvert() {
        Advert advert = null;
        if (pager != null && adapter != null) {
            int position = pager.getCurrentItem();
            if (position >= 0 && position < adapter.getCount()) {
                advert = adapter.getItem(position);
            }
        }
        return advert;
    }

    private final boolean isAdvertMarked(Advert advert) {
        return advert.isMarked();
    }

    /**
     * Two view types keep pages with an image header and pages without one from being reused for
     * each other, because each AdvertDetailsView fixes its image mode when it is built.
     */
    private static class AdvertDetailsAdapter extends AdvertAdapter {

        private static final int VIEW_TYPE_IMAGES = 0;
        private static final int VIEW_TYPE_NO_IMAGES = 1;
        private final AdvertDetailsActivity context;

        public AdvertDetailsAdapter(AdvertDetailsActivity context, SearchRequestSource searchRequestSource, List<Advert> initialAdverts,
                RequestResultHandler<IAdvertSearchResult> resultHandler, OnLoadingStateChangeListener... changeListeners) {
            super(context, searchRequestSource, initialAdverts, resultHandler, LOAD_MORE_IF_ADVERTS_LEFT, changeListeners);
            this.context = context;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            Advert advert = getItem(position);
            return advert.hasImages() ? VIEW_TYPE_IMAGES : VIEW_TYPE_NO_IMAGES;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Advert advert = getItem(position);
            final AdvertDetailsView advertDetailsView;
            // A reused view keeps its image mode and scroll listener; only newly built views get
            // the listener.
            if (convertView != null) {
                advertDetailsView = (AdvertDetailsView) convertView;
            } else {
                advertDetailsView = new AdvertDetailsView(getContext(), advert.hasImages());
                advertDetailsView.setOnScrollListener(context.toolbarAnimator);
            }

            // Toolbar offset, advert and position tag are set on every bind, because a reused view
            // may have belonged to another position.
            advertDetailsView.setToolbarOffset(context.getToolbar().getHeight());
            advertDetailsView.setAdvert(advert);
            advertDetailsView.setTag(AdvertDetailsActivity.VIEW_TAG_PREFIX + position);
            return advertDetailsView;
        }

    }

    /**
     * On API 21 and later the status bar colour is also blended, from the translucent colour at
     * factor 0 to the window's original colour at factor 1; the layout flags let content draw
     * behind the status bar.
     */
    @TargetApi(21)
    private static class ToolbarAndStatusAnimatorLollipop extends ToolbarAnimator {

        private final ArgbEvaluator evaluator = new ArgbEvaluator();
        private final Window window;
        private final int mStatusBarTranslucentColor;
        private final int mStatusBarNormalColor;

        public ToolbarAndStatusAnimatorLollipop(AdvertDetailsActivity context) {
            super(context);
            //setStatusBarColor() requires API level 21
            window = context.getWindow();
            // The window's colour is captured once, at construction, as the fully scrolled colour.
            mStatusBarNormalColor = window.getStatusBarColor();
            mStatusBarTranslucentColor = context.getResources().getColor(R.color.colorStatusBarTranslucent);
            context.container.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        @Override
        protected void updateToolbar(float factor) {
            super.updateToolbar(factor);
            int statusBarColor = (Integer) evaluator.evaluate(factor, mStatusBarTranslucentColor, mStatusBarNormalColor);
            window.setStatusBarColor(statusBarColor);
        }

    }

    /**
     * On API 19 and 20 the status bar can only be switched: it is translucent while the factor is
     * below 0.5, for example at 0.3, and opaque from 0.5 up, for example at 0.7.
     */
    @TargetApi(19)
    private static class ToolbarAndStatusAnimatorKitkat extends ToolbarAnimator {

        private final Window window;

        public ToolbarAndStatusAnimatorKitkat(AdvertDetailsActivity context) {
            super(context);
            window = context.getWindow();
            context.container.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        @Override
        protected void updateToolbar(float factor) {
            super.updateToolbar(factor);
            boolean setFlag = factor < 0.5f;
            window.setFlags(setFlag ? WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS : 0, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

    }

    /**
     * Maps a page's scroll offset to a factor from 0 to 1 and applies it as the alpha of layers 0
     * and 2 of the toolbar's LayerDrawable background; layer 1 is left untouched.
     */
    private static class ToolbarAnimator implements ParallaxScrollView.OnScrollListener {

        private final Toolbar toolbar;
        private final AdapterViewPager pager;
        /**
         * Sixty percent of the image header height, truncated; a 300 px header gives 180 px.
         */
        private final int scrollThreshold;
        /**
         * Both start at -1, so the first swipe looks up its views and the first update always
         * applies an alpha.
         */
        private int lastPosition = -1;
        private int lastAlpha = -1;
        /**
         * The pair of pages around the current swipe, cached until the left position changes.
         */
        private AdvertDetailsView lastLeftView;
        private AdvertDetailsView lastRightView;

        public ToolbarAnimator(AdvertDetailsActivity context) {
            this.toolbar = context.getToolbar();
            this.pager = context.pager;
            this.scrollThreshold = (int) (context.getResources().getDimensionPixelSize(R.dimen.advertDetails_images_height) * 0.6);
        }

        /**
         * API 21 and up get the status-bar colour variant, API 19 and 20 the translucent-flag
         * variant, and older versions only the toolbar fade.
         */
        public static ToolbarAnimator create(AdvertDetailsActivity context) {
            return Build.VERSION.SDK_INT >= 21 ? new ToolbarAndStatusAnimatorLollipop(context)
                    : Build.VERSION.SDK_INT >= 19 ? new ToolbarAndStatusAnimatorKitkat(context) : new ToolbarAnimator(context);
        }

        @Override
        public void onScrollChanged(int l, int t, int oldl, int oldt) {
            // Called by a page's scroll view; only the new vertical offset t is used.
            updateToolbar(getFactor(t));
        }

        public void onPagerViewChanged(View currentView) {
            if (currentView instanceof AdvertDetailsView) {
                updateToolbar(getFactor((AdvertDetailsView) currentView));
            }
        }

        public void onPagerViewScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Views are looked up again only when the left position changes; if either neighbour
            // is missing, for example past the last page, lastPosition is reset to -1 so the next
            // callback retries and this one changes nothing.
            if (position != lastPosition) {
                View left = pager.findViewWithTag(VIEW_TAG_PREFIX + position);
                View right = pager.findViewWithTag(VIEW_TAG_PREFIX + (position + 1));
                if (!(left instanceof AdvertDetailsView) || !(right instanceof AdvertDetailsView)) {
                    lastPosition = -1; //make sure, the next call tries again
                    return; //will lead to setting correct position on next call
                }
                lastPosition = position;
                lastLeftView = (AdvertDetailsView) left;
                lastRightView = (AdvertDetailsView) right;
            }

            //lastLeftView and lastRightView are existing and != null
            float leftFactor = getFactor(lastLeftView);
            float rightFactor = getFactor(lastRightView);
            // Linear blend by swipe progress: with a left factor of 0.2, a right factor of 1.0 and
            // an offset of 0.25, the result is 0.2 * 0.75 + 1.0 * 0.25 = 0.4.
            float factor = leftFactor * (1 - positionOffset) + rightFactor * positionOffset;
            updateToolbar(factor);
        }

        protected void updateToolbar(float factor) {
            // Truncated to an int from 0 to 255, so 0.4 gives 102; the background is touched only
            // when this value changes.
            int alpha = (int) (factor * 255);
            if (alpha != lastAlpha) {
                lastAlpha = alpha;
                LayerDrawable background = (LayerDrawable) toolbar.getBackground();
                background.getDrawable(0).setAlpha(alpha);
                background.getDrawable(2).setAlpha(alpha);
            }
        }

        private float getFactor(AdvertDetailsView advertDetailsView) {
            // Pages without images always get a fully opaque toolbar, because there is no header
            // to show through it.
            return !advertDetailsView.isWithImages() ? 1 : getFactor(advertDetailsView.getContentScrollY());
        }

        /**
         * Negative offsets count as 0 and the result equals scrollY / threshold up to 1; with a
         * threshold of 180 and scrollY 45, scrolledDown is 135 and the factor is 1 - 0.75 = 0.25.
         */
        private float getFactor(int scrollY) {
            float factor;
            if (scrollY >= scrollThreshold) {
                factor = 1f;
            } else {
                final int maxScrollY = scrollThreshold;
                int s = Math.max(scrollY, 0);
                int scrolledDown = maxScrollY - s;
                factor = 1f - (float) scrolledDown / (float) maxScrollY;
            }
            return factor;
        }

    }

    private IntentExtras getIntentExtras() {
        return getIntentExtras(getIntent());
    }

    /**
     * Returns EMPTY when the intent has no extras bundle or no entry under INTENT_EXTRAS, so
     * callers never get null.
     */
    private final IntentExtras getIntentExtras(Intent intent) {
        Bundle bundle = intent.getExtras();
        IntentExtras intentExtras;
        if (bundle == null) {
            intentExtras = IntentExtras.EMPTY;
        } else {
            intentExtras = (IntentExtras) bundle.getSerializable(INTENT_EXTRAS);
            if (intentExtras == null) {
                intentExtras = IntentExtras.EMPTY;
            }
        }
        return intentExtras;
    }

    /**
     * Launch parameters sent as one Serializable; each public constructor sets either a shortcut
     * id or a request source and leaves the other null, and the optional title is set with the
     * chainable setTitle.
     */
    public static final class IntentExtras implements Serializable {

        private static final long serialVersionUID = 911912655537658398L;
        private static final IntentExtras EMPTY = new IntentExtras();
        private String title;
        private final UUID shortcutId;
        private final SearchRequestSource requestSource;

        private IntentExtras() {
            shortcutId = null;
            requestSource = null;
        }

        public IntentExtras(UUID shortcutId) {
            this.shortcutId = shortcutId;
            requestSource = null;
        }

        public IntentExtras(SearchRequestSource requestSource) {
            this.shortcutId = null;
            this.requestSource = requestSource;
        }

        public IntentExtras setTitle(String title) {
            this.title = title;
            return this;
        }

    }

}
