/*
 * Loads one style content JSON on a single run and passes the style name, the text and an MD5 to
 * the listener. A caller sets the context and a source, then calls start, which hands run to
 * ep.a(). run takes the first non-null source in a fixed order and reports exactly once when a
 * listener is set, even after a failure. interrupt clears the listener, so a run that has not yet
 * read the listener reports nothing.
 */
package com.autonavi.amap.mapbox.mapstyle;

import android.content.Context;

import com.amap.api.mapcore.util.en;
import com.amap.api.mapcore.util.ep;
import com.amap.api.mapcore.util.hd;
import com.autonavi.base.amap.mapcore.FileUtil;
import com.autonavi.base.amap.mapcore.tools.GLFileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;

/**
 * Reads the full style content JSON {version, style, hole, boundary, zoomlevel} from one source:
 * plain JSON data, compressed style data, a compressed file at a path, or else the cache file that
 * MapSytleTask writes. Data wins over the path. The listener is called once per run, with "" where
 * nothing was found.
 */
public class ReadMapStyleTask implements Runnable {
	private Context mContext;
	private OnReadMapStyleTaskComplete onCompleteListener;
	/**
	 * Reported as the name unless the cache branch finds a non-empty stored name.
	 */
	private String defatultStyleName = MapStyleUtils.MAPBOX_STYEL_KEY_DEFULT;
	private String stylePath;
	private byte[] styleData;
	private byte[] styleJSONData;

	public ReadMapStyleTask(Context context) {
		this.mContext = context;
	}

	public void setOnCompleteListener(OnReadMapStyleTaskComplete listener) {
		this.onCompleteListener = listener;
	}

	public void setDefatultStyleName(String styleName) {
		this.defatultStyleName = styleName;
	}

	public void setStylePath(String stylePath) {
		this.stylePath = stylePath;
	}

	/**
	 * Compressed as the style service sends it.
	 */
	public void setStyleData(byte[] styleData) {
		this.styleData = styleData;
	}

	/**
	 * Plain JSON text.
	 */
	public void setStyleJSONData(byte[] styleJSONData) {
		this.styleJSONData = styleJSONData;
	}

	public void run() {
		// Only the cache branch replaces this name, so the data and path branches always report
		// the default name.
		String styleName = this.defatultStyleName;
		String styleJson = "";
		String styleMd5 = "";
		try {
			if (this.styleJSONData != null) {
				styleJson = new String(this.styleJSONData, MapStyleUtils.GZIP_ENCODE_UTF_8);
				styleMd5 = MapStyleUtils.getContentMD5(this.styleJSONData);
			} else if (this.styleData != null) {
				styleJson = FileUtil.uncompressToString(this.styleData);
				// The MD5 is taken over the compressed bytes, so the same style given plain and
				// compressed reports two different MD5s.
				styleMd5 = MapStyleUtils.getContentMD5(this.styleData);
			} else if (this.stylePath != null) {
				styleJson = FileUtil.uncompressToString(readFile(this.stylePath));
				// The MD5 is taken over the compressed file at the path, not over the uncompressed
				// text.
				styleMd5 = MapStyleUtils.getFileMD5(this.stylePath);
			} else if (this.mContext != null) {
				String storedName = (String) en.b(this.mContext, MapStyleUtils.SP_MAP_STYLE_FILE_NAME, MapStyleUtils.SP_MAP_STYLE_NAME, "");
				if (storedName != null && storedName.length() > 0) {
					styleName = storedName;
				}
				// Here the MD5 comes from preferences, not from the file content, so it is
				// whatever was stored with the cache; HostCase stores "cached-md5".
				styleMd5 = (String) en.b(this.mContext, MapStyleUtils.SP_MAP_STYLE_FILE_NAME, MapStyleUtils.SP_MAP_STYLE_MD5, "");
				String cacheFile = GLFileUtil.getCacheDir(this.mContext).getAbsolutePath() + "/" + MapStyleUtils.MAP_STYLE_ALL_FILE_NAME;
				// When the cache file is missing, the JSON stays "" while the name and MD5 from
				// preferences can still be non-empty.
				if (MapStyleUtils.isFileExit(cacheFile)) {
					styleJson = new String(readFile(cacheFile), MapStyleUtils.GZIP_ENCODE_UTF_8);
				}
			}
		} catch (Throwable e) {
			hd.c(e, "ReadMapStyleTask", "run");
			// Any failure reports "" as the JSON; an MD5 computed before the failure is kept,
			// while bad compressed data fails before its MD5 is computed.
			styleJson = "";
		}

		// The listener is read into a local once, so an interrupt after the null check cannot make
		// the call hit null; a run already past this read still reports.
		OnReadMapStyleTaskComplete listener = this.onCompleteListener;
		if (listener != null) {
			listener.OnReadMapStyleTaskComplete(styleName, styleJson, styleMd5 == null ? "" : styleMd5);
		}
	}

	private static byte[] readFile(String path) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = new FileInputStream(new File(path))) {
			byte[] buffer = new byte[4096];
			// Copies in 4 KB chunks until read returns -1 at the end of the stream.
			for (int len; (len = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, len);
			}
		}
		return out.toByteArray();
	}

	/**
	 * Runs this task through ep.a(), as MapSytleTask does.
	 */
	public void start() {
		ep.a().a(this);
	}

	/**
	 * A run that has not reported yet reports nothing.
	 */
	public void interrupt() {
		this.onCompleteListener = null;
	}

	public interface OnReadMapStyleTaskComplete {
		void OnReadMapStyleTaskComplete(String styleUrl, String styleJson, String styleMd5);
	}
}
