/*
 * Runs one embedded Tomcat for all tests, with AccessLogAnalyzerValve in the host pipeline, and
 * drives it with raw HTTP requests from chosen loopback source addresses. The analyzer's static
 * counters are checked directly. Its report comes from capturing standard output while
 * processAndPrintLogs is called through reflection. The analyzer's state is static and shared, so
 * each test first clears it and resets the central flag and the system properties.
 */
package org.apache.catalina.valves;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.adventnet.nms.util.NmsUtil;

public class AccessLogAnalyzerTest {
	private static Tomcat tomcat;

	@BeforeClass
	public static void start() throws Exception {
		tomcat = new Tomcat();
		tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
		// Port 0 picks a free port, and getConnector() creates the connector before start.
		tomcat.setPort(0);
		tomcat.getConnector();
		Context context = tomcat.addContext("", null);
		Tomcat.addServlet(context, "status", new HttpServlet() {
			@Override
			protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
				// If there is no sleep parameter, parseLong(null) throws NumberFormatException,
				// which is swallowed, so there is no delay.
				try {
					Thread.sleep(Long.parseLong(request.getParameter("sleep")));
				} catch (NumberFormatException | InterruptedException e) {
				}
				// An absent status gives 200, and otherwise the response carries the requested
				// code, such as 404 or 500.
				String status = request.getParameter("status");
				response.setStatus(status == null ? 200 : Integer.parseInt(status));
			}
		});
		context.addServletMappingDecoded("/", "status");
		tomcat.getHost().getPipeline().addValve(new AccessLogAnalyzerValve());
		tomcat.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	@Before
	public void reset() throws Exception {
		// Clears every count before each test, because one test's requests would otherwise show up
		// in the next.
		call("cleanupValues");
		NmsUtil.isCentral = false;
		System.clearProperty("DEBUGPRINTS");
		System.clearProperty("probes");
	}

	@Test
	public void countsHitsFailuresClientsAndDelays() throws Exception {
		// The statuses are 200, 101, 404, 500, 200 and 200. Both /d sleeps pass one second, so
		// they share one delay entry, whose stored time is expected to be at least 1500 ms.
		send("127.0.0.1", "/a", "/a?status=101", "/b?status=404", "/c?status=500", "/d?sleep=1500", "/d?sleep=1100");
		assertEquals(6, AccessLogAnalyzer.receivedRequests.get());
		assertEquals(2, AccessLogAnalyzer.failedRequests.get());
		assertEquals(2, AccessLogAnalyzer.succeededResponses.get("/a"));
		assertEquals(1, AccessLogAnalyzer.notFoundResponses.get("/b"));
		assertEquals(1, AccessLogAnalyzer.failedResponses.size());
		assertEquals(1, AccessLogAnalyzer.failedResponses.get("500 :: /c"));
		assertEquals(6, AccessLogAnalyzer.clientRequests.get("127.0.0.1"));
		assertEquals(1, AccessLogAnalyzer.delayedResponsesCount.size());
		assertEquals(2, AccessLogAnalyzer.delayedResponsesCount.get("/d"));
		assertTrue((Long) AccessLogAnalyzer.delayedResponses.get("/d") >= 1500);
	}

	@Test
	public void printsTheReportAndClearsTheCounts() throws Exception {
		// Twelve 404s plus four more requests give 16 from 127.0.0.1.
		for (int i = 0; i < 12; i++) {
			send("127.0.0.1", "/gone?status=404");
		}
		send("127.0.0.1", "/bad?status=503", "/ok", "/ok", "/slow?sleep=1100");
		String report = report();
		assertTrue(report.contains("Total Requests Received per hour : 1\n"));
		assertTrue(report.contains("Total  Failed  Requests per hour : 1\n"));
		assertTrue(report.contains("16\t\t :: \t127.0.0.1\n"));
		assertTrue(report.contains("1\t\t :: \t503 :: /bad\n"));
		assertTrue(report.contains("12\t\t :: \t/gone\n"));
		assertTrue(report.contains("2\t\t :: \t/ok\n1\t\t :: \t/slow\n"));
		assertTrue(report.contains("(>1s) with Count :: \n1\t\t :: \t/slow\n"));
		// The printed /slow time must fall between 1100 and 1999 ms.
		assertTrue(report.matches("(?s).*time in ms :: \n1[1-9]\\d\\d\t\t :: \t/slow\n.*"));
		assertEquals(0, AccessLogAnalyzer.receivedRequests.get());
		assertTrue(AccessLogAnalyzer.clientRequests.isEmpty());
	}

	@Test
	public void cutsEachListAtTheTopTen() throws Exception {
		// Eleven distinct paths and eleven distinct clients are sent, and each list is expected to
		// show only ten of them.
		for (int i = 0; i < 11; i++) {
			send("127.0.0." + (i + 2), "/" + i + "?status=404");
		}
		String report = report();
		assertEquals(10, report.split(" :: \t/").length - 1);
		assertEquals(10, report.split(" :: \t127.0.0.").length - 1);
	}

	@Test
	public void onlyClearsWhenDebugPrintsIsFalse() throws Exception {
		System.setProperty("DEBUGPRINTS", "false");
		send("127.0.0.1", "/a");
		assertEquals("", report());
		assertEquals(0, AccessLogAnalyzer.receivedRequests.get());
		assertTrue(AccessLogAnalyzer.succeededResponses.isEmpty());
	}

	@Test
	public void namesTheProbesOnACentralServer() throws Exception {
		// In central mode, a client address found in "probes" is printed under its probe name,
		// while an unknown address keeps its IP.
		NmsUtil.isCentral = true;
		System.setProperty("probes", "Probe-1=127.0.0.1");
		send("127.0.0.1", "/a");
		send("127.0.0.2", "/a");
		String report = report();
		assertTrue(report.contains("1\t\t :: \tProbe-1\n"));
		assertTrue(report.contains("1\t\t :: \t127.0.0.2\n"));
	}

	private static void send(String client, String... paths) throws Exception {
		// The target is taken before sending, so the wait below ends once this batch has been
		// logged.
		int expected = AccessLogAnalyzer.receivedRequests.get() + paths.length;
		for (String path : paths) {
			try (Socket socket = new Socket(InetAddress.getByName("127.0.0.1"), tomcat.getConnector().getLocalPort(),
					InetAddress.getByName(client), 0)) {
				// "Connection: close" and reading to end of stream make each request finish before
				// the next one starts.
				socket.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
				while (socket.getInputStream().read() != -1) {
				}
			}
		}
		long deadline = System.currentTimeMillis() + 10000;
		// Logging can trail the response, so this waits up to 10 s for the counter.
		while (AccessLogAnalyzer.receivedRequests.get() < expected && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
		}
	}

	private static String report() throws Exception {
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush is on so that every printed line reaches the buffer.
		System.setOut(new PrintStream(out, true));
		try {
			call("processAndPrintLogs");
		} finally {
			System.setOut(console);
		}
		return out.toString();
	}

	/**
	 * getDeclaredMethod with setAccessible lets the test call these methods whatever their access.
	 */
	private static void call(String name) throws Exception {
		Method method = AccessLogAnalyzer.class.getDeclaredMethod(name);
		method.setAccessible(true);
		method.invoke(new AccessLogAnalyzer());
	}
}
