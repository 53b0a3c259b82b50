/*
 * Builds a stencil mask from a polygon given as a comma-separated string of latitude and longitude
 * pairs, and draws it. setMapHole or setData stores the string and passes a parse task to
 * ep.a().a. That task turns each pair into a LatLng and a level-20 pixel point, gets the list that
 * getBoundLatlngs returns from CountryHolePointVactuate, triangulates the points with cy.a and
 * publishes a float vertex buffer. draw renders those triangles into the stencil buffer only,
 * leaving stencil state set so that later drawing passes only outside the shape. The parse task
 * and draw share the volatile mVertexBuffer and the flags changed under the object lock.
 */
package com.autonavi.amap.mapbox;

import android.graphics.Color;
import android.graphics.Point;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.text.TextUtils;

import com.amap.api.mapcore.util.cy;
import com.amap.api.mapcore.util.de;
import com.amap.api.mapcore.util.ep;
import com.amap.api.mapcore.util.eq;
import com.amap.api.maps.model.LatLng;
import com.autonavi.amap.mapcore.IPoint;
import com.autonavi.amap.mapcore.VirtualEarthProjection;
import com.autonavi.base.amap.api.mapcore.IAMapDelegate;
import com.autonavi.base.amap.mapcore.MapConfig;

import java.lang.ref.WeakReference;
import java.nio.FloatBuffer;
import java.util.ArrayList;

public class StencilCountryHole {
	/**
	 * Subtracted from level-20 pixel coordinates before they become floats, so vertex values stay
	 * near zero where a float rounds them less; drawShape adds them back through the matrix
	 * translation.
	 */
	private int POINT_OFFSET_X = 215262455;
	private int POINT_OFFSET_Y = 106922502;
	/**
	 * Reset by each parse so initVertexTriangle rebuilds for new data instead of returning early.
	 */
	private boolean isDataTriangleReady = false;
	/**
	 * Becomes true after the first parse attempt ends, even one that threw; draw does nothing
	 * until then.
	 */
	private boolean isDataReady = false;
	/**
	 * Checked when a queued parse starts, so destroy() also cancels parses that were queued but
	 * have not begun.
	 */
	private boolean isDestroy = false;
	private de glShaderManager;
	private de.f shader;
	private WeakReference<IAMapDelegate> mapDelegateWeakReference;
	private ArrayList<LatLng> smoothLatlngs = new ArrayList<>();
	private ArrayList<Point> smoothPixels = new ArrayList<>();
	private CountryHolePointVactuate countryHolePointVactuate;
	/**
	 * Switches getBoundLatlngs from the empty nullList to smoothLatlngs once a parse has read its
	 * points.
	 */
	private boolean enableGetSmooth = false;
	private static int WAIT_TIME = 200;

	public StencilCountryHole(IAMapDelegate map) {
		this.mapDelegateWeakReference = new WeakReference<>(map);
		this.countryHolePointVactuate = new CountryHolePointVactuate(map);
	}

	public void setGlShaderManager(de glShaderManager) {
		this.glShaderManager = glShaderManager;
	}

	private void initShader() {
		if (this.glShaderManager != null) {
			this.shader = (de.f) this.glShaderManager.a(6);
		}

	}

	private void prepareData(final String data) {
		ep.a().a(new Runnable() {
			public void run() {
				if (!StencilCountryHole.this.isDestroy) {
					StencilCountryHole.this.initVertexDataFromData(data, true);
				}

			}
		});
	}

	public boolean isDataReady() {
		return this.isDataReady;
	}

	/**
	 * The stencil is cleared to 0, GL_NEVER makes every fragment fail, and the REPLACE fail-op
	 * then writes 1 wherever a triangle covers, with color writes off. Afterwards color returns,
	 * GL_NOTEQUAL 1 passes only where the stencil is not 1, mask 0 freezes the stencil, and the
	 * test stays enabled for later draws.
	 */
	public void draw(MapConfig mapConfig) {
		if (this.isDataReady) {
			if (mapConfig != null) {
				GLES20.glClearStencil(0);
				GLES20.glStencilMask(255);
				GLES20.glClear(GLES20.GL_STENCIL_BUFFER_BIT);
				GLES20.glFlush();
				GLES20.glEnable(GLES20.GL_STENCIL_TEST);
				GLES20.glColorMask(false, false, false, false);
				GLES20.glStencilFunc(GLES20.GL_NEVER, 1, 255);
				GLES20.glStencilOp(GLES20.GL_REPLACE, GLES20.GL_KEEP, GLES20.GL_KEEP);
				this.drawShape(mapConfig);
				GLES20.glColorMask(true, true, true, true);
				GLES20.glStencilFunc(GLES20.GL_NOTEQUAL, 1, 255);
				GLES20.glStencilMask(0);
			}
		}
	}

