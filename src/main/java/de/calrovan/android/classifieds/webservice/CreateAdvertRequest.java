/*
 * Submits a new advert through createAdvert and returns the advertId from the reply.
 * getRequestParams adds a fixed activation value and then calls addRequestParamsForAdvert. That
 * method is public and static, so it can be used without a request instance. It flattens the
 * Advert and a map of extra key-value pairs into form parameters.
 */
package de.calrovan.android.classifieds.webservice;

import de.calrovan.android.classifieds.model.Advert;
import de.calrovan.android.classifieds.model.PriceInfo;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateAdvertRequest extends MarktWebserviceRequest<String> {

	private final Advert advert;
	private final Map<String, String> genericParams;
	
	public CreateAdvertRequest(Advert advert, Map<String, String> genericParams) {
		super("createAdvert");
		this.advert = advert;
		this.genericParams = genericParams;
		
		setRetryPolicy(new NoRetryPolicy(10 * 1000));
	}

	public Advert getAdvert() {
		return advert;
	}
	
	@Override
	protected List<NameValuePair> getRequestParams() {
		List<NameValuePair> params = super.getRequestParams();
		params.add(new BasicNameValuePair("activation", "prebooked"));
		addRequestParamsForAdvert(advert, genericParams, params);
		return params;
	}
	
	public static final void addRequestParamsForAdvert(Advert advert,
			Map<String, String> genericParams, List<NameValuePair> params) {
		
		// subject, body, advertType and zipcode are always added; getAdvertType() is dereferenced
		// without a check, so the advert must have a type.
		params.add(new BasicNameValuePair("subject", advert.getSubject()));
		params.add(new BasicNameValuePair("body", advert.getBody()));
		params.add(new BasicNameValuePair("advertType", advert.getAdvertType().getCodeValue()));
		params.add(new BasicNameValuePair("zipcode", advert.getZipcode()));
		
		// The optional fields below are added only when present, so a missing category, price,
		// email or phone leaves its key out entirely.
		if (advert.getCategory() != null) {
			params.add(new BasicNameValuePair("categoryId", String.valueOf(advert.getCategory().getCategoryId())));
		}
		if (advert.getPriceInfo() != null) {
			PriceInfo priceInfo = advert.getPriceInfo();
			if (priceInfo.getPrice() != null) {
				// The price text is formatted with Locale.GERMAN, not the device's default locale.
				params.add(new BasicNameValuePair("price", priceInfo.getFormattedEuroValue(Locale.GERMAN)));
			}
			if (priceInfo.getPriceType() != null) {
				params.add(new BasicNameValuePair("priceType", advert.getPriceInfo().getPriceType().getCodeValue()));
			}
		}
		if (advert.getEmail() != null) {
			params.add(new BasicNameValuePair("email", advert.getEmail()));
		}
		if (advert.getPhone() != null) {
			params.add(new BasicNameValuePair("phone", advert.getPhone()));
		}
		
		// The generic entries are appended last, so a key that repeats one added above is sent
		// twice rather than replacing it; genericParams must not be null.
		for (Map.Entry<String, String> entry : genericParams.entrySet()) {
			params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
	}
	
	@Override
	protected String parseWebserviceResult(JSONObject jsonObject) throws JSONException {
		return jsonObject.getString("advertId");
	}
}
