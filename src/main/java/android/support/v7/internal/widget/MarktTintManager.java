package android.support.v7.internal.widget;

import android.os.Build;

/**
 * Tells whether widgets must tint their drawables themselves. From API 21 on the platform tints
 * them; below it the support library's AppCompatDrawableManager does, through
 * {@link MarktTintTypedArray#getDrawable(int)}.
 */
public final class MarktTintManager {

	public static final boolean SHOULD_BE_USED = Build.VERSION.SDK_INT < 21;

	private MarktTintManager() {
	}
}