	private void drawShape(MapConfig mapConfig) {
		// Read once: a new hole may replace the buffer meanwhile, and the count comes from it.
		FloatBuffer vertexBuffer = this.mVertexBuffer;
		if (vertexBuffer != null) {
			// Reacquires the program when none is held or c() is true; with no shader manager set
			// it stays null.
			if (this.shader == null || this.shader.c()) {
				this.initShader();
			}

			int sx = 0;
			int sy = 0;
			if (mapConfig != null) {
				sx = (int) mapConfig.getSX();
				sy = (int) mapConfig.getSY();
			}

			// Copied so that the in-place translateM below changes only this class's array.
			for (int i = 0; i < 16; ++i) {
				this.mvp[i] = mapConfig.getMvpMatrix()[i];
			}

			// Net effect: stored p - OFFSET plus OFFSET - s gives p - s. With p.x = 215262500 and
			// sx = 215262400, the buffer holds 45, the translation adds 55, and the result is 100.
			Matrix.translateM(this.mvp, 0, -(sx - this.POINT_OFFSET_X), -(sy - this.POINT_OFFSET_Y), 0.0F);
			GLES20.glUseProgram(this.shader.d);
			GLES20.glUniformMatrix4fv(this.shader.a, 1, false, this.mvp, 0);
			// Two floats per vertex with an 8-byte stride, which is also why the draw count is
			// limit / 2.
			GLES20.glVertexAttribPointer(this.shader.b, 2, GLES20.GL_FLOAT, false, 8, vertexBuffer);
			GLES20.glEnableVertexAttribArray(this.shader.b);
			// Opaque red. It never shows, because color writes are disabled during
			// this pass.
			int color = Color.RED;
			float alpha = Color.alpha(color) / 255.0F;
			float red = Color.red(color) / 255.0F;
			float green = Color.green(color) / 255.0F;
			float blue = Color.blue(color) / 255.0F;
			float[] c = new float[]{red, green, blue, alpha};
			GLES20.glUniform4fv(this.shader.c, 1, c, 0);
			GLES20.glEnable(GLES20.GL_BLEND);
			GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexBuffer.limit() / 2);
		}

	}

	int vCount = 0;
	/**
	 * Written by the parse task and read once per frame; volatile so the drawing thread sees the
	 * newest buffer.
	 */
	volatile FloatBuffer mVertexBuffer;
	float[] vertices;
	private float[] mvp = new float[16];
	private IPoint[] points = null;
	private ArrayList<LatLng> sourceLatLngs = new ArrayList<>();
	private String data = null;

	public synchronized void setData(String data) {
		this.data = data;
		this.prepareData(data);
	}

	private void initVertexDataFromData(String data, boolean triangle) {
		this.data = data;
		this.initVertexDataFromData(triangle);
	}

	/**
	 * For "[39.9,116.3,40.0,116.4]", the split gives 4 values, '[' and ']' are stripped from the
	 * ends, and count is 2. With an odd number of values, the unpaired last one is skipped.
	 */
	private synchronized void initVertexDataFromData(boolean triangle) {
		if (!TextUtils.isEmpty(this.data)) {
			try {
				String[] values = this.data.split(",");
				int length = values.length;
				int count = length / 2;
				this.points = new IPoint[count];
				synchronized (this.sourceLatLngs) {
					this.sourceLatLngs.clear();

					for (int index = 0; index < length; index += 2) {
						if (index + 1 < length) {
							String lat = values[index];
							String lng = values[index + 1];
							if (index == 0) {
								lat = lat.replace("[", "");
							}

							if (index + 1 == length - 1) {
								lng = lng.replace("]", "");
							}

							double dlat = parseDouble(lat);
							double dlng = parseDouble(lng);
							LatLng latLng = new LatLng(dlat, dlng, true);
							this.sourceLatLngs.add(latLng);
							// smoothPixels collects every projected point for
							// vactuateCountryHolePoints and is cleared right after that call.
							Point p = VirtualEarthProjection.latLongToPixels(latLng.latitude, latLng.longitude, 20);
							this.smoothPixels.add(p);
							this.points[count - 1 - index / 2] = new IPoint(p.x - this.POINT_OFFSET_X, p.y - this.POINT_OFFSET_Y);
						}
					}

					this.enableGetSmooth = true;
				}

				this.smoothLatlngs = this.countryHolePointVactuate.vactuateCountryHolePoints(this.smoothPixels, this.sourceLatLngs);
				this.smoothPixels.clear();
				synchronized (this) {
					this.isDataTriangleReady = false;
				}

				if (triangle) {
					this.initVertexTriangle();
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}

			// Set even if parsing threw, so drawShape uses whichever mVertexBuffer it finds and
			// skips drawing when that is null.
			synchronized (this) {
				this.isDataReady = true;
			}
		}
	}

	/**
	 * Lenient decimal parser: skips non-digit characters and negates the result if the string starts with '-'.
	 */
	private static double parseDouble(String s) {
		// For "-12.34", 1 and 2 give 12, 3 adds 3/10, 4 adds 4/100, and the sign gives -12.34.
		// Skipped characters also advance fractionDigits, so "1.2x3" yields 1.203.
		int len = s.length();
		double result = 0.0;
		double radix = 10.0;
		int i = 0;
		int fractionDigits = 0;
		boolean integerPart = true;

		while (i < len) {
			char c = s.charAt(i++);
			if (c == '.') {
				fractionDigits = 0;
				integerPart = false;
				continue;
			}

			double divisor = radix;
			if (c >= '0' && c <= '9') {
				if (integerPart) {
					result = result * radix + (c - '0');
				} else {
					for (int k = 0; k < fractionDigits; ++k) {
						divisor *= radix;
					}
					result += (c - '0') / divisor;
				}
			}
			++fractionDigits;
		}

		if (len > 0 && s.charAt(0) == '-') {
			return -result;
		}

		return result;
	}

	/**
	 * 把关键点数据构建成三角面
	 */
	private void initVertexTriangle() {
		synchronized (this) {
			if (this.isDataTriangleReady) {
				return;
			}
		}

		synchronized (this.sourceLatLngs) {
			// Rebuilt under the list's lock in reverse order, so the first parsed pair becomes the
			// last point.
			int count = this.sourceLatLngs.size();
			int index = 0;
			this.points = new IPoint[this.sourceLatLngs.size()];

			for (LatLng point : this.sourceLatLngs) {
				Point p = VirtualEarthProjection.latLongToPixels(point.latitude, point.longitude, 20);
				this.points[count - 1 - index] = new IPoint(p.x - this.POINT_OFFSET_X, p.y - this.POINT_OFFSET_Y);
				++index;
			}
		}

		//获得三角面数据
		IPoint[] trianglePoints = cy.a(this.points);
		this.vertices = new float[trianglePoints.length * 2];

		for (int k = 0; k < trianglePoints.length; ++k) {
			this.vertices[k * 2] = trianglePoints[k].x;
			this.vertices[k * 2 + 1] = trianglePoints[k].y;
		}

		// Published only after vertices is filled, so drawShape sees either the previous buffer or
		// the complete new one.
		this.mVertexBuffer = eq.a(this.vertices);
		this.vCount = this.vertices.length / 2;
		synchronized (this) {
			this.isDataTriangleReady = true;
		}

	}

	/**
	 * Blocks later setMapHole calls and parses that have not started; a parse already running
	 * still finishes.
	 */
	public void destroy() {
		this.isDestroy = true;
	}

	public void setMapHole(String mapHole) {
		if (!this.isDestroy) {
			this.setData(mapHole);
		}
	}

	private ArrayList<LatLng> nullList = new ArrayList<>();

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<LatLng> getBoundLatlngs() {
		return this.enableGetSmooth ? this.smoothLatlngs : this.nullList;
	}

	private <T> T get(WeakReference<T> references) {
		return references == null ? null : references.get();
	}
}
