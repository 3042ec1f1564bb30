/*
 * An immutable, serializable result of activating an advert, holding the advert id and whether
 * activation was delayed.
 */
package de.calrovan.android.classifieds.model;

import java.io.Serializable;

public class ActivateAdvertWithUrlResult implements Serializable {
	
	private static final long serialVersionUID = 4677604068934953623L;
	
	private final String advertId;
	private final boolean delayed;
	
	public ActivateAdvertWithUrlResult(String advertId, boolean delayed) {
		this.advertId = advertId;
		this.delayed = delayed;
	}
	
	public String getAdvertId() {
		return advertId;
	}
	public boolean isDelayed() {
		return delayed;
	}
}
