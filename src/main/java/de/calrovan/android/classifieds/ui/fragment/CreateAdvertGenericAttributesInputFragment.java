/*
 * Generic attributes input for advert creation, built by passing true to the parent constructor.
 */
package de.calrovan.android.classifieds.ui.fragment;

public class CreateAdvertGenericAttributesInputFragment extends GenericAttributesInputFragment {

    public CreateAdvertGenericAttributesInputFragment() {
        super(true);
    }
}
