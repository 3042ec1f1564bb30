/*
 * Calls clearMailboxTrash with only the superclass's default parameters and ignores the reply, so
 * the result is a null Void.
 */
package de.calrovan.android.classifieds.webservice;

import org.json.JSONException;
import org.json.JSONObject;

public class ClearMailboxTrashRequest 
		extends MarktWebserviceRequest<Void> {

	
	public ClearMailboxTrashRequest() {
		super("clearMailboxTrash");
	}

	
	@Override
	protected Void parseWebserviceResult(JSONObject jsonObject) throws JSONException {
		return null;
	}

}
