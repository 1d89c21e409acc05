/*
 * Tests ResourceFetcher against servers on the loopback address: one accepts connections but never
 * answers, the other answers every request with 503. Each fetch runs on its own thread through
 * within, so a fetch that hangs fails the test with a TimeoutException instead of blocking it.
 * getString and getInputStream are both expected to return null.
 */
package com.renlenix.quotepedia.utils;

import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourceFetcherTest {

	/**
	 * Fails with a TimeoutException when the fetch is still waiting after the given time.
	 */
	private static <T> T within(int seconds, Callable<T> fetch) throws Exception {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			// shutdownNow in finally interrupts a fetch still running after the timeout, so no
			// thread is left waiting.
			return executor.submit(fetch).get(seconds, TimeUnit.SECONDS);
		} finally {
			executor.shutdownNow();
		}
	}

	@Test
	public void aServerThatNeverAnswersTimesOut() throws Exception {
		// Port 0 picks a free port and the socket never accepts, so the connection waits in the
		// backlog and no reply comes; getString must give up within 30 seconds and return null.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			String url = "http://localhost:" + silent.getLocalPort() + "/";
			assertNull(within(30, () -> ResourceFetcher.getString(url)));
		}
	}

	@Test
	public void errorStatusesGiveNullAndReleaseTheirConnections() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "Service unavailable".getBytes();
			exchange.sendResponseHeaders(503, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			String url = "http://localhost:" + server.getAddress().getPort() + "/";
			// The pool lends two connections a host, so the third request waits for one not given back.
			for (int i = 0; i < 3; i++) {
				// Each round makes two requests, so three rounds make six; a later one would hang
				// and time out if an earlier error response held its connection.
				assertNull(within(5, () -> ResourceFetcher.getString(url)));
				assertNull(within(5, () -> ResourceFetcher.getInputStream(url)));
			}
		} finally {
			server.stop(0);
		}
	}
}
