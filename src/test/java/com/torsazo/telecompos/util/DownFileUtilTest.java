/*
 * Tests DownFileUtil against a local HttpServer that serves a fixed random payload and logs each
 * request's Range header, so tests can check both the file contents and how requests resumed. The
 * handler reads only the start offset of a Range and replies 206 with the rest of the payload. It
 * can stall the first response after PART bytes to force a read timeout. Each test gets a fresh
 * temp file and server.
 */
package com.torsazo.telecompos.util;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownFileUtilTest {

	// SIZE * 100 overflows an int
	private static final int SIZE = 22000000, PART = 100000;
	private final byte[] data = new byte[SIZE];
	/**
	 * Holds "null" for a request without Range; handler threads add to it while the test thread
	 * reads it.
	 */
	private final List<String> ranges = new CopyOnWriteArrayList<String>();
	private volatile boolean stallFirst;
	private HttpServer server;
	private String url;
	private File file;

	@Before
	public void setUp() throws Exception {
		new Random(1).nextBytes(data);
		file = File.createTempFile("down", ".bin");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", ex -> {
			String range = ex.getRequestHeaders().getFirst("Range");
			ranges.add(String.valueOf(range));
			// Only the start number is parsed; any end value in the header is ignored.
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
			ex.sendResponseHeaders(range == null ? 200 : 206, SIZE - from);
			try (OutputStream os = ex.getResponseBody()) {
				// Only the first request stalls: it sends PART bytes, then sleeps long enough for
				// the client to time out and retry from PART.
				if (stallFirst && ranges.size() == 1) {
					os.write(data, 0, PART);
					os.flush();
					Thread.sleep(3000);
				}
				os.write(data, from, SIZE - from);
			} catch (Exception e) {
				ex.close();
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void tearDown() {
		server.stop(0);
		file.delete();
	}

	private void assertFileHolds(int length) throws Exception {
		assertArrayEquals(Arrays.copyOf(data, length), Files.readAllBytes(file.toPath()));
	}

	@Test
	public void downloadsWithRisingPercents() throws Exception {
		List<Integer> percents = new ArrayList<Integer>();
		assertEquals(SIZE, new DownFileUtil().fileDownload(file, url, 0, SIZE, percents::add));
		assertFileHolds(SIZE);
		List<Integer> sorted = new ArrayList<Integer>(percents);
		Collections.sort(sorted);
		assertEquals(sorted, percents);
		assertEquals(100, (int) percents.get(percents.size() - 1));
	}

	@Test
	public void resumesKeepingEarlierBytes() throws Exception {
		Files.write(file.toPath(), Arrays.copyOf(data, PART));
		assertEquals(SIZE, new DownFileUtil().fileDownload(file, url, PART, SIZE, null));
		// A resume sends one request, from the given offset up to the size, and keeps the bytes
		// already on disk.
		assertEquals(Arrays.asList("bytes=" + PART + "-" + SIZE), ranges);
		assertFileHolds(SIZE);
	}

	@Test
	public void cancelKeepsBytesSoFar() throws Exception {
		DownFileUtil util = new DownFileUtil();
		// Cancelling from the first progress callback stops the download early; the returned count
		// matches the bytes on disk.
		int done = util.fileDownload(file, url, 0, SIZE, p -> util.cancleDown());
		assertTrue(done > 0 && done < SIZE);
		assertFileHolds(done);
		assertEquals(1, util.getFlag());
	}

	@Test
	public void givesUpOnClosedPortOrNothingLeft() throws Exception {
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		String closedUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/";
		// A refused connection returns the start offset unchanged.
		assertEquals(5, new DownFileUtil().fileDownload(file, closedUrl, 5, SIZE, null));
		// no accept: reads time out till the backlog is full, then the connect times out
		ServerSocket full = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Future<Integer> done = CompletableFuture.supplyAsync(() -> new DownFileUtil().fileDownload(file,
				"http://127.0.0.1:" + full.getLocalPort() + "/", 5, SIZE, null));
		assertEquals(5, (int) done.get(30, TimeUnit.SECONDS));
		// When the offset already equals the size, no request is sent.
		assertEquals(SIZE, new DownFileUtil().fileDownload(file, url, SIZE, SIZE, null));
		assertTrue(ranges.isEmpty());
	}

	@Test
	public void readTimeoutRetriesFromBytesSoFar() throws Exception {
		stallFirst = true;
		assertEquals(SIZE, new DownFileUtil().fileDownload(file, url, 0, SIZE, null));
		assertEquals(Arrays.asList("null", "bytes=" + PART + "-" + SIZE), ranges);
		assertFileHolds(SIZE);
	}
}
