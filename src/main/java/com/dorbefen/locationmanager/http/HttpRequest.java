/*
 * Sends one prepared JSON body to a URL through Volley and turns the reply into a JSONObject or a
 * VolleyError. Every raw reply is first published on the default EventBus as an HttpResponse.
 * Headers are read from HttpService.getHeaders when the request is sent.
 */
package com.dorbefen.locationmanager.http;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest extends JsonRequest<JSONObject> {
    private static final String TAG = HttpResponse.isBusy(HttpResponse.flush(""));

    public HttpRequest(int method, String url, String requestBody, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, requestBody, listener, errorListener);
        // A 60000 ms timeout with zero retries and a 1.0 backoff multiplier means a failed post is
        // reported once and not resent by Volley.
        setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0f));
        setTag(url);
    }
    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        TSLog.logger.info(TSLog.notice(HttpResponse.isBusy(HttpResponse.flush("")) + response.statusCode));

        String responseText = (response.data != null) ? new String(response.data) : "";
        HttpResponse httpResponse = new HttpResponse(response.statusCode, responseText);

        // The event is posted before the status check, so subscribers also see failed replies.
        EventBus.getDefault().post(httpResponse);

        // A non-success status other than 401 becomes an error. A 401 falls through to the success
        // path below.
        if (!httpResponse.isSuccess() && response.statusCode != 401) {
            if (httpResponse.responseText != null) {
                TSLog.logger.warn(TSLog.warn(HttpResponse.isBusy(HttpResponse.flush("")) + httpResponse.responseText));
                return Response.error(new VolleyError(HttpResponse.isBusy(HttpResponse.flush("")) + response.statusCode));
            } else {
                return Response.error(new VolleyError(HttpResponse.isBusy(HttpResponse.flush(""))));
            }
        }

        JSONObject json = new JSONObject();
        // An empty or unparsable body yields an empty JSONObject instead of an error, so a
        // successful status with a plain-text body still reaches the success listener.
        if (httpResponse.responseText != null && httpResponse.responseText.length() > 0) {
            try {
                json = new JSONObject(httpResponse.responseText);
            } catch (JSONException e) {
                TSLog.logger.debug(TSLog.info(HttpResponse.isBusy(HttpResponse.flush(""))));
            }
        }

        return Response.success(json, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    public Map<String, String> getHeaders() {
        return HttpService.getHeaders();
    }
}
