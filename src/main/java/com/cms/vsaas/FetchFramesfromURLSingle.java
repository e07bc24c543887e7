/*
 * Shows one camera tile. With a relay address (smIP), it reads a multipart HTTP frame stream and
 * paints each decoded frame as the VideoView's background; with no relay address, it plays the URI
 * directly in the VideoView. The constructor builds everything: an HttpClient seeded with the
 * stored cookie, plus the frame download and the control-value chain, both started on the cached
 * pool exec, whose shutdown state is the stop signal the runnables and the chain test. The chain
 * sends one control request at a time from camControlTask, and RequestBrightnessTask.onPostExecute
 * parses each XML reply into fields and seek bars, then runs camControlTask for the next step.
 * Touch input becomes camera commands: a pinch sends zoom, a fling starts a continuous pan or tilt
 * that a Timer task stops, a single tap toggles the control panel and a double tap broadcasts the
 * tile's position.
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
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.widget.MediaController;
import io.vov.vitamio.widget.VideoView;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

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
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Although it extends Application, each instance belongs to one tile built by the ten-argument
 * constructor. It is the touch listener of that tile's VideoView and the listener of the
 * GestureDetector created there.
 */
public class FetchFramesfromURLSingle extends Application implements View.OnTouchListener,
        GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

    /**
     * Stream address: in relay mode it is uriPath plus the cookie suffix, and in direct mode
     * uriPath as given. Both the frame download and playVideo read it.
     */
    private String httpUri = null;
    private HttpGet getRequest;
    /**
     * Parent of the VideoView. All view lookups start from it, so that parent layout must hold the
     * label, video-loss text, spinner, control panel, seek bars and recording views.
     */
    private View viewFrame;
    private Context context;
    private String MY_PREFERENCE = "myPrefs";
    private String IP_ADDRESS = "ipAddress";
    /**
     * Shared by the frame downloads of this tile. Its pool allows one connection in total, and
     * cancelTimer shuts its connection manager down.
     */
    DefaultHttpClient httpClient;
    /**
     * Brightness range from the server. When the minimum is negative, parsing widens max to max +
     * |min| so it becomes the seek bar's range starting at zero.
     */
    int maxBrightness;
    int minBrightness;
    /**
     * Once a reply has been parsed, this holds seek bar progress rather than the server's value;
     * the seek bar listener converts it back before sending.
     */
    int brightness = 0;
    /**
     * Latest frame download, kept so cancelTimer can cancel it; each start through run replaces
     * it.
     */
    AsyncTaskEx<String, String, String> downloaderTask;
    int maxContrast;
    int minContrast;
    int contrast = 0;
    int maxHueSaturation;
    int minHueSaturation;
    int hueSaturation = 0;
    /**
     * Pan range from the getpan reply. Only the width of the range is used, to scale how long a
     * horizontal fling keeps the camera moving.
     */
    float maxPan;
    float minPan;
    float panValue = 0;
    float maxTilt;
    float minTilt;
    float tiltValue = 0;
    /**
     * Zoom range and current level from the getzoom reply; a pinch moves zoomValue by a sixth of
     * the range width.
     */
    float maxZoom;
    float minZoom;
    float zoomValue = 0;
    /**
     * X where the gesture started. onDown sets it, and a second finger landing further left lowers
     * it; a pinch compares the leftmost lift point with it to pick the zoom direction.
     */
    float pointerXDown = 0;
    float pointerXUp = 0;
    /**
     * Tile position sent in the double-tap broadcast.
     */
    private int camPos = 0;
    /**
     * "0" means online and "1" offline, as the constructor and changeStatus use them.
     */
    private String camStatus = "";
    /**
     * Fling thresholds in touch coordinates: a fling needs at least 60 along its direction, and
     * one that drifts more than 250 vertically is ignored whatever its direction.
     */
    private int SWIPE_MIN_DISTANCE = 60;
    private int SWIPE_MAX_OFF_PATH = 250;
    /**
     * Set by a two-finger move in relay mode. While set, a pointer lift sends a zoom command and
     * the final up is swallowed instead of reaching the GestureDetector.
     */
    private boolean isZoom = false;
    /**
     * Next step of the control chain, from 0 to 6; non-PTZ cameras start at 3, skipping pan, tilt
     * and zoom.
     */
    private int camIndex = 0;
    /**
     * One timer thread per tile that delivers the stop commands of fling moves.
     */
    private Timer ptzTimer = new Timer();
    /**
     * Move started by the last fling: 1 is pan right, 2 pan left, 3 tilt down and 4 tilt up. The
     * stop task reads it when it fires, so a newer fling changes which stop command an earlier
     * timer sends.
     */
    private int currentPanType = 0;
    /**
     * Recording state behind the recording button, set from the server's ManualRecStatus reply or
     * by a click.
     */
    private boolean startRecording = false;
    /**
     * Frames handed from the download thread to onProgressUpdate on the UI thread. Each entry is a
     * frame plus one trailing zero byte, and a download adds a frame only while the size is at
     * most 10, so a single download keeps it at 11 or fewer.
     */
    ConcurrentLinkedQueue<byte[]> list = new ConcurrentLinkedQueue<byte[]>();
    int loc = 0;
    Boolean isPTZ = false;
    /**
     * Query suffix "&__c=" plus the cookie value, appended to every request URI; it stays empty
     * when no cookie is stored for cpe_ip.
     */
    String cookieValue = "";
    /**
     * Sends the request for the current camIndex and is re-run from onPostExecute after each
     * reply.
     */
    private Runnable camControlTask;
    /**
     * Replaced on every startTimerTask call, because a TimerTask can be scheduled only once and
     * the Timer rejects a task already scheduled.
     */
    private TimerTask timerTask;
    private String camName;
    Bitmap imageBitmap;
    /**
     * Relay address given to the constructor; it is the key of the cookie lookup and the host part
     * of smIPAdd.
     */
    String cpe_ip;
    private GestureDetector gestureScanner;
    int camID;
    ProgressBar liveViewProg;
    /**
     * Cached pool for the download starter and the chain. After cancelTimer calls shutdownNow,
     * execute would throw RejectedExecutionException, which is why the chain tests isShutdown
     * before running again. It is null in direct mode.
     */
    ExecutorService exec;
    ExecutorService execService;
    ScheduledExecutorService scheduler;
    String ipAddress;
    SurfaceHolder surfHolder;
    VideoView surfView;
    Runnable runnable;
    /**
     * Hides the spinner once the frame stream has answered; it is bound to the constructor's
     * thread.
     */
    Handler progHandler;
    /**
     * Scheme plus relay address, the base of every control URI. It stays null in direct mode,
     * which onTouch and onFling test to turn PTZ gestures off.
     */
    String smIPAdd;

    /**
     * Leaves all fields at their defaults; only the ten-argument constructor sets a tile up.
     */
    public FetchFramesfromURLSingle() {
        Log.i("image", "Inside FetchFramesFromURL constructor");
    }

    /**
     * In relay mode the returned URI includes the cookie suffix.
     */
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

    /**
     * "1" goes through changeStatus(false), which shows video loss and keeps camStatus at "1". Any
     * other value only clears the video-loss text and does not restart the frame download the way
     * changeStatus(true) does. Either way, the name label is realigned afterwards.
     */
    public void setCamStatus(String status) {
        camStatus = status;
        if (status.equals("1")) {
            changeStatus(false);
            Log.i("loss", "In cam status function if condition");
        } else {
            TextView onlineStatus = (TextView) viewFrame
                    .findViewById(R.id.videoLoss);
            onlineStatus.setText("");
            Log.i("loss", "Video loss text is not displayed setCamStatus");
        }

        TextView text = (TextView) viewFrame.findViewById(R.id.text);
        Log.i("padding", "setCamStatus: the value of getleft is surfView.getLeft()" + surfView.getLeft());
        // Keeps the label 10 pixels inside the VideoView's left edge.
        text.setPadding(surfView.getLeft() + 10, 0, 0, 0);
        text.setText(camName);
    }

    public String getCPEIp() {
        return cpe_ip;
    }

    public boolean isCamPTZ() {
        return isPTZ;
    }

    /**
     * Chooses between two modes by smIP: a non-empty relay address starts the frame download and,
     * for an online camera, the control chain; null or empty plays uriPath directly. It must run
     * on a thread with a Looper because it creates Handlers. cameraID must be a decimal integer or
     * parseInt throws NumberFormatException, and uriPath is read in both modes.
     */
    public FetchFramesfromURLSingle(VideoView surView, View view, Uri uriPath, String cameraID, String camName, Context context,
            String camStatus, int position, String smIP, String isCamPTZ) {
        super();
        surfHolder = surView.getHolder();

        surfView = surView;
        this.context = context;
        this.camStatus = camStatus;
        // The parent holds every other view of the tile, so the VideoView must already be
        // attached.
        viewFrame = (View) surView.getParent();

        this.camName = camName;
        cpe_ip = smIP;
        TextView text = (TextView) viewFrame.findViewById(R.id.text);
        Log.i("padding", "FetchFramesfromURL : the value of surView.getleft()" + surView.getLeft());
        text.setPadding(surView.getLeft() + 10, 0, 0, 0);
        text.setText(camName);

        TextView dragCam = (TextView) viewFrame.findViewById(R.id.dragCam);
        surfView.setOnTouchListener(this);
        camPos = position;
        // The detector reports gestures to this object, and because this class implements
        // OnDoubleTapListener, it reports taps and double taps here too.
        gestureScanner = new GestureDetector(this);
        this.camID = Integer.parseInt(cameraID);

        liveViewProg = (ProgressBar) viewFrame.findViewById(R.id.liveviewProgress);
        // The spinner stays up until the stream answers, the player is prepared or the camera
        // turns out to be offline.
        liveViewProg.setVisibility(View.VISIBLE);

        if (smIP != null && !smIP.equals("")) {

            if (uriPath.toString().contains("https")) {
                smIPAdd = "https://" + smIP;
            } else {
                smIPAdd = "http://" + smIP;
            }

            // Built before the cookie store is attached, so the download's requests carry the
            // cookie.
            httpClient = GetHttpsClient();

            BasicCookieStore store = new BasicCookieStore();
            // The cookie stored for this relay address in MainActivity.cookies; the same lookup is
            // repeated in every RequestBrightnessTask.
            Cookie cookies = MainActivity.cookies.get(cpe_ip);
            store.addCookie(cookies);
            httpClient.setCookieStore(store);

            // Only "YES", in any letter case, turns PTZ on; other values leave pan, tilt and zoom
            // out of the chain.
            if (isCamPTZ.equalsIgnoreCase("YES")) {
                isPTZ = true;
                Log.i("ptz", "the camera PTZ is " + isPTZ);
            }
            
            // The suffix starts with "&", so it extends an existing query: a cookie value "abc"
            // adds "&__c=abc".
            if(cookies != null){
            	cookieValue="&__c="+cookies.getValue();
            }

            if (uriPath != null) {
                httpUri = uriPath.toString() + cookieValue;
            }
            getRequest = new HttpGet(httpUri);
            // The seek bar listeners go in before any reply arrives, so until the chain fills the
            // minimums, a released seek bar sends its raw progress.
            addplaybackCtrlListener();
            // Decode options for onProgressUpdate; they are set before exec starts the download,
            // so no frame is decoded without them.
            bitmapOpt = new BitmapFactory.Options();
            bitmapOpt.inPurgeable = true; // Tell to gc that whether it needs free
            // memory,
            // the Bitmap can be cleared
            bitmapOpt.inSampleSize = 1;
            bitmapOpt.inDither = false; // Disable Dithering mode
            bitmapOpt.inPreferredConfig = Bitmap.Config.ARGB_8888; // Set
            // frames

            exec = Executors.newCachedThreadPool();

            Log.i("imagefetch", "Inside constructor");

            // Bound to the constructor's thread, so run starts the AsyncTask there even though
            // runnable executes on a pool thread.
            final Handler handler = new Handler();

            // Starts a fresh ImageDownloaderTask on the stream URI unless the pool is shut down,
            // and records it for cancelTimer.
            final Runnable run = new Runnable() {

                @Override
                public void run() {
                    if (!exec.isShutdown()) {
                        downloaderTask = new ImageDownloaderTask()
                                .execute(httpUri);
                    }
                }
            };

            // Each message hides the spinner if it is still visible, so later messages change
            // nothing. Returning false lets the Handler's own handleMessage run, which does
            // nothing here.
            progHandler = new Handler(new Handler.Callback() {

                @Override
                public boolean handleMessage(Message msg) {
                    if (liveViewProg.getVisibility() == View.VISIBLE) {
                        liveViewProg.setVisibility(View.INVISIBLE);
                    }
                    return false;
                }
            });

            // Runs on a pool thread and only hands run to the constructor's thread;
            // changeStatus(true) reuses it to restart the download.
            runnable = new Runnable() {

                @Override
                public void run() {
                    Log.i("background", "Before invoking the async task" + httpUri);
                    if (!exec.isShutdown()) {
                        handler.post(run);
                    }

                }
            };

            // Requests the camera control values one by one; each response schedules the next step
            camControlTask = new Runnable() {

                @Override
                public void run() {
                    // Each pass sends one request and advances camIndex at once, so while a reply
                    // is pending camIndex already names the next step. onPostExecute uses that
                    // value to tell which step a reply containing only "control" belongs to.
                    if (camIndex == 0) {
                        String panUri = smIPAdd + "/pelvetro/pelvetro-cgi/control.cgi?action=getpan&getpan_cam_id=" + camID + cookieValue;
                        // Only logged; the pan request is still sent.
                        if (exec.isShutdown()) {
                            Log.i("exec", "the executor service is died");
                        }
                        new RequestBrightnessTask().execute(panUri);
                        Log.i("camera", "the cam index value is " + camIndex);
                        camIndex = camIndex + 1;
                    } else if (camIndex == 1) {
                        String tiltUri = smIPAdd + "/pelvetro/pelvetro-cgi/control.cgi?action=gettilt&gettilt_cam_id=" + camID + cookieValue;
                        new RequestBrightnessTask().execute(tiltUri);
                        Log.i("camera", "the cam index value is " + camIndex);
                        camIndex = camIndex + 1;
                    } else if (camIndex == 2) {

                        String zoomUri = smIPAdd + "/pelvetro/pelvetro-cgi/control.cgi?action=getzoom&getzoom_cam_id=" + camID + cookieValue;
                        new RequestBrightnessTask().execute(zoomUri);
                        Log.i("camera", "the cam index value is " + camIndex);
                        camIndex = camIndex + 1;
                    } else if (camIndex == 3) {
                        // Step 3 sends two requests together. The recording-status reply does not
                        // re-run the chain, so the brightness reply alone moves it on to contrast.
                        String manualRecUri = smIPAdd + "/pelvetro/pelvetro-cgi/control.cgi?action=getManualRecStatus" + cookieValue;
                        new RequestBrightnessTask().execute(manualRecUri);

                        String brightUri = smIPAdd + "/pelvetro/pelvetro-cgi/control.cgi?action=getbrightness&getbrightness_cam_id=" + camID + cookieValue;
                        Log.i("instance", "The uri request is " + brightUri);
                        new RequestBrightnessTask().execute(brightUri);
                        Log.i("camera", "the cam index value is " + camIndex);
                        camIndex = camIndex + 1;
                    } else if (camIndex == 4) {
                        String contrastUri = smIPAdd + "/pelvetro/pelvetro-cgi/control.cgi?action=getcontrast&getcontrast_cam_id=" + camID + cookieValue;
                        new RequestBrightnessTask().execute(contrastUri);
                        Log.i("camera", "the cam index value is " + camIndex);
                        camIndex = camIndex + 1;
                    } else if (camIndex == 5) {
                        // After this step camIndex is 6, and the hue branch of onPostExecute does
                        // not re-run the task, so the chain stops here.
                        String hueSatUri = smIPAdd + "/pelvetro/pelvetro-cgi/control.cgi?action=gethue&gethue_cam_id=" + camID + cookieValue;
                        new RequestBrightnessTask().execute(hueSatUri);
                        camIndex = camIndex + 1;
                        Log.i("camera", "the cam index value is " + camIndex);
                    }
                }
            };

            Log.i("schedule", "In onPostExecute oncreate " + camStatus + "s" + smIP + "s");
            // An online camera gets the download and the chain started side by side on the pool.
            // Any other status leaves both idle, and a later changeStatus(true) restarts only the
            // download.
            if (camStatus.equals("0")) {
                exec.execute(runnable);

                // Starting at step 3 skips the pan, tilt and zoom requests.
                if (isPTZ != true) {

                    Log.i("ptz", "the camera is not PTZ");
                    camIndex = 3;

                }
                exec.execute(camControlTask);
                dragCam.setVisibility(View.GONE);

                liveViewProg.setVisibility(View.VISIBLE);
                Log.i("schedulee", "In onPostExecute ONLINE " + camName + " " + camStatus);
            } else {
                // For statuses other than "0" and "1", the drag view keeps its layout visibility.
                if (camStatus.equals("1")) {
                    dragCam.setVisibility(View.GONE);
                    Log.i("status", "In In offline");
                }
                liveViewProg.setVisibility(View.INVISIBLE);
                Log.i("schedulee", "In onPostExecute OFFLINE " + camName + " " + camStatus);
            }
            // The recording button is wired only in relay mode, where smIPAdd is set.
            manualRecordingListner();
        } else {
            // Direct mode: there is no cookie suffix, and exec, httpClient and smIPAdd stay null.
            // cancelTimer's null checks still let it stop playback here.
            httpUri = uriPath.toString();

            if (camStatus.equals("0")) {

                dragCam.setVisibility(View.GONE);

                liveViewProg.setVisibility(View.VISIBLE);
                Log.i("schedulee", "In onPostExecute ONLINE " + camName + " " + camStatus);
                
                playVideo();
            } else {
                if (camStatus.equals("1")) {
                    dragCam.setVisibility(View.GONE);
                    Log.i("status", "In In offline");
                }
                liveViewProg.setVisibility(View.INVISIBLE);
                Log.i("schedulee", "In onPostExecute OFFLINE " + camName + " " + camStatus);
            }
        }

    }

    
    /**
     * Returns a new client on each call, with one connection in total (the per-route limit of 30
     * cannot exceed that), no Expect-continue handshake, HTTP/1.1, and the schemes registered in
     * CustomHttpClient.schemeRegistry. The frame download holds the shared client's one connection
     * for as long as the stream runs, and each RequestBrightnessTask builds its own client, so a
     * control request does not wait for that connection.
     */
    public DefaultHttpClient GetHttpsClient() {
        HttpParams params = new BasicHttpParams();
        params.setParameter("http.conn-manager.max-total", 1);
        params.setParameter("http.conn-manager.max-per-route",
                new ConnPerRouteBean(30));
        params.setParameter("http.protocol.expect-continue", false);

        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        Log.i("connection", "new connection is created 2x2");
        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, CustomHttpClient.schemeRegistry);
        return new DefaultHttpClient(cm, params);
    }

    /**
     * Realigns the name label with the VideoView's current left edge, for use after the tile
     * layout moves.
     */
    public void resetPadding(SurfaceView surface) {

        Log.i("padding", "reset padding is called");
        TextView txt = (TextView) viewFrame.findViewById(R.id.text);
        txt.setPadding(surfView.getLeft() + 10, 0, 0, 0);
        txt.setText(camName);
        txt.invalidate();
    }

    /**
     * True only once the pool exists and has been shut down; a direct-mode tile, which has no
     * pool, reports false.
     */
    public boolean getExecutorsStatus() {

        if (exec == null) {
            return false;
        } else {
            return exec.isShutdown();
        }

    }

    /**
     * Cancels the frame download and shuts down exec. Every later isShutdown check then stops the
     * control chain and any restart. It also closes the stream's connection, drops queued frames
     * and stops video playback. Exceptions from stopPlayback are swallowed.
     */
    public void cancelTimer() {


        if (downloaderTask != null && !downloaderTask.isCancelled()) {
            // The cancel(true) inside the log message already cancels the task, so the call after
            // it finds the task cancelled.
            Log.i("cancel", "the downloader image task is closed" + downloaderTask.cancel(true));
            downloaderTask.cancel(true);
        }
        if (exec != null) {
            Log.i("shutdown", "Before shutting down of runnable" + surfView);
            // shutdownNow interrupts the pool threads and makes every later isShutdown test true,
            // which ends the chain at its next reply and stops restarts through run.
            exec.shutdownNow();
            Log.i("shutdown", "After shutting down of runnable" + surfView);
        }

        if (httpClient != null) {
            // Shutting the manager down closes its connections, including the one the frame stream
            // reads from.
            httpClient.getConnectionManager().shutdown();
        }

        // Drops frames not yet shown, so a pending progress update finds the queue empty.
        list.clear();
        
        if(surfView != null){
        	
        	 try {
        	        	
                 if (surfView.isPlaying()) {
                     surfView.stopPlayback();
                 }
             } catch (Exception e) {
             }
        }
       
        
        Log.i("shutdown", "Scheduler is shut downed ");
    }

    /**
     * true restarts the frame download through the pool and clears the video-loss text; false
     * shows the video-loss string and the border drawable. Neither branch touches the control
     * chain, and the true branch uses exec, which exists only in relay mode.
     */
    public void changeStatus(boolean onlineStatus) {

        TextView txt = (TextView) viewFrame.findViewById(R.id.videoLoss);
        if (onlineStatus) {
            exec.execute(runnable);
            txt.setText("");
            camStatus = "0";
            Log.i("loss", "Video loss text is not displayed changeStatus");
        } else {
            camStatus = "1";
            txt.setText(context.getResources().getString(
                    R.string.videoloss));
            Drawable drawable = context.getResources().getDrawable(R.drawable.surfaceview_border);
            surfView.setBackgroundDrawable(drawable);
            Log.i("loss","Video loss text is displayed"+viewFrame);
        }
    }

    /**
     * Drawable of the last frame shown; a new one is made for each decoded frame.
     */
    BitmapDrawable bitmapDrawable;
    BitmapFactory.Options bitmapOpt;

    /**
     * Wires the brightness, contrast and hue seek bars. onProgressChanged stores raw progress in a
     * field, and onStopTrackingTouch converts it to the server's range and sends one set request,
     * so only the release position reaches the camera.
     */
    void addplaybackCtrlListener() {

        Log.i("garuda", "Inside addplaybackctrllistener");
        LinearLayout brightnessLin = (LinearLayout) viewFrame.findViewById(R.id.brightness);
        // Returning true consumes each touch on the brightness container.
        brightnessLin.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.i("brightness", "the brightness on touch is called");
                return true;
            }
        });

        LinearLayout liveViewCtrls = (LinearLayout) viewFrame.findViewById(R.id.liveViewCtrls);
        Log.i("ctrl", "the live view control is " + liveViewCtrls);

        liveViewCtrls.bringToFront();

        // Hides the panel only when the status text is exactly "OFFLINE".
        if (camStatus.equals("OFFLINE")) {
            liveViewCtrls.setVisibility(View.INVISIBLE);
        }

        Log.i("garuda", "Inside mediaplayer onclick" + liveViewCtrls);
        final SeekBar brgtSeek = (SeekBar) liveViewCtrls.findViewById(R.id.brightSeek);
        final SeekBar contrastSeek = (SeekBar) liveViewCtrls.findViewById(R.id.contrastSeek);
        final SeekBar hueSatSeek = (SeekBar) liveViewCtrls.findViewById(R.id.hueSatSeek);

        Log.i("garuda", "Inside onclick INVISIBITY");

        brgtSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.i("seek", "In brgtSeek.onStopTrackingTouch");
                // With a negative minimum, both branches give progress + min: for min -50 and seek
                // max 100, progress 70 sends 20 and progress 30 sends -20. A minimum of zero or
                // more sends the progress unchanged.
                int brightValue = brightness;
                if (minBrightness < 0) {

                    if (brightness > Math.abs(minBrightness)) {

                        brightValue = brightness - Math.abs(minBrightness);

                    } else {

                        brightValue = minBrightness + brightness;
                    }
                }
                
                Log.i("negative", "the brightness set is " + brightValue);

                Context appContext = surfView.getContext().getApplicationContext();

                appContext.getSharedPreferences(MY_PREFERENCE, Context.MODE_PRIVATE);

                // The reply goes through the same onPostExecute as the chain, so a parsed reply
                // whose text contains "brightness" runs camControlTask again at whatever step
                // camIndex is on.
                String varyBright = smIPAdd + "/pelvetro/pelvetro-cgi/control.cgi?action=" + "brightness&brightness_cam_id=" + camID
                        + "&brightness_val=" + brightValue + "&user_login=test"+cookieValue;

                new RequestBrightnessTask().execute(varyBright);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.i("seek", "In brgtSeek.onStartTrackingTouch");
                
                
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.i("seek", "In brgtSeek.onProgressChanged" + progress);
                // Stores every change, including the setProgress calls made when a reply is
                // parsed.
                brightness = progress;
            }
        });

        contrastSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.i("seek", "In contrastSeek.onStopTrackingTouch");
                // Both branches give contrast + minContrast when minContrast is negative: for min
                // -10, progress 4 sends -6 and progress 15 sends 5.
                int contrastValue = contrast;

                if (minContrast < 0) {

                    if (contrast > Math.abs(minBrightness)) {

                        contrastValue = contrast - Math.abs(minContrast);

                    } else {

                        contrastValue = minContrast + contrast;
                    }

                    Log.i("negative", "the contrast set is " + contrastValue);
                }
                
                Log.i("negative", "the contrast set is " + contrastValue);

                Context appContext = surfView.getContext().getApplicationContext();

                appContext.getSharedPreferences(MY_PREFERENCE, Context.MODE_PRIVATE);

                String varyContrast = smIPAdd + "/pelvetro/pelvetro-cgi/control.cgi?action=" + "contrast&contrast_cam_id=" + camID
                        + "&contrast_val=" + contrastValue + "&user_login=test"+cookieValue;

                // As with brightness, the reply passes through onPostExecute and can re-run the
                // chain if its text matches a branch.
                new RequestBrightnessTask().execute(varyContrast);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.i("seek", "In contrastSeek.onStartTrackingTouch");
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.i("seek", "In contrastSeek.onProgressChanged" + progress);
                contrast = progress;
            }
        });

        hueSatSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // Same conversion as brightness: for min -180, progress 200 sends 20 and progress
                // 100 sends -80.
                int hueValue = hueSaturation;

                if (minHueSaturation < 0) {

                    if (hueSaturation > Math.abs(minHueSaturation)) {

                        hueValue = hueSaturation - Math.abs(minHueSaturation);

                    } else {

                        hueValue = minHueSaturation + hueSaturation;
                    }

                    Log.i("negative", "the hue saturation set is " + hueValue);
                }
                
                Log.i("negative", "the hue saturation set is " + hueValue);

                String varyHueSat = smIPAdd + "/pelvetro/pelvetro-cgi/control.cgi?action=" + "hue&hue_cam_id=" + camID + "&hue_val="
                        + hueValue + "&user_login=test"+cookieValue;

                new RequestBrightnessTask().execute(varyHueSat);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Holds raw progress; it is converted only on release.
                hueSaturation = progress;
            }
        });
    }

    /**
     * Toggles the control panel. It is hidden unconditionally, but shown only for an online
     * camera (status "0").
     */
    public void setVisibilityPBCtrls() {

        LinearLayout liveViewCtrls = (LinearLayout) viewFrame.findViewById(R.id.liveViewCtrls);
        Log.i("ctrl", "the live view control is " + liveViewCtrls);

        // Raised above the VideoView so the panel draws over the frames.
        liveViewCtrls.bringToFront();

        if (liveViewCtrls.getVisibility() == View.INVISIBLE) {
            if (camStatus.equals("0")) {
                liveViewCtrls.setVisibility(View.VISIBLE);
            }

            liveViewCtrls.bringToFront();
            Log.i("garuda", "Layout is visible");
        } else {
            liveViewCtrls.setVisibility(View.INVISIBLE);
            Log.i("garuda", "Layout is invisible");
        }

    }

    /**
     * Reads the stream as repeated parts, each made of a few header lines, a byte count and that
     * many frame bytes, and queues each frame for onProgressUpdate. It returns "cancel" when
     * cancelled, "error" when the body begins with XML, and null at end of stream or on a failure.
     * onPostExecute only logs the result, so nothing restarts the stream from here.
     */
    class ImageDownloaderTask extends AsyncTaskEx<String, String, String> {

        @Override
        protected String doInBackground(String... uri) {
            String response = null;

            Log.i("begin", "the do in background is called");
            InputStream inputStream;
            HttpGet httpget;

            try {

                // A task cancelled before it ran makes no request.
                if (isCancelled()) {
                    Log.i("begin", "before status code cancelled");
                    return "cancel";
                }
                Log.i("begin", "before executing the task the do in background is called");
                httpget = new HttpGet(uri[0]);

                // Blocks until the server answers; the second cancel check follows because
                // cancelTimer may run in the meantime.
                HttpResponse httpResp = httpClient.execute(httpget);
                if (isCancelled()) {
                    Log.i("begin", "before status code cancelled");
                    return "cancel";
                }
                StatusLine statusline = httpResp.getStatusLine();
                // Check if server response is valid
                if (statusline.getStatusCode() != HttpStatus.SC_OK) {
                    // Closing the content frees the connection before the IOException is caught
                    // below.
                    httpResp.getEntity().getContent().close();
                    httpClient.getConnectionManager().closeExpiredConnections();
                    throw new IOException(statusline.getReasonPhrase());
                }

                // pull content stream from response
                inputStream = new BufferedInputStream(httpResp.getEntity().getContent());
            } catch (ClientProtocolException e) {
                httpClient.getConnectionManager().closeExpiredConnections();
                Log.i("exception", "the exception in OK client protocol");
                return response;
            } catch (IOException e) {
                httpClient.getConnectionManager().closeExpiredConnections();
                Log.i("exception", "the exception in OK io");
                return response;
            } catch (Exception e) {
                return response;
            }

            try {
                String lastHeader = new String();


                Log.i("header",
                        "get the last header " + lastHeader);

                // Sent as soon as the response is 200, so the spinner hides before the first frame
                // is decoded.
                progHandler.sendEmptyMessage(0);

                // an XML body instead of frames means the server reported an error
                inputStream.mark(25);
                byte[] bytes = new byte[25];
                inputStream.read(bytes);

                // A body whose first bytes contain "xml", such as an XML declaration, ends the
                // task with "error"; the finally below still aborts the request.
                if (new String(bytes).contains("xml")) {

                    String smartError = new String(bytes);

                    Log.i("data", "the data received is " + smartError);
                    return "error";
                }

                inputStream.reset();

                // available() returns zero or more or throws, so this loop ends only through a
                // return or an exception.
                while (inputStream.available() >= 0) {
                    // read the part headers; the third line carries the frame length
                    StringBuilder buffer = new StringBuilder("");
                    byte[] binaryFrame = null;
                    char chara;
                    // Counts the header lines of a part. Four lines are read, and only the one at
                    // i == 2 is kept in buffer.
                    int i = 0;

                    while (i <= 3) {

                        do {
                            int readByte = inputStream.read();
                            if (readByte == -1) {
                                // end of stream
                                return response;
                            }
                            chara = (char) readByte;

                            if (chara == '\n') {
                                // If the kept line mentions "image", it is dropped and i is set to
                                // 1, which the i++ below raises to 2 again, so the following line
                                // is kept instead. For the lines "", "--b", "Content-Type:
                                // image/jpeg", "Content-Length: 4096" and "", the length line is
                                // kept and the blank line after it is the last one read.
                                if (i == 2 && buffer.toString().contains("image")) {
                                    Log.i("exception", "inside modify exception");
                                    buffer = new StringBuilder("");
                                    i = 1;
                                }
                                break;
                            }

                            if (i == 2) {
                                // A '\r' before the newline is kept as well; trim removes it
                                // below.
                                buffer.append(chara);
                            }

                        } while (true);

                        i++;

                    }

                    // Runs of spaces collapse to one and the second token is the length:
                    // "Content-Length:  4096\r" gives 4096. A line with no space or a non-numeric
                    // token throws, and the generic catch below ends the task.
                    int size = Integer.parseInt(new String(buffer)
                            .replaceAll("( )+", " ").trim()
                            .split(Pattern.quote(" "))[1]);

                    if (size < 0) {
                        throw new IOException("Invalid frame length " + size);
                    }

                    // grow the frame as its bytes arrive rather than trusting the announced length
                    ByteArrayOutputStream frameStream = new ByteArrayOutputStream();
                    byte[] chunk = new byte[8192];
                    int remaining = size;
                    // Reads at most 8192 bytes at a time and never past the part: 20000 bytes take
                    // at least three reads, 8192, 8192 and 3616 when each read is full.
                    while (remaining > 0) {
                        if (isCancelled()) {
                            list.clear();
                            return "cancel";
                        }

                        int readCount = inputStream.read(chunk, 0, Math.min(chunk.length, remaining));
                        if (readCount == -1) {
                            // end of stream
                            return response;
                        }
                        frameStream.write(chunk, 0, readCount);
                        remaining -= readCount;
                    }
                    // Padding byte; onProgressUpdate decodes data.length - 1 bytes, so this byte
                    // is never decoded.
                    frameStream.write(0);
                    binaryFrame = frameStream.toByteArray();
                    // When the UI falls behind, new frames are dropped rather than queued, and no
                    // progress is published for them.
                    if (list.size() <= 10) {
                        list.add(binaryFrame);
                        // Each publish makes onProgressUpdate take one frame on the UI thread; the
                        // string value is not read.
                        publishProgress(" ");
                    } else {
                        Log.i("publishh", "in else condition " + camPos);
                    }

                    // skip the line break that follows the frame
                    inputStream.read(bytes, 0, 2);
                    if (isCancelled()) {
                        Log.i("cancel", "is cancel is called in single");
                        return "cancel";
                    }

                }

            } catch (ClientProtocolException e) {
                httpClient.getConnectionManager().closeExpiredConnections();
                Log.i("exception", "the exception in OK client protocol");
            } catch (IOException e) {

                httpClient.getConnectionManager().closeExpiredConnections();
                Log.i("exception", "the exception in OK io");
            } catch (Exception e) {
                // Also covers a bad length line and runtime errors from the stream.
                try {

                    httpClient.getConnectionManager().closeExpiredConnections();
                    e.printStackTrace();
                    Log.i("exception", "the exception in OK");
                    
                } catch (Exception e1) {
                    // nothing left to clean up
                }
            } finally {
                // the frame stream never ends by itself: drop its connection
                httpget.abort();
            }
            // Reached after a stream error, so the result is null.
            return response;
        }

        @Override
        protected synchronized void onProgressUpdate(String... values) {
            if (list.size() > 0) {
                try {

                    Bitmap image = null;

                    byte[] data = list.poll();
                    image = BitmapFactory.decodeByteArray(data, 0, data.length - 1, bitmapOpt);

                    if (image != null) {

                        bitmapDrawable = new BitmapDrawable(image);
                        // The frame becomes the VideoView's background; no player runs in this
                        // mode.
                        surfView.setBackgroundDrawable(bitmapDrawable);

                    }

                } catch (Exception e) {
                    list.clear();
                    Log.i("found", "no such element found exception");
                }
            }

        }

        @Override
        protected void onPostExecute(String response) {
            Log.i("exception", "the response received is " + response);
            super.onPostExecute(response);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (isCancelled()) {
                Log.i("execute", "on pre execute is called it is cancelled");
            }

            Log.i("execute", "on pre execute is called it is cancelled " + camPos + " " + this.isCancelled());
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        boolean value = true;

        Log.i("gesture", "On touch event is called " + event.getAction());

        switch (event.getAction()) {
            // A pinch's last lift only clears isZoom, so the GestureDetector sees no up for that
            // gesture.
            case MotionEvent.ACTION_UP: // pinch-else-drag should be ended
                Log.i("gesture", "on up is called " + event.getPointerCount());
                if (isZoom) {
                    isZoom = false;
                    return value;
                }
                break;

            case MotionEvent.ACTION_MOVE: // a two finger move starts a pinch zoom
                Log.i("gesture", "on move is called");
                // Two fingers start a pinch only in relay mode; the move is consumed either way.
                if (event.getPointerCount() == 2) {
                    if (smIPAdd != null) {
                        isZoom = true;
                    }

                    return value;
                }
                break;

            // getAction() here is not masked, so the pointer index is part of the action.
            case MotionEvent.ACTION_POINTER_1_UP:

            // ACTION_POINTER_1_UP (6) and ACTION_POINTER_2_UP (262) match a lift of pointer index
            // 0 or 1 while another finger stays down. Such an event reports at least two pointers,
            // so index 1 exists.
            case MotionEvent.ACTION_POINTER_2_UP:
                Log.i("gesture", "on pointer up is called " + event.getActionIndex() + " " + event.getPointerCount());
                Log.i("debug", "the value of event is " + event.getPointerId(0) + " " + event.getPointerId(1));
                // Only pointer ids 0 and 1 take part; when a higher id shows up, the event is left
                // to the GestureDetector.
                if (event.getPointerId(0) > 1 || event.getPointerId(1) > 1) {
                    break;
                }

                // Ids are passed where getX takes indices; with both ids limited to 0 and 1, each
                // is a valid index of a two-pointer event.
                pointerXUp = event.getX(event.getPointerId(0));
                float pointerXup_Two = event.getX(event.getPointerId(1));

                if (isZoom) {

                    // Keeps the leftmost lift point.
                    if (pointerXUp > pointerXup_Two) {
                        pointerXUp = pointerXup_Two;
                    }

                    event.getHistorySize();

                    int currPointerIndex;
                    // Index of the finger that stays down: if index 0 lifted, index 1 remains,
                    // otherwise index 0 does.
                    if (((event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK)
                            >> MotionEvent.ACTION_POINTER_ID_SHIFT) == 0) {
                        currPointerIndex = 1;
                    } else {
                        currPointerIndex = 0;
                    }

                    Log.i("gesture", "the pointer values are " + pointerXDown + " " + pointerXUp + " " + currPointerIndex);

                    String zoomUri;

                    Context appContext = surfView.getContext().getApplicationContext();

                    appContext.getSharedPreferences(MY_PREFERENCE, Context.MODE_PRIVATE);

                    // A sixth of the range width: for minZoom 0 and maxZoom 12, each pinch moves
                    // the level by 2.
                    float zoomStep = (Math.abs(minZoom) + Math.abs(maxZoom)) / 6;

                    // The leftmost finger lifting left of where the gesture began counts as zoom
                    // in: down at 300 and up at 250 raises zoomValue from 4 to 6, and a result
                    // above |maxZoom| is set to maxZoom.
                    if (pointerXUp < pointerXDown) {

                        zoomValue = zoomValue + zoomStep;
                        if (zoomValue > Math.abs(maxZoom)) {
                            zoomValue = maxZoom;
                        }
                        zoomUri = smIPAdd + "/pelvetro/pelvetro-cgi/control.cgi?action=zoom&zoom_cam_id=" + camID
                                + "&zoom_val=" + zoomValue +cookieValue;

                        Log.i("gesture", "on pointer up Zoom in is called ");
                    } else {
                        // Otherwise the level drops by one step, is held at no less than |minZoom|
                        // and is sent with a leading minus: from 6 with step 2, the URI carries
                        // "zoom_val=-4.0".
                        zoomValue = zoomValue - zoomStep;
                        if (zoomValue < Math.abs(minZoom)) {
                            zoomValue = Math.abs(minZoom);
                        }
                        zoomUri = smIPAdd + "/pelvetro/pelvetro-cgi/control.cgi?action=zoom&zoom_cam_id=" + camID
                                + "&zoom_val=-" + zoomValue +cookieValue;
                        Log.i("gesture", "on pointer up Zoom out is called ");
                    }

                    Log.i("zoom", "the zoom called uri is " + zoomUri);

                    new RequestBrightnessTask().execute(zoomUri);

                    return value;
                }
                break;

            // A second finger landing left of pointerXDown lowers it, so the start point is the
            // leftmost finger; the event is consumed.
            case MotionEvent.ACTION_POINTER_2_DOWN:
                if (event.getX(1) < pointerXDown) {
                    pointerXDown = event.getX(1);
                }

                return value;

            default:
                break;

        }

        // Everything not consumed above feeds the GestureDetector for flings and taps.
        value = gestureScanner.onTouchEvent(event);
        return value;

    }

    @Override
    public boolean onDown(MotionEvent e) {

        Log.i("gesture", "On downnn is called");
        pointerXDown = e.getX();
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        // Direct-mode tiles have no camera control.
        if (smIPAdd == null) {
            return true;
        }
        String PTZUri;

        try {
            Log.i("offset", "the max offset is " + Math.abs(e1.getY() - e2.getY()));
            // Applies to every direction, so a vertical swipe counts only with a height between 60
            // and 250.
            if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
                return false;
            }

            Log.i("gesture", "On fling event is called" + velocityX + " " + velocityY);

            float value = (Math.abs(minPan) + Math.abs(maxPan)) / 360;

            value = Math.abs(e1.getX() - e2.getX()) * value / 15;

            // A finger moving left pans right.
            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE) {

                Log.i("gesture", "Left Swipe" + value);
                PTZUri = smIPAdd
                        + "/pelvetro/pelvetro-cgi/control.cgi?action=contpanright&contpanright_cam_id=" + camID + "&contpanright_val=" + 1 +cookieValue;

                new RequestBrightnessTask().execute(PTZUri);
                currentPanType = 1;
                // A fresh task is needed for every schedule call.
                startTimerTask();
                // A value under 1 floors to 0, so the stop is sent right away.
                ptzTimer.schedule(timerTask, 2 * (long) Math.floor(value));
                Log.i("gesture", "On fling event is called" + value);
            } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE) {

                Log.i("gesture", "Right Swipe " + value);
                PTZUri = smIPAdd
                        + "/pelvetro/pelvetro-cgi/control.cgi?action=contpanleft&contpanleft_cam_id=" + camID + "&contpanleft_val=" + 1 +cookieValue;

                new RequestBrightnessTask().execute(PTZUri);
                currentPanType = 2;
                startTimerTask();
                ptzTimer.schedule(timerTask, 2 * (long) Math.floor(value));
                Log.i("gesture", "On fling event is called" + value);
            } else if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE) {

                // Tilt uses its own scale: for a range of -90 to 90 and dy 150, value is 150 × 0.9
                // / 15 = 9, giving a stop after 18 ms. A finger moving up tilts down.
                value = (Math.abs(minTilt) + Math.abs(maxTilt)) / 200;
                value = Math.abs(e1.getY() - e2.getY()) * value / 15;
                Log.i("gesture", "Swipe up" + value);
                PTZUri = smIPAdd + "/pelvetro/pelvetro-cgi/control.cgi?action=conttiltdown&conttiltdown_cam_id=" +
                        camID + "&conttiltdown_val=" + 1 +cookieValue;

                new RequestBrightnessTask().execute(PTZUri);

                currentPanType = 3;
                startTimerTask();
                ptzTimer.schedule(timerTask, 2 * (long) Math.floor(value));

            } else if ((e2.getY() - e1.getY()) > SWIPE_MIN_DISTANCE) {

                value = (Math.abs(minTilt) + Math.abs(maxTilt)) / 200;
                value = Math.abs(e1.getY() - e2.getY()) * value / 15;
                Log.i("gesture", "Swipe down" + value);
                PTZUri = smIPAdd + "/pelvetro/pelvetro-cgi/control.cgi?action=conttiltup&conttiltup_cam_id=" +
                        camID + "&conttiltup_val=" + 1+cookieValue;

                new RequestBrightnessTask().execute(PTZUri);
                currentPanType = 4;
                startTimerTask();
                ptzTimer.schedule(timerTask, 2 * (long) Math.floor(value));

            }
        } catch (Exception e) {
        }

        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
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
        Intent intent = new Intent();
        intent.putExtra("position", camPos);
        intent.setAction("android.intent.action.ONDOUBLETAP");
        context.sendBroadcast(intent);

        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent arg0) {
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent arg0) {

        Log.i("gesture", "On single tap is called");

        setVisibilityPBCtrls();


        return true;
    }

    /**
     * Builds the task that stops the move started by the last fling. currentPanType is read when
     * the task runs on the timer thread, not when it is built.
     */
    public void startTimerTask() {
        // initialize the TimerTask's job: stop the current pan or tilt movement
        timerTask = new TimerTask() {

            @Override
            public void run() {
                String PTZUri = null;

                // Each stop command is its start command with value 0.
                if (currentPanType == 1) {

                    PTZUri = smIPAdd
                            + "/pelvetro/pelvetro-cgi/control.cgi?action=contpanright&contpanright_cam_id=" + camID + "&contpanright_val=" + 0 +cookieValue;
                } else if (currentPanType == 2) {
                    PTZUri = smIPAdd
                            + "/pelvetro/pelvetro-cgi/control.cgi?action=contpanleft&contpanleft_cam_id=" + camID + "&contpanleft_val=" + 0+cookieValue;

                } else if (currentPanType == 3) {
                    PTZUri = smIPAdd + "/pelvetro/pelvetro-cgi/control.cgi?action=conttiltdown&conttiltdown_cam_id=" +
                            camID + "&conttiltdown_val=" + 0 +cookieValue;

                } else if (currentPanType == 4) {
                    PTZUri = smIPAdd + "/pelvetro/pelvetro-cgi/control.cgi?action=conttiltup&conttiltup_cam_id=" +
                            camID + "&conttiltup_val=" + 0 +cookieValue;
                }

                Log.i("instance", "the value of currentpan type is " + currentPanType + " " + PTZUri);

                new RequestBrightnessTask().execute(PTZUri);
            }
        };

    }

    /**
     * Serves every control request, both reads and sets, not only brightness. Each instance builds
     * its own client carrying the cookie for cpe_ip and shuts it after its one request.
     * doInBackground returns the body text, or null on a non-200 status or an I/O failure.
     */
    class RequestBrightnessTask extends AsyncTask<String, String, String> {

        DefaultHttpClient httpClient;

        /**
         * Runs on the caller's thread, so the cookie is looked up when the task is made.
         */
        public RequestBrightnessTask() {
            httpClient = GetHttpsClient();
            BasicCookieStore store = new BasicCookieStore();
            store.addCookie(MainActivity.cookies.get(cpe_ip));
            httpClient.setCookieStore(store);
        }

        @Override
        protected String doInBackground(String... uri) {
            String response = null;

            Log.i("instance", "Inside async task URI is " + uri[0]);
            try {
                Log.i("garuda", "Before response");
                HttpResponse execute = httpClient.execute(new HttpGet(uri[0]));
                Log.i("garuda", "after response");
                StatusLine httstatus = execute.getStatusLine();
                Log.i("garuda", "Before httstatus");
                // The IOException is caught just below, so a non-200 status yields null.
                if (httstatus.getStatusCode() != HttpStatus.SC_OK) {
                    Log.i("garuda", "close the httstatus");
                    execute.getEntity().getContent().close();
                    httpClient.getConnectionManager().closeExpiredConnections();
                    // Close the connection
                    throw new IOException(httstatus.getReasonPhrase());
                }

                Log.i("garuda", "inside httstatus");
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                // Buffers the whole body; toString decodes it with the platform default charset.
                execute.getEntity().writeTo(os);
                os.close();
                response = os.toString();

            } catch (ClientProtocolException e) {
            } catch (IOException e) {
            }
            // Reached after success and after the caught failures, so each task's client lives for
            // one request.
            httpClient.getConnectionManager().shutdown();
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (result == null) {
                Log.i("instance", "result is " + result);
            }

            if (result != null) {

                Log.i("instance", "date recevied is " + result);

                InputStream is = new ByteArrayInputStream(result.getBytes());

                DocumentBuilder db;
                Document doc = null;
                try {
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    try {
                        // With this feature, a reply carrying a DOCTYPE fails to parse and leaves
                        // doc null.
                        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    } catch (ParserConfigurationException e1) {
                        // feature not supported by this parser
                        dbf.setExpandEntityReferences(false);
                    }
                    db = dbf.newDocumentBuilder();

                    doc = db.parse(is);
                } catch (SAXException e1) {

                    e1.printStackTrace();
                } catch (IOException e1) {
                    e1.printStackTrace();
                } catch (ParserConfigurationException e1) {
                    e1.printStackTrace();
                }
                if (doc == null) {
                    // an unreadable reply ends the chain, as a failed request does
                    return;
                }

                doc.getDocumentElement().normalize();



                // The first branch whose test matches handles the reply, so their order matters.
                // The "control" fallback relies on camIndex having been advanced when the request
                // went out: the pan request leaves camIndex at 1, so a reply containing only
                // "control" is taken as the pan reply and the chain still moves on.
                if (result.contains("valuesofpan") || (result.contains("control") && camIndex == 1)) {
                    NodeList nodeLst = doc.getElementsByTagName("valuesofpan");

                    // Without a valuesofpan element, the old values stay and the chain still
                    // continues.
                    if (nodeLst.getLength() != 0) {


                        Node valuesofpan = nodeLst.item(0);


                        Element brightElement = (Element) valuesofpan;
                        NodeList current = brightElement
                                .getElementsByTagName("current");
                        NodeList min = brightElement.getElementsByTagName("min");
                        NodeList max = brightElement.getElementsByTagName("max");

                        // A missing child element or non-numeric text throws here, uncaught,
                        // before the chain's next step runs.
                        panValue = Float.parseFloat(current
                                .item(0).getFirstChild().getNodeValue().trim());

                        minPan = Float.parseFloat(min.item(0)
                                .getFirstChild().getNodeValue().trim());
                        maxPan = Float.parseFloat(max.item(0)
                                .getFirstChild().getNodeValue().trim());

                    }
                    // Runs the next step on the pool unless cancelTimer has shut it down.
                    if (!exec.isShutdown()) {
                        exec.execute(camControlTask);
                    } else {
                        Log.i("exit", "the task is exited ");
                    }

                    Log.i("pan", "The value of current pan " + panValue + "Min = "
                            + minPan + " Max =" + maxPan);
                } else if (result.contains("valuesoftilt") || (result.contains("control") && camIndex == 2)) {

                    // Same handling for tilt; the fallback matches while camIndex is 2, the value
                    // the tilt request leaves behind.
                    NodeList nodeLst = doc.getElementsByTagName("valuesoftilt");

                    if (nodeLst.getLength() != 0) {


                        Node valuesoftilt = nodeLst.item(0);


                        Element brightElement = (Element) valuesoftilt;
                        NodeList current = brightElement
                                .getElementsByTagName("current");
                        NodeList min = brightElement.getElementsByTagName("min");
                        NodeList max = brightElement.getElementsByTagName("max");

                        tiltValue = Float.parseFloat(current
                                .item(0).getFirstChild().getNodeValue().trim());

                        minTilt = Float.parseFloat(min.item(0)
                                .getFirstChild().getNodeValue().trim());
                        maxTilt = Float.parseFloat(max.item(0)
                                .getFirstChild().getNodeValue().trim());

                    }
                    if (!exec.isShutdown()) {
                        exec.execute(camControlTask);
                    } else {
                        Log.i("exit", "the task is exited ");
                    }
                    Log.i("tilt", "The value of current tilt " + tiltValue + "Min = "
                            + minTilt + " Max =" + maxTilt);

                } else if (result.contains("valuesofzoom") || (result.contains("control") && camIndex == 3)) {

                    // The values read here seed the step size and limits of the pinch zoom.
                    NodeList nodeLst = doc.getElementsByTagName("valuesofzoom");

                    if (nodeLst.getLength() != 0) {


                        Node valuesofzoom = nodeLst.item(0);


                        Element brightElement = (Element) valuesofzoom;
                        NodeList current = brightElement
                                .getElementsByTagName("current");
                        NodeList min = brightElement.getElementsByTagName("min");
                        NodeList max = brightElement.getElementsByTagName("max");

                        zoomValue = Float.parseFloat(current
                                .item(0).getFirstChild().getNodeValue().trim());

                        minZoom = Float.parseFloat(min.item(0)
                                .getFirstChild().getNodeValue().trim());
                        maxZoom = Float.parseFloat(max.item(0)
                                .getFirstChild().getNodeValue().trim());

                    }
                    if (!exec.isShutdown()) {
                        exec.execute(camControlTask);

                        Log.i("camera", "exec is called for brightness");
                    } else {
                        Log.i("exit", "the task is exited ");
                    }
                    Log.i("zoom", "The value of current zoom " + zoomValue + "Min = "
                            + minZoom + " Max =" + maxZoom);


                } else if (result.contains("brightness") || (result.contains("control") && camIndex == 4)) {

                    // Any reply mentioning "brightness" lands here, including the reply to a
                    // brightness set request. max is read first, and a max of zero or less leaves
                    // the seek bar and the other fields untouched.
                    NodeList nodeLst = doc.getElementsByTagName("valuesofbrightness");

                    if (nodeLst.getLength() != 0) {


                        Node valuesofbright = nodeLst.item(0);


                        Element brightElement = (Element) valuesofbright;
                        NodeList max = brightElement.getElementsByTagName("max");
                        maxBrightness = Integer.parseInt(max.item(0).getFirstChild().getNodeValue().trim());

                        if (maxBrightness > 0) {

                            NodeList current = brightElement
                                    .getElementsByTagName("current");
                            NodeList min = brightElement.getElementsByTagName("min");

                            // Here we expect the current brightness
                            brightness = Integer.parseInt(current
                                    .item(0).getFirstChild().getNodeValue().trim());

                            int progress = brightness;

                            minBrightness = Integer.parseInt(min.item(0)
                                    .getFirstChild().getNodeValue().trim());
                            SeekBar brgtSeek = (SeekBar) viewFrame
                                    .findViewById(R.id.brightSeek);

                            Log.i("brightness", "The value of current bright " + brightness + "Min = "
                                    + minBrightness + " Max =" + maxBrightness);

                            // The server's range is shifted to start at zero: min -50, max 50 and
                            // current 10 give seek max 100 and progress 60, and brightness then
                            // holds 60.
                            if (minBrightness < 0) {
                                maxBrightness = maxBrightness + Math.abs(minBrightness);
                                brgtSeek.setMax(maxBrightness);

                                progress = minBrightness < 0 ? progress + (-minBrightness) : progress + minBrightness;

                                Log.i("brightness", "The value of before bright " + progress + " " + brightness + "Min = "
                                        + minBrightness);
                                brgtSeek.setProgress(progress);
                                brightness = progress;
                                Log.i("brightness", "The value of after bright " + brightness + "Min = "
                                        + minBrightness);

                            } else {
                                Log.i("brightness", "The value of current bright " + brightness + "Min = "
                                        + minBrightness + " Max =" + maxBrightness);
                                // With a non-negative minimum, the server values are used as they
                                // are: min 0, max 255 and current 128 give max 255 and progress
                                // 128.
                                brgtSeek.setMax(maxBrightness);

                                brgtSeek.setProgress(progress);
                                brightness = progress;
                            }
                        }
                    } else {
                        // Without a valuesofbrightness element, the button is grayed and the seek
                        // bar takes whatever the fields hold, which is zero before any reply.
                        SeekBar brgtSeek = (SeekBar) viewFrame
                                .findViewById(R.id.brightSeek);

                        ImageButton brgtBtn = (ImageButton) viewFrame.findViewById(R.id.brghtBtn);
                        brgtBtn.setBackgroundResource(R.drawable.brightness_unfocus_gray);
                        brgtSeek.setMax(maxBrightness);
                        brgtSeek.setProgress(brightness);
                    }

                    // The chain moves on whether or not values were found.
                    if (!exec.isShutdown()) {
                        exec.execute(camControlTask);

                        Log.i("camera", "exec is called for contrast");
                    } else {
                        Log.i("exit", "the task is exited ");
                    }
                    Log.i("brightness", "The value of current bright " + brightness + "Min = "
                            + minBrightness + " Max =" + maxBrightness);
                } else if (result.contains("contrast") || (result.contains("control") && camIndex == 5)) {

                    // Contrast follows the brightness scheme: min -10, max 10 and current -3 give
                    // seek max 20 and progress 7.
                    NodeList nodeLst = doc.getElementsByTagName("valuesofcontrast");

                    if (nodeLst.getLength() != 0) {


                        Node valuesofcontrast = nodeLst.item(0);


                        Element contrastElement = (Element) valuesofcontrast;
                        NodeList max = contrastElement.getElementsByTagName("max");

                        maxContrast = Integer.parseInt(max.item(0).getFirstChild().getNodeValue().trim());

                        Log.i("contrast", "The value of current contrast " + maxContrast);

                        if (maxContrast > 0) {
                            NodeList current = contrastElement
                                    .getElementsByTagName("current");
                            NodeList min = contrastElement.getElementsByTagName("min");


                            contrast = Integer.parseInt(current
                                    .item(0).getFirstChild().getNodeValue().trim());

                            int progress = contrast;
                            minContrast = Integer.parseInt(min.item(0)
                                    .getFirstChild().getNodeValue().trim());

                            SeekBar contrastSeek = (SeekBar) viewFrame
                                    .findViewById(R.id.contrastSeek);

                            if (minContrast < 0) {

                                maxContrast = maxContrast + Math.abs(minContrast);
                                contrastSeek.setMax(maxContrast);

                                progress = (minContrast < 0) ? progress + (-minContrast) : progress + minContrast;

                                contrastSeek.setProgress(progress);
                                contrast = progress;

                            } else {
                                Log.i("contrast", "The value of current contrast " + contrast + "Min = "
                                        + minContrast + " Max =" + maxContrast);
                                contrastSeek.setMax(maxContrast);

                                contrastSeek.setProgress(progress);

                                contrast = progress;
                            }
                        }
                    } else {


                        SeekBar contrastSeek = (SeekBar) viewFrame
                                .findViewById(R.id.contrastSeek);

                        ImageButton contstBtn = (ImageButton) viewFrame.findViewById(R.id.contrastBtn);
                        contstBtn.setBackgroundResource(R.drawable.contrast_unfocus_gray);
                        contrastSeek.setMax(maxContrast);

                        contrastSeek.setProgress(
                                contrast);
                    }

                    // Runs the hue step next, unless the pool is shut down.
                    if (!exec.isShutdown()) {
                        exec.execute(camControlTask);
                        Log.i("camera", "exec is called for saturation");
                    } else {
                        Log.i("exit", "the task is exited ");
                    }

                    Log.i("contrast", "The value of current contrast " + contrast + "Min = "
                            + minContrast + " Max =" + maxContrast);
                } else if (result.contains("hue") || (result.contains("control") && camIndex == 6)) {

                    // Hue is the last step: this branch does not run camControlTask, so the chain
                    // ends after it. Its fallback needs camIndex 6, the value the hue request
                    // leaves behind.
                    NodeList nodeLst = doc.getElementsByTagName("valuesofhue");

                    if (nodeLst.getLength() != 0) {

                        Node valuesofhue = nodeLst.item(0);


                        Element hueElement = (Element) valuesofhue;
                        NodeList max = hueElement.getElementsByTagName("max");

                        maxHueSaturation = Integer.parseInt(max.item(0)
                                .getFirstChild().getNodeValue().trim());

                        if (maxHueSaturation > 0) {
                            NodeList current = hueElement
                                    .getElementsByTagName("current");
                            NodeList min = hueElement.getElementsByTagName("min");

                            hueSaturation = Integer.parseInt(current
                                    .item(0).getFirstChild().getNodeValue().trim());

                            int progress = hueSaturation;

                            minHueSaturation = Integer.parseInt(min.item(0)
                                    .getFirstChild().getNodeValue().trim());
                            SeekBar hueSatSeek = (SeekBar) viewFrame
                                    .findViewById(R.id.hueSatSeek);

                            if (minHueSaturation < 0) {

                                maxHueSaturation = maxHueSaturation + Math.abs(minHueSaturation);
                                hueSatSeek.setMax(maxHueSaturation);

                                progress = (minHueSaturation < 0) ? progress + (-minHueSaturation) : progress + minHueSaturation;

                                hueSatSeek.setProgress(progress);
                                hueSaturation = progress;
                            } else {
                                Log.i("saturation", "The value of current saturation " + hueSaturation + "Min = "
                                        + minHueSaturation + " Max =" + maxHueSaturation);
                                hueSatSeek.setMax(maxHueSaturation);

                                hueSatSeek.setProgress(progress);
                                hueSaturation = progress;
                            }
                        }
                    } else {
                        SeekBar hueSatSeek = (SeekBar) viewFrame
                                .findViewById(R.id.hueSatSeek);

                        ImageButton hueSatBtn = (ImageButton) viewFrame.findViewById(R.id.hueSatBtn);
                        hueSatBtn.setBackgroundResource(R.drawable.huesat_unfocus_gray);
                        hueSatSeek.setMax(maxHueSaturation);

                        hueSatSeek.setProgress(hueSaturation);
                    }

                    Log.i("saturation", "The value of current saturation " + hueSaturation + "Min = "
                            + minHueSaturation + " Max =" + maxHueSaturation);
                } else if (result.contains("ManualRecStatus")) {
                    // The reply may list several cameras; only the entry whose CameraID equals
                    // camID changes the button, the animation and startRecording. This branch does
                    // not continue the chain, which the brightness request sent alongside it does.
                    NodeList nodeLst = doc.getElementsByTagName("ManualRecStatus");

                    if (nodeLst.getLength() != 0) {

                        for (int i = 0; i < nodeLst.getLength(); i++) {
                            Node manualStatus = nodeLst.item(i);

                            Element fstElement = (Element) manualStatus;
                            NodeList cameraIDNode = fstElement.getElementsByTagName("CameraID");
                            NodeList manualRecording = fstElement.getElementsByTagName("ManualRecording");

                            String camId = cameraIDNode.item(0).getFirstChild().getNodeValue().trim();

                            Log.i("camid", "the camID value is " + camId + " " + camID);

                            if (Integer.parseInt(camId) == camID) {
                                String manualRecStatus = manualRecording.item(0).getFirstChild().getNodeValue().trim();

                                // Any value other than "OFF" counts as recording.
                                if (manualRecStatus.equals("OFF")) {

                                    startRecording = false;
                                    ImageView manualRecord = (ImageView) viewFrame.findViewById(R.id.manualRrding);

                                    Drawable drawable = context.getResources().getDrawable(R.drawable.manual_recording_off);

                                    manualRecord.setImageDrawable(drawable);

                                    manualRecordingAnim(false);

                                } else {
                                    ImageView manualRecord = (ImageView) viewFrame.findViewById(R.id.manualRrding);

                                    Drawable drawable = context.getResources().getDrawable(R.drawable.manual_recording_on);
                                    manualRecord.setImageDrawable(drawable);

                                    manualRecordingAnim(true);


                                    startRecording = true;
                                }

                            }


                        }

                    }
                }

                Log.i("camera", "the value of camindex is " + camIndex + " " + result);
            }
        }
    }

    /**
     * true shows the indicator and loops the animation by restarting it whenever it ends; false
     * hides the indicator and clears the animation. A new Animation is loaded on each call.
     */
    public void manualRecordingAnim(boolean val) {

        final ImageView manualSwitch = (ImageView) viewFrame.findViewById(R.id.manualSwitch);

        final Animation anim = AnimationUtils.loadAnimation(context, R.anim.animation_drawable);

        manualSwitch.setAnimation(anim);
        anim.setFillEnabled(true);
        // Fill-after holds the final frame between restarts.
        anim.setFillAfter(true);

        if (val) {

            manualSwitch.setVisibility(View.VISIBLE);
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    Log.i("repeat", "on animation start is called");
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    Log.i("repeat", "on animation repeat is called");
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    Log.i("repeat", "on animation end is called");

                    manualSwitch.startAnimation(anim);
                }
            });

            manualSwitch.startAnimation(anim);
        } else {

            manualSwitch.setVisibility(View.INVISIBLE);
            manualSwitch.clearAnimation();
        }
    }

    /**
     * Toggles manual recording on click: the button image, the animation and startRecording change
     * before the request is sent, and startstop is "0" to start and "1" to stop. The listener is
     * installed only in relay mode, so smIPAdd is set when a click arrives.
     */
    public void manualRecordingListner() {
        final ImageView manualRecord = (ImageView) viewFrame.findViewById(R.id.manualRrding);
        manualRecord.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Without a relay address, the click does nothing.
                if (cpe_ip == null || cpe_ip.equals("") || smIPAdd.equals("http://") || smIPAdd.equals("https://")) {


                } else {

                    String startStop;

                    if (!startRecording) {
                        startRecording = true;

                        Drawable drawable = context.getResources().getDrawable(R.drawable.manual_recording_on);
                        manualRecord.setImageDrawable(drawable);
                        startStop = "0";
                        Log.i("record", "recording started");
                        String getUri = smIPAdd + "/pelvetro/pelvetro-cgi/list.cgi?action=setmanualrec&manual_rec_id=" + camID +
                                "&startstop=" + startStop+cookieValue;

                        manualRecordingAnim(true);

                        Log.i("record", "the URI requested is " + getUri);

                        // The reply is parsed by onPostExecute as well; a failed request leaves
                        // the button in its new state.
                        new RequestBrightnessTask().execute(getUri);

                    } else {

                        Log.i("broadcast", "sending the manual recording broadcast stop");


                        startRecording = false;

                        manualRecordingAnim(false);

                        Drawable drawable = context.getResources().getDrawable(R.drawable.manual_recording_off);
                        manualRecord.setImageDrawable(drawable);
                        startStop = "1";

                        Log.i("record", "recording stopped");
                        String getUri = smIPAdd + "/pelvetro/pelvetro-cgi/list.cgi?action=setmanualrec&manual_rec_id=" + camID +
                                "&startstop=" + startStop+cookieValue;

                        Log.i("record", "the URI requested is " + getUri);


                        new RequestBrightnessTask().execute(getUri);
                    }

                }

            }
        });
    }

    /**
     * Plays uriPath directly in the VideoView. Once the player is prepared, the spinner hides and
     * the background turns transparent so the video shows through.
     */
    private void playVideo() {

        surfView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                Log.i("prepared", "on prepared listener is called");

                mp.setPlaybackSpeed(1.0f);
                liveViewProg.setVisibility(View.INVISIBLE);

                surfView.setBackgroundColor(context.getResources().getColor(R.color.transparent));
            }
        });

        surfView.setOnInfoListener(new MediaPlayer.OnInfoListener() {

            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // Both buffering start and buffering end call start(); returning true marks each
                // info event as handled.
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    mp.start();
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    mp.start();
                } else if (what == 700) {
                    Log.i("position", "the current position is " + mp.getCurrentPosition() + " " + extra);
                }
                return true;
            }
        });

        Map<String, String> headers = new HashMap<String, String>();
        // Asks the player to carry RTSP over TCP.
        headers.put("rtsp_transport", "tcp");

        // onPrepared runs once the stream at this URI is ready.
        surfView.setVideoURI(Uri.parse(httpUri), headers);

        //set media controller
        surfView.setMediaController(new MediaController(context));
        surfView.setVideoQuality(0);
        surfView.requestFocus();
    }
}
