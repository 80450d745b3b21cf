/*
 * Lends the camera for one picture: surfaceCreated opens and configures it, a tap on "go" captures
 * a JPEG, and surfaceDestroyed releases it. mCamera is the shared state, non-null only between
 * those two surface callbacks, which is why takePicture checks it first.
 */
package com.evnevo.citibankccoffer.phonegap;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import com.evnevo.citibankccoffer.R;

import java.io.IOException;

/**
 * Shows the camera on the surface; "go" takes a JPEG at the "quality" extra and returns it
 * Base64-encoded in the extra "picture" with RESULT_OK. Leaving without one is RESULT_CANCELED.
 */
@SuppressWarnings("deprecation")
public class CameraPreview extends Activity implements SurfaceHolder.Callback {
	private Camera mCamera = null;
	/**
	 * JPEG quality used when the starting intent carries no "quality" extra.
	 */
	private int intQuality = 80;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview);
		// Set before anything else, so any exit before a picture, such as back, reports
		// RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		intQuality = getIntent().getIntExtra("quality", intQuality);
		((SurfaceView) findViewById(R.id.surface)).getHolder().addCallback(this);
		((Button) findViewById(R.id.go)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				takePicture();
			}
		});
	}

	private void takePicture() {
		// Taps before the surface exists or after it is destroyed are ignored.
		if (mCamera == null) {
			return;
		}
		mCamera.takePicture(null, null, new Camera.PictureCallback() {
			public void onPictureTaken(byte[] data, Camera camera) {
				// NO_WRAP keeps the Base64 text on one line, so it can sit inside the
				// single-quoted gotPicture('...') call.
				setResult(RESULT_OK, new Intent().putExtra("picture", Base64.encodeToString(data, Base64.NO_WRAP)));
				finish();
			}
		});
	}

	public void surfaceCreated(SurfaceHolder holder) {
		mCamera = Camera.open();
		Camera.Parameters params = mCamera.getParameters();
		params.setJpegQuality(intQuality);
		mCamera.setParameters(params);
		try {
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			// A failed preview display is only logged, and the preview is still started.
			Log.d(getClass().getName(), "preview display fail", e);
		}
		mCamera.startPreview();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		mCamera.stopPreview();
		mCamera.release();
		// Clearing the field turns later taps into no-ops instead of calls on a released camera.
		mCamera = null;
	}
}
