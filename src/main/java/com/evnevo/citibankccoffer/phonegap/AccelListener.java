/*
 * Answers one accelerometer reading per page request: getAcceleration registers this listener, and
 * the first onSensorChanged unregisters it and posts gotAcceleration(x, y, z) through
 * PhoneGap.answer.
 */
package com.evnevo.citibankccoffer.phonegap;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.webkit.WebView;

/**
 * JavaScript bridge "Accel": Accel.getAcceleration() answers the page with
 * gotAcceleration(x, y, z) from the accelerometer's next reading.
 */
public class AccelListener implements SensorEventListener {
	private WebView mAppView;
	private SensorManager mSensorManager;

	public AccelListener(Context ctx, WebView appView) {
		mAppView = appView;
		mSensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
	}

	public void getAcceleration() {
		Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (accelerometer != null) {
			// On a device without an accelerometer nothing is registered, so the page never gets
			// an answer.
			mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
		}
	}

	public void onSensorChanged(SensorEvent event) {
		// Unregistering before answering stops further readings, so each request yields a single
		// callback.
		mSensorManager.unregisterListener(this);
		PhoneGap.answer(mAppView, "gotAcceleration(" + event.values[0] + ", " + event.values[1] + ", "
				+ event.values[2] + ")");
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
