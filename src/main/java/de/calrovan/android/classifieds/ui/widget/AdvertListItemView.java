/*
 * Renders one advert row. It inflates a fixed layout into itself and looks up the child views
 * once. setAdvert then fills those views from the given Advert: the text fields, the first image's
 * cropped thumbnail, an optional distance and the badges. Toggling a bookmark runs through
 * BookmarkAdvertManager, whose callback reuses updateBadges. initForStandalone wires click and
 * long-click handling onto the row itself. refreshImage and onRecycle pass straight through to the
 * image view.
 */
package de.calrovan.android.classifieds.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.model.Advert;
import de.calrovan.android.classifieds.model.IMarktImage;
import de.calrovan.android.classifieds.utils.AdvertUtils;
import de.calrovan.android.classifieds.utils.BookmarkAdvertManager;
import de.calrovan.android.classifieds.utils.MainThreadHelper;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

public class AdvertListItemView extends RelativeLayout {

	/**
	 * Static and so shared by every row. It formats with at most one fractional digit in the
	 * factory's locale; with a dot separator, 12.345 becomes "12.3". NumberFormat is not
	 * thread-safe, and the instance is only reached through MainThreadHelper.get.
	 */
	private static final MainThreadHelper<NumberFormat> DISTANCE_FORMATTER;

	static {
		NumberFormat numberFormatter = DecimalFormat.getNumberInstance(PulseFactory.getLocale());
		numberFormatter.setMaximumFractionDigits(1);
		DISTANCE_FORMATTER = MainThreadHelper.create(numberFormatter);
	}

	private final MarktImageView imageView;
	private final TextView title;
	private final TextView time;
	private final CategoryTextView category;
	private final TextView region;
	private final TextView advertPrice;
	private final TextView advertDistance;
	private final View star;
	private final View newAdvertView;

	private final BookmarkAdvertManager bookmarkAdvertManager = PulseFactory
			.getBookmarkAdvertManager();
	private Advert advert;

	public AdvertListItemView(Context context) {
		super(context);

		LayoutInflater.from(context).inflate(
				R.layout.advert_list_item, this, true);

		setBackgroundResource(R.drawable.bck_app_background_stateful);

		// Sets 4 dp of padding on each side, and turning off clip-to-padding lets children draw
		// into that band.
		int dropShadowDimension = Application.pxFromDps(4);
		setPadding(dropShadowDimension, dropShadowDimension, dropShadowDimension, dropShadowDimension);
		setClipToPadding(false);

		imageView = (MarktImageView) findViewById(R.id.advertListItem_thumbnail);
		title = (TextView) findViewById(R.id.advertListItem_title);
		time = (TextView) findViewById(R.id.advertListItem_time);
		category = (CategoryTextView) findViewById(R.id.advertListItem_category);
		region = (TextView) findViewById(R.id.advertListItem_region);
		advertPrice = (TextView) findViewById(R.id.advertListItem_advertPrice);
		advertDistance = (TextView) findViewById(R.id.advertListItem_advertDistance);
		star = findViewById(R.id.advertListItem_marked);
		newAdvertView = findViewById(R.id.advertListItem_new);
	}

	/**
	 * Initializes the view for standalone. That means no special view will be
	 * responsible for the OnItemClick actions, but the item itself.
	 */
	public void initForStandalone() {
		// In standalone use, 10 dp replaces the 4 dp set in the constructor.
		int desiredPadding = Application.pxFromDps(10);
		setPadding(desiredPadding, desiredPadding, desiredPadding, desiredPadding);

		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The advert is read at click time, so rebinding with setAdvert needs no new
				// listener.
				startAdvertDetailsActivity(((AdvertListItemView) v).getAdvert()
						.getAdvertId(),
						((AdvertListItemView) v).getAdvert().getSubject());
			}
		});
		setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(final View v) {
				((AdvertListItemView) v).toggleMarkedAdvert();
				// Returning true consumes the long press, so no ordinary click follows it.
				return true;
			}
		});
	}

	private final void startAdvertDetailsActivity(String advertId,
			String advertSubject) {
		AdvertUtils.launchExposeForAdvertId(getContext(), advertId,
				advertSubject);
	}

	public final Advert getAdvert() {
		return advert;
	}

	/**
	 * updateItem reads the advert's fields without null checks, so a real advert is expected here.
	 */
	public void setAdvert(Advert advert) {
		this.advert = advert;
		updateItem();
	}

	private final void updateItem() {
		title.setText(advert.getSubject());
		time.setText(advert.getActivatedOn().getFormattedDate());
		category.setCategory(advert.getCategory());
		// A null city leaves the zip code followed by one space, e.g. "10115 ".
		region.setText(advert.getZipcode() + " "
				+ (advert.getCity() == null ? "" : advert.getCity()));
		advertPrice.setText(advert.getPriceInfo().toFormattedString());

		updateBadges(advert);

		List<IMarktImage> images = advert.getImages();
		// Only the first image is shown. With no images, the image view is given null.
		if (images.size() > 0) {
			IMarktImage.IMarktImageFormat thumbnail = images.get(0)
					.getCropped();
			this.imageView.setImage(thumbnail);
		} else {
			this.imageView.setImage(null);
		}

		Double distance = advert.getDistance();
		if (distance != null) {
			advertDistance.setText(DISTANCE_FORMATTER.get().format(distance)
					+ " km");
			advertDistance.setVisibility(View.VISIBLE);
		} else {
			// GONE frees the distance's space in the layout when the distance is unknown.
			advertDistance.setVisibility(View.GONE);
		}
	}

	private void updateBadges(Advert advert) {
		// check if the advert is marked
		if (advert.isMarked()) {
			this.star.setVisibility(View.VISIBLE);
			this.newAdvertView.setVisibility(View.GONE);
		} else {
			this.star.setVisibility(View.GONE);
			this.newAdvertView.setVisibility(advert.isNew() ? View.VISIBLE
					: View.GONE);
		}
	}

	private void toggleMarkedAdvert() {
		// The callback refreshes the badges from the advert it receives. When that advert has an
		// owner id, it also invalidates the users-adverts cache entry keyed by that id as a
		// string.
		bookmarkAdvertManager.toggleBookmark(advert,
				new BookmarkAdvertManager.OnToggleAdvertBookmarkListener() {

					@Override
					public void onToggleAdvertBookmark(Advert advert) {
						updateBadges(advert);
						if (advert.getOwnerId() != null) {
							PulseFactory.getUsersAdvertsCache().invalidate(
									String.valueOf(advert.getOwnerId()));
						}
					}
				});
	}

	public void refreshImage() {
		this.imageView.reloadIfFailed();
	}

	public void onRecycle() {
		this.imageView.releaseImage();
	}

}
