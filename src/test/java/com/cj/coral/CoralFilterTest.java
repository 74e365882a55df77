/*
 * Tests a servlet filter by starting an embedded Jetty server on a temporary copy of the webapp
 * and sending raw HTTP/1.0 requests over sockets. Ordinary requests must get a 302 whose Location
 * is the requested host with the Coral suffix on port 8080, while requests with Coral headers or
 * the no-serve query reach the application. Routes come from a properties file the tests rewrite,
 * or are changed directly on the live filter instance. All tests share one server and one route
 * file.
 */
package com.cj.coral;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.*;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class CoralFilterTest
{
	@ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
	private static Server server;
	private static WebAppContext webapp;
	/**
	 * Each write adds one second to this fixed time, so the file's modification time always
	 * changes, even for writes within the same real second.
	 */
	private static long stamp = 1000000000000L;

	@BeforeClass public static void start() throws Exception {
		Path src = Paths.get("src/main/webapp"), dir = tmp.getRoot().toPath();
		// The walk yields each directory before its contents, so the directory exists in the copy
		// before its files are copied in.
		for(Path p : (Iterable<Path>)Files.walk(src)::iterator) {
			Files.copy(p, dir.resolve(src.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
		}
		// Port 0 takes any free port, and the get method reads the real port back from the first
		// connector.
		server = new Server(0);
		webapp = new WebAppContext(dir.toString(), "/");
		server.setHandler(webapp);
		server.start();
	}

	@AfterClass public static void stop() throws Exception {
		server.stop();
	}

	private static String get(String host, String path, String header) throws IOException {
		try(Socket s = new Socket("localhost", ((ServerConnector)server.getConnectors()[0]).getLocalPort())) {
			s.getOutputStream().write(("GET "+path+" HTTP/1.0\r\nHost: "+host+"\r\n"+header+"\r\n").getBytes());
			// The start-of-input delimiter makes the whole response one token, which ends because
			// HTTP/1.0 closes the connection.
			return new Scanner(s.getInputStream()).useDelimiter("\\A").next();
		}
	}

	private static void assertLocation(String location, String host, String path) throws IOException {
		String res = get(host, path, "");
		assertTrue(res, res.contains(" 302 ") && res.contains("\r\nLocation: "+location+"\r\n"));
	}

	private static void route(String text) throws IOException {
		File file = new File(tmp.getRoot(), "WEB-INF/coral.properties");
		Files.write(file.toPath(), text.getBytes());
		file.setLastModified(stamp += 1000);
	}

	@Test public void redirectsToCoral() throws IOException {
		assertLocation("http://localhost.nyud.net:8080/index.html?a=1", "localhost", "/index.html?a=1");
		assertLocation("http://other.test.nyud.net:8080/index.html", "other.test", "/index.html");
	}

	@Test public void passesRequestsFromCoral() throws IOException {
		String[] back = { "User-Agent: x CoralWebPrx/0.1\r\n", "Via: 1.1 CoralWebPrx\r\n" };
		for(String header : back) {
			assertTrue(get("localhost", "/index.html", header).contains("Served by the application"));
		}
		assertTrue(get("localhost", "/index.html?coral-no-serve", "").contains("Served by the application"));
	}

	@Test public void routesHostsFromSettingsFile() throws IOException {
		// The commented-out lines check that both comment styles are ignored, so b.test falls back
		// to its own name.
		route("a.test = www.example.com\n#b.test = x\n// b.test = y\n");
		assertLocation("http://www.example.com.nyud.net:8080/a.html?q=1", "a.test", "/a.html?q=1");
		assertLocation("http://b.test.nyud.net:8080/a.html", "b.test", "/a.html");
	}

	@Test public void readsChangedSettingsFileAgain() throws IOException {
		route("c.test = one.example\n");
		assertLocation("http://one.example.nyud.net:8080/", "c.test", "/");
		route("c.test = two.example\n");
		assertLocation("http://two.example.nyud.net:8080/", "c.test", "/");
		// An empty file must drop the earlier route rather than keep the last one loaded.
		route("");
		assertLocation("http://c.test.nyud.net:8080/", "c.test", "/");
	}

	@Test public void addAndRemoveRedirection() throws Exception {
		// The name looked up must match the filter name the webapp registers.
		CoralFilter filter = (CoralFilter)webapp.getServletHandler().getFilter("CoralFilter").getFilter();
		filter.addRedirection("d.test", "new.example");
		assertLocation("http://new.example.nyud.net:8080/", "d.test", "/");
		filter.removeRedirection("d.test");
		assertLocation("http://d.test.nyud.net:8080/", "d.test", "/");
	}
}
