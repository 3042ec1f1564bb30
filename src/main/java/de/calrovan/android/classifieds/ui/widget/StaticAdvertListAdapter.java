package de.calrovan.android.classifieds.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import de.calrovan.android.classifieds.model.Advert;

import java.util.List;

/**
 * List adapter showing a fixed list of adverts, one {@link AdvertListItemView} per row.
 */
public class StaticAdvertListAdapter extends ArrayAdapter<Advert> {

	public StaticAdvertListAdapter(final Context context, final List<Advert> adverts) {
		super(context, 0, adverts);
	}

	/**
	 * Creates the view of a new row. Subclasses may adjust the view returned here.
	 */
	protected AdvertListItemView createNewAdvertListItemView() {
		return new AdvertListItemView(getContext());
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		final AdvertListItemView view = convertView instanceof AdvertListItemView
				? (AdvertListItemView) convertView
				: createNewAdvertListItemView();
		view.setAdvert(getItem(position));
		return view;
	}
}
