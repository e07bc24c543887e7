package com.cms.vsaas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import io.vov.vitamio.widget.VideoView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import javax.imageio.ImageIO;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The grid tile's multipart frame parser, against streams shaped otherwise than the stand-in's. */
@RunWith(RobolectricTestRunner.class)
public class FrameStreamTest {

	private HttpServer server;
	private View tile;
	private FetchFramesfromURL frames;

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
		byte[] frame = jpeg(400, 300), next = jpeg(200, 150);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/frames", exchange -> {
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			// a line before the first boundary, and the frame in pieces far smaller than it
			out.write(("\r\n--b\r\nContent-Type: image/jpeg\r\nContent-Length: " + frame.length + "\r\n\r\n")
					.getBytes(StandardCharsets.US_ASCII));
			try {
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
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			exchange.close();
		});
		server.createContext("/error", exchange -> {
			byte[] body = "<?xml version=\"1.0\"?><response><errorcode>3</errorcode></response>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		assertTrue(frame.length > 8192);
	}

	@After
	public void stop() {
		frames.cancelTimer();
		server.stop(0);
	}

	private View show(String path) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		tile = LayoutInflater.from(activity).inflate(R.layout.surfaceview, null);
		activity.setContentView(tile);
		String box = "127.0.0.1:" + server.getAddress().getPort();
		MainActivity.cookies.put(box, new BasicClientCookie("session", "s1"));
		frames = new FetchFramesfromURL((VideoView) tile.findViewById(R.id.surfaceView), tile,
				Uri.parse("http://" + box + path + "?camid=1"), "5", "Lobby", activity, "0", 0, box, "NO");
		return tile.findViewById(R.id.surfaceView);
	}

	@Test
	public void framesAfterALeadingLineAndInPiecesAreReadToTheirLength() throws Exception {
		View video = show("/frames");
		App.waitUntil(() -> video.getBackground() instanceof BitmapDrawable
				&& ((BitmapDrawable) video.getBackground()).getBitmap().getWidth() == 200);
	}

	@Test
	public void xmlReplyShowsNoFrames() throws Exception {
		View video = show("/error");
		App.settle(1000);
		assertNull(video.getBackground());
		assertEquals(View.INVISIBLE, tile.findViewById(R.id.liveviewProgress).getVisibility());
	}
}
