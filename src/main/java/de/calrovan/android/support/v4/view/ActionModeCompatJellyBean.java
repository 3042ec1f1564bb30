/*
 * Calls ActionMode.setTitleOptionalHint directly; ActionModeCompat only calls this at API level 16
 * or higher.
 */
package de.calrovan.android.support.v4.view;

import android.annotation.TargetApi;
import android.view.ActionMode;

@TargetApi(16)
public class ActionModeCompatJellyBean {

    public static void setTitleOptionalHint(ActionMode actionMode, boolean titleOptional) {
        actionMode.setTitleOptionalHint(titleOptional);
    }
}
