/*
 * Holds names of style files, storage keys and path prefixes, plus static helpers. These give the
 * lowercase hex MD5 of a file or a byte array, check whether a file exists, return the text before
 * a pattern, and log only when DEBUG is true.
 */
package com.autonavi.amap.mapbox.mapstyle;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

public class MapStyleUtils {
	public static final String SP_MAP_STYLE_FILE_NAME = "mapsty";
	public static final String SP_MAP_TOKEN_FILE_NAME = "amap_mapstyToken";
	public static final String SP_MAP_STYLE_NAME = "mapstyna";
	public static final String SP_MAP_STYLE_MD5 = "mapstymd5";
	public static final String MAP_STYLE_FILE_NAME = "mapSytleFile00x.json";
	public static final String MAP_STYLE_ALL_FILE_NAME = "mapSytleALLFile00x.json";
	public static final String MAPBOX_STYLE_ZH_DEFAULT = "map_custom/mapbox/style/style_zh_cn.data";
	public static final String MAPBOX_STYEL_KEY_DEFULT = "style_zh_cn";
	public static final String MAPBOX_STYLE_FILE_PREFIX = "file://";
	public static final String MAPBOX_STYLE_ASSETS_PREFIX = "asset://";
	public static final String MAPBOX_STYLE_MD5_UNKOWN = "MD5_UNKOWN";
	public static final Boolean DEBUG = false;
	public static final Boolean USING_ASSET = false;
	public static String PREFIX_ASSETS = "assets:";
	public static String PREFIX_FILE = "file:";
	public static String STYLE_VERSION = "60308";
	public static final String GZIP_ENCODE_UTF_8 = "UTF-8";
	public static final String GZIP_ENCODE_ISO_8859_1 = "ISO-8859-1";

	public MapStyleUtils() {
	}

	/**
	 * Returns null when the path is not a regular file or reading fails; otherwise it feeds
	 * 1024-byte chunks to the digest and returns 32 hex characters.
	 */
	public static String getFileMD5(String path) {
		File file = new File(path);
		if (!file.isFile()) {
			return null;
		} else {
			MessageDigest digest = null;
			FileInputStream in = null;
			byte[] buffer = new byte[1024];

			try {
				digest = MessageDigest.getInstance("MD5");

				in = new FileInputStream(file);
				int len;
				while ((len = in.read(buffer, 0, 1024)) != -1) {
					digest.update(buffer, 0, len);
				}
			} catch (Throwable e) {
				e.printStackTrace();
				return null;
			} finally {
				if (null != in) {
					try {
						in.close();
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}

			String s = "";

			for (byte b : digest.digest()) {
				// b & 255 maps the signed byte to 0-255, so -1 becomes "ff", and a byte of 10
				// gives "a", padded to "0a" so each byte takes two characters.
				String hex = Integer.toHexString(b & 255);
				if (hex.length() == 1) {
					hex = "0" + hex;
				}

				s = s + hex;
			}

			return s;
		}
	}

	/**
	 * Returns "" for null input but null when the digest cannot be created.
	 */
	public static String getContentMD5(byte[] data) {
		if (data == null) {
			return "";
		} else {
			MessageDigest digest = null;

			try {
				digest = MessageDigest.getInstance("MD5");
				digest.update(data);
			} catch (Throwable e) {
				e.printStackTrace();
				return null;
			}
			String s = "";
			if (digest == null) {
				return s;
			} else {
				for (byte b : digest.digest()) {
					String hex = Integer.toHexString(b & 255);
					if (hex.length() == 1) {
						hex = "0" + hex;
					}

					s = s + hex;
				}

				return s;
			}
		}
	}

	/**
	 * Any exception, such as one from a null name passed to File, yields false.
	 */
	public static boolean isFileExit(String fileName) {
		boolean isExist = false;

		try {
			File file = new File(fileName);
			isExist = file.exists();
		} catch (Throwable e) {
		}

		return isExist;
	}

	/**
	 * pattern is a regular expression: ("style_zh_cn", "_") gives "style", and a string with no
	 * match comes back whole. Empty input or an invalid pattern gives "".
	 */
	public static String getPreSubString(String str, String pattern) {
		String result = "";
		if (TextUtils.isEmpty(str)) {
			return result;
		} else {
			try {
				String[] a = str.split(pattern, -1);
				if (a.length > 0) {
					result = a[0];
				}
			} catch (Throwable e) {
			}

			return result;
		}
	}

	/**
	 * DEBUG is a false constant, so nothing is logged, though callers still build their messages.
	 */
	public static void LOGD(String logInfo) {
		if (DEBUG) {
			Log.d(MapStyleUtils.class.getSimpleName(), logInfo);
		}
	}
}
