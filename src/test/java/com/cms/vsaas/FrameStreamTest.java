/*
 * Tests FetchFramesfromURL and FetchFramesfromURLSingle against a local JDK HttpServer whose
 * handlers write multipart streams by hand. Each test inflates a tile layout in a plain activity
 * and stores a session cookie for the server's host:port. It then builds a frame fetcher on one
 * path. App runs the main looper until the video view's background becomes a BitmapDrawable or the
 * download's future is done. After each test the fetchers' timers are cancelled before the server
 * stops.
 */
package com.cms.vsaas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import io.vov.vitamio.widget.VideoView;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The tiles' multipart frame parser, against streams shaped otherwise than the stand-in's, and the
 * single view's control replies.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameStreamTest {

	private HttpServer server;
	private View tile;
	/**
	 * Kept so stop() can cancel the timers of whichever fetcher a test built.
	 */
	private FetchFramesfromURL frames;
	private FetchFramesfromURLSingle single;

	/**
	 * Random pixels from a fixed seed give a JPEG that is large and identical on every run; a
	 * plain image would compress to far fewer bytes.
	 */
	private static byte[] jpeg(int width, int height) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Random random = new Random(1);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				image.setRGB(x, y, random.nextInt());
			}
		}
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", jpeg);
		return jpeg.toByteArray();
	}

	@Before
	public void serve() throws Exception {
		// The two sizes let a test tell the second frame, 200 wide, from the first, 400 wide.
		byte[] frame = jpeg(400, 300), next = jpeg(200, 150);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/frames", exchange -> {
			// A length of 0 makes the JDK server send a chunked body with no declared end, as a
			// live stream has.
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			// a line before the first boundary, and the frame in pieces far smaller than it
			out.write(("\r\n--b\r\nContent-Type: image/jpeg\r\nContent-Length: " + frame.length + "\r\n\r\n")
					.getBytes(StandardCharsets.US_ASCII));
			try {
				// Pieces of 1000 bytes with a 2 ms pause between them make the reader receive one
				// frame over many reads.
				for (int at = 0; at < frame.length; at += 1000) {
					out.write(frame, at, Math.min(1000, frame.length - at));
					out.flush();
					Thread.sleep(2);
				}
				// the next frame is found only if the first one's length was read to the byte
				out.write(("\r\n--b\r\nContent-Type: image/jpeg\r\nContent-Length: " + next.length + "\r\n\r\n")
						.getBytes(StandardCharsets.US_ASCII));
				out.write(next);
				out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
				out.flush();
				// Holds the connection open for 3 seconds and then closes it, which ends the
				// download between frames.
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			exchange.close();
		});
		// a frame that the camera cuts off half-way
		server.createContext("/cut", exchange -> {
			exchange.sendResponseHeaders(200, 0);
			// Declares the full frame length but sends 100 bytes and closes, so the reader meets
			// end of stream in the middle of a frame.
			exchange.getResponseBody().write(("--b\r\nContent-Type: image/jpeg\r\nContent-Length: " + frame.length
					+ "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			exchange.getResponseBody().write(frame, 0, 100);
			exchange.close();
		});
		// a length that is no number first, then frames on the stream asked for again
		AtomicInteger asked = new AtomicInteger();
		server.createContext("/bad", exchange -> {
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			// Only the first request gets the length that is no number. Later requests get a real
			// frame, so frames on screen prove that the stream was requested again.
			boolean first = asked.getAndIncrement() == 0;
			out.write(("--b\r\nContent-Type: image/jpeg\r\nContent-Length: " + (first ? "many" : next.length) + "\r\n\r\n")
					.getBytes(StandardCharsets.US_ASCII));
			out.write(first ? new byte[0] : next);
			out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
			out.flush();
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			exchange.close();
		});
		// Every request to the camera control path gets the plain word busy instead of a
		// structured reply.
		server.createContext("/pelvetro/pelvetro-cgi/control.cgi", exchange -> {
			byte[] body = "busy".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.createContext("/error", exchange -> {
			// Served where frames are expected, so the fetcher receives an XML error body instead
			// of a multipart stream.
			byte[] body = "<?xml version=\"1.0\"?><response><errorcode>3</errorcode></response>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Guards the size of the random-pixel JPEG, on which the test of frames read in pieces
		// depends.
		assertTrue(frame.length > 8192);
	}

	@After
	public void stop() {
		// The null checks are needed because each test builds only one kind of fetcher.
		if (frames != null) {
			frames.cancelTimer();
		}
		if (single != null) {
			single.cancelTimer();
		}
		// A delay of 0 stops the server at once, without waiting for exchanges that are still
		// sleeping.
		server.stop(0);
	}

	private String box() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	private View tile(int layout) {
		// A plain Activity hosts the tile, so its views are attached without MainActivity.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		tile = LayoutInflater.from(activity).inflate(layout, null);
		activity.setContentView(tile);
		return tile;
	}

	private View show(String path) {
		return show(box(), path);
	}

	private View show(String box, String path) {
		// The cookie is stored under the same host:port that the fetcher is given as its box.
		MainActivity.cookies.put(box, new BasicClientCookie("session", "s1"));
		return open(box, path);
	}

	/**
	 * Skips the cookie, for the test of a box that has none stored.
	 */
	private View open(String box, String path) {
		tile(R.layout.surfaceview);
		// Building the fetcher is enough to start its download; the URI carries the path and a
		// camid query.
		frames = new FetchFramesfromURL((VideoView) tile.findViewById(R.id.surfaceView), tile,
				Uri.parse("http://" + box + path + "?camid=1"), "5", "Lobby", tile.getContext(), "0", 0, box, "NO");
		return tile.findViewById(R.id.surfaceView);
	}

	/**
	 * Frames are shown as the video view's background, so a BitmapDrawable there means that at
	 * least one frame was decoded.
	 */
	private static boolean showsFrames(View video) {
		return video.getBackground() instanceof BitmapDrawable;
	}

	private View showSingle(String path) {
		tile(R.layout.surfaceviewsingle);
		MainActivity.cookies.put(box(), new BasicClientCookie("session", "s1"));
		single = new FetchFramesfromURLSingle((VideoView) tile.findViewById(R.id.surfaceView), tile,
				Uri.parse("http://" + box() + path + "?camid=1"), "6", "Parking", tile.getContext(), "0", 0, box(), "NO");
		return tile.findViewById(R.id.surfaceView);
	}

	/** Whether the tile's frame download has ended. */
	private boolean downloadEnded() {
		return downloadEnded(frames);
	}

	/**
	 * Reads the private downloaderTask and its FutureTask by reflection. A task not yet made
	 * counts as not ended, and a cancelled future counts as done.
	 */
	private static boolean downloadEnded(Object tile) {
		Object task = ReflectionHelpers.getField(tile, "downloaderTask");
		return task != null && ((Future<?>) ReflectionHelpers.getField(task, "future")).isDone();
	}

	@Test
	public void framesAfterALeadingLineAndInPiecesAreReadToTheirLength() throws Exception {
		View video = show("/frames");
		// A width of 200 marks the second, smaller frame, so the parser got past the first.
		App.waitUntil(() -> showsFrames(video) && ((BitmapDrawable) video.getBackground()).getBitmap().getWidth() == 200);
		assertEquals(Bitmap.Config.ARGB_8888, ((BitmapDrawable) video.getBackground()).getBitmap().getConfig());
		// the camera ends the stream between frames, then in the middle of one
		App.waitUntil(this::downloadEnded);
		// Stops the first fetcher before show replaces it, because the field then points to the
		// new one.
		frames.cancelTimer();
		show("/cut");
		App.waitUntil(this::downloadEnded);
	}

	@Test
	public void lengthThatIsNoNumberAsksForTheStreamAgain() throws Exception {
		// Passing needs a second request to /bad, because only that reply carries a frame.
		View video = show("/bad");
		App.waitUntil(() -> showsFrames(video));
	}

	@Test
	public void cancelClosesTheConnectionOfASilentCamera() throws Exception {
		CountDownLatch asked = new CountDownLatch(1), closed = new CountDownLatch(1);
		// A raw socket lets the test see when the client closes its connection, which HttpServer
		// doesn't expose.
		try (ServerSocket camera = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket client = camera.accept()) {
					BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
					// Reads the request headers up to the blank line, then answers with a
					// multipart header and never sends a frame.
					while (!request.readLine().isEmpty()) {
					}
					client.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=b\r\n\r\n"
							.getBytes(StandardCharsets.US_ASCII));
					asked.countDown();
					// Blocks until the client closes its end and read returns -1, or the socket
					// fails; in either case closed counts down.
					while (request.read() != -1) {
					}
				} catch (IOException gone) {
					// the client closed the connection
				}
				closed.countDown();
			}).start();
			show("127.0.0.1:" + camera.getLocalPort(), "/silent");
			// Waits until the fetcher's request has arrived, so that cancelTimer acts on an open,
			// silent connection.
			App.waitUntil(() -> asked.getCount() == 0);
			frames.cancelTimer();
			// Passes only if the connection closed within 5 seconds, since the camera thread never
			// closes it by itself.
			assertTrue(closed.await(5, TimeUnit.SECONDS));
		}
	}

	@Test
	public void boxWithoutAStoredCookieStillStreams() throws Exception {
		// The map is emptied, so the box's host:port has no cookie entry.
		MainActivity.cookies.clear();
		View video = open(box(), "/frames");
		App.waitUntil(() -> showsFrames(video));
	}

	@Test
	public void unreadableControlReplyLeavesTheSingleViewShowingFrames() throws Exception {
		View video = showSingle("/frames");
		App.waitUntil(() -> showsFrames(video));
		// Keeps the looper running for 500 ms after the first frame, so that a failure while
		// handling the busy control reply shows up inside the test.
		App.settle(500);
	}

	@Test
	public void singleViewBackOnlineAfterABrokenStreamShowsFrames() throws Exception {
		View video = showSingle("/bad");
		// The first /bad stream carries no frame, so the test waits for that download to end
		// first.
		App.waitUntil(() -> downloadEnded(single));
		// Reports the camera back online. Frames can then appear only from a new request, because
		// the second /bad reply is the one that carries a frame.
		single.changeStatus(true);
		App.waitUntil(() -> showsFrames(video));
	}

	@Test
	public void xmlReplyShowsNoFrames() throws Exception {
		View video = show("/error");
		// There is no state to wait for, so the looper just runs for one second before the checks.
		App.settle(1000);
		assertNull(video.getBackground());
		// Besides having no bitmap, the tile's progress view is invisible once the XML reply has
		// been handled.
		assertEquals(View.INVISIBLE, tile.findViewById(R.id.liveviewProgress).getVisibility());
	}
}
