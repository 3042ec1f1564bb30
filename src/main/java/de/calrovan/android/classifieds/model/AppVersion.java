/*
 * Immutable description of an app version: its name, its code held as a String, and a release
 * date.
 */
package de.calrovan.android.classifieds.model;

public class AppVersion {

	private final String versionName;

	private final String versionCode;

	private final MarktDate releaseDate;

	public AppVersion(String versionName, String versionCode,
			MarktDate releaseDate) {
		this.versionName = versionName;
		this.versionCode = versionCode;
		this.releaseDate = releaseDate;
	}

	public MarktDate getReleaseDate() {
		return releaseDate;
	}

	public String getVersionName() {
		return versionName;
	}

	public String getVersionCode() {
		return versionCode;
	}
}
