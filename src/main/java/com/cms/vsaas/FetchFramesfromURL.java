/*
 * Shows one camera in a tile, either by playing a stream in the Vitamio VideoView or, when a CPE
 * IP is given, by reading a multipart image stream over HTTP and painting each frame as the view's
 * background. The constructor sets everything up and starts one of the two paths when the status
 * is "0", with cpe_ip choosing which. On the HTTP path a pool thread posts to handler, which
 * starts ImageDownloaderTask. That task parses each part header, queues the frame bytes in list
 * and publishes progress so that onProgressUpdate decodes them. A shut-down exec is the shared
 * stop flag, and cancelTimer is the call that stops a running tile.
 */
package com.cms.vsaas;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.widget.MediaController;
import io.vov.vitamio.widget.VideoView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class FetchFramesfromURL extends Application implements
		View.OnTouchListener, GestureDetector.OnGestureListener,
		GestureDetector.OnDoubleTapListener {

	VideoView surfView;
	SurfaceHolder surfHolder;
	Surface surface;
	Bitmap imageBitmap;
	BitmapDrawable bitmapDrawable;
	/**
	 * The frame or stream address, fixed in the constructor; on the HTTP path it carries the
	 * session cookie as the __c parameter when a cookie exists.
	 */
	private String httpUri = null;
	/**
	 * Starts as the caller's code, but changeStatus overwrites it with "ONLINE" or "OFFLINE", so
	 * getCamStatus can return either form.
	 */
	private String camStatus = "";
	private String camName;
	private int camPos = 0;
	int camID;
	String ipAddress;
	private GestureDetector gestureScanner;
	/**
	 * Holds the newest downloader; run and onPostExecute replace it on every start so that
	 * cancelTimer cancels the one that is currently reading.
	 */
	private AsyncTaskEx<String, String, String> downloaderTask;
	ExecutorService execService;
	ScheduledExecutorService scheduler;
	/**
	 * A ten-thread pool used only to run runnable. Once cancelTimer shuts it down, isShutdown()
	 * stops run, runnable and onPostExecute from starting another download.
	 */
	ExecutorService exec = null;
	/**
	 * Frames passed from the background reader to onProgressUpdate; each array is the frame bytes
	 * plus one trailing zero byte that decoding leaves out.
	 */
	ConcurrentLinkedQueue<byte[]> list = new ConcurrentLinkedQueue<byte[]>();
	BufferedInputStream stream = null;
	private View viewFrame;
	ProgressBar liveViewProg;
	private Context context;
	/**
	 * Bound to the looper of the thread that runs the constructor; run is posted here so the
	 * downloader is started from that thread and not from a pool thread.
	 */
	final Handler handler;
	BitmapFactory.Options bitmapOpt;
	/**
	 * Any message hides the spinner; the downloader sends one as soon as a 200 response starts
	 * streaming.
	 */
	Handler progHandler;
	Boolean isPTZ = false;
	Runnable runnable;
	DefaultHttpClient httpClient;
	String cpe_ip;

	public FetchFramesfromURL(VideoView surfViewer, View surface, Uri imgURL,
			String cameraID, String camName, Context context, String camStatus,
			int camPos, String cpe_ip, String isPTZ) {
		surfHolder = surfViewer.getHolder();
		surfView = surfViewer;
		this.context = context;
		this.camStatus = camStatus;
		viewFrame = (View) surfView.getParent();
		this.camName = camName;
		this.cpe_ip = cpe_ip;
		Log.i("values", "the ip is  " + cpe_ip);
		httpClient = GetHttpsClient();
		// The cookie stored for this CPE IP goes into this tile's own client, and its value is
		// also put into the URL below.
		BasicCookieStore cookieStore = new BasicCookieStore();
		Cookie cookie = MainActivity.cookies.get(cpe_ip);
		Log.i("values", "the cookie is  " + cookie);
		cookieStore.addCookie(cookie);
		if (isPTZ.equalsIgnoreCase("YES")) {
			this.isPTZ = true;
			Log.i("ptz", "the camera PTZ is " + this.isPTZ);
		}
		httpClient.setCookieStore(cookieStore);
		surfViewer.getRight();
		this.camPos = camPos;
		surfView.setOnTouchListener(this);
		// Because this class also implements OnDoubleTapListener, the detector delivers double
		// taps to it as well.
		gestureScanner = new GestureDetector(this);
		TextView textView = (TextView) viewFrame.findViewById(R.id.text);
		Log.i("padding",
				"FetchFramesfromURL : the value of surView.getleft()"
						+ surfViewer.getLeft());
		textView.setPadding(surfViewer.getLeft() + 10, 0, 0, 0);
		textView.setText(camName);
		TextView dragCam = (TextView) viewFrame.findViewById(R.id.dragCam);
		// Without a CPE IP the URL is used as given and goes to the video player; with one, the
		// cookie value is appended after '&' as the __c parameter.
		if (cpe_ip == null) {
			httpUri = imgURL.toString();
		} else {
			if (imgURL != null)
				httpUri = imgURL.toString() + (cookie != null ? "&__c=" + cookie.getValue() : "");
		}
		// A non-numeric cameraID throws NumberFormatException here and aborts construction.
		camID = Integer.parseInt(cameraID);
		liveViewProg = (ProgressBar) viewFrame
				.findViewById(R.id.liveviewProgress);
		bitmapOpt = new BitmapFactory.Options();
		// Frames are decoded at full size as ARGB_8888; inPurgeable lets the platform reclaim the
		// pixel memory of decoded frames.
		bitmapOpt.inPurgeable = true;
		bitmapOpt.inSampleSize = 1;
		bitmapOpt.inDither = false;
		bitmapOpt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		exec = Executors.newFixedThreadPool(10);
		handler = new Handler();

		progHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if (liveViewProg.getVisibility() == ProgressBar.VISIBLE) {
					liveViewProg.setVisibility(ProgressBar.INVISIBLE);
				}
				return false;
			}
		});
		// Runs on handler's thread; the isShutdown check stops a post queued before cancelTimer
		// from starting a new download.
		final Runnable run = new Runnable() {
			@Override
			public void run() {
				if (!exec.isShutdown())
					downloaderTask = new ImageDownloaderTask()
							.execute(httpUri);
			}
		};
		// Runs on a pool thread only to hop back to handler; changeStatus(true) runs it again to
		// restart frames.
		runnable = new Runnable() {
			@Override
			public void run() {
				Log.i("downloader", "the cancel timer is called " + camPos
						+ " " + exec.isShutdown() + " " + exec.isTerminated());
				if (!exec.isShutdown()) {
					handler.post(run);
				}
			}
		};

		Log.i("schedule", "In onPostExecute oncreate " + camStatus);
		// Status "0" starts the tile: playVideo when no CPE IP is given, otherwise the frame
		// download, and the spinner stays until onPrepared or the first 200 response hides it. Any
		// other status leaves the tile idle with the spinner hidden, and "1" also hides the drag
		// label.
		if (camStatus.equals("0")) {
			if (cpe_ip == null) {
				playVideo();
			} else
				exec.execute(runnable);
			dragCam.setVisibility(TextView.GONE);
			liveViewProg.setVisibility(ProgressBar.VISIBLE);
			Log.i("status", "In In online");
		} else {
			if (camStatus.equals("1")) {
				dragCam.setVisibility(TextView.GONE);
				Log.i("status", "In In offline");
			}
			liveViewProg.setVisibility(ProgressBar.INVISIBLE);
			Log.i("schedulee", "In onPostExecute OFFLINE " + camName + " "
					+ camStatus);
		}
	}

	public String getCurrentUri() {
		Log.i("executor", "Inside getCurrent URI is " + httpUri);
		return httpUri;
	}

	public int getCamID() {
		return camID;
	}

	public String getCamName() {
		return camName;
	}

	public String getCamStatus() {
		return camStatus;
	}

	public String getCPEIp() {
		return cpe_ip;
	}

	public boolean isCamPTZ() {
		return isPTZ;
	}

	/**
	 * Stores the given code. For "1", changeStatus(false) at once replaces it with "OFFLINE" and
	 * shows the loss text; any other value clears the loss text without restarting frames.
	 */
	public void setCamStatus(String camStatus) {
		this.camStatus = camStatus;
		// If video loss then display text to player
		if (camStatus.equals("1")) {
			changeStatus(false);
		} else {
			TextView onlineStatus = (TextView) viewFrame.findViewById(R.id.videoLoss);
			onlineStatus.setText("");
			Log.i("loss", "Video loss text is not displayed setCamStatus");
		}
		TextView textView = (TextView) viewFrame.findViewById(R.id.text);
		Log.i("padding",
				"setCamStatus: the value of getleft is surfView.getLeft()"
						+ surfView.getLeft());
		textView.setPadding(surfView.getLeft() + 10, 0, 0, 0);
		textView.setText(camName);
	}

	/**
	 * true restarts the frame download through runnable and clears the loss text; false shows the
	 * loss text and border but leaves a running download alone.
	 */
	public void changeStatus(boolean camState) {
		TextView onlineStatus = (TextView) viewFrame.findViewById(R.id.videoLoss);
		if (camState) {
			exec.execute(runnable);
			onlineStatus.setText("");
			camStatus = "ONLINE";
			Log.i("loss", "Video loss text is not displayed changeStatus");
		} else {
			camStatus = "OFFLINE";
			onlineStatus.setText(context.getResources().getString(
					R.string.videoloss));
			Drawable drawable = context.getResources().getDrawable(
					R.drawable.surfaceview_border);
			surfView.setBackgroundDrawable(drawable);
			Log.i("loss", "Video loss text is displayed" + viewFrame);
		}
	}

	/*
	 * Updates the camera name text padding to the current left of the
	 * surface view.
	 */
	public void resetPadding(VideoView surface) {
		Log.i("padding", "reset padding is called");
		TextView textView = (TextView) viewFrame.findViewById(R.id.text);
		textView.setPadding(surfView.getLeft() + 10, 0, 0, 0);
		textView.setText(camName);
		textView.invalidate();
	}

	public boolean getExecutorsStatus() {
		// Returns true once cancelTimer has shut the pool down.
		return exec.isShutdown();
	}

	/*
	 * Creates an Http client with its own thread-safe connection manager.
	 */
	public DefaultHttpClient GetHttpsClient() {
		HttpParams params = new BasicHttpParams();
		// The total cap of 1 limits this client's pool to one connection despite the per-route
		// value of 30.
		params.setParameter("http.conn-manager.max-total", 1);
		params.setParameter("http.conn-manager.max-per-route",
				new ConnPerRouteBean(30));
		// Turns off Expect: 100-continue so requests are sent without waiting for an interim
		// reply.
		params.setParameter("http.protocol.expect-continue", false);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		Log.i("connection", "new connection is created 2x2");
		/*
		 * Creating the empty connection manager and setting that to Http Client
		 */
		ThreadSafeClientConnManager conMgr = new ThreadSafeClientConnManager(
				params, CustomHttpClient.schemeRegistry);
		DefaultHttpClient httpsClient = new DefaultHttpClient(conMgr, params);
		return httpsClient;
	}

	public void cancelTimer() {
		// The steps run in this order: cancel(true) flags the task, shutting the pool stops any
		// replacement from starting, and shutting the connection manager closes the socket a
		// blocked read waits on, so doInBackground ends through its exception path. exec and
		// httpClient are not recreated anywhere in this class.
		if (downloaderTask != null && !downloaderTask.isCancelled()) {
			Log.i("cancel", "the downloader image task is closed");
			downloaderTask.cancel(true);
		}
		if (exec != null) {
			Log.i("shutdown",
					"Before shutting down of runnable" + surfView);
			exec.shutdownNow();
			Log.i("shutdown",
					"After shutting down of runnable" + surfView);

		}
		if (httpClient != null) {
			httpClient.getConnectionManager().shutdown();
		}
		if (surfView != null) {
			// Errors from the player while stopping are ignored so that the queue is still
			// cleared.
			try {
				// If the stream is playing then stopPlayback is called to release the
				// connection
				if (surfView.isPlaying()) {
					surfView.stopPlayback();
				}
			} catch (Exception exception) {
			}
		}
		list.clear();
		Log.i("shutdown", "Scheduler is shut downed ");
	}

	/*
	 * Gesture callbacks; a double tap broadcasts the camera position.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Log.i("gesture", "On touch event is called " + event.getAction());
		// Every touch goes to the detector, and its result decides whether this view receives the
		// rest of the gesture.
		return gestureScanner.onTouchEvent(event);

	}

	@Override
	public boolean onDown(MotionEvent e) {
		Log.i("gesture", "On downnn is called");
		// Returning true on down lets the detector see the later events it needs to recognise taps
		// and double taps.
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		Log.i("gesture", "On show press is called");
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent arg0) {
		Log.i("gesture", "On double tap is called");
		// Broadcasts only the tile position under a custom action; the camera ID is not sent.
		Intent intent = new Intent();
		intent.putExtra("position", camPos);
		intent.setAction("android.intent.action.ONDOUBLETAP");
		context.sendBroadcast(intent);
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent arg0) {
		Log.i("gesture", "On single tap is called");
		return true;
	}

	// Plays the stream in the Vitamio video view
	private void playVideo() {
		surfView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mediaPlayer) {
				Log.i("prepared", "on prepared listener is called");
				mediaPlayer.setPlaybackSpeed(1.0f);
				liveViewProg.setVisibility(ProgressBar.INVISIBLE);
				// Clears the background so the border or the last frame drawable no longer covers
				// the playing video.
				surfView.setBackgroundColor(context.getResources().getColor(
						R.color.transparent));
			}
		});

		surfView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
			public boolean onInfo(MediaPlayer mp, int what, int extra) {

				// Restarts playback on both buffering start and buffering end, and reports every
				// info event as handled.
				if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
					mp.start();
				} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
					mp.start();
				}
				return true;
			}
		});

		// Header to force the camera to send the frames in TCP
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("rtsp_transport", "tcp");

		surfView.setVideoURI(Uri.parse(httpUri), headers);
		MediaController mediaController = new MediaController(context);
		surfView.setMediaController(mediaController);
		surfView.setVideoQuality(0);
		surfView.requestFocus();

	}

	/*
	 * Reads the multipart frame stream from the camera and queues the frames
	 * for display.
	 */
	class ImageDownloaderTask extends AsyncTaskEx<String, String, String> {

		@Override
		protected String doInBackground(String... uri) {
			Log.i("begin", "beginning of the background " + uri[0]);
			String responseString = null;
			try {
				StringBuilder builder = null;
				// Cancellation is checked before and after the blocking execute, so a task
				// cancelled in the meantime returns without reading.
				if (isCancelled()) {
					Log.i("begin", "before status code cancelled before execute");
					return "cancel";
				}

				HttpGet request = new HttpGet(uri[0]);
				HttpResponse response = httpClient.execute(request);
				if (isCancelled()) {
					Log.i("begin", "before status code cancelled after execute");
					return "cancel";
				}
				StatusLine statusLine = response.getStatusLine();
				int status = statusLine.getStatusCode();
				// Only a 200 status starts parsing. Any other status closes the body and throws
				// into the outer catch, so the task ends with null and is not restarted.
				if (status == HttpStatus.SC_OK) {
					stream = new BufferedInputStream(response.getEntity()
							.getContent());
					try {
						builder = new StringBuilder("");
						Log.i("begin", "beginning the parsing");
						progHandler.sendEmptyMessage(0);
						byte[] bytes = new byte[0];
						byte[] dest = new byte[25];
						// Peeks at the first 25 bytes with mark/reset. An XML reply ends the task
						// with "error", which onPostExecute does not restart; otherwise the bytes
						// are pushed back for the header parser.
						stream.mark(25);
						stream.read(dest);
						String source = new String(dest);
						if (source.contains("xml")) {
							return "error";
						} else {
							stream.reset();
						}
						// This loop ends only through a return or an exception; the end of the
						// stream returns null.
						while (true) {
							if (stream.available() < 0)
								break;
							// Counts newlines, keeps the text of the line after the second
							// newline, and stops after four newlines. For "--b", "Content-Type:
							// image/jpeg", "Content-Length: 5120", blank, builder ends as
							// "Content-Length: 5120\r". If a leading line break shifts the type
							// line into that slot, the "image" check drops it and resets i, so the
							// length line is captured next.
							int i = 0;
							char c;
							builder = new StringBuilder("");
							while (i <= 3) {
								int b = stream.read();
								if (b == -1)
									return responseString;
								c = (char) b;
								if (c == '\n') {
									if (i == 2) {
										if (builder.toString().contains("image")) {
											Log.i("exception",
													"inside modify exception");
											builder = new StringBuilder("");
											i = 1;
										}
									}
									i++;
								} else if (i == 2) {
									builder.append(c);
								}
							}
							/*
							 * Collapse the whitespace in the content length header before
							 * parsing it.
							 */
							String length = new String(builder);
							// Example: "Content-Length:  5120\r" collapses and trims (trim also
							// drops the \r) to two tokens, and 5120 is parsed. A non-number or a
							// negative value reaches the NumberFormatException handler, and
							// onPostExecute then starts a fresh task.
							length = length.replaceAll("( )+", " ");
							length = length.trim();
							String length2[] = length.split(Pattern.quote(" "));
							int readLength = Integer.parseInt(length2[1]);
							if (readLength < 0) {
								throw new NumberFormatException(length2[1]);
							}
							/*
							 * Read the frame in chunks so that memory grows only with the
							 * data actually received.
							 */
							ByteArrayOutputStream frame = new ByteArrayOutputStream();
							// Each read asks for at most 8192 bytes and never more than remain, so
							// no bytes of the next part's header are consumed.
							byte[] chunk = new byte[8192];
							int count = 0;
							while (count < readLength) {
								// Cancellation is checked between chunks, and the queue is emptied
								// so no partial stream is shown.
								if (isCancelled()) {
									list.clear();
									return "cancel";
								}
								int read = stream.read(chunk, 0,
										Math.min(chunk.length, readLength - count));
								if (read == -1)
									return responseString;
								if (read > 0) {
									frame.write(chunk, 0, read);
									count = count + read;
								}
							}
							// Adds one extra zero byte; onProgressUpdate decodes length - 1 bytes,
							// so only the frame itself is decoded.
							frame.write(0);
							bytes = frame.toByteArray();
							/*
							 * Queue at most a few frames; new frames are dropped while the
							 * queue is full.
							 */
							if (list.size() <= 10) {
								// Frames are added while the size is at most 10, so up to 11 can
								// wait; each add publishes one update, which consumes one frame.
								list.add(bytes);
								publishProgress(" ");
							} else {
								Log.i("publishh", "in else condition " + camPos);

							}
							// Skips two bytes after the frame so the newline count for the next
							// header starts after them.
							stream.read(dest, 0, 2);
							if (isCancelled()) {
								list.clear();
								return "cancel";
							}

						}
					} catch (NumberFormatException e) {
						Log.i("exception", "Number format Exception is raised"
								+ camPos + " " + builder);
						return "number";

					} catch (Exception e) {
						// Any other failure, including the socket closed by cancelTimer, closes
						// expired connections and falls through to return null, so this task is
						// not restarted.
						Log.i("exception", "Exception is raised" + camPos);
						httpClient.getConnectionManager()
								.closeExpiredConnections();
						e.printStackTrace();
					} finally {
						// the frame stream never ends by itself: drop its connection
						request.abort();
					}
				} else {
					Log.i("exception", "closing the connection is called"
							+ camPos);
					response.getEntity().getContent().close();
					httpClient.getConnectionManager()
							.closeExpiredConnections();
					throw new IOException(statusLine.getReasonPhrase());
				}
			} catch (ClientProtocolException e) {
				httpClient.getConnectionManager().closeExpiredConnections();
			} catch (IOException e) {
				httpClient.getConnectionManager().closeExpiredConnections();
			}
			return responseString;
		}

		@Override
		protected synchronized void onProgressUpdate(String... values) {

			// Takes the oldest queued frame, so frames are shown in the order they arrived.
			if (list.size() > 0) {
				try {
					/*
					 * Decode the oldest queued frame and show it as the view background.
					 */
					byte[] c = list.poll();
					// c.length - 1 leaves out the trailing zero byte; a frame that fails to decode
					// gives null and is skipped.
					imageBitmap = BitmapFactory.decodeByteArray(c, 0,
							c.length - 1, bitmapOpt);
					if (imageBitmap != null) {
						bitmapDrawable = new BitmapDrawable(imageBitmap);
						// If the asynctask is cancelled then dont display the frames on UI
						if (!isCancelled())
							surfView.setBackgroundDrawable(bitmapDrawable);
					}
				} catch (Exception e) {
					// Any failure here, such as a null poll, empties the queue so later updates
					// start from fresh frames.
					list.clear();
					Log.i("found", "no such element found exception");
				}
			}

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// If the frame length could not be parsed then start the download again.
			if (result != null && result.equals("number")) {
				// Skipped once cancelled or after cancelTimer has shut the pool; the new task
				// replaces downloaderTask so cancelTimer can still reach it.
				if (!isCancelled() && !exec.isShutdown())
					downloaderTask = new ImageDownloaderTask()
							.execute(httpUri);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (isCancelled()) {
				Log.i("execute", "on pre execute is called it is cancelled "
						+ camPos);
			}
			Log.i("execute", "on pre execute is called it is cancelled "
					+ camPos + " " + isCancelled());
		}

	}

}
