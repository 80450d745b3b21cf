/*
 * Exercises ResourceTaker, created from an ActivityHotPicks, against the content folder. It covers
 * the hot-pick fetch and its ETag revalidation, promotion filtering by category and district, the
 * branch list, and the exceptions thrown before data or an instance exists. newTaker forgets the
 * running instance first, so each taker starts fresh. The SharedPreferences written by one taker
 * are read by the next.
 */
package com.evnevo.citibankccoffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.SharedPreferences;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.httpclient.HttpException;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ResourceTakerTest extends AppTestSupport {

	private ResourceTaker newTaker() throws Exception {
		forgetResourceTaker();
		return ResourceTaker.getInstance(Robolectric.buildActivity(ActivityHotPicks.class).setup().get());
	}

	private static Object fetchHotPick(ResourceTaker rat) throws Exception {
		// Turns the callback into a value: the string from recived or the exception from onFail
		// completes the future, and callers tell the two apart by type. get gives up after 10 s if
		// neither callback is called.
		final CompletableFuture<Object> result = new CompletableFuture<Object>();
		rat.getHotPick(new ResourceTaker.GetStringDataCB() {
			public void recived(String strData) { result.complete(strData); }
			public void onFail(Exception ex) { result.complete(ex); }
		});
		return result.get(10, TimeUnit.SECONDS);
	}

	private static String read(File f) throws Exception {
		return Files.readString(f.toPath());
	}

	@Test
	public void cacheRevalidatesWithETag() throws Exception {
		File highlights = new File(content, "highlights.html");
		ResourceTaker rat = newTaker();
		assertEquals(read(highlights), fetchHotPick(rat));
		SharedPreferences prefs = rat.dataSet;
		String etag = prefs.getString("HIGHLIGHT_ETAG", null);
		// The content server sends the ETag as a quoted hash, so a stored tag longer than its two
		// quote marks means one was kept.
		assertTrue(etag.length() > 2);

		// unchanged: 304, the cached text is kept
		prefs.edit().putString("HIGHLIGHT_DATA", "cached").commit();
		// HIGHLIGHT_DATA is overwritten while the ETag still matches, so getting "cached" back
		// proves the 304 answer served the stored text, not the file.
		assertEquals("cached", fetchHotPick(newTaker()));

		// changed: 200 replaces text and ETag
		Files.writeString(highlights.toPath(), "changed");
		assertEquals("changed", fetchHotPick(newTaker()));
		assertEquals("changed", prefs.getString("HIGHLIGHT_DATA", null));
		// The tag changes because the server hashes the new body.
		assertNotEquals(etag, prefs.getString("HIGHLIGHT_ETAG", null));

		// missing: onFail
		highlights.delete();
		// A 404 reaches onFail as the HttpException that NetUtil throws for any status other than
		// 200 and 304.
		assertTrue(fetchHotPick(newTaker()) instanceof HttpException);
	}

	@Test
	public void promotionListsFilterByCategoryAndDistrictAndFindBranches() throws Exception {
		final ResourceTaker rat = newTaker();
		final CompletableFuture<String> loaded = new CompletableFuture<String>();
		rat.getPromotion(new ResourceTaker.GetStringDataCB() {
			public void recived(String strData) { loaded.complete(strData); }
			public void onFail(Exception ex) { loaded.completeExceptionally(ex); }
		});
		loaded.get(10, TimeUnit.SECONDS);
		// With no filters, the header counts all 6 records. Matching on category ignores case,
		// since "DINING" finds the Dining records, and a filter with no match still gives the
		// header with count 0.
		assertTrue(rat.getPromotionListAPI(null, null).startsWith("0|1|6||Dining|11|"));
		String dining = rat.getPromotionListAPI("DINING", null);
		assertTrue(dining.startsWith("0|1|2||Dining|11|"));
		assertTrue(dining.contains("||Dining|12|") && dining.endsWith("||") && !dining.contains("Shopping"));
		assertEquals("0|1|0||", rat.getPromotionListAPI("Travel", null));
		// District "kowloon" keeps both dining records, while "Central" keeps none.
		assertEquals(dining, rat.getPromotionListAPI("Dining", "kowloon"));
		assertEquals("0|1|0||", rat.getPromotionListAPI("Dining", "Central"));
		assertEquals(2, rat.getBranchList().size());
		assertTrue(rat.getBranchList().get(1).startsWith("Branch|32|Jordan Branch|"));
	}

	@Test
	public void gettersThrowBeforeTheirDataOrInstance() throws Exception {
		// Data getters throw until a fetch has filled them, and getRunningInstance throws until a
		// taker exists. The list calls answer empty instead: a zero-count header and no branches.
		try {
			ResourceTaker.getRunningInstance();
			fail();
		} catch (IllegalStateException expected) {
		}
		ResourceTaker rat = newTaker();
		try {
			rat.getCurrentHotPickData();
			fail();
		} catch (IllegalStateException expected) {
		}
		try {
			rat.getCurrentPromotionData();
			fail();
		} catch (IllegalStateException expected) {
		}
		assertEquals("0|1|0||", rat.getPromotionListAPI(null, null));
		assertEquals(0, rat.getBranchList().size());
	}
}
