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

/**
 * Abstract base class for requests that upload a user image. The webservice method name is passed
 * to the constructor.
 */
public abstract class UploadUserImageRequest extends MarktWebserviceRequest<Void> {
    private final File image;

    public UploadUserImageRequest(String webserviceMethod, File image) {
        super(webserviceMethod);

        // Uploads are never retried automatically; 60000 is passed to NoRetryPolicy, which is
        // larger than the 10000 used for login.
        setRetryPolicy(new NoRetryPolicy(60000));

        this.image = image;
    }

    public File getImage() {
        return image;
    }

    @Override
    protected HttpEntity getRequestEntity() {
        MultipartEntity entity = new MultipartEntity();
        try {
            // Add all other parameters as plain text
            for (NameValuePair param : getRequestParams()) {
                entity.addPart(param.getName(), new StringBody(param.getValue()));
            }
        } catch (UnsupportedEncodingException e) {
            // StringBody can throw this checked exception, but getRequestEntity declares none, so
            // it is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        // Add the image file
        entity.addPart("image", new FileBody(getImage(), "image/jpeg"));
        return entity;
    }

    @Override
    protected Void parseWebserviceResult(JSONObject jsonObject) throws JSONException {
        // No result data is read from the response
        return null;
    }
}
