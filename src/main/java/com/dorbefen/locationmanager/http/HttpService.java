/*
 * Uploads stored location records to the configured URL through one Volley queue, either one
 * record per request or in batches, depending on settings. flush marks the service busy and takes
 * the first record or a locked batch from the DAO. Each successful reply deletes the sent records,
 * remembers them and schedules the next fetch, so the loop drains the store. When the store is
 * empty, finish clears the busy flag and passes the synced records to the pending callback. A
 * failure unlocks the records, clears busy and reports the error, which ends the loop.
 */
package com.dorbefen.locationmanager.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.Volley;
import com.dorbefen.locationmanager.util.JsonKeys;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.SQLiteLocationDAO;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpService {
    private static final String TAG = HttpResponse.isBusy(HttpResponse.flush(""));

    /**
     * Created lazily by getInstance; destroy resets it so the next call builds a fresh queue.
     */
    private static HttpService mInstance = null;
    private Context context;

    private RequestQueue queue;

    /**
     * Set in flush(TSCallback) before the busy check, so a call made during a running flush
     * replaces the pending callback. It is cleared once success or error is reported.
     */
    private TSCallback callback;
    /**
     * Records the server accepted during the current flush. finish hands them to the callback and
     * then empties the list.
     */
    private List<LocationModel> syncedRecords = new ArrayList<>();
    /**
     * Set by flush; cleared by finish or onRequestError.
     */
    private Boolean isBusy = false;

    public static HttpService getInstance(Context context) {
        if (mInstance == null) {
            // The application context is kept, so the singleton holds no reference to a
            // shorter-lived context.
            mInstance = new HttpService(context.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * Copies the settings headers object into a string map, skipping null keys. A JSONException
     * stops the copy and returns the entries gathered so far.
     */
    public static Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        JSONObject jsonHeaders = Settings.getHeaders();
        Iterator<String> it = jsonHeaders.keys();
        try {
            while (it.hasNext()) {
                String key = it.next();
                if (key != null) {
                    headers.put(key, jsonHeaders.getString(key));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return headers;
    }

    private HttpService(Context _context) {
        context = _context;

        queue = Volley.newRequestQueue(context, new HurlStack() {
            @Override protected HttpURLConnection createConnection(URL url) throws IOException {
                HttpURLConnection urlConnection = super.createConnection(url);
                // Redirects are not followed on any connection, so a 3xx reply reaches HttpRequest
                // as it is.
                urlConnection.setInstanceFollowRedirects(false);
                return urlConnection;
            }
        });

        EventBus eventbus = EventBus.getDefault();
        // The registration check keeps a second registration of the same instance from happening.
        if (!eventbus.isRegistered(this)) {
            eventbus.register(this);
        }
    }

    /**
     * ASYNC mode runs the handler off the posting thread. A flush starts only when a specific
     * setting changed, a URL is set, auto sync is on and a network is connected.
     */
    @Subscribe(threadMode=ThreadMode.ASYNC)
    public void onConfigChange(ConfigChangeEvent event) {
        if (Settings.changed(HttpResponse.isBusy(HttpResponse.flush(""))) && !Settings.getUrl().isEmpty() && Settings.getAutoSync() && isNetworkAvailable()) {
            flush();
        }
    }

    public void flush(TSCallback _callback) {
        callback = _callback;
        flush();
    }
    public synchronized void flush() {
        // Together with synchronized, this check lets only one drain loop run; later calls log and
        // return.
        if (isBusy) {
            TSLog.logger.info(TSLog.info(HttpResponse.isBusy(HttpResponse.flush(""))));
            return;
        }
        TSLog.logger.debug(TSLog.header(HttpResponse.isBusy(HttpResponse.flush(""))));

        isBusy = true;
        if (Settings.getBatchSync()) {
            scheduleBatchPost();
        } else {
            schedulePost();
        }
    }

    private void schedulePost() {
        // Single mode sends the oldest record first. When none remain, finish ends the loop.
        final LocationModel model = BackgroundGeolocation.getLocationDAO(context).first();
        if (model != null) {
            queue.add(createRequest(model));
        } else {
            finish();
        }
    }

    private void scheduleBatchPost() {
        // At most the configured batch size is fetched. These records stay locked until
        // onRequestComplete destroys or unlocks them.
        final List<LocationModel> list = BackgroundGeolocation.getLocationDAO(context).allWithLocking(Settings.getMaxBatchSize());
        if (list.size() > 0) {
            queue.add(createBatchRequest(list));
        } else {
            finish();
        }
    }

    /**
     * Send a single un-batched JSON object.
     */
    private JsonRequest<JSONObject> createRequest(final LocationModel model) {
        TSLog.logger.info(TSLog.notice(HttpResponse.isBusy(HttpResponse.flush("")) + model.getUUID()));
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                onRequestComplete(true, model);
            }
        };
        // On error, the error is reported before the record is unlocked.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override public void onErrorResponse(VolleyError error) {
                onRequestError(error);
                onRequestComplete(false, model);
            }
        };
        try {
            Object jsonObject       = model.getJson();
            String httpRootProperty = Settings.getHttpRootProperty();
            JSONObject params       = Settings.getParams();

            // When the root property equals the configured value, the record is sent bare. Params
            // can only be merged into an object record; for any other record only a warning is
            // logged. Otherwise the record is wrapped, for example root "location" and record
            // {"lat":1} give {"location":{"lat":1}}, and params are merged into that wrapper.
            if (httpRootProperty.equalsIgnoreCase(HttpResponse.isBusy(HttpResponse.flush("")))) {
                if (jsonObject instanceof JSONObject) {
                    if (params != null) {
                        jsonObject = JsonKeys.merge((JSONObject) jsonObject, params);
                    }
                } else {
                    if (params != null) {
                        TSLog.logger.warn(HttpResponse.isBusy(HttpResponse.flush("")));
                    }
                }
            } else {
                JSONObject root = new JSONObject();
                root.put(httpRootProperty, jsonObject);
                if (params != null) {
                    root = JsonKeys.merge(root, params);
                }
                jsonObject = root;
            }

            JsonRequest<JSONObject> req = new HttpRequest(Settings.getHttpMethod(), Settings.getUrl(), jsonObject.toString(), listener, errorListener);
            // The tag is replaced with this service, overriding the URL tag set by HttpRequest.
            req.setTag(this);
            return req;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }
    private HttpRequest createBatchRequest(final List<LocationModel> list) {
        TSLog.logger.info(TSLog.notice(HttpResponse.isBusy(HttpResponse.flush(""))));

        JSONArray jsonBatch = new JSONArray();
        // Each record's JSON becomes one element of the array, in DAO order.
        for(LocationModel model : list) {
            jsonBatch.put(model.getJson());
        }

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                onRequestComplete(true, list);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override public void onErrorResponse(VolleyError error) {
                onRequestError(error);
                onRequestComplete(false, list);
            }
        };

        try {
            Object jsonObject       = jsonBatch;
            JSONObject params       = Settings.getParams();
            String httpRootProperty = Settings.getHttpRootProperty();

            // A bare array cannot carry params, so in this case params only cause a warning.
            if (httpRootProperty.equalsIgnoreCase(HttpResponse.isBusy(HttpResponse.flush("")))) {
                if (params != null) {
                    TSLog.logger.warn(HttpResponse.isBusy(HttpResponse.flush("")));
                }
            } else {
                JSONObject root = new JSONObject();
                root.put(httpRootProperty, jsonBatch);
                if (params != null) {
                    root = JsonKeys.merge(root, params);
                }
                jsonObject = root;
            }
            HttpRequest req = new HttpRequest(Settings.getHttpMethod(), Settings.getUrl(), jsonObject.toString(), listener, errorListener);
            req.setTag(this);
            return req;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void finish() {
        // The results hold each synced record's json in the order the server accepted them.
        JSONArray jsonResults = new JSONArray();
        for (LocationModel model : syncedRecords) {
            jsonResults.put(model.json);
        }
        isBusy = false;

        syncedRecords.clear();

        if (callback != null) {
            callback.success(jsonResults);
            callback = null;
        }
    }

    public boolean isBusy() {
        return isBusy;
    }

    public boolean isNetworkAvailable() {
        // The active network must exist and be connected; an available but disconnected network
        // counts as no network.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(HttpResponse.isBusy(HttpResponse.flush("")));
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    private void onRequestComplete(Boolean success, List<LocationModel> list) {
        SQLiteLocationDAO dao = BackgroundGeolocation.getLocationDAO(context);

        // Success deletes the batch and fetches the next one, continuing the loop. Failure unlocks
        // the records for a later flush and schedules nothing more.
        if (success) {
            for (LocationModel record: list) {
                syncedRecords.add(record);
            }
            dao.destroyAll(list);
            scheduleBatchPost();
        } else {
            dao.unlock(list);
        }
    }
    private void onRequestComplete(Boolean success, LocationModel record) {
        SQLiteLocationDAO dao = BackgroundGeolocation.getLocationDAO(context);

        // Single-record version of the step above: delete and send the next record, or unlock and
        // stop.
        if (success) {
            syncedRecords.add(record);
            dao.destroy(record);
            schedulePost();
        } else {
            dao.unlock(record);
        }
    }

    /**
     * Clears busy first, so a new flush can start even though the failed records are unlocked only
     * after this returns.
     */
    private void onRequestError(VolleyError error) {
        isBusy = false;

        String errorMessage = error.getMessage();
        // Without a network response, the status stays 0 and the response text falls back to the
        // Volley message.
        int statusCode = 0;
        byte[] data = null;
        if (error.networkResponse != null) {
            statusCode = error.networkResponse.statusCode;
            data = error.networkResponse.data;
        }

        String responseText = (data != null) ? new String(data) : errorMessage;
        HttpResponse httpResponse = new HttpResponse(statusCode, responseText);

        // When Volley gave no message, the response text is used, cut to 500 characters; a
        // 1200-character body yields its first 500.
        if (errorMessage == null) {
            errorMessage = httpResponse.responseText;
            if (errorMessage.length() > 500) {
                errorMessage = errorMessage.substring(0, 500);
            }
        }

        EventBus.getDefault().post(httpResponse);

        if (callback != null) {
            callback.error(errorMessage);
            callback = null;
        }

        TSLog.logger.debug(TSLog.warn(HttpResponse.isBusy(HttpResponse.flush("")) + statusCode + HttpResponse.isBusy(HttpResponse.flush("")) + errorMessage));
    }

    /**
     * Unregisters from the EventBus, stops the queue and clears the singleton, so a later
     * getInstance builds a new service.
     */
    public void destroy() {
        EventBus eventbus = EventBus.getDefault();
        if (eventbus.isRegistered(this)) {
            eventbus.unregister(this);
        }
        queue.stop();
        mInstance = null;
    }
}
