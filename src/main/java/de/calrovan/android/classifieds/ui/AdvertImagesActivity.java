/*
 * Shows an advert's image gallery, taking the images and start position from the shared
 * advert-images shortcut when it holds data and from the base ImagesActivity otherwise.
 */
package de.calrovan.android.classifieds.ui;

import de.calrovan.android.classifieds.factory.AdvertImagesShortcut;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.model.IMarktImage;

import java.util.List;

public class AdvertImagesActivity extends ImagesActivity {

	private final AdvertImagesShortcut advertImagesShortcut = PulseFactory.getAdvertImagesShortcut();

	@Override
	protected int initializePosition() {
		return advertImagesShortcut.isAvailable()
				? advertImagesShortcut.getPosition() : super.initializePosition();
	}

	@Override
	protected List<IMarktImage> initializeImages() {
		return advertImagesShortcut.isAvailable()
				? advertImagesShortcut.getAdvertImages() : super.initializeImages();
	}

	@Override
	protected void onPageSelected(int position) {
		// Both page selection and Back write the current list and position back into the shortcut.
		advertImagesShortcut.setAdvertImages(images, position);
	}

	@Override
	protected void onBackPressedInternal(int position) {
		advertImagesShortcut.setAdvertImages(images, position);
	}

}
