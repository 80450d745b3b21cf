/*
 * Shows one of five bundled HTML tab pages in a WebView under a rotating top banner, and exposes
 * JavaScript bridges for data, view control, location and several PhoneGap objects. onCreate
 * builds the layout for the current screen size, reads the "page" extra and loads that tab through
 * gotoTab, while ResourceTaker fetches banner 0. When that first fetch succeeds, firstBanner
 * starts topTimer, whose task posts changeBanner to the UI handler for each later banner.
 * Lifecycle callbacks toggle bnBannerOnDisplay so rotation is skipped while the activity is
 * hidden, and onDestroy stops the timer and location updates. Page links go through
 * handleNavigation, and JavaScript opens detail activities through ViewController.
 */
package com.evnevo.citibankccoffer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.evnevo.citibankccoffer.phonegap.AccelListener;
import com.evnevo.citibankccoffer.phonegap.CameraLauncher;
import com.evnevo.citibankccoffer.phonegap.CameraPreview;
import com.evnevo.citibankccoffer.phonegap.GeoBroker;
import com.evnevo.citibankccoffer.phonegap.PhoneGap;
import com.evnevo.citibankccoffer.phonegap._AbstractDroidGap;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("deprecation")
public class ActivityInner extends Activity implements _AbstractDroidGap {

	private static final String LOG_TAG = "InnerWebView";
	/**
	 * Tab pages for normal screens; index i is the page of tab i+1 (Button0{i+1}), so section 3
	 * loads index 2.
	 */
	protected static String[] TABURL = new String[5];
	/**
	 * The same five pages in large-screen variants, indexed in step with TABURL; gotoTab picks
	 * between the two arrays from isLargeScreen.
	 */
	protected static String[] TABURLL = new String[5];
	static {
		TABURL[0] = "file:///android_asset/www/innerHotPack.html";
		TABURL[1] = "file:///android_asset/www/innerPromotion.html";
		TABURL[2] = "file:///android_asset/www/innerCardBenefits.html";
		TABURL[3] = "file:///android_asset/www/innerOtherProducts.html";
		TABURL[4] = "file:///android_asset/www/innerContactUs.html";

		TABURLL[0] = "file:///android_asset/www/innerHotPackl.html";
		TABURLL[1] = "file:///android_asset/www/innerPromotionl.html";
		TABURLL[2] = "file:///android_asset/www/innerCardBenefitsl.html";
		TABURLL[3] = "file:///android_asset/www/innerOtherProductsl.html";
		TABURLL[4] = "file:///android_asset/www/innerContactUsl.html";
	}

	/**
	 * Set in onCreate; inner classes use it as the Context for intents, so it is null until
	 * onCreate runs.
	 */
	public ActivityInner _self = null;
	/**
	 * Banner source obtained in onCreate; changeBanner relies on it already being set.
	 */
	public ResourceTaker rat = null;
	/**
	 * Created during construction on the UI thread, so runnables posted here from banner
	 * callbacks, the timer thread or JavaScript run on the UI thread.
	 */
	final Handler _Handler = new Handler();
	// ////////////////// View Model ////////////////////
	private int intSection = 1;
	private WebView appView = null;

	private HorizontalScrollView tabView = null;
	private RelativeLayout innerPageHeader = null;

	private RelativeLayout footerCardBenefits = null;

	private Button[] btnMenu = new Button[5];
	private Button btnCBCalc = null;

	private ImageButton bannerView = null;

	/**
	 * Recomputed by testScreens right before each use, so it follows the current orientation.
	 */
	boolean isLargeScreen = false;

	// //////////////////VIEW CONTROL/////////////////////////////
	private void testScreens() {
		// Thresholds depend on orientation: landscape needs width over 601 px, portrait needs
		// height over 801 px. A 480x800 screen counts as large in landscape (800 > 601) but not in
		// portrait (800 is not > 801).
		DisplayMetrics dp = this.getResources().getDisplayMetrics();

		if (dp.widthPixels > dp.heightPixels) {
			if (dp.widthPixels > 601)
				isLargeScreen = true;
			else
				isLargeScreen = false;
		} else {
			if (dp.heightPixels > 801)
				isLargeScreen = true;
			else
				isLargeScreen = false;
		}
	}

