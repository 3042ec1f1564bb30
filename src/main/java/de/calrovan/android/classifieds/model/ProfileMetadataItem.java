package de.calrovan.android.classifieds.model;

import java.io.Serializable;
import java.util.List;

/**
 * this class defines some information about a particular item in the profile data. I.e. it defines
 * whether a particular user profile field is editable for the user or not.
 * This class may also contain some message ids for error messages.
 */
public class ProfileMetadataItem implements Serializable {
	
	/**
	 * Changing this value breaks deserialization of stored instances.
	 */
	private static final long serialVersionUID = -2533655833015567795L;
	
	private final boolean isEditable;
	private final boolean isMandatory;
	private final List<Integer> warningIds;
	
	
	/**
	 * The warning id list is kept as given, without a copy, and may be null. Its ids are keys into
	 * ProfileMetadata.getWarningMessages.
	 */
	public ProfileMetadataItem(final boolean isEditable, final boolean isMandatory, final List<Integer> warningIds) {
		this.isEditable = isEditable;
		this.isMandatory = isMandatory;
		this.warningIds = warningIds;
	}

	public boolean isEditable() {
		return isEditable;
	}
	
	public boolean isMandatory() {
		return isMandatory;
	}
	
	/**
	 * get a list of ids of warning messages related to the corresponding profile item.
	 * @return the list of warning message ids
	 */
	public List<Integer> getWarningMessageIds() {
		return warningIds;
	}
}
