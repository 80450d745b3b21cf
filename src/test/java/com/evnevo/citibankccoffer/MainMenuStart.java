package com.evnevo.citibankccoffer;

import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.ContentServer;

/**
 * The README's start command (mvn -q test -Dtest=MainMenuStart): MainMenu in Robolectric, its
 * content from stubs/content served on a free local port, and what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class MainMenuStart {
	@Test
	public void start() throws Exception {
		HttpServer server = ContentServer.start(new File("stubs/content"), 0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		final MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		AppTestSupport.waitFor(() -> menu.currentBanner != null);
		System.out.println("Banner link: " + menu.currentBanner.strUrl + " (image " + menu.currentBanner.strImageUrl + ")");
		for (int id : new int[] {R.id.BtnMainMenu1, R.id.BtnMainMenu2, R.id.BtnMainMenu3, R.id.BtnMainMenu4,
				R.id.BtnMainMenu5, R.id.BtnTermCond, R.id.BtnMainBottom}) {
			System.out.println("Button: " + ((TextView) menu.findViewById(id)).getText());
		}
		server.stop(0);
	}
}
