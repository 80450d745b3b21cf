package com.evnevo.citibankccoffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.webkit.WebView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

public class DetailPagesTest extends AppTestSupport {
	static final int[] TABS = {R.id.Button01, R.id.Button02, R.id.Button03, R.id.Button04, R.id.Button05};

	private static ShadowWebView web(Activity activity) {
		return shadowOf((WebView) activity.findViewById(R.id.DetailFullWebView));
	}

	private static int backgroundResource(Activity activity, int id) {
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}

	private static String started(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void offerDetailPageGetsItsDataWallpaperAndNavigation() throws Exception {
		ActivityOfferDetailWeb detail = Robolectric.buildActivity(ActivityOfferDetailWeb.class, new Intent()
				.putExtra("url", "file:///android_asset/www/innerCardPromotionDetail.html").putExtra("cardid", "2")
				.putExtra("offerid", "7").putExtra("offerdata", "Dining|11|Noodle Corner")
				.putExtra("haswallpaper", true).putExtra("wallpaperresource", R.drawable.wm)).setup().get();
		assertEquals("file:///android_asset/www/innerCardPromotionDetail.html", web(detail).getLastLoadedUrl());
		Object data = web(detail).getJavascriptInterface("ViewData");
		assertEquals("2", call(data, "get", "cardid"));
		assertEquals("7", call(data, "get", "offerid"));
		assertEquals("Dining|11|Noodle Corner", call(data, "get", "offerdata"));
		assertEquals(R.drawable.wm, backgroundResource(detail, R.id.DetailFullWebView));

		WebView view = detail.findViewById(R.id.DetailFullWebView);
		web(detail).getWebViewClient().shouldOverrideUrlLoading(view, "file:///android_asset/www/innerOfferDetail2.html");
		assertEquals("file:///android_asset/www/innerOfferDetail2.html", web(detail).getLastLoadedUrl());
		web(detail).getWebViewClient().shouldOverrideUrlLoading(view, "http://content.example/terms");
		assertEquals(Uri.parse("http://content.example/terms"), shadowOf(detail).getNextStartedActivity().getData());

		Object vc = web(detail).getJavascriptInterface("ViewController");
		call(vc, "showNearByDetail2", "Dining|12|Sunset Cafe");
		Intent next = shadowOf(detail).getNextStartedActivity();
		assertEquals("file:///android_asset/www/innerNearByDetail2.html", next.getStringExtra("url"));
		assertEquals("Dining|12|Sunset Cafe", next.getStringExtra("offerdata"));
		assertEquals(R.drawable.wm, next.getIntExtra("wallpaperresource", 0));

		detail.findViewById(R.id.ButtonDetailWebMain).performClick();
		assertEquals(MainMenu.class.getName(), started(detail));
		assertBackOverrideRunsOnceThenCloses(detail, "showList()");
	}

	@Test
	public void outsideLinksOpenInTheBrowserNotInTheDetailViews() throws Exception {
		Intent page = new Intent().putExtra("url", "file:///android_asset/www/innerCardOfferDetail.html")
				.putExtra("offerdata", ActivityInnerTest.HOT_PICK).putExtra("allofferdata", ActivityInnerTest.HOT_PICK);
		for (Class<? extends Activity> type : Arrays.asList(ActivityCardCalcWeb.class, ActivityCardOfferWeb.class,
				ActivityOfferDetailMap.class)) {
			Activity detail = Robolectric.buildActivity(type, page).setup().get();
			WebView view = detail.findViewById(R.id.DetailFullWebView);
			web(detail).getWebViewClient().shouldOverrideUrlLoading(view, "file:///android_asset/www/innerOfferDetail2.html");
			web(detail).getWebViewClient().shouldOverrideUrlLoading(view, "http://content.example/terms");
			assertEquals("file:///android_asset/www/innerOfferDetail2.html", web(detail).getLastLoadedUrl());
			assertEquals(Uri.parse("http://content.example/terms"), shadowOf(detail).getNextStartedActivity().getData());
		}
	}

	@Test
	public void cardOfferTabsEscapeTheDataAndSwapArt() throws Exception {
		String offer = "1|It's <b>\"50%\"</b> & \\ \u00e9";
		ActivityCardOfferWeb card = Robolectric.buildActivity(ActivityCardOfferWeb.class, new Intent()
				.putExtra("url", "file:///android_asset/www/innerCardOfferDetail.html").putExtra("offerdata", offer))
				.setup().get();
		assertEquals("file:///android_asset/www/innerCardOfferDetail.html", web(card).getLastLoadedUrl());
		assertEquals(R.drawable.detail_detail_select, backgroundResource(card, R.id.Button01));
		assertEquals(R.drawable.detail_offers, backgroundResource(card, R.id.Button03));

		card.findViewById(R.id.Button03).performClick();
		assertEquals("javascript:showCardOfferDetails3('1|It\\u0027s \\u003cb\\u003e\\u002250\\u0025\\u0022"
				+ "\\u003c/b\\u003e \\u0026 \\u005c \\u00e9')", web(card).getLastLoadedUrl());
		assertEquals(R.drawable.detail_offers_select, backgroundResource(card, R.id.Button03));
		assertEquals(R.drawable.detail_detail, backgroundResource(card, R.id.Button01));
		assertEquals(R.drawable.detail_apply, backgroundResource(card, R.id.Button04));
	}

	@Test
	public void cardOfferBackOrderAndPromotionDetail() throws Exception {
		ActivityCardOfferWeb card = Robolectric.buildActivity(ActivityCardOfferWeb.class, new Intent()
				.putExtra("url", "file:///android_asset/www/innerCardOfferDetail.html").putExtra("offerdata", "2|Card"))
				.setup().get();
		Object vc = web(card).getJavascriptInterface("ViewController");
		card.findViewById(R.id.Button02).performClick();
		call(vc, "setBackToSection1");
		card.findViewById(R.id.ButtonDetailWebBack).performClick();
		assertEquals("javascript:showCardOfferDetails1('2|Card')", web(card).getLastLoadedUrl());
		assertEquals(R.drawable.detail_detail_select, backgroundResource(card, R.id.Button01));
		assertBackOverrideRunsOnceThenCloses(card, "closePromotion()");

		call(vc, "showCardPromotionDetail", "2", "0", "Dining|11|Noodle Corner");
		Intent it = shadowOf(card).getNextStartedActivity();
		assertEquals(ActivityOfferDetailWeb.class.getName(), it.getComponent().getClassName());
		assertEquals("file:///android_asset/www/innerCardPromotionDetail.html", it.getStringExtra("url"));
		assertEquals("2", it.getStringExtra("cardid"));
		assertEquals("0", it.getStringExtra("offerid"));
		assertEquals("Dining|11|Noodle Corner", it.getStringExtra("offerdata"));
	}

	@Test
	public void calculatorTabsShowTheirCalculator() throws Exception {
		ActivityCardCalcWeb calc = Robolectric.buildActivity(ActivityCardCalcWeb.class, new Intent()
				.putExtra("url", "file:///android_asset/www/innerCardBenefitsCalc.html")).setup().get();
		int red = calc.getResources().getColor(R.color.red);
		int white = calc.getResources().getColor(R.color.white);
		assertEquals("file:///android_asset/www/innerCardBenefitsCalc.html", web(calc).getLastLoadedUrl());
		int[] tabs = {R.id.Tab01, R.id.Tab02, R.id.Tab03, R.id.Tab04, R.id.Tab05};
		for (int n = 1; n <= 5; n++) {
			if (n > 1) {
				calc.findViewById(TABS[n - 1]).performClick();
				assertEquals("javascript:showCalculators('" + (n - 1) + "')", web(calc).getLastLoadedUrl());
			}
			for (int i = 0; i < 5; i++) {
				assertEquals(i == n - 1 ? red : white, ((ColorDrawable) calc.findViewById(tabs[i]).getBackground()).getColor());
			}
		}
		calc.findViewById(R.id.ButtonDetailWebMain).performClick();
		assertEquals(MainMenu.class.getName(), started(calc));
		calc.findViewById(R.id.ButtonDetailWebBack).performClick();
		assertTrue(calc.isFinishing());
	}
}
