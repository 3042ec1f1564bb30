/*
 * Contract for a profile edit field: prepared from a metadata item and a value, it reports its
 * input or null, plus warning messages.
 */
package de.calrovan.android.classifieds.ui.widget;

import de.calrovan.android.classifieds.model.ProfileMetadataItem;

public interface IEditUserProfileField {

    String getInputValueOrNull();

    void setOnShowWarningMessagesListener(AbstractEditUserProfileField.OnShowWarningMessagesListener listener);

    void prepare(ProfileMetadataItem metaDataItem, String value);

}
