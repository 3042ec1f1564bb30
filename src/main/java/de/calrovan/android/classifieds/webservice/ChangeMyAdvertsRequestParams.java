/*
 * Serializable description of a batch advert change, made of advert ids and an action, from which
 * createRequest builds a fresh ChangeMyAdvertsRequest, so a request can be rebuilt from stored
 * params.
 */
package de.calrovan.android.classifieds.webservice;

import de.calrovan.android.classifieds.model.ChangeMyAdvertResult;
import de.calrovan.android.classifieds.model.MyAdvert;
import de.calrovan.android.classifieds.utils.Assert;

import java.io.Serializable;
import java.util.List;

public class ChangeMyAdvertsRequestParams implements Serializable, RequestSource<List<ChangeMyAdvertResult>> {
	
	
	private static final long serialVersionUID = -2948161706006900856L;

	
	private final List<String> advertIds;
	private final MyAdvert.Action action;
	
	public ChangeMyAdvertsRequestParams(List<String> advertIds, MyAdvert.Action action) {
		Assert.assertNotEmpty(advertIds);
		Assert.assertNotNull(action);
		
		// The list is kept by reference, not copied, so later changes to the caller's list show up
		// in requests created afterwards.
		this.advertIds = advertIds;
		this.action = action;
	}
	
	
	public final List<String> getAdvertIds() {
		return this.advertIds;
	}
	
	public final MyAdvert.Action getAction() {
		return this.action;
	}
	
	
	@Override
	public MarktRequest<List<ChangeMyAdvertResult>> createRequest() {
		return new ChangeMyAdvertsRequest(this);
	}

}
