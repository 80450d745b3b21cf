/*
 * Drives ActivityInner under Robolectric: section loading and tab colours, which URLs stay inside
 * the WebView, each JavaScript bridge it exposes, and CameraPreview's result. Bridge calls go
 * through AppTestSupport.call as the page would make them. Answers posted with PhoneGap.answer are
 * read back as the WebView's last loaded "javascript:" URL, after waitFor has run the main looper.
 */
package com.evnevo.citibankccoffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.evnevo.citibankccoffer.phonegap.CameraPreview;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWebView;

public class ActivityInnerTest extends AppTestSupport {
	/**
	 * Pipe-separated record passed to the detail bridges; the tests only check that it is handed
	 * on unchanged.
	 */
	static final String HOT_PICK = "HotPick|1|Harbour Grill|x|x|x|x|x|x|x|x|x|x|x|114.1688|22.2953|x|x|x|x|x|x";

	/**
	 * Runs ActivityInner through setup(), so onCreate to onResume have run, with the "page" extra
	 * choosing the section.
	 */
	private ActivityInner section(int page) {
		return Robolectric.buildActivity(ActivityInner.class,
				new Intent(Intent.ACTION_MAIN).putExtra("page", page)).setup().get();
	}

	private static ShadowWebView web(Activity activity) {
		return shadowOf((WebView) activity.findViewById(R.id.InnerWebView));
	}

	/**
	 * Tab selection shows as text colour: red for the selected tab and blue for the others in
	 * these tests.
	 */
	private static int textColor(Activity activity, int id) {
		return ((Button) activity.findViewById(id)).getCurrentTextColor();
	}

	@Test
	public void sectionFromExtraAndTabTaps() {
		// Section 3 loads the card benefits page, paints its tab red and the others blue, and
		// shows the card benefits footer.
		ActivityInner inner = section(3);
		assertEquals("file:///android_asset/www/innerCardBenefits.html", web(inner).getLastLoadedUrl());
		assertEquals(inner.getResources().getColor(R.color.red), textColor(inner, R.id.Button03));
		assertEquals(inner.getResources().getColor(R.color.blue), textColor(inner, R.id.Button01));
		assertEquals(View.VISIBLE, inner.findViewById(R.id.FooterCardBenefits).getVisibility());

		// Tapping the fifth tab moves the red to it, turns the third tab blue again and hides the
		// footer.
		inner.findViewById(R.id.Button05).performClick();
		assertEquals("file:///android_asset/www/innerContactUs.html", web(inner).getLastLoadedUrl());
		assertEquals(inner.getResources().getColor(R.color.red), textColor(inner, R.id.Button05));
		assertEquals(inner.getResources().getColor(R.color.blue), textColor(inner, R.id.Button03));
		assertEquals(View.GONE, inner.findViewById(R.id.FooterCardBenefits).getVisibility());

		// The calculator button opens a new screen instead of changing this WebView, and the page
		// URL travels in the "url" extra.
		inner.findViewById(R.id.ButtonCBCalc).performClick();
		assertEquals("file:///android_asset/www/innerCardBenefitsCalc.html",
				shadowOf(inner).getNextStartedActivity().getStringExtra("url"));
	}

	@Test
	@Config(qualifiers = "w1024dp-h768dp")
	public void largeScreenLoadsLargePages() {
		// Under the w1024dp-h768dp qualifier, section 2 loads the page variant
		// innerPromotionl.html.
		assertEquals("file:///android_asset/www/innerPromotionl.html", web(section(2)).getLastLoadedUrl());
	}

	@Test
	public void navigationStaysInsideOnlyForBundledPages() throws Exception {
		ActivityInner inner = section(1);
		WebView view = inner.findViewById(R.id.InnerWebView);
		WebViewClient client = shadowOf(view).getWebViewClient();
		// A bundled www page is loaded in place, and the override returns true so the WebView does
		// not load it a second time.
		assertTrue(client.shouldOverrideUrlLoading(view, "file:///android_asset/www/innerPromotion.html"));
		assertEquals("file:///android_asset/www/innerPromotion.html", web(inner).getLastLoadedUrl());

		// A path that leaves www through ".." is not loaded in place but started as an outside
		// intent carrying the URL as data, like the http link below.
		client.shouldOverrideUrlLoading(view, "file:///android_asset/../secret.html");
		assertEquals("file:///android_asset/www/innerPromotion.html", web(inner).getLastLoadedUrl());
		assertEquals(Uri.parse("file:///android_asset/../secret.html"), shadowOf(inner).getNextStartedActivity().getData());

		client.shouldOverrideUrlLoading(view, "http://content.example/page");
		assertEquals(Uri.parse("http://content.example/page"), shadowOf(inner).getNextStartedActivity().getData());

		client.shouldOverrideUrlLoading(view, (String) null);
		shadowOf(inner.getApplication()).checkActivities(true);
		client.shouldOverrideUrlLoading(view, "nothing://opens");
		assertNull(shadowOf(inner).getNextStartedActivity());
		assertEquals("file:///android_asset/www/innerPromotion.html", web(inner).getLastLoadedUrl());

		// Load errors show an alert titled with the error code and carrying the description; code
		// -2 gives the title "Error: -2".
		client.onReceivedError(view, -2, "host not found", "http://content.example/x");
		ShadowAlertDialog alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Error: -2", alert.getTitle().toString());
		assertEquals("host not found", alert.getMessage().toString());
	}

