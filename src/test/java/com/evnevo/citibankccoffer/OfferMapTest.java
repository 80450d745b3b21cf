/*
 * Opens ActivityOfferDetailMap under Robolectric with records from promotions.html and checks its
 * pins, centring, pin taps, info window text and navigation on the stub MapView. openMap stores
 * the activity and its MapView in fields that pins, centre, drawnText and setMyLocation read, so
 * each test calls openMap first. An allofferdata string is a header such as 0|1|2 followed by that
 * many records, each one ended by "||".
 */
package com.evnevo.citibankccoffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class OfferMapTest extends AppTestSupport {
	private String[] promotions;
	private ActivityOfferDetailMap map;
	private MapView mapView;

	@Before
	public void readPromotions() throws Exception {
		// split takes a regex, so the pipes are escaped to split on the literal "||".
		promotions = Files.readString(new File(content, "promotions.html").toPath()).split("\\|\\|");
	}

	private ActivityOfferDetailMap openMap(String offer, String all) throws Exception {
		map = Robolectric.buildActivity(ActivityOfferDetailMap.class, new Intent()
				.putExtra("url", "file:///android_asset/www/innerOfferDetailMap.html")
				.putExtra("offerdata", offer).putExtra("allofferdata", all)).setup().get();
		mapView = map.findViewById(R.id.DetailMapView);
		return map;
	}

	private ActivityOfferDetailMap.GeoItemizedOverlay pins() {
		// Takes the overlay at index 1 to be the pin layer; if the activity adds its overlays in
		// another order, the cast throws ClassCastException.
		return (ActivityOfferDetailMap.GeoItemizedOverlay) mapView.getOverlays().get(1);
	}

	private Point centre() {
		// In the stub projection the map centre projects to half the width and half the height, so
		// a point that lands here is the current centre.
		return new Point(mapView.getWidth() / 2, mapView.getHeight() / 2);
	}

	private List<String> drawnText() {
		final List<String> texts = new ArrayList<String>();
		// Only this drawText overload is recorded. The map and its overlays draw onto a 320x480
		// bitmap, so tests can read the info window's text without looking at pixels.
		mapView.draw(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
			}
		});
		return texts;
	}

	private void setMyLocation(double lat, double lon) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		// The fix goes through the shadow LocationManager, and the main looper is then idled so
		// registered listeners get it before the next draw.
		shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pinsForOfferOthersAndBranches() throws Exception {
		String offer = promotions[0];
		openMap(offer, "0|1|2||" + offer + "||" + promotions[1] + "||");
		// The map must open centred on the offer's own position, given here in micro-degrees as
		// GeoPoint takes them.
		assertEquals(centre(), mapView.getProjection().toPixels(new GeoPoint(22296900, 114171000), null));
		Dialog loading = ShadowDialog.getLatestDialog();
		assertNotNull(loading);
		// Waits for four pins and a closed loading dialog. Pins 0 and 1 are the two listed offers
		// in list order, and pin 3 is Branch 32.
		waitFor(() -> pins().size() == 4);
		assertFalse(loading.isShowing());
		assertEquals(offer, pins().getItem(0).getTitle());
		assertEquals(promotions[1], pins().getItem(1).getTitle());
		// Pin 1, another offer, has no marker of its own and falls back to the overlay's default;
		// the branch pin has its own marker.
		assertNull(pins().getItem(1).getMarker(0));
		assertTrue(pins().getItem(3).getTitle().startsWith("Branch|32|"));
		assertNotNull(pins().getItem(3).getMarker(0));
		assertEquals("file:///android_asset/www/innerOfferDetailMap.html",
				shadowOf((WebView) map.findViewById(R.id.DetailFullWebView)).getLastLoadedUrl());
	}

	@Test
	public void centreFallsBackToTheDefaultPoint() throws Exception {
		// An offer with "-" in place of two of its fields and an empty allofferdata must centre on
		// the fallback point instead.
		openMap("Dining|11|no position|x|x|x|x|x|x|x|x|x|x|x|-|-|x|x|x|x|x", "");
		assertEquals(centre(), mapView.getProjection().toPixels(new GeoPoint(22304979, 114175586), null));
		// With no offers listed, only two pins appear, the first of them Branch 31.
		waitFor(() -> pins().size() == 2);
		assertTrue(pins().getItem(0).getTitle().startsWith("Branch|31|"));
	}

	@Test
	public void tapOnAPinSelectsItAndTellsThePage() throws Exception {
		openMap(promotions[0], "0|1|2||" + promotions[0] + "||" + promotions[1] + "||");
		Point pin = mapView.getProjection().toPixels(pins().getItem(1).getPoint(), null);
		long now = SystemClock.uptimeMillis();
		// The tap is sent 5 px above the pin's point. With boundCenterBottom, a marker's bounds
		// end at y 0, and Rect.contains excludes that bottom edge, so a tap exactly on the point
		// would miss. Only ACTION_UP is sent, because that is what the stub MapView acts on.
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, pin.x, pin.y - 5, 0));
		WebView web = map.findViewById(R.id.DetailFullWebView);
		// The selection reaches the page: it reloads through javascript:reloaddata(), ViewData now
		// returns the tapped record, the map recentres on the pin and its info window draws the
		// pin's name.
		assertEquals("javascript:reloaddata()", shadowOf(web).getLastLoadedUrl());
		assertEquals(promotions[1], call(shadowOf(web).getJavascriptInterface("ViewData"), "get", "offerdata"));
		assertEquals(centre(), mapView.getProjection().toPixels(pins().getItem(1).getPoint(), null));
		assertTrue(drawnText().contains("Sunset Cafe"));
	}

	@Test
	public void infoWindowShowsNameAddressDistanceAndReference() throws Exception {
		openMap(promotions[0], "");
		List<String> texts = drawnText();
		assertTrue(texts.contains("Noodle Corner"));
		assertTrue(texts.contains("5 Hankow Road, Tsim Sha Tsui"));
		assertTrue(texts.contains(map.getString(R.string.mapreference)));
		// With no location fix yet, an empty string is among the drawn texts next to the name,
		// address and reference.
		assertTrue(texts.contains(""));

		// Both fixes are measured from 22.2969, 114.1710, where the first test centres this offer.
		// 0.005° east at this latitude is 6371.0088 × 0.0000873 × 0.9252 ≈ 0.514 km, which shows
		// as "514m". 0.02° north is ≈ 2.224 km, which shows in km with three decimals. The drawn
		// texts serve as the assertion message.
		setMyLocation(22.2969, 114.1760);
		assertTrue(drawnText().toString(), drawnText().contains("514m"));
		setMyLocation(22.3169, 114.1710);
		assertTrue(drawnText().toString(), drawnText().contains("2.224km"));
	}

	@Test
	public void backHomeAndDetailButtons() throws Exception {
		openMap(promotions[0], "");
		WebView web = map.findViewById(R.id.DetailFullWebView);
		Object vc = shadowOf(web).getJavascriptInterface("ViewController");
		assertBackOverrideRunsOnceThenCloses(map, "closeDetail()");

		map.findViewById(R.id.ButtonDetailWebMain).performClick();
		assertEquals(MainMenu.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());

		// Each ViewController call on the left must open ActivityOfferDetailWeb with the page on
		// the right. It passes the offer record unchanged and the wm drawable as wallpaper.
		String[][] details = {{"showHotPickDetail2", "innerHotPackDetail2"}, {"showOffersDetail2", "innerOfferDetail2"},
				{"showNearByDetail2", "innerNearByDetail2"}, {"showBranchDetail2", "innerBranchDetail2"}};
		for (String[] detail : details) {
			call(vc, detail[0], promotions[4]);
			Intent it = shadowOf(map).getNextStartedActivity();
			assertEquals(ActivityOfferDetailWeb.class.getName(), it.getComponent().getClassName());
			assertEquals("file:///android_asset/www/" + detail[1] + ".html", it.getStringExtra("url"));
			assertEquals(promotions[4], it.getStringExtra("offerdata"));
			assertTrue(it.getBooleanExtra("haswallpaper", false));
			assertEquals(R.drawable.wm, it.getIntExtra("wallpaperresource", 0));
		}
	}
}
