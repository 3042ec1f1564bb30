package de.calrovan.android.classifieds.model;

import de.calrovan.android.classifieds.utils.Assert;

import java.util.List;

/**
 * Describes missing versions.
 */
public class NewVersionInfo {

	private final List<AppVersion> newVersions;

	/**
	 * Constructs a new object instance.
	 *
	 * @param pNewVersions list of missing versions
	 */
	public NewVersionInfo(final List<AppVersion> pNewVersions) {
		// Stored as given, not copied, so the order and later changes are whatever the caller's
		// list holds.
		newVersions = pNewVersions;
	}

	/**
	 * Returns the first entry of {@link #newVersions} (<code>null</code> if {@link #newVersions} is
	 * <code>null</code> or {@link List#isEmpty() empty}).
	 *
	 * @return last version
	 */
	public AppVersion getLastNewVersion() {
		return Assert.isEmpty(newVersions) ? null : newVersions.get(0);
	}

}