	@Test
	public void viewControllerCallsFromThePage() throws Exception {
		ActivityInner inner = section(4);
		Object vc = web(inner).getJavascriptInterface("ViewController");
		// openURL starts an outside intent with the given URL as its data.
		call(vc, "openURL", "http://content.example/other");
		assertEquals(Uri.parse("http://content.example/other"), shadowOf(inner).getNextStartedActivity().getData());
		// callPhone drops both spaces and "%20", so "2123 %204567" opens the dialler with
		// tel:21234567.
		call(vc, "callPhone", "2123 %204567");
		Intent dial = shadowOf(inner).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(Uri.parse("tel:21234567"), dial.getData());
		// The ACTION_SEND mail intent arrives wrapped in another intent, so it is read from
		// EXTRA_INTENT.
		call(vc, "sendEMail", "cards@content.example", "Apply", "Please call me");
		Intent email = shadowOf(inner).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("cards@content.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// The SMS goes to an smsto: URI with the text in the "sms_body" extra.
		call(vc, "sendSMS", "12345", "APPLY");
		Intent sms = shadowOf(inner).getNextStartedActivity();
		assertEquals(Uri.parse("smsto:12345"), sms.getData());
		assertEquals("APPLY", sms.getStringExtra("sms_body"));
		// With activity checking on, the second sendSMS only gets started because a messaging
		// activity with an smsto VIEW filter is registered first.
		shadowOf(inner.getApplication()).checkActivities(true);
		ComponentName messages = new ComponentName("org.messages", "org.messages.Compose");
		IntentFilter smsto = new IntentFilter(Intent.ACTION_VIEW);
		smsto.addCategory(Intent.CATEGORY_DEFAULT);
		smsto.addDataScheme("smsto");
		shadowOf(inner.getPackageManager()).addActivityIfNotPresent(messages);
		shadowOf(inner.getPackageManager()).addIntentFilterForActivity(messages, smsto);
		call(vc, "sendSMS", "12345", "APPLY");
		assertEquals(Uri.parse("smsto:12345"), shadowOf(inner).getNextStartedActivity().getData());
		// getLang answers "en" in this test environment.
		assertEquals("en", call(vc, "getLang"));

		// Each detail bridge opens ActivityOfferDetailMap with its own map page, passing the
		// record and the longer list string through untouched.
		String[][] details = {{"showHotPickDetail", "innerHotPackDetailMap"}, {"showOffersDetail", "innerOfferDetailMap"},
				{"showNearByDetail", "innerNearByDetailMap"}};
		for (String[] detail : details) {
			call(vc, detail[0], HOT_PICK, "0|1|1||" + HOT_PICK + "||");
			Intent map = shadowOf(inner).getNextStartedActivity();
			assertEquals(ActivityOfferDetailMap.class.getName(), map.getComponent().getClassName());
			assertEquals("file:///android_asset/www/" + detail[1] + ".html", map.getStringExtra("url"));
			assertEquals(HOT_PICK, map.getStringExtra("offerdata"));
			assertEquals("0|1|1||" + HOT_PICK + "||", map.getStringExtra("allofferdata"));
		}
		// showCardOfferDetail goes to ActivityCardOfferWeb instead of the map screen.
		call(vc, "showCardOfferDetail", "1|Card");
		Intent card = shadowOf(inner).getNextStartedActivity();
		assertEquals(ActivityCardOfferWeb.class.getName(), card.getComponent().getClassName());
		assertEquals("file:///android_asset/www/innerCardOfferDetail.html", card.getStringExtra("url"));
		assertEquals("1|Card", card.getStringExtra("offerdata"));

		// closeMe finishes the activity.
		call(vc, "closeMe");
		assertTrue(inner.isFinishing());
	}

	@Test
	public void locationBridgesReportFixesUntilDestroyed() throws Exception {
		// Built without a "page" extra, since only the bridges matter here.
		ActivityController<ActivityInner> controller = Robolectric.buildActivity(ActivityInner.class).setup();
		ActivityInner inner = controller.get();
		LocationManager lm = (LocationManager) inner.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(22.3);
		fix.setLongitude(114.17);
		// The simulated network fix reaches the MTelGPS bridge asynchronously, so the test waits
		// for getLat to report it.
		shadowOf(lm).simulateLocation(fix);
		waitFor(() -> (Double) call(web(inner).getJavascriptInterface("MTelGPS"), "getLat") == 22.3);
		assertEquals(114.17, call(web(inner).getJavascriptInterface("MTelGPS"), "getLon"));

		// Geo answers with the same fix, written as gotLocation(22.3, 114.17).
		call(web(inner).getJavascriptInterface("Geo"), "getCurrentLocation");
		waitFor(() -> web(inner).getLastLoadedUrl().equals("javascript:gotLocation(22.3, 114.17)"));

		SensorManager sm = (SensorManager) inner.getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager shadowSm = shadowOf(sm);
		// The shadow manager has no accelerometer until one is added; without one, getAcceleration
		// would register nothing.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowSm.addSensor(accelerometer);
		call(web(inner).getJavascriptInterface("Accel"), "getAcceleration");
		shadowSm.sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(accelerometer, new float[] {0.5f, 9.8f, -1f}).build());
		// The float values are joined by string concatenation, so -1f is written as -1.0.
		waitFor(() -> web(inner).getLastLoadedUrl().equals("javascript:gotAcceleration(0.5, 9.8, -1.0)"));
		// The listener list is empty again because AccelListener unregisters on its first reading.
		assertTrue(shadowSm.getListeners().isEmpty());

		call(web(inner).getJavascriptInterface("DroidGap"), "getDeviceInfo");
		// Only the prefix is checked, since the model and release strings depend on the
		// environment.
		waitFor(() -> web(inner).getLastLoadedUrl().startsWith("javascript:gotDeviceInfo('"));
		// Destroying the activity must leave no location listener registered.
		controller.destroy();
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void cameraBridgeHandsPictureOrFailureToThePage() throws Exception {
		ActivityInner inner = section(5);
		// takePicture(60) makes the activity start CameraPreview for a result, with 60 in the
		// "quality" extra.
		call(web(inner).getJavascriptInterface("GapCam"), "takePicture", 60);
		Intent camera = shadowOf(inner).getNextStartedActivityForResult().intent;
		assertEquals(CameraPreview.class.getName(), camera.getComponent().getClassName());
		assertEquals(60, camera.getIntExtra("quality", 0));

		// The picture string passes unchanged into gotPicture, and a cancelled result with no data
		// becomes failPicture('Did not complete!').
		shadowOf(inner).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("picture", "QUJD"));
		waitFor(() -> web(inner).getLastLoadedUrl().equals("javascript:gotPicture('QUJD')"));
		shadowOf(inner).receiveResult(camera, Activity.RESULT_CANCELED, null);
		waitFor(() -> web(inner).getLastLoadedUrl().equals("javascript:failPicture('Did not complete!')"));
	}

	@Test
	public void cameraPreviewReturnsAPictureOrCancel() {
		CameraPreview preview = Robolectric.buildActivity(CameraPreview.class,
				new Intent(Intent.ACTION_PICK).putExtra("quality", 60)).setup().get();
		// RESULT_CANCELED is already set before any picture is taken.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(preview).getResultCode());
		SurfaceView surface = preview.findViewById(R.id.surface);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
		// The fake holder does not create the surface by itself, so the test fires surfaceCreated
		// to open the camera; without it, the tap on "go" would be ignored.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		preview.findViewById(R.id.go).performClick();
		// The result is checked right after the click, so the picture callback must have run
		// within performClick.
		assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
		assertTrue(shadowOf(preview).getResultIntent().hasExtra("picture"));
		assertTrue(preview.isFinishing());
	}

	@Test
	public void hotPicksScreenOpensOnItsLayout() {
		ActivityHotPicks hotPicks = Robolectric.buildActivity(ActivityHotPicks.class).setup().get();
		ViewGroup content = hotPicks.findViewById(android.R.id.content);
		assertEquals(hotPicks.getString(R.string.tabbed_menu1), ((TextView) content.getChildAt(0)).getText().toString());
	}
}
