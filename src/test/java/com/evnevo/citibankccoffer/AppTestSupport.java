package com.evnevo.citibankccoffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import stubs.ContentServer;

/**
 * Runs each test against the content server stand-in, serving a copy of stubs/content that the
 * test may change, with the app's content.example URLs routed to it through http.proxyHost.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	protected File content;
	private HttpServer server;

	@Before
	public void startContentServer() throws Exception {
		content = temp.newFolder("content");
		for (File f : new File("stubs/content").listFiles()) {
			Files.copy(f.toPath(), new File(content, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		server = ContentServer.start(content, 0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		forgetResourceTaker();
	}

	/** Drops ResourceTaker's instance, as a restart of the app does. */
	public static void forgetResourceTaker() throws Exception {
		Field self = ResourceTaker.class.getDeclaredField("_self");
		self.setAccessible(true);
		self.set(null, null);
	}

	@After
	public void stopContentServer() {
		server.stop(0);
	}

	/** Calls a JavaScript bridge's public method as the page does. */
	public static Object call(Object bridge, String name, Object... args) throws Exception {
		for (Method m : bridge.getClass().getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(bridge, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** The page's back override runs once on back; the next back closes the screen. */
	public static void assertBackOverrideRunsOnceThenCloses(Activity activity, String javascript) throws Exception {
		ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.DetailFullWebView));
		call(web.getJavascriptInterface("ViewController"), "setBackOverride", javascript);
		activity.findViewById(R.id.ButtonDetailWebBack).performClick();
		assertEquals("javascript:" + javascript, web.getLastLoadedUrl());
		assertFalse(activity.isFinishing());
		activity.findViewById(R.id.ButtonDetailWebBack).performClick();
		assertTrue(activity.isFinishing());
	}

	/** Runs the main looper until the condition holds, for 10 s at most. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
