/*
 * Shows one offer-detail page from the app's bundled HTML assets in a WebView and lets that page's
 * JavaScript talk back to the activity. onCreate reads the launch extras, buildLayout wires the
 * buttons, the WebView clients and the JavaScript bridges, and only then is the URL loaded. Pages
 * call ViewController to chain further detail screens (each a new instance of this activity), to
 * request a redraw, or to arm a one-shot JavaScript handler for the back button, which the back
 * click listener consumes. Camera requests go out through startCamera and come back through
 * onActivityResult to the CameraLauncher.
 */
package com.evnevo.citibankccoffer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.evnevo.citibankccoffer.phonegap.AccelListener;
import com.evnevo.citibankccoffer.phonegap.CameraLauncher;
import com.evnevo.citibankccoffer.phonegap.CameraPreview;
import com.evnevo.citibankccoffer.phonegap.GeoBroker;
import com.evnevo.citibankccoffer.phonegap.PhoneGap;
import com.evnevo.citibankccoffer.phonegap._AbstractDroidGap;

import java.util.HashMap;
import java.util.Map;

/**
 * This activity launches a WebView that display HTML and Javascript
 *
 */
public class ActivityOfferDetailWeb extends Activity implements _AbstractDroidGap {
	/*! LOG TAG for debugging */
	private static final String LOG_TAG = "DetailWebView";
	/*! instance of the web view */
	private WebView appView;
	/*! the data set instance exposed to the web view */
	private DataSet dataset; // Storing the JavaScript setup data
	/*! phone gap instance for this activity */
	private PhoneGap gap;
	/*! GEO location broker*/
	private GeoBroker geo;
	/*! accelerometer listener */
	private AccelListener accel;
	/*! Camera launcher used to pick photos*/
	private CameraLauncher launcher;
	/*! Reference to self so we can call finish */
	public Activity _self = null;
	/**
	 * Built during field initialisation, so it is tied to the thread that constructs the activity
	 * (the main thread); JavaScript bridge calls post work here to reach that thread.
	 */
	final Handler _Handler = new Handler();
	private boolean isCustomWallpaper = false;
	private int intWallpaperResource = -1;
	/**
	 * Posted from ViewController.invalidate so the redraw runs on the main thread rather than on
	 * the thread that made the JavaScript call.
	 */
	final Runnable _RefreshWebView = new Runnable() {
		public void run() {
			// on view thread
			if(appView != null) {
				Log.i(LOG_TAG, "thread web view invildate");
				appView.invalidate();
			}
		}
	};
	/**
	 * Kept only when the activity starts with no extras at all; if extras exist but lack "url",
	 * Bundle.getString returns null and that null replaces this value.
	 */
	private String strUrl = "about:blank";
	private String strCardId = "";
	private String strOfferId = "";
	private String strOfferData = "";
	private ImageButton btnBack;
	private ImageButton btnHome;
	/*! only set true if large screen */
	boolean isLargeScreen = false;
	/**
	 * Together with strBackJavascript, holds a one-shot back action: set by setBackOverride,
	 * cleared by clearBackOverride or by the first back press that uses it.
	 */
	private boolean bnBackOverride = false;
	private String strBackJavascript = "";
	// test if in large screen mode
	private void testScreens() {
		DisplayMetrics dp = getResources().getDisplayMetrics();
		if(dp.widthPixels > dp.heightPixels) { // width is wider than height
			if(dp.widthPixels > 601) {
				isLargeScreen = true;
			} else {
				isLargeScreen = false;
			}
		} else { // height is wider than width
			if(dp.heightPixels > 801) {
				isLargeScreen = true;
			} else {
				isLargeScreen = false;
			}
		}
	}
    /**
     * Called when activity is first created
     */
    @Override
    public void onCreate(Bundle savedInstanceState) { 
    	super.onCreate(savedInstanceState);
    	Log.d(this.getClass().getName(), "onCreate calling");
    	_self = this;

		// getBoolean and getInt fall back to false and 0 for missing keys, so a launch without
		// "haswallpaper" leaves the default background.
		Bundle extras = getIntent().getExtras(); 
		if (extras != null) {
			strUrl = extras.getString("url");
			strCardId = extras.getString("cardid");
			strOfferId = extras.getString("offerid");
			strOfferData = extras.getString("offerdata");
			isCustomWallpaper = extras.getBoolean("haswallpaper");
			intWallpaperResource = extras.getInt("wallpaperresource");
		}
    	// Must come after the extras are read, because it checks isCustomWallpaper, and before the
    	// puts and loadUrl, because it creates dataset and appView.
    	buildLayout();
    	dataset.put("url", strUrl);
    	dataset.put("cardid", strCardId);
    	dataset.put("offerid", strOfferId);
    	dataset.put("offerdata", strOfferData);
    	Log.d(this.getClass().getName(), "Loading Page: " + strUrl + " offerdata: " + strOfferData);
        appView.loadUrl(strUrl);
    }
    /**
     * Build layout of the view window
     */
    protected void buildLayout() {
        this.setContentView(R.layout.offerdetailfullweb);
        this.dataset = new DataSet(new HashMap<String, String>());
    	btnBack = (ImageButton) findViewById(R.id.ButtonDetailWebBack);
    	// With an override armed, a press runs the stored script in the page and disarms it, so
    	// the next press closes the activity. For example, after setBackOverride("closePopup()"),
    	// the first press loads "javascript:closePopup()" and the second calls finish.
    	btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(bnBackOverride) {
					String strJavascript = strBackJavascript;
					bnBackOverride = false;
					strBackJavascript = "";
					Log.d(this.getClass().getName(), "Call to webview: javascript:" + strJavascript);
					appView.loadUrl("javascript:" + strJavascript);
				} else {
					_self.finish();
				}
			}
        });
    	
    	btnHome = (ImageButton) findViewById(R.id.ButtonDetailWebMain);
    	// Opens MainMenu on top of the current stack without finishing this activity.
    	btnHome.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// return to the main menu
				Intent target = new Intent(_self, MainMenu.class);
				startActivity(target);
			}
        });

        this.appView = (WebView) findViewById(R.id.DetailFullWebView);
    	this.appView.setWebChromeClient(new GapClient(ActivityOfferDetailWeb.this));
    	this.appView.setWebViewClient(new WebViewClient() {
    		@Override
    		public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		   if(url != null && url.startsWith("file:///android_asset/")) {
    			   view.loadUrl(url);
    			   return true;
    		   }
    		   // pages outside the bundled assets open in the browser
    		   try {
    			   Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    			   startActivity(it);
    		   } catch (ActivityNotFoundException e) {
    			   Log.w(LOG_TAG, "No activity to open: " + url);
    		   }
    		   // Returning true in every branch means the WebView never loads a non-asset URL by
    		   // itself.
    		   return true;
    		}
        });
    	this.appView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    	// Clearing the colour first lets the drawable show through behind the page content.
    	if(isCustomWallpaper) {
    		this.appView.setBackgroundColor(Color.TRANSPARENT);
    		this.appView.setBackgroundResource(this.intWallpaperResource);
    	}
        WebSettings settings = this.appView.getSettings();
    	settings.setJavaScriptEnabled(true);
    	settings.setJavaScriptCanOpenWindowsAutomatically(true);
    	// The page reads the url, cardid, offerid and offerdata values put into the map in
    	// onCreate through the "ViewData" object.
    	this.appView.addJavascriptInterface(this.dataset, "ViewData");
    	this.appView.addJavascriptInterface(new ViewController(this), "ViewController");
        this.bindBrowser(this.appView);

    }

    /**
     * Data exposed to the web view's JavaScript.
     */
    private class DataSet extends _AbstractDataSet {
    	DataSet(Map dataSet) {
    		super(dataSet);
    	}
    }

    /**
     * Controller exposed to JavaScript for manipulating this activity.
     */
    private class ViewController extends _AbstractViewController {
    	/**
    	 * Only this subclass's methods are shown here; the three setWallpaper overrides have empty
    	 * bodies, so calls made through this controller leave this screen's background unchanged.
    	 */
    	ActivityOfferDetailWeb ctx = null;
    	private ViewController(ActivityOfferDetailWeb ctx) {
    		super(ctx);
    		this.ctx = ctx;
    	}
		public void setWallpaperBlank() {
			// Don't allow this
		}

		public void setWallpaperDetail() {
			// Don't allow this
		}

		public void setWallpaperDetail2() {
			// Don't allow this
		}

		/**
		 * Re-measures the screen on every call; the redraw is posted only on small screens, so on
		 * a large screen the call just logs.
		 */
		public void invalidate() {
			Log.i(LOG_TAG, "web view invildate");
			testScreens();
			if(isLargeScreen == false) {
				Log.i(LOG_TAG, "not large screen size");
				_Handler.post(_RefreshWebView);				
			}
		}

		public void clearBackOverride() {
			bnBackOverride = false;
			strBackJavascript = "";
		}

		/**
		 * Replaces any script already armed; only the latest one runs on the next back press.
		 */
		public void setBackOverride(String strJavascript) {
			bnBackOverride = true;
			strBackJavascript = strJavascript;
		}

		public void showHotPickDetail2(String strOfferData) {
			callOfferDetail2ByType("showhotpickdetails2", strOfferData);
		}

		public void showOffersDetail2(String strOfferData) {
			callOfferDetail2ByType("showoffersdetails2", strOfferData);
		}

		public void showNearByDetail2(String strOfferData) {
			callOfferDetail2ByType("shownearbydetails2", strOfferData);
		}
		
		/**
		 * Chooses the asset page by strType prefix and screen size, with the large-screen pages
		 * ending in "l" (for example, showOffersDetail2 on a 1280x800 screen gets
		 * innerOfferDetail2l.html). A type that matches no prefix adds no "url" extra, so the new
		 * instance gets a null URL. Only "offerdata" is forwarded, not cardid or offerid.
		 */
		public void callOfferDetail2ByType(String strType, String strOfferData) {
			Intent target = new Intent(_self, ActivityOfferDetailWeb.class);
			target.putExtra("offerdata", strOfferData);
			testScreens();
			if(isLargeScreen) {
				if(strType.startsWith("showhotpickdetails2")) {
					target.putExtra("url", "file:///android_asset/www/innerHotPackDetail2l.html");
					target.putExtra("haswallpaper", true);
					target.putExtra("wallpaperresource", R.drawable.wm);
				}
				if(strType.startsWith("showoffersdetails2")) {
					target.putExtra("url", "file:///android_asset/www/innerOfferDetail2l.html");
					target.putExtra("haswallpaper", true);
					target.putExtra("wallpaperresource", R.drawable.wm);
				}
				if(strType.startsWith("shownearbydetails2")) {
					target.putExtra("url", "file:///android_asset/www/innerNearByDetail2l.html");
					target.putExtra("haswallpaper", true);
					target.putExtra("wallpaperresource", R.drawable.wm);
				}
			} else {
				if(strType.startsWith("showhotpickdetails2")) {
					target.putExtra("url", "file:///android_asset/www/innerHotPackDetail2.html");
					target.putExtra("haswallpaper", true);
					target.putExtra("wallpaperresource", R.drawable.wm);
				}
				if(strType.startsWith("showoffersdetails2")) {
					target.putExtra("url", "file:///android_asset/www/innerOfferDetail2.html");
					target.putExtra("haswallpaper", true);
					target.putExtra("wallpaperresource", R.drawable.wm);
				}
				if(strType.startsWith("shownearbydetails2")) {
					target.putExtra("url", "file:///android_asset/www/innerNearByDetail2.html");
					target.putExtra("haswallpaper", true);
					target.putExtra("wallpaperresource", R.drawable.wm);
				}
			}
			// Starts a new instance of this same activity on top of the current one.
			startActivity(target);
		}
    	
    }
    /**
     * Construct the default gap for the browser.
     *
     * @param appView
     */
    private void bindBrowser(WebView appView) {
    	// Called last in buildLayout, after JavaScript is enabled. It exposes the four PhoneGap
    	// helpers to the page as DroidGap, Geo, Accel and GapCam.
    	this.gap = new PhoneGap(this, appView);
    	this.geo = new GeoBroker(appView, this);
    	this.accel = new AccelListener(this, appView);
    	this.launcher = new CameraLauncher(appView, this);
    	appView.addJavascriptInterface(this.gap, "DroidGap");
    	appView.addJavascriptInterface(this.geo, "Geo");
    	appView.addJavascriptInterface(this.accel, "Accel");
    	appView.addJavascriptInterface(this.launcher, "GapCam");
    }

    /**
     * Change out the wallpaper to blank.
     */
    public void setWallpaperBlank() {
    	// Sets a plain colour but does not clear a background resource set earlier.
    	this.appView.setBackgroundColor(getResources().getColor(R.color.inner_background));
    }

    /**
     * Change out the wallpaper to the detail background.
     */
    public void setWallpaperDetail() {
    	this.appView.setBackgroundColor(Color.TRANSPARENT);
    	this.appView.setBackgroundResource(R.drawable.promotion_detail_bg);
    }
	public void setWallpaperDetail2() {
		this.appView.setBackgroundColor(Color.TRANSPARENT);
		this.appView.setBackgroundResource(R.drawable.wm);
	}
    /**
     * Calling intent to capture an image.
     *
     * @param quality
     */
    public void startCamera(int quality) {
    	// Uses request code 0; onActivityResult does not check the code, so any result returned to
    	// this activity goes to the CameraLauncher.
    	Intent intent = new Intent(this, CameraPreview.class);  
        intent.setAction(Intent.ACTION_PICK);
        intent.putExtra("quality", quality);
        this.startActivityForResult(intent, 0);
    }

    /**
     * Call back for when the camera preview returns.
     *
     * @param requestCode
     * @param resultCode
     * @param intent
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
       super.onActivityResult(requestCode, resultCode, intent);
	   // The intent is only read on RESULT_OK. Cancellation or any other result reports failure to
	   // the launcher.
	   if (resultCode == Activity.RESULT_OK) {
		   String picture = intent.getStringExtra("picture");
		   this.launcher.processPicture(picture);
	   }
	   else {
		   this.launcher.failPicture("Did not complete!");
	   }
   }

    /*-----------------------------------------------------------------*/
	final class GapClient extends WebChromeClient {
		Context mCtx;
		GapClient(Context ctx) {
			mCtx = ctx;
		}
		/**
		 * Provides a hook for calling "alert" from javascript. Useful for
		 * debugging your javascript.
		 */
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			// Returning true after confirm tells the WebView the alert is handled, so no dialog
			// appears; the message is only logged.
			Log.d(LOG_TAG, "Data from webview" + message);
            result.confirm();
            return true;
		}				
	}	
}
