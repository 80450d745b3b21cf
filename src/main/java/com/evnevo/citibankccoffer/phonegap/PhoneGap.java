package com.evnevo.citibankccoffer.phonegap;

import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

/**
 * JavaScript bridge "DroidGap": DroidGap.getDeviceInfo() answers the page with
 * gotDeviceInfo('model', 'Android version').
 */
public class PhoneGap {
	private WebView mAppView;

	public PhoneGap(Context ctx, WebView appView) {
		mAppView = appView;
	}

	public void getDeviceInfo() {
		answer(mAppView, "gotDeviceInfo('" + Build.MODEL + "', '" + Build.VERSION.RELEASE + "')");
	}

	/** Calls strJavascript in the page, on the WebView's own thread. */
	static void answer(final WebView appView, final String strJavascript) {
		appView.post(new Runnable() {
			public void run() {
				appView.loadUrl("javascript:" + strJavascript);
			}
		});
	}
}
