/*
 * Downloads a map style and applies it to an AMapMapBoxHelper held through a weak reference. The
 * caller sets the style key and local md5, which are passed to the MapStyleRequest, then calls
 * start, which hands the task to ep.a().a. run fetches the reply, Base64-decodes and uncompresses
 * its content, and, when the md5 differs and parseContent succeeds, stores the md5 and the content
 * file and passes style, hole, zoom range and boundary to the helper. The static parsers fill a
 * MapStyle either by a full JSON parse or by a character scan for only hole and zoomlevel.
 */
package com.autonavi.amap.mapbox.mapstyle;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.amap.api.mapcore.util.en;
import com.amap.api.mapcore.util.ep;
import com.amap.api.mapcore.util.hd;
import com.amap.api.maps.MapsInitializer;
import com.autonavi.amap.mapbox.AMapMapBoxHelper;
import com.autonavi.base.amap.mapcore.FileUtil;
import com.autonavi.base.amap.mapcore.tools.GLFileUtil;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapSytleTask implements Runnable {
	private String styleContentMd5;
	private String style;
	private Context mContext;
	private MapStyleRequest request;
	WeakReference<AMapMapBoxHelper> mMapBoxHelperReference = null;




	/**
	 * request is still null at this point, so each task creates its own MapStyleRequest.
	 */
	public MapSytleTask(Context context, AMapMapBoxHelper helper) {
		this.mContext = context;
		this.mMapBoxHelperReference = new WeakReference<>(helper);
		if (this.request == null) {
			this.request = new MapStyleRequest(this.mContext, "");
		}

	}

	public void setMapStyleKey(String mapStyleKey) {
		if (this.request != null) {
			this.request.setMapStyleKey(mapStyleKey);
		}

		this.style = mapStyleKey;
	}

	public void setMapStyleVuleMD5(String mapStyleVuleMD5) {
		if (this.request != null) {
			this.request.setMapStyleValueMd5(mapStyleVuleMD5);
		}

		this.styleContentMd5 = mapStyleVuleMD5;
	}

	public void run() {
		try {
			if (!MapsInitializer.getNetWorkEnable()) {
				return;
			}

			// These checks return without recording anything: network disabled, helper gone, or no
			// reply.
			if (this.mMapBoxHelperReference == null) {
				return;
			}

			if (this.mMapBoxHelperReference.get() == null) {
				return;
			}

			MapStyleUtils.LOGD("MapSytleTask run style:" + this.style + "md5:" + this.styleContentMd5);
			if (this.request == null) {
				return;
			}

			MapStyleRequest.MapStyleResult result = this.request.getData();
			if (result == null) {
				return;
			}

			MapStyleUtils.LOGD("MapSytleTask run setMapStyleUrl result.info:" + result.info + " result.infocode:" + result.infocode + " result.md5:" + result.md5);
			String unCompressContent = "";
			if (!TextUtils.isEmpty(result.content)) {
				byte[] bytes = Base64.decode(result.content.getBytes(), Base64.DEFAULT);
				unCompressContent = FileUtil.uncompressToString(bytes);
				MapStyleUtils.LOGD("MapSytleTask run setMapStyleUrl unCompressContent:" + unCompressContent);
			}

			// Stored before the md5 comparison, so the key is saved even when the content is
			// unchanged or fails to parse.
			en.a(this.mContext, MapStyleUtils.SP_MAP_STYLE_FILE_NAME, MapStyleUtils.SP_MAP_STYLE_NAME, this.style);
			String styleDataFileName = GLFileUtil.getCacheDir(this.mContext).getAbsolutePath() + "/" + MapStyleUtils.MAP_STYLE_ALL_FILE_NAME;
			MapStyle mapStyle = new MapStyle();
			// Called for every reply that arrives, whether or not the style changes.
			this.mMapBoxHelperReference.get().setFirstDownloadStyleFinish();
			// The new style is applied only when the content is non-empty (a reply with another
			// infocode has neither content nor md5) and the server md5 differs from the local one.
			// The md5 is stored only after parseContent succeeds, so a payload that fails to parse
			// is requested again next time.
			if (!TextUtils.isEmpty(unCompressContent) && !result.md5.equalsIgnoreCase(this.styleContentMd5)) {
				if (parseContent(unCompressContent, mapStyle)) {
					en.a(this.mContext, MapStyleUtils.SP_MAP_STYLE_FILE_NAME, MapStyleUtils.SP_MAP_STYLE_MD5, result.md5);
					GLFileUtil.writeDatasToFile(styleDataFileName, unCompressContent.getBytes());
					MapStyleUtils.LOGD("MapSytleTask run setMapStyleUrl ");
					// Each call re-reads the weak reference; if the helper is collected partway
					// through, the exception goes to the catch below and the remaining calls are
					// skipped.
					this.mMapBoxHelperReference.get().setStyleJson(mapStyle.style, this.style);
					this.mMapBoxHelperReference.get().setMapHole(mapStyle.hole);
					this.mMapBoxHelperReference.get().setAMapShowedLevel(mapStyle.minLevel, mapStyle.maxLevel);
					this.mMapBoxHelperReference.get().setRunLowFrame(false);
					this.mMapBoxHelperReference.get().setMapBoundary(mapStyle.boundary);
				}
			}
		} catch (Throwable e) {
			hd.c(e, "MapSytleTask", "download mapStyle");
			e.printStackTrace();
		}

	}

	public void interrupt() {
	}

	public void start() {
		ep.a().a(this);
	}




	/**
	 * Per-key scanner states: DEFAULT before the quoted key, START after it, READING inside its
	 * bracketed value, END once the brackets close.
	 */
	private static int STATE_DEFAULT = -1;
	private static int STATE_START = 1;
	private static int STATE_READING = 2;
	private static int STATE_END = 3;

	/**
	 * For {"zoomlevel":[3,18],"hole":[[1,2]]}, the zoomlevel key sets START, '[' starts READING,
	 * "3,18" collects, and ']' at depth 0 ends it. For hole, the scan keeps the index of the next
	 * '[' and closes at the ']' that returns to depth 0, so hole is "[[1,2]]" with levels 3 and
	 * 18.
	 */
	public static boolean parseContentHoleAndZoomLevel(String content, MapStyle mapStyle) {
		if (TextUtils.isEmpty(content)) {
			return false;
		} else if (mapStyle == null) {
			return false;
		} else {
			try {
				int contentLength = content.length();
				int holeState = STATE_DEFAULT;
				int keyState = STATE_DEFAULT;
				int holeIndexStart = -1;
				int holeIndexEnd = -1;
				boolean isKeyStart = false;
				int total = 2;
				int find_count = 0;
				StringBuilder keyBuilder = null;
				StringBuilder zoomlevelBuilder = null;
				int bracket = 0;

				for (int i = 0; i < contentLength; ++i) {
					char c = content.charAt(i);
					if (c == '[') {
						if (holeState == STATE_START) {
							holeState = STATE_READING;
							holeIndexStart = i;
						} else if (keyState == STATE_START) {
							keyState = STATE_READING;
						}

						++bracket;
					} else if (c == ']') {
						--bracket;
						if (bracket == 0) {
							if (holeState == STATE_READING) {
								holeState = STATE_END;
								holeIndexEnd = i;
							} else if (keyState == STATE_READING) {
								keyState = STATE_END;
							}
						}
					} else if (c != '{' && c != '}') {
						if (c == '"') {
							// Once both keys are found, quotes are ignored, so quoted text inside
							// the hole value cannot start a new key.
							if (find_count >= total) {
								continue;
							}

							if (!isKeyStart) {
								isKeyStart = true;
								keyBuilder = new StringBuilder();
							} else {
								isKeyStart = false;
								if (keyBuilder != null) {
									if (keyBuilder.toString().equals("hole")) {
										holeState = STATE_START;
										++find_count;
									} else if (keyBuilder.toString().equals("zoomlevel")) {
										keyState = STATE_START;
										zoomlevelBuilder = new StringBuilder();
										++find_count;
									}
								}
							}
						} else if (keyState == STATE_READING) {
							zoomlevelBuilder.append(c);
						} else if (isKeyStart) {
							if (keyBuilder == null) {
								keyBuilder = new StringBuilder();
							}

							keyBuilder.append(c);
						}
					}

					// Stops when both values close; if one key never appears, the scan runs to the
					// end and only the other is set.
					if (holeState == STATE_END && keyState == STATE_END) {
						break;
					}
				}

				if (holeState == STATE_END) {
					mapStyle.hole = content.substring(holeIndexStart, holeIndexEnd + 1);
				}

				if (keyState == STATE_END) {
					String key = zoomlevelBuilder.toString();
					if (key != null) {
						String[] levels = key.split(",");
						// Quoted levels work too, because quotes are never appended, but a space
						// as in "3, 18" makes parseInt throw.
						if (levels.length == 2) {
							mapStyle.minLevel = Integer.parseInt(levels[0]);
							mapStyle.maxLevel = Integer.parseInt(levels[1]);
						} else {
							mapStyle.maxLevel = 0;
							mapStyle.minLevel = 0;
						}
					}
				}

				return true;
			} catch (Throwable e) {
				// Any failure here, such as an unparsable level, retries with the full JSON parse.
				return parseContent(content, mapStyle);
			}
		}
	}

	/**
	 * Copies only keys present in the JSON, so a reused MapStyle keeps earlier values. A zoomlevel
	 * that is not an array makes optJSONArray return null and length() throw, giving false; an
	 * array without exactly two entries sets both levels to 0.
	 */
	public static boolean parseContent(String content, MapStyle mapStyle) {
		if (!TextUtils.isEmpty(content) && mapStyle != null) {
			try {
				JSONObject jsonObject = new JSONObject(content);
				if (jsonObject.has("version")) {
					mapStyle.version = jsonObject.optString("version");
				}

				if (jsonObject.has("style")) {
					mapStyle.style = jsonObject.optString("style");
				}

				if (jsonObject.has("hole")) {
					mapStyle.hole = jsonObject.optString("hole");
				}

				if (jsonObject.has("boundary")) {
					mapStyle.boundary = jsonObject.optString("boundary");
				}

				if (jsonObject.has("zoomlevel")) {
					JSONArray array = jsonObject.optJSONArray("zoomlevel");
					if (array.length() == 2) {
						String min = array.getString(0);
						String max = array.getString(1);
						mapStyle.minLevel = Integer.parseInt(min);
						mapStyle.maxLevel = Integer.parseInt(max);
					} else {
						mapStyle.maxLevel = 0;
						mapStyle.minLevel = 0;
					}
				}

				return true;
			} catch (Throwable e) {
				return false;
			}
		} else {
			return false;
		}
	}

	public static class MapStyle {
		public String version;
		public String style;
		public String hole;
		public String boundary;
		public int minLevel;
		public int maxLevel;

		public MapStyle() {
		}
	}

	public interface OnMapStyleTaskComplete {
		void onComplete(byte[] data);
	}
}