	/**
	 * Order matters: buildLayout must run before the banner request and gotoTab, since firstBanner
	 * and gotoTab touch bannerView, btnMenu and appView.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(this.getClass().getName(), "onCreate calling");
		_self = this;
		rat = ResourceTaker.getInstance(this);

		Resources rs = this.getResources();

		buildLayout();

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Bundle.getInt returns 0 when "page" is absent but other extras exist; gotoTab then
			// selects no tab and loads no page.
			intSection = extras.getInt("page");
			Log.d(this.getClass().getName(), "Special Section Defined: "
					+ intSection);

		}

		// When getBanner returns true, a non-cancelable dialog is shown and either callback posts
		// _DismissLoading to close it. Only the success path reaches firstBanner, so a failed
		// first fetch never starts the rotation timer.
		if (rat.getBanner(intBannerIndex,
				new ResourceTaker.GetBannerCB(){

					@Override
					public void recivedBanner(ResourceTaker.BannerSet bs) {
						firstBanner(bs);
					}

					@Override
					public void onFail(Exception ex) {
						_Handler.post(_DismissLoading);
					}					
					
				}
				)) {
			topPd = new ProgressDialog(this);
			topPd.setTitle(rs.getString(R.string.loading_win_title));
			topPd.setMessage(rs.getString(R.string.loading_msg_downloadserver));
			topPd.setIndeterminate(true);
			topPd.setCancelable(false); //do not allow user dismiss
			topPd.show();
		} 
		
		Log.d(this.getClass().getName(), "Loading Section: " + intSection);

		// bnFirstRun true also scrolls the tab strip to the selected button and reloads the page.
		gotoTab(intSection, true);
	}

	/**
	 * onStart, onRestart and onResume set bnBannerOnDisplay; onPause and onStop clear it. The
	 * timer keeps firing throughout but skips rotation while the flag is false.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		bnBannerOnDisplay = true;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		bnBannerOnDisplay = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		bnBannerOnDisplay = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		bnBannerOnDisplay = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		bnBannerOnDisplay = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling the timer ends banner changes and removing updates stops the location
		// listener once the activity is gone.
		topTimer.cancel();
		lm.removeUpdates(locationListener);
	}

	/**
	 * Picks the layout by screen size, wires the banner, tab and calculator buttons, then
	 * configures the WebView and registers every JavaScript bridge before any page is loaded.
	 */
	protected void buildLayout() {
		testScreens();
		if (isLargeScreen)
			setContentView(R.layout.basiclayoutl);
		else
			setContentView(R.layout.basiclayout);

		// Starts empty; pages reach it as ViewData.
		dataset = new DataSet(new HashMap());
		bannerView = (ImageButton) findViewById(R.id.TopBanner);
		bannerView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only a banner whose URL has two or more characters reacts to taps; if no app
				// handles the URL, the failure is only logged.
				if (ActivityInner.this.currentBanner != null) {
					if (ActivityInner.this.currentBanner.strUrl != null
							&& ActivityInner.this.currentBanner.strUrl.length() >= 2) {
						Uri uri = Uri
								.parse(ActivityInner.this.currentBanner.strUrl);
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						try {
							ActivityInner.this.startActivity(it);
						} catch (ActivityNotFoundException e) {
							Log.d(LOG_TAG, "No activity to open " + uri);
						}
					}
				}
			}
		});

		tabView = (HorizontalScrollView) findViewById(R.id.Tabs);
		tabView.setVerticalScrollBarEnabled(false);
		tabView.setHorizontalScrollBarEnabled(false);

		innerPageHeader = (RelativeLayout) findViewById(R.id.InnerPageHeader);
		footerCardBenefits = (RelativeLayout) findViewById(R.id.FooterCardBenefits);

		btnMenu[0] = (Button) findViewById(R.id.Button01);
		btnMenu[1] = (Button) findViewById(R.id.Button02);
		btnMenu[2] = (Button) findViewById(R.id.Button03);
		btnMenu[3] = (Button) findViewById(R.id.Button04);
		btnMenu[4] = (Button) findViewById(R.id.Button05);
		btnCBCalc = (Button) findViewById(R.id.ButtonCBCalc);

		for (int i = 0; i < btnMenu.length; i++) {
			// Listeners carry 1-based section numbers to match gotoTab.
			btnMenu[i].setOnClickListener(new BtnMenuEvent(i + 1));
		}
		btnCBCalc.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent target = new Intent(ActivityInner.this._self,
						ActivityCardCalcWeb.class);

				// Re-tested at click time so the calculator page matches the current orientation.
				testScreens();
				if (isLargeScreen)
					target.putExtra("url",
							"file:///android_asset/www/innerCardBenefitsCalcl.html");
				else
					target.putExtra("url",
							"file:///android_asset/www/innerCardBenefitsCalc.html");

				startActivity(target);
			}
		});

		appView = (WebView) findViewById(R.id.InnerWebView);
		appView.setWebChromeClient(new GapClient(this));
		appView.setWebViewClient(new WebViewClient() {
			// Returning true means the WebView never follows links itself; handleNavigation
			// decides where each goes.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				handleNavigation(view, url);
				return true;
			}

			// Any load error is shown as an alert titled with the WebView error code.
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				AlertDialog.Builder alertBldr = new AlertDialog.Builder(
						ActivityInner.this._self);
				alertBldr.setMessage(description);
				alertBldr.setTitle("Error: " + errorCode);
				alertBldr.show();
			}
		});
		appView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		appView.getSettings().setJavaScriptEnabled(true);
		appView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		// Each name registered here becomes a JavaScript global such as window.ViewData in pages
		// this view loads.
		appView.addJavascriptInterface(dataset, "ViewData");
		appView.addJavascriptInterface(new ViewController(this),
				"ViewController");
		initGPS(appView);
		bindBrowser(appView);
	}

	/**
	 * Only file URLs whose path lies under /android_asset/ and contains no ".." stay in this
	 * WebView; anything else, such as an https link or a file path outside the assets, goes to an
	 * ACTION_VIEW intent, and a missing handler is only logged.
	 */
	private void handleNavigation(WebView view, String url) {
		if (url == null) {
			return;
		}
		Uri target = Uri.parse(url);
		String path = target.getPath();
		if ("file".equals(target.getScheme()) && path != null
				&& path.startsWith("/android_asset/") && !path.contains("..")) {
			view.loadUrl(url);
			return;
		}
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, target));
		} catch (ActivityNotFoundException e) {
			Log.d(LOG_TAG, "No activity to open " + url);
		}
	}

	private void initGPS(WebView appView) {
		// Network-provider updates with 0 ms and 0 m minimums deliver every fix; the same listener
		// is exposed as MTelGPS and is removed in onDestroy.
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locationListener = new MyLocationListener();

		lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0,
				locationListener);

		appView.addJavascriptInterface(locationListener, "MTelGPS");

	}

	private void bindBrowser(WebView appView) {
		// launcher is kept in a field because onActivityResult reports camera results back through
		// it.
		this.gap = new PhoneGap(this, appView);
		this.geo = new GeoBroker(appView, this);
		this.accel = new AccelListener(this, appView);
		this.launcher = new CameraLauncher(appView, this);

		appView.addJavascriptInterface(gap, "DroidGap");
		appView.addJavascriptInterface(geo, "Geo");
		appView.addJavascriptInterface(accel, "Accel");
		appView.addJavascriptInterface(launcher, "GapCam");

	}

	/**
	 * Section is 1-based: gotoTab(3, false) gives btnMenu[2] the selected background and red text,
	 * turns the others blue, loads TABURL[2] or TABURLL[2] and shows the card-benefits footer,
	 * which only section 3 shows. A value outside 1..5 resets every button, loads nothing and
	 * hides the footer.
	 */
	private void gotoTab(int intSection, boolean bnFirstRun) {
		Resources rs = this.getResources();
		for (int i = 0; i < btnMenu.length; i++) {
			if (intSection == (i + 1)) {
				if (bnFirstRun) {
					// First time load SET offset
					tabView.scrollTo(btnMenu[i].getLeft(), btnMenu[i].getTop());
				}

				btnMenu[i]
						.setBackgroundResource(R.drawable.dashboard_selected_button);
				btnMenu[i].setTextColor(rs.getColor(R.color.red));
				testScreens();
				if (isLargeScreen) {
					appView.loadUrl(TABURLL[i]);

				} else {
					appView.loadUrl(TABURL[i]);
				}
				appView.invalidate();
			} else {
				btnMenu[i].setBackgroundResource(R.drawable.dashboard_button);
				btnMenu[i].setTextColor(rs.getColor(R.color.blue));
			}
			btnMenu[i].invalidate();
		}

		if (intSection == 3) {
			footerCardBenefits.setVisibility(RelativeLayout.VISIBLE);
		} else {
			footerCardBenefits.setVisibility(RelativeLayout.GONE);
		}
		if (bnFirstRun) {
			tabView.invalidate();
			appView.reload();
		}
		this.intSection = intSection;

	}

	/**
	 * Fixed to one section at construction; clicks switch tabs without the first-run scroll or
	 * reload.
	 */
	final class BtnMenuEvent implements View.OnClickListener {

		int intSection = 1;

		BtnMenuEvent(int intSection) {
			this.intSection = intSection;
		}

		@SuppressWarnings("synthetic-access")
		@Override
		public void onClick(View v) {

			gotoTab(intSection, false);
		}

	}

	// ////////////////// Banner Handling ///////////////////////
	protected ResourceTaker.BannerSet currentBanner = null;
	/**
	 * Posted to _Handler so it runs on the UI thread; does nothing until a banner has arrived.
	 */
	final Runnable _UpdateBanner = new Runnable() {
		@Override
		public void run() {
			if (ActivityInner.this.currentBanner != null) {
				bannerView
						.setBackgroundDrawable(ActivityInner.this.currentBanner.drawImage);
			}
		}
	};
	// Posted by the fetch callbacks, so it runs after the dialog is shown.
	final Runnable _DismissLoading = new Runnable() {
		@Override
		public void run() {
			if (topPd != null) {
				topPd.dismiss();
				topPd = null;
			}
		}
	};

	/**
	 * Banner sequence position: 0 is fetched in onCreate and changeBanner increments before each
	 * fetch, so the first timed change asks for 1.
	 */
	private int intBannerIndex = 0;
	/**
	 * Delay and period of the rotation timer in ms; the first banner's value replaces this 10000
	 * default and later banners leave it unchanged.
	 */
	private int intTimeWaitToNext = 10000;

	protected ProgressDialog topPd = null;
	/**
	 * Read by the timer task to pause rotation while the activity is not visible.
	 */
	protected boolean bnBannerOnDisplay = true;

	/**
	 * Stores the banner, posts the image update and dialog dismissal, then schedules topTimeTask
	 * with its first run after the wait and the same period after that; a wait of 5000 gives
	 * changes at 5 s, 10 s, 15 s and so on.
	 */
	protected void firstBanner(ResourceTaker.BannerSet bs) {
		currentBanner = bs;
		intTimeWaitToNext = bs.intTimeWaitToNext;
		_Handler.post(_UpdateBanner);
		_Handler.post(_DismissLoading);
		// Load Timer Here
		topTimer.schedule(topTimeTask, intTimeWaitToNext, intTimeWaitToNext);

	}

	/**
	 * Runs on the UI thread, posted by the timer task. As in onCreate, a true return from
	 * getBanner raises the blocking dialog until a callback dismisses it; a failed fetch keeps the
	 * old banner while the index stays advanced.
	 */
	protected void changeBanner() {

		intBannerIndex++;

		// Async get next banner
		if (rat.getBanner(intBannerIndex, new ResourceTaker.GetBannerCB() {

			@Override
			public void recivedBanner(ResourceTaker.BannerSet bs) {
				currentBanner = bs;
				_Handler.post(_UpdateBanner);
				// remove process dialog
				_Handler.post(_DismissLoading);
			}

			@Override
			public void onFail(Exception ex) {
				_Handler.post(_DismissLoading);
			}

		})) {
			Resources rs = this.getResources();
			topPd = new ProgressDialog(this);
			topPd.setTitle(rs.getString(R.string.loading_win_title));
			topPd.setMessage(rs.getString(R.string.loading_msg_downloadserver));
			topPd.setIndeterminate(true);
			topPd.setCancelable(false); //do not allow user dismiss
			topPd.show();
		}

	}

	/**
	 * Cancelled in onDestroy; its thread only posts work to _Handler.
	 */
	protected Timer topTimer = new Timer();
	protected TimerTask topTimeTask = new TimerTask() {

		@Override
		public void run() {
			//FOR SUSPEND TIMER
			if (bnBannerOnDisplay) {
				// changeBanner may build and show the loading dialog, so it runs on the UI thread.
				_Handler.post(new Runnable() {
					@Override
					public void run() {
						_self.changeBanner();
					}
				});
			}
		}

	};

	// ////////////////// JS IO ///////////////////////
	private DataSet dataset;

	/**
	 * Keeps the latest fix for JavaScript to poll through getLat and getLon; both read 0 until the
	 * first update, and a null location leaves them unchanged.
	 */
	private class MyLocationListener implements LocationListener {

		double fltLat = 0;

		double fltLon = 0;

		@Override
		public void onLocationChanged(Location loc) {
			if (loc != null) {
				fltLat = loc.getLatitude();
				fltLon = loc.getLongitude();
			}
		}

		@Override
		public void onProviderDisabled(String provider) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

		public double getLat() {
			return fltLat;
		}

		public double getLon() {
			return fltLon;
		}

	}

	private AccelListener accel;
	private PhoneGap gap;
	private GeoBroker geo;
	private CameraLauncher launcher;
	private LocationManager lm;
	private LocationListener locationListener;
	private String uri;

	/**
	 * Exposed to JavaScript as ViewController; visibility calls forward to the activity, and
	 * detail calls start map or offer activities with the page's strings as extras.
	 */
	private class ViewController extends _AbstractViewController {

		ActivityInner ctx = null;
		private ViewController(ActivityInner ctx) {
			super(ctx);
			this.ctx = ctx;
		}


		public void setTabVisible(boolean bnShow) {
			ctx.setTabVisible(bnShow);
		}

		public void setInnerPageHeaderVisible(boolean bnShow) {
			ctx.setInnerPageHeaderVisible(bnShow);
		}

		public void showHotPickDetail(String strOfferData,
				String strAllOfferData) {
			showOfferDetailByType("showhotpickdetail", strOfferData,
					strAllOfferData);

		}

		public void showOffersDetail(String strOfferData,
				String strAllOfferData) {
			showOfferDetailByType("showoffersdetails", strOfferData,
					strAllOfferData);
		}

		public void showNearByDetail(String strOfferData,
				String strAllOfferData) {
			showOfferDetailByType("shownearbydetails", strOfferData,
					strAllOfferData);
		}

		/**
		 * Posted to _Handler because JavaScript-interface calls arrive on a WebView background
		 * thread, not the UI thread.
		 */
		public void invalidate() {
			_Handler.post(_RefreshWebView);
		}

		/**
		 * The prefix of strType chooses the detail page in its small or large variant; a type
		 * matching none of the three starts the activity with no url extra.
		 */
		public void showOfferDetailByType(String strType, String strOfferData,
				String strAllOfferData) {
			Intent target = new Intent(ActivityInner.this._self, ActivityOfferDetailMap.class);

			target.putExtra("offerdata", strOfferData);

			target.putExtra("allofferdata", strAllOfferData);

			ActivityInner.this.testScreens();
			if (ActivityInner.this.isLargeScreen) {
				if (strType.startsWith("showhotpickdetail")) {
					target.putExtra("url",
							"file:///android_asset/www/innerHotPackDetailMapl.html");
				}
				if (strType.startsWith("showoffersdetails")) {
					target.putExtra("url",
							"file:///android_asset/www/innerOfferDetailMapl.html");
				}
				if (strType.startsWith("shownearbydetails")) {
					target.putExtra("url",
							"file:///android_asset/www/innerNearByDetailMapl.html");
				}
			} else {
				if (strType.startsWith("showhotpickdetail")) {
					target.putExtra("url",
							"file:///android_asset/www/innerHotPackDetailMap.html");
				}
				if (strType.startsWith("showoffersdetails")) {
					target.putExtra("url",
							"file:///android_asset/www/innerOfferDetailMap.html");
				}
				if (strType.startsWith("shownearbydetails")) {
					target.putExtra("url",
							"file:///android_asset/www/innerNearByDetailMap.html");
				}
			}

			ActivityInner.this.startActivity(target);
		}

		/**
		 * Same pattern with a single offer string and the card-offer page.
		 */
		public void showCardOfferDetail(String strOfferData) {
			Intent target = new Intent(ActivityInner.this._self, ActivityCardOfferWeb.class);

			target.putExtra("offerdata", strOfferData);

			ActivityInner.this.testScreens();
			if (ActivityInner.this.isLargeScreen)
				target.putExtra("url",
						"file:///android_asset/www/innerCardOfferDetaill.html");
			else
				target.putExtra("url",
						"file:///android_asset/www/innerCardOfferDetail.html");

			ActivityInner.this.startActivity(target);
		}
	};

	/**
	 * The null check covers calls made before buildLayout assigns the view.
	 */
	final Runnable _RefreshWebView = new Runnable() {

		@Override
		public void run() {
			if (appView != null) {
				appView.invalidate();
			}

		}
	};

	/**
	 * GONE, unlike INVISIBLE, makes the hidden strip take no layout space.
	 */
	public void setTabVisible(boolean bnShow) {
		if (bnShow)
			tabView.setVisibility(View.VISIBLE);
		else
			tabView.setVisibility(View.GONE);
	}

	public void setInnerPageHeaderVisible(boolean bnShow) {
		if (bnShow)
			innerPageHeader.setVisibility(View.VISIBLE);
		else
			innerPageHeader.setVisibility(View.GONE);
	}

	/**
	 * Only forwards the map to _AbstractDataSet; buildLayout passes a new empty HashMap.
	 */
	private class DataSet extends _AbstractDataSet {

		private DataSet(Map dataSet) {
			super(dataSet);
		}
	}

	/**
	 * Handles JavaScript alerts from the page by logging the message and
	 * confirming the alert without showing a dialog.
	 */
	final class GapClient extends WebChromeClient {

		Context mCtx;

		GapClient(Context ctx) {
			mCtx = ctx;
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				android.webkit.JsResult result) {
			Log.d(LOG_TAG, "Data from webview" + message);
			result.confirm();
			return true;
		};
	}

	/**
	 * Opens CameraPreview with the requested quality under request code 0; the result comes back
	 * in onActivityResult.
	 */
	@Override
	public void startCamera(int quality) {
		Intent i = new Intent(this, CameraPreview.class);
		i.setAction(Intent.ACTION_PICK);
		i.putExtra("quality", quality);
		startActivityForResult(i, 0);
	}

	/**
	 * Every result, whatever its request code, goes to the camera launcher: RESULT_OK passes the
	 * "picture" extra to processPicture, and anything else, a cancel included, reports failure.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode == Activity.RESULT_OK) {
			String data = intent.getStringExtra("picture");
			launcher.processPicture(data);
		} else {
			launcher.failPicture("Did not complete!");
		}
	}

	/**
	 * Same routing as the anonymous client in buildLayout: every URL goes through handleNavigation
	 * and the WebView never loads it directly.
	 */
	private class HelloWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			handleNavigation(view, url);
			return true;
		}
	}

}
