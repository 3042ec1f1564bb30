package android.support.v7.internal.widget;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.support.v7.widget.TintContextWrapper;

/**
 * Context wrapper that hands out the tinting resources of the support library's
 * {@link TintContextWrapper}, while its base context stays the context it wraps, so callers can
 * unwrap it with {@link #getBaseContext()} to reach the activity.
 */
public class MarktTintContextWrapper extends ContextWrapper {

	private final Context tintContext;

	private MarktTintContextWrapper(final Context base, final Context tintContext) {
		super(base);
		this.tintContext = tintContext;
	}

	/**
	 * Returns the context unchanged when it is already wrapped or when the support library sees
	 * no need to tint (API 21 and above without vector resources).
	 */
	public static Context wrap(final Context context) {
		if (context instanceof MarktTintContextWrapper) {
			return context;
		}
		final Context tintContext = TintContextWrapper.wrap(context);
		return tintContext == context ? context : new MarktTintContextWrapper(context, tintContext);
	}

	@Override
	public Resources getResources() {
		return tintContext.getResources();
	}

	@Override
	public Resources.Theme getTheme() {
		return tintContext.getTheme();
	}

	@Override
	public void setTheme(final int resid) {
		tintContext.setTheme(resid);
	}

	@Override
	public AssetManager getAssets() {
		return tintContext.getAssets();
	}
}
