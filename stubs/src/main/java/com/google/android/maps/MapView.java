// Stand-in for the Google Maps add-on (not served by any registry): no tiles, only a plain
// background with the overlays drawn over it in Web Mercator pixels around the centre; a tap
// goes to the overlays, topmost first. The built-in zoom controls are "+" and "-" at the bottom left.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends View, while the add-on's MapView is a ViewGroup, so child views cannot be added to this
 * one.
 */
public class MapView extends View {
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;
	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private boolean zoomControls = false;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.rgb(230, 228, 220));
		setClickable(true);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public void setBuiltInZoomControls(boolean on) {
		zoomControls = on;
		invalidate();
	}

	private double worldSize() {
		return 256.0 * (1 << zoom);
	}

	private static double mercatorX(double lonE6) {
		return (lonE6 / 1E6 + 180) / 360;
	}

	private static double mercatorY(double latE6) {
		double lat = Math.toRadians(latE6 / 1E6);
		return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2;
	}

	public Projection getProjection() {
		final double size = worldSize();
		final double cx = mercatorX(center.getLongitudeE6()) * size;
		final double cy = mercatorY(center.getLatitudeE6()) * size;
		return new Projection() {
			public Point toPixels(GeoPoint in, Point out) {
				if (out == null) {
					out = new Point();
				}
				out.x = (int) Math.round(mercatorX(in.getLongitudeE6()) * size - cx + getWidth() / 2.0);
				out.y = (int) Math.round(mercatorY(in.getLatitudeE6()) * size - cy + getHeight() / 2.0);
				return out;
			}

			public GeoPoint fromPixels(int x, int y) {
				double mx = (x - getWidth() / 2.0 + cx) / size;
				double my = (y - getHeight() / 2.0 + cy) / size;
				double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my))));
				return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round((mx * 360 - 180) * 1E6));
			}
		};
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this, false);
		}
		if (zoomControls) {
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setTextSize(40);
			canvas.drawText("+", 10, getHeight() - 10, paint);
			canvas.drawText("-", 50, getHeight() - 10, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only ACTION_UP is acted on, so dragging never pans this map; the add-on's MapView
		// scrolls with the finger.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (zoomControls && event.getX() < 80 && event.getY() > getHeight() - 50) {
				controller.setZoom(zoom + (event.getX() < 40 ? 1 : -1));
				return true;
			}
			GeoPoint p = getProjection().fromPixels((int) event.getX(), (int) event.getY());
			for (int i = overlays.size() - 1; i >= 0; i--) {
				if (overlays.get(i).onTap(p, this)) {
					invalidate();
					return true;
				}
			}
		}
		return super.onTouchEvent(event);
	}
}
