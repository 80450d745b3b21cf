/*
 * Opens every screen reachable from ActivityInner's five sections and asserts that each page it
 * loads exists in the app's assets, once on the default screen and once under the 1024x768
 * qualifier. openEveryPage opens the sections and triggers each detail bridge. It then drains the
 * started intents, opening the map, card offer and calculator screens and, from those, the offer
 * detail screens.
 */
package com.evnevo.citibankccoffer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

public class BundledPagesTest extends AppTestSupport {
	static final String RECORD = "Dining|11|Noodle Corner|x|x|x|x|x|x|x|x|x|x|x|114.171|22.2969|x|x|x|x|x|x";

	/** Opens the activity as the app does and checks that the page it loads is in the assets. */
	private static <T extends Activity> T open(Class<T> type, Intent intent, int webViewId) throws Exception {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		String url = shadowOf((WebView) activity.findViewById(webViewId)).getLastLoadedUrl();
		// Stripping the asset prefix gives the asset path, such as "www/innerPromotion.html"; open
		// throws if that file is missing, which fails the test.
		activity.getAssets().open(url.substring("file:///android_asset/".length())).close();
		return activity;
	}

	private static Object controller(Activity activity, int webViewId) {
		return shadowOf((WebView) activity.findViewById(webViewId)).getJavascriptInterface("ViewController");
	}

	private void openEveryPage() throws Exception {
		ActivityInner inner = null;
		// Every section is opened for its page, but only the last activity, section 5, is kept for
		// the bridge calls below.
		for (int page = 1; page <= 5; page++) {
			inner = open(ActivityInner.class, new Intent().putExtra("page", page), R.id.InnerWebView);
		}
		Object vc = controller(inner, R.id.InnerWebView);
		for (String call : new String[] {"showHotPickDetail", "showOffersDetail", "showNearByDetail"}) {
			// RECORD serves as both the record and the full list argument.
			call(vc, call, RECORD, RECORD);
		}
		call(vc, "showCardOfferDetail", "1|Card");
		inner.findViewById(R.id.ButtonCBCalc).performClick();
		List<Intent> details = new ArrayList<Intent>();
		// Drains the intents started by the calls above until none is left.
		for (Intent it; (it = shadowOf(inner).getNextStartedActivity()) != null;) {
			if (it.getComponent().getClassName().equals(ActivityOfferDetailMap.class.getName())) {
				Activity map = open(ActivityOfferDetailMap.class, it, R.id.DetailFullWebView);
				// Picks the kind out of the page name and maps it to a bridge name:
				// innerHotPackDetailMap gives HotPack and then showHotPickDetail2, and Offer
				// becomes showOffersDetail2.
				String kind = it.getStringExtra("url").replaceAll(".*inner(HotPack|Offer|NearBy)DetailMap.*", "$1");
				call(controller(map, R.id.DetailFullWebView),
						"show" + kind.replace("HotPack", "HotPick").replace("Offer", "Offers") + "Detail2", RECORD);
				call(controller(map, R.id.DetailFullWebView), "showBranchDetail2", RECORD);
				// Each map screen starts two detail screens, one from the kind bridge and one from
				// showBranchDetail2, and both are kept.
				details.add(shadowOf(map).getNextStartedActivity());
				details.add(shadowOf(map).getNextStartedActivity());
			} else if (it.getComponent().getClassName().equals(ActivityCardOfferWeb.class.getName())) {
				Activity card = open(ActivityCardOfferWeb.class, it, R.id.DetailFullWebView);
				call(controller(card, R.id.DetailFullWebView), "showCardPromotionDetail", "1", "0", RECORD);
				details.add(shadowOf(card).getNextStartedActivity());
			} else {
				// The only other started intent is the calculator screen from ButtonCBCalc.
				open(ActivityCardCalcWeb.class, it, R.id.DetailFullWebView);
			}
		}
		for (Intent detail : details) {
			open(ActivityOfferDetailWeb.class, detail, R.id.DetailFullWebView);
		}
	}

	@Test
	public void everyPageIsBundled() throws Exception {
		openEveryPage();
	}

	@Test
	@Config(qualifiers = "w1024dp-h768dp")
	public void everyLargeScreenPageIsBundled() throws Exception {
		openEveryPage();
	}
}
