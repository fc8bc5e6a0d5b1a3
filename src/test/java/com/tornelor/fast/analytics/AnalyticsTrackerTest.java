/*
 * Runs a local HTTP server standing in for the collect endpoint and points AnalyticsTracker at it.
 * Each received form is decoded into a map to check the hits the tracker posts for session start
 * and activity stop. The tracker is a shared singleton, so collectUrl is rewritten before every
 * test.
 */
package com.tornelor.fast.analytics;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;

import com.sun.net.httpserver.HttpServer;
import com.tornelor.fast.utils.DeviceInfo;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest {
	private HttpServer server;
	private final BlockingQueue<String> forms = new LinkedBlockingQueue<>();
	private final AnalyticsTracker tracker = AnalyticsTracker.getInstance();
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void startCollectServer() throws Exception {
		// Port 0 lets the system choose a free port, which is read back when the URL is built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/collect", exchange -> {
			String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// Replies 200 with no body (-1) before queuing the form, so the sender treats the post
			// as a success.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
			// The queue hands each form from the server thread to the test thread.
			forms.add(form);
		});
		server.start();
		tracker.collectUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/collect";
	}

	@After
	public void stopCollectServer() {
		server.stop(0);
	}

	private Map<String, String> nextHit() throws InterruptedException {
		// Waits up to ten seconds because the tracker posts from another thread; a missing hit
		// leaves form null and fails the test.
		String form = forms.poll(10, TimeUnit.SECONDS);
		Map<String, String> hit = new HashMap<>();
		for (String pair : form.split("&")) {
			// The limit of 2 keeps any '=' inside a value.
			String[] keyValue = pair.split("=", 2);
			hit.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
		}
		return hit;
	}

	@Test
	public void startSessionSendsTheLabelAsStartPageview() throws Exception {
		tracker.startSession(app);
		// Exactly four fields are expected, with dp holding the application label "Water" and sc
		// set to start.
		assertEquals(Map.of("cid", tracker.getClientId(app), "t", "pageview", "dp", "Water", "sc", "start"), nextHit());
	}

	@Test
	public void startSessionFallsBackToTheDeviceInfoName() throws Exception {
		// Clears both label sources, so the expected dp is whatever DeviceInfo now reports for the
		// app.
		app.getApplicationInfo().labelRes = 0;
		app.getApplicationInfo().nonLocalizedLabel = null;
		tracker.startSession(app);
		assertEquals(DeviceInfo.getInstance().getAppName(app), nextHit().get("dp"));
	}

	@Test
	public void trackActivityStopSendsTheEndPageview() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		tracker.trackActivityStop(activity);
		// dp is "/" and sc is "end" for a stopped activity, with the client id taken from that
		// activity.
		assertEquals(Map.of("cid", tracker.getClientId(activity), "t", "pageview", "dp", "/", "sc", "end"), nextHit());
	}
}
