/*
 * Describes one released version in a change log: its version data, a flag marking it as new, and
 * a list of typed changes. Each change pairs a bullet kind with its description text.
 */
package de.calrovan.android.classifieds.model;

import java.util.List;

public class ChangeLogEntry {
	private final AppVersion version;
	private final boolean isNewVersion;
	private final List<ChangeLogChange> changes;
	
	public ChangeLogEntry(AppVersion version, boolean isNewVersion, List<ChangeLogChange> changes) {
		this.version = version;
		this.isNewVersion = isNewVersion;
		this.changes = changes;
	}
	
	/**
	 * The wrapped version must be non-null, because the name and the release date are read from it
	 * on every call.
	 */
	public String getVersionName() {
		return version.getVersionName();
	}
	
	public MarktDate getReleaseDate() {
		return version.getReleaseDate();
	}
	
	public boolean isNewVersion() {
		return isNewVersion;
	}

	public List<ChangeLogChange> getChanges() {
		return changes;
	}
	
	public enum ChangeLogBulletType {
		NEW,
		IMPROVED,
		FIXED,
		REMOVED
	}
	
	/**
	 * Immutable pair of a change kind and its text, fixed at construction.
	 */
	public static class ChangeLogChange {
		private final ChangeLogBulletType type;
		private final String description;
		
		public ChangeLogChange(ChangeLogBulletType type, String description) {
			this.type = type;
			this.description = description;
		}

		public ChangeLogBulletType getType() {
			return type;
		}

		public String getDescription() {
			return description;
		}
	}
}
