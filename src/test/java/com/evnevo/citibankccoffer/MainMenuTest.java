/*
 * Drives MainMenu under Robolectric through the AppTestSupport base, against the files in its
 * content folder. Three of the four tests start through startMainMenu, which waits until a banner
 * is set, and then tap views and read the intents the activity shadow recorded. Before starting,
 * some tests edit or delete banner_e.html to steer the banner fetch.
 */
package com.evnevo.citibankccoffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import com.evnevo.Tools.Threading.MapIOThread;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class MainMenuTest extends AppTestSupport {

	/**
	 * Checks an ordering the menu must keep: a loading dialog exists right after setup, and it is
	 * no longer showing once currentBanner is set. The dialog is read before waiting, so the one
	 * checked is the dialog from setup.
	 */
	private MainMenu startMainMenu() throws Exception {
		final MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		final Dialog loading = ShadowDialog.getLatestDialog();
		assertNotNull(loading);
		waitFor(() -> menu.currentBanner != null);
		assertFalse(loading.isShowing());
		return menu;
	}

	@Test
	public void firstBannerShowsAndRotates() throws Exception {
		// Only a "5" at the very start of the file matches ^, so that one character becomes "1"
		// and the rest of the banner data is untouched. The two waits below then need
		// currentBanner to move on to a travel link and then to a dining link.
		Files.writeString(new File(content, "banner_e.html").toPath(),
				Files.readString(new File(content, "banner_e.html").toPath()).replaceFirst("^5", "1"));
		final MainMenu menu = startMainMenu();
		assertNotNull(menu.findViewById(R.id.TopBanner).getBackground());
		waitFor(() -> menu.currentBanner.strUrl.endsWith("travel"));
		waitFor(() -> menu.currentBanner.strUrl.endsWith("dining"));
	}

	@Test
	public void bannerTapOpensItsLinkUnlessTooShort() throws Exception {
		MainMenu menu = startMainMenu();
		menu.findViewById(R.id.TopBanner).performClick();
		Intent it = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, it.getAction());
		assertEquals(Uri.parse(menu.currentBanner.strUrl), it.getData());
		assertTrue(menu.currentBanner.strUrl.startsWith("http://content.example/offers/"));

		// A one-character link counts as too short: tapping the banner must then start no
		// activity.
		menu.currentBanner.strUrl = "x";
		menu.findViewById(R.id.TopBanner).performClick();
		assertNull(shadowOf(menu).getNextStartedActivity());
	}

	@Test
	public void buttonsOpenSectionsTermsAndCalculator() throws Exception {
		MainMenu menu = startMainMenu();
		int[] buttons = {R.id.BtnMainMenu1, R.id.BtnMainMenu2, R.id.BtnMainMenu3, R.id.BtnMainMenu4, R.id.BtnMainMenu5};
		// n runs from 1 to 5 against buttons[n - 1], so BtnMainMenu1 must pass page 1, and so on.
		// A missing extra reads as the default 0 and fails the check.
		for (int n = 1; n <= 5; n++) {
			menu.findViewById(buttons[n - 1]).performClick();
			Intent it = shadowOf(menu).getNextStartedActivity();
			assertEquals(ActivityInner.class.getName(), it.getComponent().getClassName());
			assertEquals(n, it.getIntExtra("page", 0));
		}
		menu.findViewById(R.id.BtnTermCond).performClick();
		assertEquals(Uri.parse(menu.getString(R.string.termcondcurl)), shadowOf(menu).getNextStartedActivity().getData());
		menu.findViewById(R.id.BtnMainBottom).performClick();
		Intent calc = shadowOf(menu).getNextStartedActivity();
		assertEquals(ActivityCardCalcWeb.class.getName(), calc.getComponent().getClassName());
		assertEquals("file:///android_asset/www/innerCardBenefitsCalc.html", calc.getStringExtra("url"));
	}

	@Test
	public void failedBannerFetchClosesLoadingAndLeavesMenuUsable() throws Exception {
		// With the file gone, the content server answers 404, so the banner fetch fails.
		assertTrue(new File(content, "banner_e.html").delete());
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		Dialog loading = ShadowDialog.getLatestDialog();
		// Joins every live MapIOThread, for up to 10 s each, so the failed fetch has ended before
		// the main looper is idled and anything it posted there runs.
		for (Thread fetch : Thread.getAllStackTraces().keySet()) {
			if (fetch instanceof MapIOThread) {
				fetch.join(10000);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		// After a failure the dialog must still close, currentBanner stays null and the buttons
		// keep working.
		assertFalse(loading.isShowing());
		assertNull(menu.currentBanner);
		menu.findViewById(R.id.BtnMainMenu1).performClick();
		assertEquals(ActivityInner.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}
}
