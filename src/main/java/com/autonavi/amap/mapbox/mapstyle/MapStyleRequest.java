/*
 * Requests a map style from a REST endpoint through the fu base class and turns the JSON reply
 * into a MapStyleResult. The caller first sets the style key and the md5 of its local copy.
 * getParams sends both with a timestamp and a code derived from them, and loadData parses the
 * reply bytes.
 */
package com.autonavi.amap.mapbox.mapstyle;

import android.content.Context;

import com.amap.api.mapcore.util.eq;
import com.amap.api.mapcore.util.ft;
import com.amap.api.mapcore.util.fu;
import com.amap.api.mapcore.util.gc;
import com.amap.api.mapcore.util.gf;
import com.amap.api.mapcore.util.gn;

import java.util.Hashtable;
import java.util.Map;

import org.json.JSONObject;

public class MapStyleRequest extends fu<String, MapStyleRequest.MapStyleResult> {
	private String mapStyleValueMd5;
	private String mapStyleKey;
	private static String OK = "10000";

	public MapStyleRequest(Context context, String url) {
		super(context, url);
		// The url argument is ignored; the path is fixed here and getURL prepends the host.
		this.url = "/mapstyle/abroad";
	}

	/**
	 * Returns null for null bytes or a reply that is not valid JSON.
	 */
	protected MapStyleResult loadData(byte[] data) throws ft {
		if (data == null) {
			return null;
		} else {
			try {
				String text = new String(data);
				JSONObject jObject = new JSONObject(text);
				MapStyleResult mapStyleResult = new MapStyleResult();
				mapStyleResult.info = jObject.optString("info");
				mapStyleResult.infocode = jObject.optString("infocode");
				// content, status and md5 are filled only for infocode "10000"; for any other code
				// they stay null.
				if (OK.equals(mapStyleResult.infocode)) {
					mapStyleResult.content = jObject.optString("content");
					mapStyleResult.status = jObject.optString("status");
					mapStyleResult.md5 = jObject.optString("md5");
				}

				return mapStyleResult;
			} catch (Throwable e) {
				e.printStackTrace();
				return null;
			}
		}
	}

	protected MapStyleResult paseJSON(String s) throws ft {
		return null;
	}

	protected String getRequestString() {
		return null;
	}

	public Map<String, String> getParams() {
		Hashtable<String, String> params = new Hashtable<>(16);

		try {
			// Hashtable rejects null values, so an unset key or md5 throws here and the empty
			// catch returns the entries gathered so far, without ts and scode.
			params.put("key", gc.f(this.mContext));
			params.put("styleId", this.mapStyleKey);
			params.put("localmd5", this.mapStyleValueMd5);
			params.put("version", MapStyleUtils.STYLE_VERSION);
			String ts = gf.a();
			// scode is computed over the params before ts and scode are added, so those two puts
			// must come after it.
			String scode = gf.a(this.mContext, ts, gn.c(params));
			params.put("ts", ts);
			params.put("scode", scode);
			MapStyleUtils.LOGD("getParams: mapStyleValueMd5:" + this.mapStyleValueMd5);
		} catch (Throwable e) {
		}

		return params;
	}

	public String getURL() {
		return "https://restapi.amap.com/v3" + this.url;
	}

	public String getIPV6URL() {
		return eq.a(this.getURL());
	}

	public boolean isSupportIPV6() {
		return true;
	}

	public void setMapStyleKey(String mapStyleKey) {
		this.mapStyleKey = mapStyleKey;
	}

	public void setMapStyleValueMd5(String mapStyleValueMd5) {
		this.mapStyleValueMd5 = mapStyleValueMd5;
	}

	public static class MapStyleResult {
		public String infocode;
		public String info;
		public String content;
		public String status;
		public String md5;
	}
}
