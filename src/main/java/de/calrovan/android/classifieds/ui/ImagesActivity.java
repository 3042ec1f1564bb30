/*
 * Full-screen viewer that lets the user swipe through a list of images, zoom them, and save the
 * current image's original to the downloads folder. onContentSet reads IntentExtras and gets the
 * list and starting page from initializeImages and initializePosition, which subclasses may
 * override. It then fills an AdapterViewPager whose ImagesAdapter shows each image in a
 * MarktImagePhotoView. When paging settles, zoom is reset on the other pages, and each change of
 * the current view is tracked. Back returns the current page index in a new IntentExtras.
 */
package de.calrovan.android.classifieds.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.model.Dimension;
import de.calrovan.android.classifieds.model.IMarktImage;
import de.calrovan.android.classifieds.tracking.TrackingEvent;
import de.calrovan.android.classifieds.ui.widget.AdapterViewPager;
import de.calrovan.android.classifieds.ui.widget.DepthPageTransformer;
import de.calrovan.android.classifieds.ui.widget.LoadingDialog;
import de.calrovan.android.classifieds.ui.widget.MarktImagePhotoView;
import de.calrovan.android.classifieds.webservice.OnLoadingStateChangeListener;

import java.io.File;
import java.io.Serializable;
import java.util.List;

/**
 * An {@link Activity} which enables a list of images to be viewed sequentially and zoomed.
 */
public abstract class ImagesActivity extends MarktActivity {

    public static final String INTENT_EXTRAS = "ImagesActivity_IntentExtras";
    public static final int REQUEST_CODE_IMAGES = 1002;

    private IntentExtras intentExtras;
    protected List<IMarktImage> images;
    private AdapterViewPager pager;
    private ImagesAdapter adapter;

    public ImagesActivity() {
        super(R.layout.images, 0);
    }

