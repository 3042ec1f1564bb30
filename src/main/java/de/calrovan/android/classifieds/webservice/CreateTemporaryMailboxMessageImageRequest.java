/*
 * Uploads one image file to createTemporaryMailboxMessageImage as a multipart body, with the same
 * layout as the advert image upload. Here the reply is read as a single imageId string rather than
 * an array.
 */
package de.calrovan.android.classifieds.webservice;

import java.io.File;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateTemporaryMailboxMessageImageRequest extends MarktWebserviceRequest<String> {

	private final File image;
	
	public CreateTemporaryMailboxMessageImageRequest(File image) {
		super("createTemporaryMailboxMessageImage");
		
		setRetryPolicy(new NoRetryPolicy(60000));
		
		this.image = image;
	}
	
	public File getImage() {
		return image;
	}
	
	@Override
	protected HttpEntity getRequestEntity() {
		// The request parameters are added first as text parts and the file last; the file part
		// carries the fixed type string passed to FileBody, whatever the file actually contains.
		MultipartEntity entity = new MultipartEntity();
		try {
			for (NameValuePair param : getRequestParams()) {
				entity.addPart(param.getName(), new StringBody(param.getValue()));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		entity.addPart("image", new FileBody(getImage(), "mime/jpeg"));
		return entity;
	}
	
	@Override
	protected String parseWebserviceResult(JSONObject jsonObject) throws JSONException {
		// A reply without imageId makes getString throw JSONException, so no id reaches the
		// handler.
		return jsonObject.getString("imageId");
	}
}
