package com.evnevo.citibankccoffer.phonegap;

import android.webkit.WebView;

/**
 * JavaScript bridge "GapCam": GapCam.takePicture(quality) opens the camera; the picture, a
 * Base64 JPEG, reaches the page as gotPicture('...'), a failure as failPicture('...').
 */
public class CameraLauncher {
	private WebView mAppView;
	private _AbstractDroidGap mGap;

	public CameraLauncher(WebView view, _AbstractDroidGap gap) {
		mAppView = view;
		mGap = gap;
	}

	public void takePicture(int quality) {
		mGap.startCamera(quality);
	}

	public void processPicture(String strData) {
		PhoneGap.answer(mAppView, "gotPicture('" + strData + "')");
	}

	public void failPicture(String strMessage) {
		PhoneGap.answer(mAppView, "failPicture('" + strMessage + "')");
	}
}
