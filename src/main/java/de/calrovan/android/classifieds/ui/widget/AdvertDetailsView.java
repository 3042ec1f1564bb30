/*
 * Renders the full detail screen of one advert inside a RelativeLayout, in one of two inflated
 * layouts chosen at construction: with an image pager and page indicator, or without images.
 * setAdvert fills price, price type, location and distance, contact buttons, a title and
 * description text that flows around the buttons box, and a rebuilt list of attribute rows. View
 * count, best offer and owner profile come from a secondary-data web request, and the owner's
 * further adverts load on first expansion of their panel. Each request handler compares the advert
 * it was started for with the current one before touching views. onMeasure and onLayout size the
 * image container, match the price box height to the profile box and post the text reflow, while
 * clicks start dial, map, offer, mailbox, profile, search or image activities.
 */
package de.calrovan.android.classifieds.ui.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.view.ViewCompat;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.model.Advert;
import de.calrovan.android.classifieds.model.AdvertAttribute;
import de.calrovan.android.classifieds.model.IMarktImage;
import de.calrovan.android.classifieds.model.PriceInfo;
import de.calrovan.android.classifieds.model.PriceType;
import de.calrovan.android.classifieds.model.SecondaryAdvertDataResult;
import de.calrovan.android.classifieds.model.UserData;
import de.calrovan.android.classifieds.model.WebserviceFault;
import de.calrovan.android.classifieds.persistence.PriceTypeManager;
import de.calrovan.android.classifieds.persistence.UserManager;
import de.calrovan.android.classifieds.tracking.TrackerManager;
import de.calrovan.android.classifieds.tracking.TrackingEvent;
import de.calrovan.android.classifieds.ui.AdvertImagesActivity;
import de.calrovan.android.classifieds.ui.AdvertSearchResultsActivity;
import de.calrovan.android.classifieds.ui.ImagesActivity;
import de.calrovan.android.classifieds.ui.MailboxThreadInstanceForAdvertActivity;
import de.calrovan.android.classifieds.ui.ShowExposeOnMapActivity;
import de.calrovan.android.classifieds.ui.SubmitAdvertOfferActivity;
import de.calrovan.android.classifieds.ui.UserProfileActivity;
import de.calrovan.android.classifieds.utils.AdvertUtils;
import de.calrovan.android.classifieds.utils.Assert;
import de.calrovan.android.classifieds.utils.DialogUtils;
import de.calrovan.android.classifieds.utils.Retryable;
import de.calrovan.android.classifieds.utils.location.LocationSource;
import de.calrovan.android.classifieds.webservice.GetSecondaryAdvertDataRequest;
import de.calrovan.android.classifieds.webservice.GetUsersAdvertsRequestParams;
import de.calrovan.android.classifieds.webservice.GetUsersAdvertsResult;
import de.calrovan.android.classifieds.webservice.MarktRequest;
import de.calrovan.android.classifieds.webservice.RequestResultHandler;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Serves as the click listener for all of its own clickable views and as the expand listener of
 * the further adverts panel. The constructor runs init, which assigns every view field, so all
 * other methods rely on init having completed.
 */
public class AdvertDetailsView extends RelativeLayout implements View.OnClickListener, ExpandablePanel.OnExpandListener {

    /**
     * Fixed at construction; it selects the layout resource and decides whether the image fields
     * (mImagesContainer, mImages, mImageIndicator, mGalleryAdapter) are ever assigned. It also
     * decides which view receives the toolbar padding.
     */
    private final boolean withImages;

    /**
     * Created only when withImages is true and null otherwise. setAdvert resets its isFirstLoad
     * flag each time a new gallery adapter is installed.
     */
    private final OnImageViewChangedListener mOnImageViewChangedListener;

    /**
     * The advert currently shown; it is null until the first setAdvert. Most methods dereference
     * it, so they need setAdvert to have run first. The async handlers compare against this field
     * by identity to detect that another advert has been set meanwhile.
     */
    private Advert advert;

    private ScrollView mScrollView;
    /**
     * Height last applied as the minimum height of the price and location box. -1 means nothing
     * applied yet, so the first layout without images always posts an adjustment.
     */
    private int mLastPriceAndLocationBoxMinHeight = -1;
    /**
     * Receives the toolbar padding: the page indicator when images are shown, the scroll view
     * otherwise.
     */
    private View mToolbarOffsetView;
    /**
     * Original top padding of mToolbarOffsetView as inflated, so each toolbar offset is added to
     * this base instead of to the previous offset.
     */
    private int mToolbarOffsetPaddingTop;

    private View mImagesContainer;
    private AdapterViewPager mImages;
    private CirclePageIndicator mImageIndicator;
    private AdvertImagesAdapter mGalleryAdapter;

    private TextView mTitleOnly;
    private TextView mTitleAndDescription;
    private TextView mTitleAndDescriptionOverflow;
    /**
     * Cache for reflowText: the maxLines last applied to the main text view, so setMaxLines runs
     * only when the value changes.
     */
    private int mLastTitleAndDescriptionMaxLines = -1;
    /**
     * Character offset where the overflow text last started; -1 means no split is cached, so the
     * next split always rewrites the overflow view.
     */
    private int mLastTitleAndDescriptionOverflowStart = -1;
    /**
     * Set by resetTextFlow when new text arrives and consumed by onLayout, which then posts a
     * reflow even if the bounds did not change.
     */
    private boolean mReflowPending;

    private View mPriceAndLocationBox;
    private TextView mPrice;
    private TextView mPriceType;
    private TextView mLocationAccurate;
    private TextView mLocationCity;
    private TextView mRadius;

    private ExpandablePanel mGenericAttributesExpandablePanel;
    private LinearLayout mGenericAttributes;
    /**
     * A single view created in init and reused for every advert. setAdvert re-adds it after
     * removeAllViews, and setViewCount updates it in place, including from async results.
     */
    private GenericAttributeView mViewCount;

    // submit offer button
    private Button mSubmitOfferButton;
    // contact buttons
    private Button mSendMessageButton;
    private Button mOpenMailboxButton;
    private Button mCallButton;
    // box with all the before mentioned buttons
    private View mButtonsBox;

