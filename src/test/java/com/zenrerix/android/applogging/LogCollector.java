package com.zenrerix.android.applogging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A log collection server for tests on 127.0.0.1: answers 200 and keeps each request's raw path
 * and query.
 */
class LogCollector implements AutoCloseable {

	/** The request part that every log carries after its action, as sent under Robolectric. */
	static final String DEVICE = "wl_mo%3Drobolectric%26wl_ma%3Drobolectric%26wl_sn%3DAndroid"
			+ "%26wl_v%3D15%26wl_r%3D320x470%26wl_l%3Den%26wl_c%3DUS";
	/** The agent part, with the fixed name in makeAgentPart left open. */
	static final String AGENT = "Mozilla/5.0%20\\(\\w+;%20robolectric;%20robolectric;%20Android%2015;%20320x470\\)";

	/** Asserts that request is expected followed by the agent part. */
	static void assertLog(String expected, String request) {
		int agent = request.lastIndexOf("a=Mozilla");
		assertEquals(expected, request.substring(0, agent));
		assertTrue(request, request.substring(agent + 2).matches(AGENT));
	}

	private final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
	private final HttpServer server;

	LogCollector() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().getRawPath() + "?" + exchange.getRequestURI().getRawQuery());
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** The next request that arrives, waiting up to 10 s. */
	String next() throws InterruptedException {
		String request = requests.poll(10, TimeUnit.SECONDS);
		assertNotNull("no log arrived", request);
		return request;
	}

	int waiting() {
		return requests.size();
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
