/*
 * Serializable start page button that pairs a name, image, search criteria, message and URL with
 * the StartPageAction it triggers, plus at most one nested sub-action button. The URL is kept as a
 * String, which is serialized. The parsed Uri is transient and serves as a cache: getUrl rebuilds
 * it on first use after deserialization.
 */
package de.calrovan.android.classifieds.model;

import android.net.Uri;

import de.calrovan.android.classifieds.utils.Assert;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class StartPageButton implements Serializable {

	private static final long serialVersionUID = -7670406366166914514L;
	
	private final String name;
	private final IMarktImage image;
	private final Map<String, String> searchCriteria;
	private final String message;
	private final String url;
	private transient Uri urlAsUri;
	private final StartPageAction onAction;
	private StartPageButton subAction;

	public StartPageButton(final String name,
			final IMarktImage image,
			final Map<String, String> searchCriteria,
			final String message,
			final Uri urlAsUri,
			final StartPageAction onAction) {
		this.name = name;
		this.image = image;
		this.searchCriteria = searchCriteria;
		this.message = message;
		// A null Uri leaves url null as well, so getUrl later returns null.
		this.url = urlAsUri == null ? null : urlAsUri.toString();
		this.urlAsUri = urlAsUri;
		this.onAction = onAction;
	}
	
	public String getName() {
		return name;
	}
	
	public IMarktImage getImage() {
		return image;
	}
	
	public Map<String, String> getSearchCriteria() {
		return searchCriteria;
	}
	
	public String getMessage() {
		return message;
	}

	/**
	 * After deserialization urlAsUri is null while url is still set, so the first call parses url
	 * again and caches the result for later calls.
	 */
	public Uri getUrl() {
		if (url != null && urlAsUri == null) {
			urlAsUri = Uri.parse(url);
		}
		return urlAsUri;
	}

	public StartPageAction getOnAction() {
		return onAction;
	}

	public StartPageButton getSubAction() {
		return subAction;
	}

	/**
	 * Only the first element becomes the sub-action and the rest are ignored; when the non-empty
	 * check fails, any earlier sub-action stays in place.
	 */
	public void setSubActions(final List<StartPageButton> subActions) {
		if (Assert.isNotEmpty(subActions)) {
			this.subAction = subActions.get(0);
		}
	}
}
