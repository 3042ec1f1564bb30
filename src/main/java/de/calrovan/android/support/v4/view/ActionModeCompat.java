/*
 * Lets callers set an ActionMode's title-optional hint without checking the platform version. A
 * static block picks an implementation once from Build.VERSION.SDK_INT, and the public
 * setTitleOptionalHint forwards each call to it.
 */
package de.calrovan.android.support.v4.view;

import android.os.Build;
import android.view.ActionMode;

public class ActionModeCompat {

    interface ActionModeCompatImpl {
        void setTitleOptionalHint(ActionMode actionMode, boolean titleOptional);
    }

    static class BaseActionModeCompatImpl implements ActionModeCompatImpl {
        public void setTitleOptionalHint(ActionMode actionMode, boolean titleOptional) {
            // do nothing
        }
    }

    static class JBActionModeCompatImpl implements ActionModeCompatImpl {
        public void setTitleOptionalHint(ActionMode actionMode, boolean titleOptional) {
            ActionModeCompatJellyBean.setTitleOptionalHint(actionMode, titleOptional);
        }
    }

    static ActionModeCompatImpl IMPL;
    static {
        final int version = Build.VERSION.SDK_INT;
        // At API 16 and above calls go to the Jelly Bean helper; older versions get the no-op, so
        // ActionModeCompatJellyBean is only called where its method exists.
        if (version >= 16) {
            IMPL = new JBActionModeCompatImpl();
        } else {
            IMPL = new BaseActionModeCompatImpl();
        }
    }

    /**
     * Reports that the title of this action mode should be considered optional.
     * Does nothing before API level 16.
     */
    public static void setTitleOptionalHint(ActionMode actionMode, boolean titleOptional) {
        IMPL.setTitleOptionalHint(actionMode, titleOptional);
    }
}