    private LoadingIndicator mFurtherAdvertsLoadingIndicator;
    private View mFurtherAdvertsEmptyView;
    private LinearLayout mFurtherAdvertsList;
    private Button mFurtherAdvertsAllButton;
    /**
     * True once setFurtherAdverts has run for the current advert. updateFurtherAdverts uses it to
     * skip reloading, and onBeforeExpand uses it to decide whether to show the loading indicator.
     */
    private boolean mFurtherAdvertsUpdated;
    /**
     * Pending request for the owner's other adverts; it is cancelled and cleared by
     * discardGetFurtherAdvertsRequest.
     */
    private MarktRequest<?> getFurtherAdvertsRequest;

    private View mProfileBox;
    private MarktImageView mProfileImage;
    private TextView mProfileName;

    private ExpandablePanel mFurtherAdvertsExpandablePanel;
    /**
     * Pending secondary-data request. A handler clears it only if it still holds the same request
     * instance, so a newer request is never dropped by an older callback.
     */
    private GetSecondaryAdvertDataRequest mSecondaryAdvertDataRequest;

    /**
     * These four managers are fetched from PulseFactory once per view instance at construction.
     */
    private final TrackerManager trackerManager = PulseFactory.getTrackerManager();
    private final PriceTypeManager priceTypeManager = PulseFactory.getPriceTypeManager();
    private final LocationSource locationSource = PulseFactory.getLocationSource();
    private final UserManager userManager = PulseFactory.getUserManager();

    public AdvertDetailsView(Context context, boolean withImages) {
        super(context);
        this.withImages = withImages;
        // The listener must exist before init runs, because initImages hands it to the pager.
        this.mOnImageViewChangedListener = withImages ? new OnImageViewChangedListener() : null;
        init(context);
    }

    private void init(Context context) {
        // The chosen layout is inflated directly into this view, so the findViewById calls below
        // search the inflated content.
        LayoutInflater.from(context).inflate(
                withImages ?
                        R.layout.advert_detail_content :
                        R.layout.advert_detail_content_noimages,
                this
        );

        mScrollView = (ScrollView) findViewById(R.id.advertDetails_scrollView);
        mTitleOnly = (TextView) findViewById(R.id.advertDetails_text_titleOnly);
        mTitleAndDescription = (TextView) findViewById(R.id.advertDetails_text_titleAndDescription);
        mTitleAndDescriptionOverflow = (TextView) findViewById(R.id.advertDetails_text_titleAndDescription_overflow);
        mPriceAndLocationBox = findViewById(R.id.advertDetails_box_priceLocation);
        mPrice = (TextView) findViewById(R.id.advertDetails_text_price);
        mPriceType = (TextView) findViewById(R.id.advertDetails_text_priceType);
        mLocationAccurate = (TextView) findViewById(R.id.advertDetails_text_accurateLocation);
        mLocationCity = (TextView) findViewById(R.id.advertDetails_text_cityLocation);
        mRadius = (TextView) findViewById(R.id.advertDetails_text_radius);

        ViewCompat.setLayerType(mLocationCity, ViewCompat.LAYER_TYPE_SOFTWARE, null);

        mGenericAttributesExpandablePanel = (ExpandablePanel) findViewById(R.id.advertDetails_generic_attributes_expandablePanel);
        mGenericAttributes = (LinearLayout) findViewById(R.id.advertDetails_generic_attributes);
        // The view count row is created in code rather than found in the layout; setAdvert
        // attaches it to the attribute list.
        mViewCount = new GenericAttributeView(context);

        mButtonsBox = findViewById(R.id.advertDetails_box_buttons);
        mSendMessageButton = (Button) findViewById(R.id.advertDetails_button_sendMessage);
        mOpenMailboxButton = (Button) findViewById(R.id.advertDetails_button_openMailbox);
        mCallButton = (Button) findViewById(R.id.advertDetails_button_call);
        mSubmitOfferButton = (Button) findViewById(R.id.advertDetails_button_bestOffer);

        mProfileBox = findViewById(R.id.advertDetails_profile_container);
        mProfileImage = (MarktImageView) findViewById(R.id.advertDetails_profile_image);
        mProfileName = (TextView) findViewById(R.id.advertDetails_profile_name);

        mFurtherAdvertsExpandablePanel = (ExpandablePanel) findViewById(R.id.advertDetails_furtherAdverts_expandablePanel);
        mFurtherAdvertsLoadingIndicator = (LoadingIndicator) findViewById(R.id.advertDetails_furtherAdverts_loadingIndicator);
        mFurtherAdvertsEmptyView = findViewById(R.id.advertDetails_furtherAdverts_emptyView);
        mFurtherAdvertsList = (LinearLayout) findViewById(R.id.advertDetails_furtherAdverts_list);
        mFurtherAdvertsAllButton = (Button) findViewById(R.id.advertDetails_furtherAdverts_allAdvertsButton);

        // All clickable views below share onClick, which dispatches on the view id.
        mLocationAccurate.setOnClickListener(this);

        mProfileBox.setOnClickListener(this);

        mSendMessageButton.setOnClickListener(this);
        mOpenMailboxButton.setOnClickListener(this);
        mCallButton.setOnClickListener(this);
        mSubmitOfferButton.setOnClickListener(this);

        // Only the further adverts panel gets the expand listener; the callbacks still check the
        // handle id before acting.
        mFurtherAdvertsExpandablePanel.addOnExpandListener(this);

        mFurtherAdvertsAllButton.setOnClickListener(this);

        // initImages must run before mImageIndicator is read on the next line, because only it
        // assigns that field.
        if (withImages) {
            initImages(context);
            mToolbarOffsetView = mImageIndicator;
        } else {
            mToolbarOffsetView = mScrollView;
        }
        // Captured right after inflation, before any setToolbarOffset call can change the padding.
        mToolbarOffsetPaddingTop = mToolbarOffsetView.getPaddingTop();
    }

    private void initImages(Context context) {
        mImagesContainer = findViewById(R.id.advertDetails_images_container);
        mImages = (AdapterViewPager) findViewById(R.id.advertDetails_images);
        // Every change of the current pager view goes to this listener, which tracks swipes.
        mImages.setOnCurrentViewChangedListener(mOnImageViewChangedListener);
        mImageIndicator = (CirclePageIndicator) findViewById(R.id.advertDetails_images_circleIndicator);
    }

    public boolean isWithImages() {
        return withImages;
    }

    public int getContentScrollY() {
        return mScrollView.getScrollY();
    }

