/*
 * Builds one usage event saying the app ran, holding a persisted random ID plus device and OS
 * details, and posts it as a JSON array to the Mapbox telemetry events service. sendTurnstile
 * checks the token, assembles the event on the calling thread and hands the upload to ep.a() as a
 * Runnable. uploadEvents does the HTTPS POST and only logs failures, so the returned code never
 * reflects delivery. The ID lives in a private SharedPreferences file and is created on first use.
 */
package com.autonavi.mapboxsdk.amap;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.amap.api.mapcore.util.ep;
import com.autonavi.mapboxsdk.Mapbox;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MapboxTurnstile {
    private static final String MAPBOX_SHARED_PREFERENCES = "amap_MapboxSharedPreferences";
    private static final String MAPBOX_SHARED_PREFERENCE_KEY_VENDOR_ID = "mapboxVendorId";

    private static final String EventKeyEvent = "event";
    private static final String EventTypeAppUserTurnstile = "appUserTurnstile";
    private static final String EventKeyCreated = "created";
    private static final String EventKeyVendorId = "userId";
    private static final String EventKeyDevice = "device";

    private static final String EventKeyEnabledTelemetry = "enabled.telemetry";
    private static final String EventSDKIdentifier = "sdkIdentifier";
    private static final String EventSDKVersion = "sdkVersion";
    private static final String EventKeyLocationEnabled = "locationEnabled";
    private static final String EventKeyLocationAuthorization = "locationAuthorization";
    private static final String EventKeySkuId = "skuId";

    private static final String EventKeyOperatingSystem = "operatingSystem";

    private static final String EventStatusDenied = "denied";
    public static final String APIClientBaseEventsChinaURL = "events.mapbox.com";
    private static final String APIClientEventsPath = "events";
    private static final String APIClientEventsVersion = "v2";
    private static final String APIClientHeaderFieldUserAgentKey = "User-Agent";
    private static final String APIClientHeaderFieldContentTypeKey = "Content-Type";
    private static final String APIClientHeaderFieldContentTypeValue = "application/json; charset=utf-8";
    private static final String APIClientHeaderFieldContentEncodingKey = "Content-Encoding";
    private static final String APIClientHTTPMethodPost = "POST";
    private static final String TurnstileIdentifier = "com.mapbox.telemetry.turnstile";
    private static final String TurnstileVersion = "0.1.1";

    /**
     * Result codes of sendTurnstile; errorNo carries the numeric value, for example 20001 when the
     * token is missing.
     */
    public enum TurnstileError{
        TurnstileUnknownError(-1),
        TurnstileNoError(0),
        TurnstileErrorNoToken(20001),
        TurnstileErrorNoURL(20002),
        TurnstileErrorEncode(20003);

        public int errorNo;
        TurnstileError(int errorNo){
            this.errorNo = errorNo;
        }
    }


    /**
     * The Z is a literal, so the text is UTC only because sendTurnstile sets the formatter's zone
     * to UTC before formatting.
     */
    private static final String DATE_AND_TIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
     * TurnstileNoError only means the event was built and handed off, since uploadEvents reports
     * nothing back. The token is checked first, so a null or empty token returns
     * TurnstileErrorNoToken before preferences are touched.
     */
    public TurnstileError sendTurnstile(final String token, Context context) {
        final TurnstileError error = TurnstileError.TurnstileNoError;
        String apiClientEventsChinaURL = APIClientBaseEventsChinaURL;
        if(token == null || token.isEmpty()) {
            return TurnstileError.TurnstileErrorNoToken;
        } else if(apiClientEventsChinaURL == null || apiClientEventsChinaURL.isEmpty()) {
            return TurnstileError.TurnstileErrorNoURL;
        }

        try {
            String VendorId = retrieveVendorId(context);
            // A new formatter per call, because SimpleDateFormat is not thread-safe and sends may
            // overlap.
            SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_AND_TIME_PATTERN, Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String creationDate = dateFormat.format(new Date());

            Map<String,Object> event = new HashMap<String,Object>();
            event.put(EventKeyEvent,EventTypeAppUserTurnstile);
            event.put(EventKeyCreated, creationDate);
            event.put(EventKeyVendorId, VendorId);
            event.put(EventKeyDevice, Build.DEVICE);
            event.put(EventKeyOperatingSystem,"Android - " + Build.VERSION.RELEASE);
            event.put(EventSDKIdentifier,TurnstileIdentifier);
            event.put(EventSDKVersion,TurnstileVersion);
            // Always sent as false; skuId is added only when Mapbox reports that SKU tokens are
            // supported.
            event.put(EventKeyEnabledTelemetry,false);
            if(Mapbox.isSupportSkuToken()) {
                event.put(EventKeySkuId,Mapbox.getSkuToken());
            }
            // The body is always a one-element JSON array holding this event.
            final JSONArray jsonArray = new JSONArray();
            jsonArray.put(new JSONObject(event));
            ep.a().a(new Runnable() {
                @Override
                public void run() {
                    uploadEvents(token, jsonArray.toString(), APIClientBaseEventsChinaURL);
                }
            });
        } catch (Exception e) {
            return TurnstileError.TurnstileUnknownError;
        }
        return error;
    }

    /**
     * Uri.Builder assembles an https URL with the path events/v2 and the token as the access_token
     * query parameter, percent-encoding it. A null json sends an empty body. Only 200 and 204
     * count as success; any other status and any exception are logged and dropped, and finally
     * always disconnects.
     */
    public void uploadEvents(String token, String json, String apiClientEventsChinaURL) {
        HttpURLConnection conn = null;
        try {
            Uri.Builder builder = new Uri.Builder()
                    .scheme("https")
                    .authority(apiClientEventsChinaURL)
                    .appendPath(APIClientEventsPath)
                    .appendPath(APIClientEventsVersion)
                    .appendQueryParameter("access_token", token);

            Uri uri = builder.build();
            URL url = new URL(uri.toString());
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty(APIClientHeaderFieldContentTypeKey, APIClientHeaderFieldContentTypeValue);
            String apiClientHeaderFieldUserAgentValue = "(null)/0.0/0.0 com.mapbox.telemetry.turnstile/0.1";
            conn.setRequestProperty(APIClientHeaderFieldUserAgentKey, apiClientHeaderFieldUserAgentValue);
            conn.setRequestProperty(APIClientHeaderFieldContentEncodingKey, null);
            conn.setRequestMethod(APIClientHTTPMethodPost);

            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);

            // Connect and read waits are each capped at 10 000 ms.
            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(10 * 1000);
            OutputStreamWriter os = new OutputStreamWriter(conn.getOutputStream());
            os.write(json == null ? "" : json);
            os.flush();
            os.close();

            int statusCode = conn.getResponseCode();
            if(statusCode != 200 && statusCode != 204) {
                Log.e("amap","request mau response is " + statusCode + " not 200 ok or 204 no content!");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }  finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Returns null for a null context. Otherwise it returns the stored ID, creating and saving a
     * new random UUID when none or an empty one is stored, so the same ID is reused across sends.
     */
    private String retrieveVendorId(Context context) {
        if (context == null) {
            return null;
        }
        SharedPreferences preferences = context.getSharedPreferences(MAPBOX_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        String retrievedVendorId = preferences.getString(MAPBOX_SHARED_PREFERENCE_KEY_VENDOR_ID, "");
        if (isEmpty(retrievedVendorId)) {
            retrievedVendorId = updateVendorId(context);
        }
        return retrievedVendorId;
    }

    private boolean isEmpty(String string) {
        return string == null || string.length() == 0;
    }

    private String updateVendorId(Context context) {
        String vendorId = UUID.randomUUID().toString();
        SharedPreferences preferences = context.getSharedPreferences(MAPBOX_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(MAPBOX_SHARED_PREFERENCE_KEY_VENDOR_ID, vendorId);
        // apply commits to disk asynchronously, so the ID is returned before the write is
        // guaranteed to have finished.
        editor.apply();

        return vendorId;
    }
}
