/*
 * Provides a hook object, created and driven by its caller, that hands every GL surface and frame
 * callback to one helper built in onInit. It also supplies the cloud configuration request
 * parameter, splits the returned JSON into a style section and a token section, and exposes a few
 * string-keyed get and set attributes. Every method except getCloudConfigPara and the static
 * network switch works through the helper field, so those calls do nothing until onInit has run.
 */
package com.autonavi.amap.mapbox;

import android.content.Context;

import com.amap.api.mapcore.util.de;
import com.amap.api.mapcore.util.gd;
import com.amap.api.mapcore.util.jo;
import com.amap.api.maps.model.CustomMapStyleOptions;
import com.autonavi.amap.api.mapcore.IGLMapState;
import com.autonavi.amap.mapbox.mapstyle.MapStyleUtils;
import com.autonavi.amap.mapcore.interfaces.IMapConfig;
import com.autonavi.base.amap.api.mapcore.IAMapDelegate;
import com.autonavi.base.amap.mapcore.MapConfig;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONObject;

public class AMapMapBoxExtraListenerImp implements jo {
	
	private final static String MAP_UPDATE_TOKEN = "17A";
	private final static String MAP_UPDATE_STYLE = "map_style";
	
	private final static String MAP_UPDATE_STYLE_KEY = "162";
	
	private final static String AUTH_PARA_SPLIT = ";";
	
	 /**
	  * Created in onInit with the context, delegate and GLES 3.0 flag. Each forwarding method
	  * checks it for null because surface or config callbacks may arrive before onInit.
	  */
	 AMapMapBoxHelper aMapMapBoxHelper = null;
	
	@Override
	public void onInit(Context context, IAMapDelegate delegate, boolean isGLES30) {
		aMapMapBoxHelper = new AMapMapBoxHelper(context, delegate, isGLES30);
	}

	@Override
	public void onDestroy() {
		if(aMapMapBoxHelper != null){
			aMapMapBoxHelper.onDestroy();
		}
	}

	@Override
	public void onDrawFrame(IGLMapState iGLMapState, IMapConfig mapConfig) {
		if(aMapMapBoxHelper != null){
			// The cast assumes the caller always passes a MapConfig here; any other IMapConfig
			// implementation would throw ClassCastException.
			aMapMapBoxHelper.onDrawFrame(iGLMapState, (MapConfig)mapConfig);
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		if(aMapMapBoxHelper != null){
			aMapMapBoxHelper.onSurfaceCreated(gl,config);
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		if(aMapMapBoxHelper != null){
			aMapMapBoxHelper.onSurfaceChanged(gl, width, height);
		}
	}

	@Override
	public String getCloudConfigPara() {
		// Joins the style section key and the token section key with the split character, giving
		// "162;17A". These are the same keys processCloudConfigResult later reads from the result.
		StringBuffer sttoken = new StringBuffer();
		sttoken.append(MAP_UPDATE_STYLE_KEY);
		sttoken.append(AUTH_PARA_SPLIT);
		sttoken.append(MAP_UPDATE_TOKEN);
		return sttoken.toString();
	}

	@Override
	public void processCloudConfigResult(JSONObject configResult) {
		if (configResult != null){
			// Cloud style settings are taken only when styles are not loaded from assets. The
			// token section below is read either way.
			if(!MapStyleUtils.USING_ASSET){
				JSONObject styleConfigJson = configResult.optJSONObject(MAP_UPDATE_STYLE_KEY);
				if(styleConfigJson != null){
					String cloudyControlstyle=styleConfigJson.optString(MAP_UPDATE_STYLE);
					MapStyleUtils.LOGD("AuthTask onrun cloudyControlstyle:" + cloudyControlstyle);
					if(aMapMapBoxHelper != null){
						aMapMapBoxHelper.processCloudConfig(cloudyControlstyle);
					}
				}
			}

			JSONObject tokenJson = configResult.optJSONObject(MAP_UPDATE_TOKEN);
			if(tokenJson != null){
				// "able" is read as a string and passed to gd.a with a default of false. The token
				// is forwarded only when that call returns true.
				boolean able = gd.a(tokenJson.optString("able"),false);
				String token = tokenJson.optString("token");
				if(able && aMapMapBoxHelper != null){
					aMapMapBoxHelper.processCloudTokenConfig(token);
				}
			}
		}
	}

	@Override
	public Object getAttribute(String key) {
		// The logo and z-index answers are fixed values. Unknown keys, and "getCurMapStyleKey"
		// before onInit, return null, so callers must handle null.
		if("getLogoEnable".equals(key)){
			return false;
		}else if("getMapZindex".equals(key)){
			return -1;
		}else if("getAbroadEnable".equals(key)) {
			if(aMapMapBoxHelper != null){
				return aMapMapBoxHelper.isEnable();
			}
			return false;
		}else if("getCurMapStyleKey".equals(key)) {
			if(aMapMapBoxHelper != null){
				return aMapMapBoxHelper.getCurMapStyleKey();
			}
			return null;
		}
		return null;
	}

	@Override
	public void setAttribute(String key, Object value) {
		// Each key acts only when the value has the expected runtime type; a wrong type is ignored
		// without error. The network switch is a static call, so it takes effect even before
		// onInit.
		if("accelerateNetworkInChinese".equals(key) && value instanceof Boolean){
			AMapMapBoxHelper.setAccelerateNetworkInChinese((Boolean) value);
		}else if("setWorldVectorMapStyle".equals(key) && value instanceof String){
			if(aMapMapBoxHelper != null){
				aMapMapBoxHelper.processLocalConfig((String)value);
			}
		}else if("setGLShaderManager".equals(key) && value instanceof de) {
			if(aMapMapBoxHelper != null){
				aMapMapBoxHelper.setGLShaderManager((de)value);
			}
		}else if("setCustomMapStyle".equals(key) && value instanceof CustomMapStyleOptions){
			if(aMapMapBoxHelper != null){
				aMapMapBoxHelper.setCustomMapStyle((CustomMapStyleOptions) value);
			}
		}else if("onAbroadStyleComplete".equals(key) && value instanceof byte[]){
			if(aMapMapBoxHelper != null){
				aMapMapBoxHelper.onAbroadStyleComplete((byte[]) value);
			}
		}
	}
	
}