    @Override
    protected void onContentSet(Bundle savedInstanceState) {
        super.onContentSet(savedInstanceState);
        ActionBar ab = getSupportActionBar();
        // Hides both the home icon and the up arrow in the action bar.
        ab.setDisplayShowHomeEnabled(false);
        ab.setDisplayHomeAsUpEnabled(false);
        // Must be read before initializeImages and initializePosition run, because their default
        // versions read from it.
        intentExtras = getIntentExtras();

        images = initializeImages();
        final int position = initializePosition();

        pager = (AdapterViewPager) findViewById(R.id.images_content);
        // The first argument, true, draws pages in reverse order while the DepthPageTransformer
        // animates them.
        pager.setPageTransformer(true, new DepthPageTransformer());
        adapter = new ImagesAdapter(this, images);
        pager.setCacheColorHint(R.color.images_background);

        pager.setAdapter(adapter);
        // Set after the adapter so the pager already has items. ViewPager clamps an index that is
        // out of range.
        pager.setCurrentItem(position);
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Forwards to the overridable hook, so subclasses can react to page changes
                // without replacing this listener.
                ImagesActivity.this.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Once scrolling settles, every child but the current item's view gets its zoom
                // reset to 1.0.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    final View currentView = pager.getCurrentView();
                    // The cast relies on the adapter, which creates only MarktImagePhotoView
                    // children.
                    for (int i = pager.getChildCount() - 1; i >= 0; --i) {
                        final MarktImagePhotoView view = ((MarktImagePhotoView) pager.getChildAt(i));
                        if (view != currentView) {
                            view.setScale(1.0F);
                        }
                    }
                }
            }
        });
        pager.setOnCurrentViewChangedListener(new AdapterViewPager.OnCurrentViewChangedListener() {

            @Override
            public void onCurrentViewChanged(View currentView) {
                // Records one tracking event each time the pager reports a new current view.
                getTracker().trackEvent(TrackingEvent.UIEvent.ImageSwiped);
            }
        });

    }

    /**
     * The default takes the start page from the extras. Subclasses override it to supply the page
     * another way.
     */
    protected int initializePosition() {
        return intentExtras.position;
    }

    /**
     * The default takes the list from the extras. Subclasses override it to supply the images
     * another way.
     */
    protected List<IMarktImage> initializeImages() {
        return intentExtras.images;
    }

    protected void onPageSelected(int position) {
        // subclasses can override to update their site-data
    }

    @Override
    @TargetApi(19)
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive fullscreen flags need API 19, so they are applied only from KitKat on. They
        // are applied again each time the window gains focus.
        if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
            // Translucent statusbar on KitKat and higher
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    @Override
    protected boolean onCreateOptionsMenuInternal(Menu menu) {
        // Without a downloads directory nothing can be saved, so returning false leaves the menu
        // hidden.
        File downloadsFolder = Application.getExternalDownloadsDir();
        if (downloadsFolder == null) {
            return false;
        }
        getMenuInflater().inflate(R.menu.images_activity_menu, menu);
        return true;
    }

    @Override
    protected boolean onPrepareOptionsMenuInternal(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.images_activity_menu_save:
                // Saving picks the image on the current page, reads the largest dimensions of its
                // original format, and fetches the instance at exactly that size.
                final int currentImageIndex = pager.getCurrentItem();
                final IMarktImage currentImage = adapter.getItem(currentImageIndex);
                final IMarktImage.IMarktImageFormat originalImage = currentImage.getOriginal();
                final Dimension originalImageDimension = originalImage.getMaxDimensions();
                final IMarktImage.IMarktImageInstance originalImageInstance = originalImage.getForDimensions(originalImageDimension.width, originalImageDimension.height);
                final LoadingDialog loadingDialog = new LoadingDialog(this, R.string.images_activity_saving);
                loadingDialog.setCancelable(true);
                // The folder is checked again at click time. If it is missing, the item is
                // reported as unhandled and nothing is saved.
                File downloadsFolder = Application.getExternalDownloadsDir();
                if (downloadsFolder == null) {
                    handled = false;
                    break;
                }
                // The save runs asynchronously. The loading dialog follows every state, and a
                // toast appears on an error or on SUCCESS.
                originalImageInstance.saveLocally(downloadsFolder, new OnLoadingStateChangeListener() {
                    @Override
                    public void onLoadingStateChanged(LoadingState state) {
                        loadingDialog.onLoadingStateChanged(state);
                        if (state.isErroneous()) {
                            Toast.makeText(ImagesActivity.this, R.string.images_activity_savingError, Toast.LENGTH_SHORT).show();
                        } else if (state == LoadingState.SUCCESS) {
                            Toast.makeText(ImagesActivity.this, R.string.images_activity_savingSuccess, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public final void onBackPressed() {
        // The result extras carry only the current page index; images and title are left unset.
        Intent intent = getIntent();
        int position = pager.getCurrentItem();
        IntentExtras extras = new IntentExtras(position);
        intent.putExtra(INTENT_EXTRAS, extras);
        setResult(RESULT_OK, intent);
        // The subclass hook runs before super.onBackPressed finishes the activity. The fade
        // transition is applied afterwards.
        onBackPressedInternal(position);
        super.onBackPressed();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    protected void onBackPressedInternal(int position) {
        // subclasses don't need to override this
    }

    private class ImagesAdapter extends BaseAdapter {
        private final Context mContext;
        private final List<IMarktImage> advertImages;

        public ImagesAdapter(Context context, List<IMarktImage> advertImages) {
            this.mContext = context;
            this.advertImages = advertImages;
        }

        @Override
        public int getCount() {
            return advertImages.size();
        }

        @Override
        public IMarktImage getItem(int position) {
            return advertImages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // -1 equals Adapter.IGNORE_ITEM_VIEW_TYPE.
            return -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            IMarktImage advertImage = getItem(position);

            int parentWidth = container.getWidth();
            int parentHeight = container.getHeight();

            if (parentWidth == 0 && parentHeight == 0) {
                Point size = new Point();
                getWindowManager().getDefaultDisplay().getSize(size);
                parentWidth = size.x;
                parentHeight = size.y;
            }

            IMarktImage.IMarktImageFormat imageFormat = advertImage.getOriginal();

            MarktImagePhotoView photoView;

            // A recycled view is reused as is, and only new views get the fit-center scale type.
            if (convertView != null) {
                photoView = (MarktImagePhotoView) convertView;
            } else {
                photoView = new MarktImagePhotoView(mContext);
                photoView.setPhotoViewScaleType(ImageView.ScaleType.FIT_CENTER);
            }

            // Always shows the original format, whatever size the container has.
            photoView.setImage(imageFormat);

            return photoView;
        }

    }

    /**
     * Serializable so it can be stored in the intent Bundle. The private no-argument constructor
     * exists only for EMPTY.
     */
    public static final class IntentExtras implements Serializable {

        private static final long serialVersionUID = 1683869430774670519L;

        /**
         * Can be used as a default value, if no IntentExtras are available.
         */
        private static final IntentExtras EMPTY = new IntentExtras();

        private int position;
        @SuppressWarnings("unused")
        private String title;
        private List<IMarktImage> images;

        private IntentExtras() {
            super();
        }

        /**
         * Used for the result intent, which needs only the page index.
         */
        public IntentExtras(int position) {
            super();
            this.position = position;
        }

        public IntentExtras setImages(List<IMarktImage> images) {
            this.images = images;
            return this;
        }

        public IntentExtras setTitle(String title) {
            this.title = title;
            return this;
        }

        public int getPosition() {
            return position;
        }

        public List<IMarktImage> getImages() {
            return images;
        }
    }

    private final IntentExtras getIntentExtras() {
        return getIntentExtras(getIntent());
    }

    /**
     * A missing extras bundle or key falls back to EMPTY, which gives position 0 and a null image
     * list.
     */
    private final IntentExtras getIntentExtras(Intent intent) {
        IntentExtras result;
        final Bundle extras = intent.getExtras();
        if (extras == null) {
            result = IntentExtras.EMPTY;
        } else {
            result = (IntentExtras) extras.getSerializable(INTENT_EXTRAS);
            if (result == null) {
                result = IntentExtras.EMPTY;
            }
        }
        return result;
    }

}