    /**
     * Starts at -1 so that the first setToolbarOffset call always applies its padding.
     */
    private int mLastToolbarHeight = -1;

    /**
     * Sets the offset view's top padding to the inflated base plus the toolbar height, and only
     * when the height changed. Example: base 8 px and toolbar 56 px give 64 px; a second call with
     * 56 does nothing; a call with 0 restores 8 px.
     */
    public void setToolbarOffset(int toolbarHeight) {
        if (toolbarHeight != mLastToolbarHeight) {
            mLastToolbarHeight = toolbarHeight;
            final View offsetView = mToolbarOffsetView;
            offsetView.setPadding(offsetView.getPaddingLeft(),
                    mToolbarOffsetPaddingTop + toolbarHeight, offsetView.getPaddingRight(),
                    offsetView.getPaddingBottom()
            );
        }
    }

    public void setAdvert(Advert advert) {
        // Identity check: passing the same instance again, even with changed content, refreshes
        // nothing. updateDetails is the way to reload secondary data for the shown advert.
        if (advert == this.advert) {
            // nothing to do
            return;
        }
        // Panels are closed and scrolling reset only when one advert replaces another, so the
        // first advert starts in the inflated state.
        if (this.advert != null) {
            // stuff to do when we had an advert prior
            mGenericAttributesExpandablePanel.closePanel();
            mFurtherAdvertsExpandablePanel.closePanel();
            mScrollView.scrollTo(0, 0);
        }
        discardGetFurtherAdvertsRequest(); // has to be cancelled early since this.advert is changing
        this.advert = advert;
        // With false, data is fetched only when the advert has no view count yet. A pending
        // request for a different advert id is cancelled inside.
        updateSecondaryAdvertData(false);
        {
            // A null formatted price hides the price view entirely.
            String price = advert.getPriceInfo().getFormattedEuroPrice();
            mPrice.setText(price);
            mPrice.setVisibility(price != null ? View.VISIBLE : View.GONE);
        }
        // the exact price type is not shown
        PriceType priceType = advert.getPriceInfo().getPriceType();
        // The type label shows only when a type exists and it is not the EXACT type known to
        // PriceTypeManager, as compared by equals.
        if (priceType != null && !priceType.equals(priceTypeManager.getKnownTypes().EXACT)) {
            mPriceType.setText(priceType.getLabel());
            mPriceType.setVisibility(View.VISIBLE);
        } else {
            mPriceType.setText(null);
            mPriceType.setVisibility(View.GONE);
        }
        // Passing true always rebuilds the location labels, whether or not the advert carries a
        // distance.
        updateDistanceLabel(true);

        // Button rules: call needs a phone with non-blank text; send message needs a contactable
        // advert whose owner is not logged in; mailbox shows only to the logged-in owner; best
        // offer follows the advert flag. Example: an owner viewing their own contactable advert
        // sees the mailbox button and no send button.
        final boolean hasPhoneNumber = Assert.isTrimmedNotEmpty(advert.getPhone());
        final boolean isContactable = advert.isContactable();
        final boolean isBestOfferEnabled = advert.isBestOfferEnabled();
        final boolean ownerLoggedIn = AdvertUtils.isOwnerLoggedIn(advert);
        toggleVisibility(mCallButton, hasPhoneNumber);
        toggleVisibility(mSendMessageButton, isContactable && !ownerLoggedIn);
        toggleVisibility(mOpenMailboxButton, ownerLoggedIn);
        toggleVisibility(mSubmitOfferButton, isBestOfferEnabled);
        if (isBestOfferEnabled) {
            // A null cent amount shows the loading text until the secondary data arrives.
            setBestOffer(advert.getBestOfferCents());
        }

        // Owner data can be null before the secondary request completes; setUserData then hides
        // the profile box.
        setUserData(advert.getOwnerData());

        final CharSequence flowingText;
        // With images, subject and body share one text so the title flows around the buttons box
        // together with the body. The spans are set before "\n\n" is appended, and with
        // INCLUSIVE_EXCLUSIVE their end does not grow with appended text, so only the subject gets
        // the title size, font and colour.
        if (withImages) {
            SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
            stringBuilder.append(advert.getSubject());
            Resources res = getResources();
            {
                final CharacterStyle titleDetail = new AbsoluteSizeSpan(res.getDimensionPixelSize(R.dimen.advertDetails_textSize_title));
                stringBuilder.setSpan(titleDetail, 0, stringBuilder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            {
                final CharacterStyle titleDetail = new TypefaceSpan("sans-serif-light");
                stringBuilder.setSpan(titleDetail, 0, stringBuilder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            {
                final CharacterStyle titleDetail = new ForegroundColorSpan(res.getColor(R.color.advertDetails_title));
                stringBuilder.setSpan(titleDetail, 0, stringBuilder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            stringBuilder.append("\n\n");
            stringBuilder.append(advert.getBody());
            flowingText = stringBuilder;
        } else {
            // Without images the layout has a separate title view, so only the body flows.
            flowingText = advert.getBody();
            mTitleOnly.setText(advert.getSubject());
        }
        // Shows the whole text in the main view and marks a reflow as pending for the next layout.
        resetTextFlow(flowingText);

        // generic attributes
        mGenericAttributes.removeAllViews();
        addRegularAttribute(R.string.advertAttribute_advertType, advert.getAdvertType().getLabel());
        if (Assert.isTrimmedNotEmpty(advert.getPhone())) {
            addRegularAttribute(R.string.advertAttribute_phone, advert.getPhone());
        }
        addRegularAttribute(R.string.advertAttribute_activatedOn, advert.getActivatedOn().getFormattedDate());
        addRegularAttribute(R.string.advertAttribute_advertId, advert.getAdvertId());
        if (Assert.isNotEmpty(advert.getAttributes())) {
            for (AdvertAttribute attribute : advert.getAttributes()) {
                addAttributeView(attribute);
            }
        }
        addAttributeView(mViewCount);
        // A null view count shows the loading text until the secondary data arrives.
        setViewCount(advert.getViewCount());
        addRegularAttribute(R.string.advertAttribute_category, advert.getCategory().getFormattedFullName());

        // further adverts
        setFurtherAdverts(null, 0);
        mFurtherAdvertsUpdated = false;
        // Without an owner id there is nothing to search for, so the whole panel is hidden.
        toggleVisibility(mFurtherAdvertsExpandablePanel, advert.getOwnerId() != null);

        if (withImages) {
            // A fresh adapter per advert resets the pager. isFirstLoad is set first so the initial
            // page display is not tracked as a swipe.
            mGalleryAdapter = new AdvertImagesAdapter();
            mOnImageViewChangedListener.isFirstLoad = true;
            mImages.setAdapter(mGalleryAdapter);
            // The page indicator is only attached for two or more images. Otherwise it is hidden;
            // it stays attached to this view's own pager, since the library's
            // setViewPager(null) throws once a pager was set.
            if (advert.getImageCount() > 1) {
                mImageIndicator.setViewPager(mImages);
                mImageIndicator.requestLayout();
                mImageIndicator.setVisibility(View.VISIBLE);
            } else {
                mImageIndicator.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Adds a row whose label comes from a string resource, with the value as plain text.
     */
    private void addRegularAttribute(int labelResource, String value) {
        String label = getResources().getString(labelResource);
        GenericAttributeView gaView = new GenericAttributeView(getContext());
        gaView.setKeyValue(label, value);
        addAttributeView(gaView);
    }

    private void addAttributeView(AdvertAttribute attribute) {
        GenericAttributeView gaView = new GenericAttributeView(getContext());
        // Advert attributes carry their own name and value plus a link, passed on to the row.
        gaView.setKeyValue(attribute.getName(), attribute.getValue(), attribute.getLink());
        addAttributeView(gaView);
    }


    private void addAttributeView(GenericAttributeView gaView) {
        // Each row spans the full width and wraps its content height.
        mGenericAttributes.addView(gaView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * With forceUpdate false the labels are rebuilt only when the advert has no server distance,
     * since the distance then depends on the device location. In this class it is called only with
     * true.
     */
    private void updateDistanceLabel(boolean forceUpdate) {
        if (forceUpdate || advert.getDistance() == null) {
            // Builds "zip city", skipping either part when null; for example "10115 Berlin", or
            // just the city when there is no zip.
            SpannableStringBuilder cityBuilder = new SpannableStringBuilder();
            if (advert.getZipcode() != null) {
                cityBuilder.append(advert.getZipcode());
                cityBuilder.append(" ");
            }
            if (advert.getCity() != null) {
                cityBuilder.append(advert.getCity());
            }
            // With a street, the text is underlined and shown in the clickable accurate-location
            // view together with the radius label. Without one, the plain city view is used and no
            // distance is shown.
            if (Assert.isNotEmpty(advert.getStreet())) {
                cityBuilder.setSpan(new UnderlineSpan(), 0, cityBuilder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                String distance = getDistanceLabel();

                if (distance != null) {
                    // pad with non-breaking spaces so the distance label fits behind the location
                    float textWidth = mRadius.getPaint().measureText(distance);
                    StringBuilder paddingText = new StringBuilder("");
                    do {
                        paddingText.append("\u00A0");
                    }
                    while (textWidth > mLocationAccurate.getPaint().measureText(paddingText, 0, paddingText.length()));
                    cityBuilder.append(" ");
                    cityBuilder.append(paddingText);

                }

                // Only one of the city view and the accurate-location view is ever visible; the
                // other is emptied as well as hidden.
                mLocationCity.setVisibility(View.GONE);
                mLocationCity.setText(null);
                mRadius.setText(distance);
                // A null distance, meaning no server value and no usable location, hides the
                // radius label.
                mRadius.setVisibility(distance != null ? View.VISIBLE : View.GONE);
                mLocationAccurate.setText(cityBuilder);
                mLocationAccurate.setVisibility(View.VISIBLE);
            } else {
                mRadius.setVisibility(View.GONE);
                mRadius.setText(null);
                mLocationAccurate.setVisibility(View.GONE);
                mLocationAccurate.setText(null);
                mLocationCity.setText(cityBuilder);
                mLocationCity.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Uses the advert's server distance when present. Otherwise it computes the distance from the
     * advert coordinates to the last known device location, and returns null when either of those
     * is missing.
     */
    private String getDistanceLabel() {
        double km;
        if (advert.getDistance() != null) {
            km = advert.getDistance().doubleValue();
        } else {
            final Location lastLocation = locationSource.getLastKnownLocation();
            if (lastLocation == null || advert.getCoordinates() == null) {
                return null;
            }
            float meters = advert.getCoordinates().distanceTo(lastLocation);
            // Location.distanceTo yields meters, converted here to kilometers.
            km = meters / 1000.0;
        }
        // Picks one of three resources. Example: 0.35 km gives 350 as an int (truncated), 12.3 km
        // uses the above-1 km text with the double, and 80 km uses the above-50 km text. The
        // number formatting itself is defined in those strings.
        if (km < 1) {
            return getResources().getString(R.string.advertDetails_distance_below1000m, (int) (1000 * km));
        } else if (km < 50) {
            return getResources().getString(R.string.advertDetails_distance_above1km, km);
        } else {
            return getResources().getString(R.string.advertDetails_distance_above50km, km);
        }
    }

    /**
     * Runs after layout: it copies the profile box height into the price box minimum height and
     * records it, so onLayout stops posting once the two match.
     */
    private final Runnable mAdjustPriceBoxRunner = new Runnable() {
        @Override
        public void run() {
            mPriceAndLocationBox.setMinimumHeight(mLastPriceAndLocationBoxMinHeight = mProfileBox.getHeight());
        }
    };

    /**
     * Wraps reflowText so onLayout can post it to run after the current layout pass.
     */
    private final Runnable mReflowRunner = new Runnable() {
        @Override
        public void run() {
            reflowText();
        }
    };

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // gallery
        if (withImages) {
            // The container height is the target dimension clamped between 40% and 60% of the
            // available height. Example: with 1000 px available, a 700 px target becomes 600 and a
            // 300 px target becomes 400.
            final int availableHeight = MeasureSpec.getSize(heightMeasureSpec);
            final int targetHeight = getContext().getResources().getDimensionPixelSize(R.dimen.advertDetails_images_height);
            final ViewGroup.LayoutParams layoutParams = mImagesContainer.getLayoutParams();
            int actualHeight = Math.max(
                    Math.min(targetHeight, (int) (availableHeight * 0.6)),
                    (int) (availableHeight * 0.4)
            );
            // Layout params are replaced only when the height changes. setLayoutParams requests a
            // new layout, so writing them on every measure would keep requesting layouts.
            if (actualHeight != layoutParams.height) {
                layoutParams.height = actualHeight;
                mImagesContainer.setLayoutParams(layoutParams);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Applies only to the layout without images. It posts the adjustment only while the
        // recorded height differs from the profile box's current height.
        if (!withImages && mLastPriceAndLocationBoxMinHeight != mProfileBox.getHeight()) {
            post(mAdjustPriceBoxRunner);
        }
        // Posted rather than run directly, because reflowing changes text, visibility and layout
        // params, which must not happen inside the running layout pass. It only runs when the
        // bounds changed or new text was set.
        if (changed || mReflowPending) {
            mReflowPending = false;
            post(mReflowRunner);
        }
    }

    /**
     * Clears both reflow caches so the next reflowText reapplies maxLines and the split. The main
     * view gets the whole text without a line limit, and the overflow view is emptied and hidden.
     */
    private void resetTextFlow(final CharSequence flowingText) {
        mLastTitleAndDescriptionOverflowStart = -1;
        mLastTitleAndDescriptionMaxLines = Integer.MAX_VALUE;

        mTitleAndDescription.setMaxLines(Integer.MAX_VALUE);
        mTitleAndDescription.setText(flowingText);
        mTitleAndDescriptionOverflow.setText(null);
        mTitleAndDescriptionOverflow.setVisibility(View.GONE);
        mReflowPending = true;
    }

    /**
     * Shows the {@link #mTitleAndDescriptionOverflow} view when needed, ensures proper maxLines value for {@link
     * #mTitleAndDescription}.
     */
    private void reflowText() {
        // Compares the bottom of the buttons box with the top of the main text view; the text
        // beside the buttons box must end where the box ends.
        final int yBottomOfFirstLine = mButtonsBox.getBottom();
        final int yTopOfNotFittingText = mTitleAndDescription.getTop();
        // Both values being 0 means nothing has been laid out yet, so there is nothing to measure.
        if (yBottomOfFirstLine == 0 && yTopOfNotFittingText == 0) {
            return;
        }
        // When the buttons box ends above the text, no line fits beside it. The whole text then
        // moves to the overflow view and the main view is hidden.
        if (yBottomOfFirstLine < yTopOfNotFittingText) {
            mLastTitleAndDescriptionOverflowStart = -1;
            mTitleAndDescriptionOverflow.setText(mTitleAndDescription.getText());
            mTitleAndDescriptionOverflow.setVisibility(View.VISIBLE);
            mTitleAndDescription.setVisibility(View.GONE);
        } else {
            mTitleAndDescription.setVisibility(View.VISIBLE);

            // Computes the pixel height beside the buttons box and the number of lines reaching
            // into it. Example: with 40 px lines and a height of 100, getLineForVertical(99) is 2,
            // so maxLines is 3 and the third line is the last one started inside that height.
            final int height = yBottomOfFirstLine - yTopOfNotFittingText;
            final Layout layout = mTitleAndDescription.getLayout();
            int maxLines = layout.getLineForVertical(height - 1) + 1;
            if (maxLines < mTitleAndDescription.getLineCount()) {
                // The overflow view receives the text from the first line that does not fit. It is
                // rewritten only when that start offset changes, and its top margin is set to the
                // layout's top padding.
                final int offset = layout.getLineStart(maxLines);
                if (mLastTitleAndDescriptionOverflowStart != offset) {
                    mLastTitleAndDescriptionOverflowStart = offset;
                    final CharSequence text = mTitleAndDescription.getText();
                    mTitleAndDescriptionOverflow.setText(text.subSequence(offset, text.length()));

                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mTitleAndDescriptionOverflow.getLayoutParams();
                    layoutParams.topMargin = layout.getTopPadding();
                    mTitleAndDescriptionOverflow.setLayoutParams(layoutParams);

                    mTitleAndDescriptionOverflow.setVisibility(View.VISIBLE);
                }
            } else {
                // All lines fit beside the buttons box, so the overflow view is emptied and hidden
                // and the split cache is cleared.
                mLastTitleAndDescriptionOverflowStart = -1;
                mTitleAndDescriptionOverflow.setText(null);
                mTitleAndDescriptionOverflow.setVisibility(View.GONE);
            }
            // setMaxLines is called only on change; TextView requests a new layout on each call,
            // and onLayout would then post yet another reflow.
            if (mLastTitleAndDescriptionMaxLines != maxLines) {
                mLastTitleAndDescriptionMaxLines = maxLines;
                mTitleAndDescription.setMaxLines(maxLines);
            }

        }
    }

    /**
     * Ignored when there is no image pager or the position is at or past the image count. The jump
     * happens without animation.
     */
    public void setGalleryPosition(int position) {
        if (mImages != null && position < mImages.getAdapter().getCount()) {
            mImages.setCurrentItem(position, false);
        }
    }

    @Override
    public void onClick(View v) {
        // A single listener for all clickable views, dispatching on the view id.
        switch (v.getId()) {
            case R.id.advertDetails_button_call:
                // The call click is tracked before dialing, so it is recorded even when no app
                // handles the dial intent.
                getTracker().trackEvent(TrackingEvent.ContactEvent.PhoneClicked, advert);
                try {
                    // ACTION_DIAL with a tel: URI opens a dialer with the number filled in. If no
                    // activity handles it, a dialog that lets the user copy the number is shown
                    // instead.
                    Intent callIntent = new Intent(Intent.ACTION_DIAL,
                            Uri.parse("tel:" + advert.getPhone())
                    );
                    getContext().startActivity(callIntent);
                } catch (ActivityNotFoundException exc) {
                    showPhoneNumberDialog();
                }
                break;
            case R.id.advertDetails_button_bestOffer:
                // 1. build intent with intent extras
                Intent submitOfferIntent = new Intent(getContext().getApplicationContext(), SubmitAdvertOfferActivity.class);
                // The whole advert goes into the offer screen's IntentExtras under this key.
                submitOfferIntent.putExtra("SubmitAdvertOfferActivity_IntentExtras", new SubmitAdvertOfferActivity.IntentExtras(advert));
                // 2. start for result when the context is an activity
                final Context context = getContext();
                // The hosting activity receives the offer result under REQUEST_CODE_SUBMIT_ADVERT_OFFER.
                if (context instanceof Activity) {
                    ((Activity) context).startActivityForResult(submitOfferIntent, SubmitAdvertOfferActivity.REQUEST_CODE_SUBMIT_ADVERT_OFFER);
                } else {
                    // 3. otherwise start it without result
                    context.startActivity(submitOfferIntent);
                }
                break;
            // Both buttons open the mailbox thread for this advert; only their visibility differs,
            // depending on whether the owner is logged in.
            case R.id.advertDetails_button_sendMessage:
            case R.id.advertDetails_button_openMailbox:
                MailboxThreadInstanceForAdvertActivity.startActivity(advert, getContext());
                break;
            case R.id.advertDetails_furtherAdverts_allAdvertsButton:
                startSearchForUsersAdvertsActivity();
                break;
            case R.id.advertDetails_text_accurateLocation:
                startShowExposeOnMapActivity();
                break;
            case R.id.advertDetails_profile_container:
                startProfileActivity();
                break;
        }
    }

    /**
     * Inserts the phone number into the dialog message template and shows a dialog whose copy
     * action copies the raw number.
     */
    private void showPhoneNumberDialog() {
        final Resources resources = getResources();
        final String phoneNumber = advert.getPhone();
        CharSequence msg = TextUtils.expandTemplate(
                resources.getText(R.string.phoneNumberCopyDialog_message),
                phoneNumber
        );
        DialogUtils.showCopyPasteDialog(
                getContext(),
                R.string.phoneNumberCopyDialog_title,
                msg,
                R.string.phoneNumberCopyDialog_toast_copied,
                phoneNumber
        );
    }

    /**
     * Without coordinates no map can be shown, so the click does nothing. The map screen also
     * receives subject and address parts for display.
     */
    private void startShowExposeOnMapActivity() {
        if (advert.getCoordinates() == null) {
            return;
        }
        ShowExposeOnMapActivity.IntentExtras intentExtras = new ShowExposeOnMapActivity.IntentExtras();
        intentExtras.setCoordinates(advert.getCoordinates());
        intentExtras.setSubject(advert.getSubject());
        intentExtras.setZipcode(advert.getZipcode());
        intentExtras.setCity(advert.getCity());
        intentExtras.setStreet(advert.getStreet());
        Intent intent = new Intent(getContext(), ShowExposeOnMapActivity.class);
        intent.putExtra("ShowExposeOnMapActivity_IntentExtras", intentExtras);
        getContext().startActivity(intent);
    }

    /**
     * Shows the loading indicator while the further adverts have not been loaded yet.
     */
    @Override
    public void onBeforeExpand(View handle, View content) {
        // The loading indicator shows during expansion only if the list for the current advert has
        // not been filled yet.
        if (handle.getId() == mFurtherAdvertsExpandablePanel.getHandle().getId()) {
            mFurtherAdvertsLoadingIndicator.setVisibility(mFurtherAdvertsUpdated ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onAfterExpand(View handle, View content) {
        // After expansion the indicator is hidden and loading starts; updateFurtherAdverts returns
        // at once when the list is already filled.
        if (handle.getId() == mFurtherAdvertsExpandablePanel.getHandle().getId()) {
            mFurtherAdvertsLoadingIndicator.setVisibility(View.GONE);
            updateFurtherAdverts();
        }
    }

    @Override
    public void onBeforeCollapse(View handle, View content) {
    }

    @Override
    public void onAfterCollapse(View handle, View content) {
    }

    /**
     * Public way to reload secondary data; with forceUpdate true it refetches even when a view
     * count is already known.
     */
    public void updateDetails(boolean forceUpdate) {
        updateSecondaryAdvertData(forceUpdate);
    }

    private void updateSecondaryAdvertData(boolean forceUpdate) {
        // A non-null view count serves as the marker that secondary data is already loaded.
        if (advert.getViewCount() != null && !forceUpdate) {
            return;
        }
        if (mSecondaryAdvertDataRequest != null) {
            // A pending request for the same advert id is kept, so repeated calls do not start
            // duplicate requests. A request for another advert is cancelled.
            if (mSecondaryAdvertDataRequest.getAdvertId().equals(advert.getAdvertId())) {
                return;
            }
            discardSecondaryAdvertDataRequest();
        }
        // The advert is captured in a local so the handlers can compare the advert they were
        // started for with the one currently shown.
        final Advert advert = this.advert;
        final GetSecondaryAdvertDataRequest request = new GetSecondaryAdvertDataRequest(advert.getAdvertId(), true);
        request.submit(new RequestResultHandler<SecondaryAdvertDataResult>() {

            @Override
            public void handleResult(SecondaryAdvertDataResult result) {
                // The results are written to the captured advert even when it is no longer shown.
                // A later setAdvert with that instance then finds a view count and skips the
                // fetch.
                advert.setViewCount(result.getViewCount());
                advert.setBestOfferCents(result.getBestOfferCents());
                advert.setOwnerData(result.getUserData());
                if (advert == AdvertDetailsView.this.advert) {
                    setViewCount(result.getViewCount());
                    setBestOffer(result.getBestOfferCents());
                    setUserData(result.getUserData());
                    // resetRequest clears the field only if it still holds this request.
                    resetRequest();
                }
            }

            @Override
            public void handleError(WebserviceFault fault) {
                // Error text goes only to the advert still shown; the request reference is cleared
                // in every case.
                if (advert == AdvertDetailsView.this.advert) {
                    setAdvertSecondaryDataError();
                }
                resetRequest();
            }

            @Override
            public void handleException(Exception e, Retryable retryInitiator) {
                if (advert == AdvertDetailsView.this.advert) {
                    setAdvertSecondaryDataError();
                }
                resetRequest();
            }

            private void resetRequest() {
                if (mSecondaryAdvertDataRequest == request) {
                    mSecondaryAdvertDataRequest = null;
                }
            }

        });
        // Stored after submit so that updateSecondaryAdvertData and
        // discardSecondaryAdvertDataRequest can find and cancel it.
        mSecondaryAdvertDataRequest = request;
    }

    /**
     * Cancels the pending secondary-data request, if any, and clears the field.
     */
    private void discardSecondaryAdvertDataRequest() {
        if (mSecondaryAdvertDataRequest != null) {
            mSecondaryAdvertDataRequest.cancel();
            mSecondaryAdvertDataRequest = null;
        }
    }

    /**
     * Shared placeholder used by both the view count and the best offer while data is missing.
     */
    private CharSequence getLoadingIndicator() {
        return getResources().getText(R.string.advertAttribute_viewCount_loading);
    }

    /**
     * After a failed request both the view count row and the best offer button show the same error
     * text from resources.
     */
    private void setAdvertSecondaryDataError() {
        setViewCount(getResources().getText(R.string.advertAttribute_viewCount_error));
        setBestOffer(getResources().getText(R.string.advertAttribute_viewCount_error));
    }

    /**
     * A null count shows the loading text; otherwise the number is shown as decimal digits.
     */
    private void setViewCount(Integer viewCount) {
        setViewCount(viewCount == null ? getLoadingIndicator() : String.valueOf(viewCount));
    }

    private void setViewCount(CharSequence value) {
        CharSequence key = getResources().getText(R.string.advertAttribute_viewCount);
        // Updates the shared view count row in place; no row is added.
        mViewCount.setKeyValue(key, value);
    }

    /**
     * A null amount shows the loading text. Otherwise the cents are formatted through a temporary
     * PriceInfo with setFormatZero(true).
     */
    private void setBestOffer(Integer bestOfferCents) {
        CharSequence value;
        if (bestOfferCents == null) {
            value = getLoadingIndicator();
        } else {
            PriceInfo priceInfo = new PriceInfo();
            priceInfo.setPrice(bestOfferCents);
            priceInfo.setFormatZero(true);
            value = priceInfo.getFormattedEuroPrice();
        }
        setBestOffer(value);
    }

    private void setBestOffer(CharSequence value) {
        CharSequence key1 = getResources().getText(R.string.advertAttribute_bestOffer1);
        CharSequence key2 = getResources().getText(R.string.advertAttribute_bestOffer2);
        // The button text is key1, a line break, then key2 and the value. The small-size span
        // starts right after key1, so key1 keeps the button's normal size while the newline, key2
        // and value are drawn at the micro text size.
        Spannable styledText = new SpannableString(key1 + "\n" + key2 + " " + value);
        styledText.setSpan(
                new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.textSize_micro)),
                key1.length(),
                styledText.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        mSubmitOfferButton.setText(styledText);
    }

    /**
     * A null userData clears the image and name, and the profile box is then hidden.
     */
    protected void setUserData(UserData userData) {
        IMarktImage profileImage = null;
        String name = null;
        boolean isOnline = false;
        if (userData != null) {
            profileImage = userData.getProfileImage();
            name = userData.getProfileName();
            isOnline = userData.isOnline();
        }

        if (profileImage != null) {
            mProfileImage.setImage(profileImage.getCropped());
        } else {
            mProfileImage.setImage(null);
        }
        if (name != null) {
            mProfileName.setText(name);
            // The online icon is set as the right compound drawable; resource 0 removes any
            // drawable.
            mProfileName.setCompoundDrawablesWithIntrinsicBounds(0, 0, isOnline ? R.drawable.icon_online : 0, 0);
            mProfileName.setVisibility(View.VISIBLE);
        } else {
            mProfileName.setVisibility(View.GONE);
            mProfileName.setText(null);
        }

        // The profile box is shown when there is an image or a name, and hidden otherwise.
        if (mProfileBox != null) {
            toggleVisibility(mProfileBox, profileImage != null || name != null);
        }
    }

    private void startProfileActivity() {
        // Without an owner id no profile can be opened, so the click does nothing.
        if (advert.getOwnerId() == null) {
            return;
        }
        Intent intent = new Intent(getContext(), UserProfileActivity.class);
        intent.putExtra("UserProfileActivity_IntentExtras", new UserProfileActivity.IntentExtras(advert.getOwnerId().longValue()));
        // With a visible profile image and an Activity context, the profile screen opens with a
        // scale-up animation from the image's bounds; otherwise it starts without options.
        if (mProfileImage.isShown() && getContext() instanceof Activity) {
            ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(mProfileImage, 0, 0, mProfileImage.getWidth(), mProfileImage.getHeight());
            Activity activity = (Activity) getContext();
            ActivityCompat.startActivity(activity, intent, options.toBundle());
        } else {
            getContext().startActivity(intent);
        }
    }

    /**
     * Opens a search for all adverts of the owner, sorted by date; it does nothing when the advert
     * has no owner id.
     */
    private void startSearchForUsersAdvertsActivity() {
        if (advert.getOwnerId() == null) {
            return;
        }
        Intent intent = new Intent(getContext(), AdvertSearchResultsActivity.class);
        AdvertSearchResultsActivity.IntentExtrasSearch intentExtras = AdvertSearchResultsActivity.IntentExtrasSearch.forSearch();
        intentExtras.setSorting(getResources().getString(R.string.REST_SEARCH_PARAMVALUE_SORTING_BY_DATE));
        intentExtras.setUserId(advert.getOwnerId());
        intent.putExtra("AdvertSearchResultsActivity_IntentExtras", intentExtras);
        getContext().startActivity(intent);
    }

    /**
     * Called with the pager position of the clicked image so the image screen opens on that same
     * image.
     */
    private void startImagesActivity(int position) {
        final Context context = getContext();
        // The images are handed over both through the shortcut and in the intent extras, with the
        // same start position. With an Activity context the result comes back under REQUEST_CODE_IMAGES
        // with a fade transition.
        PulseFactory.getAdvertImagesShortcut().setAdvertImages(advert.getImages(), position);
        final Intent intent = new Intent(context, AdvertImagesActivity.class);
        intent.putExtra("ImagesActivity_IntentExtras", new ImagesActivity.IntentExtras(position).setImages(advert.getImages()));
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            activity.startActivityForResult(intent, ImagesActivity.REQUEST_CODE_IMAGES);
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Skips the first current-view change after an adapter is installed and tracks every later one
     * as an image swipe for the current advert.
     */
    public class OnImageViewChangedListener implements AdapterViewPager.OnCurrentViewChangedListener {

        boolean isFirstLoad = true;

        @Override
        public void onCurrentViewChanged(View currentView) {
            if (isFirstLoad) {
                isFirstLoad = false;
            } else {
                getTracker().trackEvent(TrackingEvent.UIEvent.ImageSwiped, advert);
            }
        }
    }

    /**
     * Pager page for one image. It keeps only a weak reference to the detail view, and a click
     * opens the image screen at its stored position.
     */
    private static class AdvertImage extends MarktImageView implements View.OnClickListener {
        private WeakReference<AdvertDetailsView> detailsView;
        private int position;

        AdvertImage(Context context) {
            super(context);
            setOnClickListener(this);
        }

        /**
         * Called for new and recycled pages alike. It stores the position and loads that item's
         * original image through the detail view's current adapter.
         */
        void update(int position, AdvertDetailsView detailsView) {
            this.position = position;
            this.detailsView = new WeakReference<AdvertDetailsView>(detailsView);
            setImage(detailsView.mGalleryAdapter.getItem(position).getOriginal());
        }

        @Override
        public void onClick(View v) {
            // If the detail view is no longer reachable, the click is ignored.
            AdvertDetailsView detailsView = this.detailsView.get();
            if (detailsView != null) {
                detailsView.startImagesActivity(position);
            }
        }

    }

    /**
     * Always rebuilds the list and sets mFurtherAdvertsUpdated, even for null input, which shows
     * the empty view. The all-adverts button appears only when fewer adverts came back than the
     * total. Example: 5 adverts with a total of 12 show the button with "12".
     */
    private final void setFurtherAdverts(List<Advert> adverts, int totalAdvertsCount) {
        final boolean hasFurtherAdverts = Assert.isNotEmpty(adverts);
        final boolean hasEvenMoreFurtherAdverts = adverts != null && adverts.size() < totalAdvertsCount;
        mFurtherAdvertsList.removeAllViews();
        mFurtherAdvertsAllButton.setVisibility(View.GONE);
        if (hasFurtherAdverts) {
            mFurtherAdvertsEmptyView.setVisibility(View.GONE);
            for (Advert advert : adverts) {
                final AdvertListItemView advertView = new AdvertListItemView(getContext());
                advertView.setAdvert(advert);
                advertView.initForStandalone();
                final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                final int pxBetweenItems = Application.pxFromDps(8);
                // Each list item gets an 8 dp bottom margin to separate it from the next.
                lp.setMargins(0, 0, 0, pxBetweenItems);
                mFurtherAdvertsList.addView(advertView, lp);
            }
            if (hasEvenMoreFurtherAdverts) {
                mFurtherAdvertsAllButton.setVisibility(View.VISIBLE);
                mFurtherAdvertsAllButton.setText(getContext().getString(R.string.advertDetails_label_furtherAdvertsAllXAdverts, Integer.toString(totalAdvertsCount)));
            }
        } else {
            mFurtherAdvertsEmptyView.setVisibility(View.VISIBLE);
        }
        mFurtherAdvertsUpdated = true;
    }

    /**
     * Runs at most once per advert because of mFurtherAdvertsUpdated. It cancels any pending
     * request, clears the list, then either shows the empty state (no owner id) or requests the
     * owner's adverts, passing the current advert id with the owner id.
     */
    private final void updateFurtherAdverts() {
        if (mFurtherAdvertsUpdated) {
            return;
        }
        discardGetFurtherAdvertsRequest();
        mFurtherAdvertsList.removeAllViews();
        mFurtherAdvertsAllButton.setVisibility(View.GONE);
        mFurtherAdvertsEmptyView.setVisibility(View.GONE);
        final Advert advert = this.advert;
        final Long advertOwnerId = advert.getOwnerId();
        if (advertOwnerId == null) {
            setFurtherAdverts(null, 0);
        } else {
            final MarktRequest<GetUsersAdvertsResult> request = new GetUsersAdvertsRequestParams(advertOwnerId, advert.getAdvertId()).createRequest();
            request.submit(new RequestResultHandler<GetUsersAdvertsResult>() {
                @Override
                public void handleResult(GetUsersAdvertsResult result) {
                    // The result is applied only if the same advert is still shown.
                    if (advert == AdvertDetailsView.this.advert) {
                        setFurtherAdverts(result.getAdverts(), result.getTotalAdvertsCount());
                    }
                }

                @Override
                public void handleError(WebserviceFault fault) {
                    handleError();
                }

                @Override
                public void handleException(Exception e, Retryable retryInitiator) {
                    handleError();
                }

                // Errors and exceptions both end in the empty-list state.
                private final void handleError() {
                    setFurtherAdverts(null, 0);
                }
            }, mFurtherAdvertsLoadingIndicator);
            this.getFurtherAdvertsRequest = request;
        }
    }

    /**
     * Cancels the pending further adverts request, if any, and clears the field.
     */
    private final void discardGetFurtherAdvertsRequest() {
        if (this.getFurtherAdvertsRequest != null) {
            this.getFurtherAdvertsRequest.cancel();
            this.getFurtherAdvertsRequest = null;
        }
    }

    /**
     * Reads images from the current advert each time it is asked, so the count is 0 while no
     * advert is set.
     */
    public class AdvertImagesAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return AdvertDetailsView.this.advert == null ? 0 : AdvertDetailsView.this.advert.getImages().size();
        }

        @Override
        public IMarktImage getItem(int position) {
            return AdvertDetailsView.this.advert.getImages().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final AdvertImage imageView;
            // Recycled views are cast to AdvertImage, since this adapter only ever creates
            // AdvertImage pages.
            if (convertView != null) {
                imageView = (AdvertImage) convertView;
            } else {
                imageView = new AdvertImage(AdvertDetailsView.this.getContext());
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            // Rebinding on each call keeps a recycled page's position and image in sync with the
            // requested item.
            imageView.update(position, AdvertDetailsView.this);
            return imageView;
        }

    }

    private void toggleVisibility(View view, boolean shown) {
        // Uses GONE rather than INVISIBLE, so hidden views take no layout space.
        view.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    private TrackerManager.Tracker getTracker() {
        // Looks up the tracker for this view's context on every call.
        return trackerManager.getTracker(getContext());
    }

    /**
     * The listener is set only when the inflated scroll view is a ParallaxScrollView; otherwise
     * the call has no effect.
     */
    public void setOnScrollListener(ParallaxScrollView.OnScrollListener onScrollListener) {
        if (mScrollView instanceof ParallaxScrollView) {
            ParallaxScrollView parallaxScrollView = (ParallaxScrollView) mScrollView;
            parallaxScrollView.setOnScrollListener(onScrollListener);
        }
    }
}
