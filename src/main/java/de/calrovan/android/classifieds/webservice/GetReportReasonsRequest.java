/*
 * Asks the "getReportReasons" webservice method which reasons an advert can be reported for. It
 * adds the advert id to the base parameters and reads the "reportReasons" array from the response.
 */
package de.calrovan.android.classifieds.webservice;

import de.calrovan.android.classifieds.model.ReportReason;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DTO for webservice method getReportReasons
 */
public class GetReportReasonsRequest extends MarktWebserviceRequest<List<ReportReason>> {

    /**
     * id of the advert for which we want to get the report reasons
     */
    private final String advertId;

    public GetReportReasonsRequest(String advertId) {
        super("getReportReasons");
        this.advertId = advertId;
    }

    public String getAdvertId() {
        return advertId;
    }

    @Override
    protected List<NameValuePair> getRequestParams() {
        // The method appends to the base class list, so the parameters every request carries are
        // kept.
        List<NameValuePair> params = super.getRequestParams();

        // advertId
        params.add(new BasicNameValuePair("advertId", getAdvertId()));

        return params;
    }

    @Override
    protected List<ReportReason> parseWebserviceResult(JSONObject json) throws JSONException {
        // getJSONArray throws JSONException if "reportReasons" is missing or is not an array, so a
        // response without it fails to parse instead of giving an empty list.
        JSONArray reportReasonsJson = json.getJSONArray("reportReasons");
        List<ReportReason> reportReasons = parser.parseReportReasons(reportReasonsJson);
        return reportReasons;
    }

}
