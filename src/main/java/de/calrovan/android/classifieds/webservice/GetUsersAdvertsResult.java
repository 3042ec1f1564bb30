package de.calrovan.android.classifieds.webservice;

import de.calrovan.android.classifieds.model.Advert;
import de.calrovan.android.classifieds.utils.Assert;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Container for the adverts retrieved via
 * {@link GetUsersAdvertsRequest}.
 */
public class GetUsersAdvertsResult implements Serializable {

    private static final long serialVersionUID = 278555931061361750L;

    /**
     * The adverts retrieved (can be empty but not <code>null</code>)
     */
    private final ArrayList<Advert> adverts;

    /**
     * Total count of all adverts of the user.
     * This might be more than the size of {@link GetUsersAdvertsResult#adverts}
     * if we did not request all the adverts of this user. Independent of the
     * skipAdvertId so this will also count the skipped advert.
     */
    private final int totalAdvertsCount;

    /**
     * Null or empty input becomes a new empty list. An ArrayList is stored without copying, so the
     * caller shares it. Any other List is copied.
     */
    public GetUsersAdvertsResult(List<Advert> adverts, int totalAdvertsCount) {

        // always have non-null adverts list
        if (Assert.isEmpty(adverts)) {
            this.adverts = new ArrayList<Advert>(0);
        } else {
            if (adverts instanceof ArrayList<?>) {
                this.adverts = (ArrayList<Advert>) adverts;
            } else {
                this.adverts = new ArrayList<Advert>(adverts);
            }
        }

        this.totalAdvertsCount = totalAdvertsCount;
    }

    /**
     * Returns the internal mutable list, so changes made through it alter this result.
     */
    public final ArrayList<Advert> getAdverts() {
        return this.adverts;
    }

    public final int getTotalAdvertsCount() {
        return totalAdvertsCount;
    }

    /**
     * Gives an independent list, so removals on the copy leave this result intact. The Advert
     * objects themselves are shared.
     */
    public GetUsersAdvertsResult copyWithNewListInstance() {
        ArrayList<Advert> ads = new ArrayList<Advert>(this.adverts);
        return new GetUsersAdvertsResult(ads, this.totalAdvertsCount);
    }

}
