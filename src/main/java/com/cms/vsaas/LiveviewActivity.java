/*
 * Shows live camera video either as one large tile or as a three-column grid of six tiles, fed by
 * cameras dragged from an expandable list of locations. A long press on a camera row gives a drag
 * source one of three URLs: a session-login request, a stream URL that carries a stored cookie, or
 * the camera's own URL. Dropping on a tile runs myDragEventListner, which starts a fetcher at
 * once, logs in first through RequestTask, or takes the edge-camera path. Each started tile's URL,
 * id, name, device IP, status and PTZ flag go into the layoutPref preferences, so
 * getGridViewDetails can restart the same streams after a rebuild, resume or double tap. Broadcast
 * receivers handle double taps, city changes, list show and hide requests, and connectivity
 * changes.
 */
package com.cms.vsaas;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvetro.lib.DragArea;
import com.pelvetro.lib.DragEvent;
import com.pelvetro.lib.OnDragListener;

import io.vov.vitamio.Vitamio;
import io.vov.vitamio.widget.VideoView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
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
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class LiveviewActivity extends Activity {

	/**
	 * Built again on every city-change broadcast, because the adapter reads its group list from
	 * SMLists only when it is constructed.
	 */
	private CamerasExpandableListAdapter mCamerasAdapter;
	final int DIALOG_EXIT_POPUP = 1;
	private SurfaceHolder holder;
	private int CAM_TYPE = 6;
	/**
	 * MY_PREFERENCE holds the server address under CMS_IP_ADDRESS. LOGIN_PREF holds the login
	 * state, which must equal "LOGIN SUCCESS" before saved streams are restarted. LAYOUT_PREF
	 * holds the current layout and every saved tile.
	 */
	private String MY_PREFERENCE = "myPrefs";
	private String CMS_IP_ADDRESS = "CMS_IP_ADDRESS";
	private String ipAddress;
	private String LOGIN_PREF = "loginPref";
	private String LOGIN_STATUS = "loginStatus";
	private String LAYOUT_PREF = "layoutPref";
	private String CURRENT_LAYOUT = "currlayout";
	private String TAG = "debug";
	private boolean isOnSaveInstance = false;
	/**
	 * Fetcher for the single large tile; it is cancelled before it is replaced, so one single-tile
	 * fetcher runs at a time.
	 */
	private FetchFramesfromURLSingle imageFetch;
	final int HELLO_ID = 1;
	/**
	 * 1 means one large tile and 2 means the six-tile grid; changeView keeps the old adapter for
	 * any other value.
	 */
	private int currLayout = 1;
	/**
	 * Index of the next tile that ImageAdapter still has to inflate; changeView resets it to 0 and
	 * getView counts it up.
	 */
	private int pos = 0;
	/**
	 * Turns true once every tile of the current layout exists, so saved streams are restored only
	 * once per changeView.
	 */
	private boolean getView = false;
	GridView gridview;
	DefaultHttpClient httpclient;
	int itemSelected = 0;
	boolean isCameraPresent = false;
	private Handler handler = new Handler();
	/**
	 * True from onCreate until the first onResume, which then records the list width.
	 */
	private boolean onCreate = false;
	ExecutorService exec = null;
	ImageAdapter gridViewAdapter;
	private ExpandableListView camerasListView;
	/**
	 * Camera details of the most recent drop; RequestTask's onPostExecute reads this field when it
	 * starts a stream after a login.
	 */
	private List<String> lists = new ArrayList<String>();
	/**
	 * One inflated tile layout per grid position, six in all, filled lazily by ImageAdapter
	 * together with the matching VideoView in surfView.
	 */
	private View[] surfLayoutView = new View[6];
	private VideoView[] surfView = new VideoView[6];
	private VideoView surfViewSingle;
	private View surfLayoutSingle;
	Spinner ctrySpinner;
	Spinner citySpinner;
	private BroadcastReceiver networkStateBCReceiver = new OnNetworkStateBCReceiver();
	ArrayAdapter<String> adapter;
	/**
	 * One fetcher per grid tile, indexed the same way as surfView.
	 */
	private FetchFramesfromURL[] gridFetchFrames = new FetchFramesfromURL[6];
	private boolean camListRefresh = true;

	private BroadcastReceiver doubleTapBCReceiver = new OnDoubleTapReceiver();
	private BroadcastReceiver onCtryCityBCReceiver = new OnCountryCityChangedReceiver();
	/**
	 * Static, so another component can ask the next onResume to rebuild the layout instead of
	 * restoring streams; onDestroy clears it.
	 */
	public static boolean onConfig = false;
	/**
	 * camIDsFull holds the single view's camera id string. camIDs2X2 is a six-slot template in
	 * which slot i sits at character 2*i. For example, dropping a camera with id "7" on tile 2
	 * gives "0|0|7|0|0|0"; only the first character of an id is kept.
	 */
	private static String camIDsFull = "0";
	private static StringBuffer camIDs2X2 = new StringBuffer();

	private Timer timer;
	Runnable refreshTask;
	Runnable runnable;
	Timer camTimer;
	Timer schedule;
	TimerTask scheduleFor30Sec;
	Boolean destroyed = false;

	/**
	 * Camera detail lists keyed by location name plus child index, so location "Lobby" child 2 is
	 * "Lobby2". Index 0 is the camera id, 1 the name, 2 the status, 3 the PTZ flag, 4 a direct URL
	 * and 5 either an "ip|camid|login|password" string or an empty string.
	 */
	static HashMap<String,List<String>> map=new HashMap<String,List<String>>();
	private static HashMap<String,String> camIDName = new HashMap<String,String>();
	/**
	 * These static tables outlive any single activity instance and are emptied in onDestroy.
	 */
	static List<String> countryList = new ArrayList<String>();
	static HashMap<String,String> countryIDs = new HashMap<String,String>();
	static HashMap<String,List<String>> cityLists = new HashMap<String,List<String>>();
	static HashMap<String,String> cityIDs = new HashMap<String,String>();
	static HashMap<String,List<String>> SMLists = new HashMap<String,List<String>>();
	static HashMap<String,List<String>> cameraLists = new HashMap<String,List<String>>();
	static HashMap<String,List<String>> locDetailsList = new HashMap<String,List<String>>();
	static HashMap<String,String> locCamIDs = new HashMap<String,String>();
	static HashMap<String,Boolean> isLoggedIn = new HashMap<String,Boolean>();
	static HashMap<String,Integer> smLoggedInList = new HashMap<String,Integer>();
	private static ArrayList<String> camListItems;
	/**
	 * Grid position that plays the edge camera, or -1 when there is none; the grid allows only one
	 * tile with an edge camera.
	 */
	int rtspStreamingPos = -1;
	boolean isRTSPStreaming = false;
	/**
	 * Keyed by device IP. An entry is set when a login reply asks for https, and later stream URLs
	 * for that IP then use the https scheme.
	 */
	HashMap<String,Boolean> httpsRequired = new HashMap<String,Boolean>();
	/**
	 * Width of the camera list; it is subtracted from the screen width when the list is visible in
	 * landscape.
	 */
	private int camListWidth = 0;
	int cityPos = -1;
	String cityName = "";
	/**
	 * False between onPause and onResume, so the network receiver does not rebuild a paused
	 * screen.
	 */
	private boolean onResume = true;

	/**
	 * Stores the layout and the details of the running tiles under the keys that
	 * getGridViewDetails reads.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		this.isOnSaveInstance = true;
		Log.i("destroy", "On save instance state is called");
		SharedPreferences layout_prefs = getSharedPreferences(LAYOUT_PREF, 0);
		SharedPreferences.Editor layoutprefsEditor = layout_prefs.edit();
		Log.i("tab", "Commiting the value is currLayout " + currLayout);
		layoutprefsEditor.putInt(CURRENT_LAYOUT, currLayout);
		layoutprefsEditor.commit();
		saveGridViewDetails();
	}

	/**
	 * Reads the saved layout and falls back to the single-tile layout when none was saved.
	 */
	public void getSavedPreferences() {
		SharedPreferences layout_prefs = getSharedPreferences(LAYOUT_PREF, 0);
		// Get value
		currLayout = layout_prefs.getInt(CURRENT_LAYOUT, 1);
	}

	/**
	 * Called when the activity is first created.
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Sets up the list, its long-press drag source and the receivers. The grid is first built
		// later, by the global-layout listener, once the list has a width.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.liveview_frag);
		isOnSaveInstance = false;
		camListItems = new ArrayList<String>();
		// Starts the periodic System.gc timer, which onDestroy cancels.
		ScheduleGarbageCollector();
		gridview = (GridView) findViewById(R.id.grid);
		onCreate = true;
		// The template is static and can still hold ids from an earlier instance, so it is reset
		// to six zero slots.
		camIDs2X2.delete(0, camIDs2X2.length());
		camIDs2X2.append("0|0|0|0|0|0");
		gridview.setScrollContainer(false);
		ViewGroup.LayoutParams params = gridview.getLayoutParams();
		Log.i(TAG, "LAYOUT PARAM IS params.Width" + params.width + "height"
				+ params.height);
		exec = Executors.newFixedThreadPool(3);
		SharedPreferences myPrefs = getSharedPreferences(MY_PREFERENCE, 0);
		ipAddress = myPrefs.getString(CMS_IP_ADDRESS, null);
		Log.i("garuda", "the value of ipAddress is " + ipAddress);
		SharedPreferences login_pref = getSharedPreferences(LOGIN_PREF, 0);
		login_pref.getString(LOGIN_STATUS, null);

		camerasListView = (ExpandableListView) findViewById(R.id.smcamlist);
		mCamerasAdapter = new CamerasExpandableListAdapter(getApplicationContext());
		camerasListView.setAdapter(mCamerasAdapter);
		camerasListView.setFastScrollEnabled(true);
		
		// Adding dragListent to get the long click
		camerasListView.setOnItemLongClickListener( new AdapterView.OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View child,
					int position, long id) {
				// Only child rows, which are cameras, start a drag; group rows fall through and
				// return false.
				if(ExpandableListView.getPackedPositionType(id)== ExpandableListView.PACKED_POSITION_TYPE_CHILD){
				// Get the selected groupposition and get the childposition
				int groupPosition = ExpandableListView.getPackedPositionGroup(id);
				int childPosition = ExpandableListView.getPackedPositionChild(id);
				String locName;
				locName = mCamerasAdapter.getGroupName(groupPosition);
				// The same location-plus-child key is passed on to setDragArea as the drop's
				// location.
				List<String> camDetails = map.get(locName + childPosition);
				String cpeIP = null;
				String camInfo = camDetails.get(5);
				String temp[], camID = "";
				String name = null, passwd = null;
				String camStatus = camDetails.get(2);
				// A status of "1" sets up no drag for this camera.
				if(!camStatus.equals("1")){
				// The pipe-quoted split turns "ip|camid|login|password" into four parts; any other
				// part count leaves the drag unset.
				if (!camInfo.equals("")) {
					temp = camInfo.split(Pattern.quote("|"));
					if (temp.length == 4) {
						cpeIP = temp[0];
						camID = temp[1];
						name = temp[2];
						passwd = temp[3];
						// With no stored session cookie for this device, the dragged URL is the
						// session login request. The drop then sends it through RequestTask, which
						// builds the stream URL from the reply.
						if(MainActivity.cookies.get(cpeIP) == null){
							String url = ipAddress + cpeIP + "/cp/"
							+ "SessionLogin?v=1" + "&" + "login="
							+ name + "&" + "password="+ passwd;
						
						DraggableDot drag=(DraggableDot)child.findViewById(R.id.btview);
						DragArea dragArea=(DragArea) findViewById(R.id.drag_area);
						drag.setDragArea(dragArea, url, cpeIP, locName+childPosition);
							
						}else{	
							// With a cookie, the stream URL carries it as __c. For example, camid
							// 3 in the single layout ends in
							// "camid=3&fps=10&width=640&height=480&__c=" followed by the cookie
							// value.
							String cookieValue="&__c="+MainActivity.cookies.get(cpeIP).getValue();
							String ipAdd;
							Boolean httpsReq=httpsRequired.get(cpeIP);
							if(httpsReq != null && httpsReq){
								ipAdd="https://";
							}else{
								ipAdd="http://";
							}
							String url;
							// The single layout asks for 640x480 at 10 fps and the grid for
							// 320x240 at 8 fps; onDoubleTapChange rewrites these exact substrings
							// when it enlarges a tile.
							if(currLayout==1){
							url = ipAdd + cpeIP + "/pelvetro/pelvetro-cgi/live.cgi?action=GetImageStream&camid=" + camID+"&fps=10"+"&width=640&height=480"+cookieValue;
							}else{
								url = ipAdd + cpeIP + "/pelvetro/pelvetro-cgi/live.cgi?action=GetImageStream&camid=" + camID+"&fps=8"+"&width=320&height=240"+cookieValue;	
							}
							Log.i("stream","In On item long click listener "+url.toString());
							Log.i("touch", "Inside long touch");
							DraggableDot drag=(DraggableDot)child.findViewById(R.id.btview);
							DragArea dragArea=(DragArea) findViewById(R.id.drag_area);
							drag.setDragArea(dragArea, url, cpeIP, locName+childPosition);												
						}
								
					}

				} else {
					// With no info string, the camera's own URL at index 4 is dragged and cpeIP
					// stays null, so the drop takes the edge-camera path.
					String camURL = camDetails.get(4);
					DraggableDot drag=(DraggableDot)child.findViewById(R.id.btview);
					DragArea dragArea=(DragArea) findViewById(R.id.drag_area);
					drag.setDragArea(dragArea, camURL, cpeIP, locName+childPosition);
				}
				Log.i("camera", "the details of the current item is  "+cpeIP+" "+camInfo+" "+camID+" "+name);
				  
				}	

				// Returns false in every case, so the long click is never consumed.
				return false;
				
				}
				return false;
			}
			});

		// This listener runs once and removes itself on its first pass. It right-aligns the group
		// indicator by the expander drawable's width, records the list width for tile sizing,
		// hides the list panel and builds the tiles for currLayout.
		ViewTreeObserver vtoc = camerasListView.getViewTreeObserver();
		 vtoc.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		 {
		     @Override
		     public void onGlobalLayout()
		     {
		    	 NinePatchDrawable bd = (NinePatchDrawable) getResources()
							.getDrawable(R.drawable.expander_ic_maximized);
		    	 camerasListView.setIndicatorBounds(camerasListView.getRight()
							- bd.getMinimumWidth(), camerasListView.getRight());
		         camerasListView.getViewTreeObserver().removeGlobalOnLayoutListener(this);	
		         camListWidth=camerasListView.getWidth();
		         Log.i("observe","the width of the list is "+camerasListView.getWidth());
		         RelativeLayout relative =  (RelativeLayout) findViewById(R.id.cmslist);
		         relative.setVisibility(View.GONE);
		         changeView(currLayout);
		     }
		 });


		 // Double-tap and city-change actions each get a receiver; HIDELIST goes to the same city
		 // receiver, which branches on the action.
		 IntentFilter filter = new IntentFilter();
 		 filter.addAction("android.intent.action.ONDOUBLETAP");
 		 registerReceiver(doubleTapBCReceiver, filter);
 		 IntentFilter filter1 = new IntentFilter();
 		 filter1.addAction("android.intent.action.ONCOUNTRYCITYLIST_CHANGED");
 		 registerReceiver(onCtryCityBCReceiver, filter1);
 		 IntentFilter filter2 = new IntentFilter();
		 filter2.addAction("android.intent.action.HIDELIST");
		 registerReceiver(onCtryCityBCReceiver, filter2);

			registerForContextMenu(camerasListView);
		 // Connectivity changes rebuild the tiles while the activity is resumed.
		 registerReceiver(networkStateBCReceiver, new IntentFilter(
		 ConnectivityManager.CONNECTIVITY_ACTION));
		Log.i("initialize","is vitamio initialized "+Vitamio.isInitialized(this));
			
			// When Vitamio is not yet initialized, it is initialized off the UI thread from the
			// raw resource named libarm; the result is not used.
			if(!Vitamio.isInitialized(this)){
				new AsyncTask<Object,Object,Boolean>(){

					protected void onPreExecute()
					{
						Log.i("class", "vitamio pre execute is called");
					}
					
					@Override
					protected Boolean doInBackground(Object... params) {
						Log.i("class", "vitamio do in background is called"+getPackageName());
						return Vitamio.initialize(LiveviewActivity.this, getResources().getIdentifier("libarm", "raw", getPackageName()));
					}
					
					protected void onPostExecute(Boolean inited)
					{
					}
				}.execute();
				}
		 
	}
	
	/**
	 * Back shows the exit dialog instead of leaving at once.
	 */
	@Override
    public void onBackPressed(){
		Log.i("back", "on back key is pressed liveview");
		showDialog(DIALOG_EXIT_POPUP);
		Log.i("back", "on back key is pressed liveview");
	    
    } 

	 /**
	  * Yes finishes the activity. No removes the dialog, so it is built again on the next back
	  * press. Any other id falls back to the platform.
	  */
	 protected Dialog onCreateDialog(int id) {
		   super.onCreateDialog(id);
		   LayoutInflater inflater = getLayoutInflater();
			Dialog dialog;

		    switch(id) {
		    case DIALOG_EXIT_POPUP:
		    	
		    	View view = inflater.inflate(R.layout.exit_app,null);
		    	final TextView exitStr = (TextView) view.findViewById(R.id.exitText);
		    	exitStr.setText(R.string.exitApp);
		    	
		    	final Button posBtn = (Button) view.findViewById(R.id.yes);
		    	posBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		    	
		    	final Button negBtn = (Button) view.findViewById(R.id.no);
		    	negBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						LiveviewActivity.this.removeDialog(DIALOG_EXIT_POPUP);
					}
				});

		    	
		        dialog = new Dialog(this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(view);
		      break;
		 default:
		      dialog = super.onCreateDialog(id);
		      break;
		    }
		    return dialog;
	}

	/**
	 * Only records the layout; nothing is rebuilt until changeView runs.
	 */
	public void setLayout(int change) {
		currLayout = change;
	}

	/**
	 * Cancels the fetchers, removes the drop listeners and clears the AsyncTaskEx queue. It then
	 * resets pos and getView, so the new adapter inflates every tile again and restores saved
	 * streams once the last tile exists.
	 */
	public void changeView(int change) {
		currLayout = change;
		getView = false;
		GridView gridview = (GridView) findViewById(R.id.grid);
		ShutdownTasksScheduled();
		DragArea dragArea=(DragArea) findViewById(R.id.drag_area);
		Log.i("dummy", "the parent value is in changeview"+gridview+gridview.getWidth()+gridview.getHeight());
		dragArea.removeAllListener();
		AsyncTaskEx.clearQueue();
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		if (change == 1) {
			pos = 0;
			Log.i("childcount", "1 the child count is "+gridview.getChildCount());
			gridViewAdapter = new ImageAdapter(this,change);
			gridview.setAdapter(gridViewAdapter);
			gridview.setNumColumns(1);
		} else if (change == 2) {
			pos = 0;
			gridViewAdapter = new ImageAdapter(this,change);
			gridview.setAdapter(gridViewAdapter);
			gridview.setNumColumns(3);
		}
	}

	/**
	 * Stops fetch timers and queued tasks, then hides the video views until onResume shows them
	 * again.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		onResume = false;
		AsyncTaskCust.clearQueue();
		AsyncTaskEx.clearQueue();
		Log.i("destroy", "Inside OnPause" + isOnSaveInstance);
		Log.i("destroy", "inside onpause" + camIDsFull + " " + camIDs2X2);
		Log.i("timertask", "onPause of live is called");
		ShutdownTasksScheduled();
		Log.i("timer", "timer is cancelled");
		if (currLayout == 1) {
			surfViewSingle.setVisibility(View.INVISIBLE);
		} else {
			for (int i = 0; i < 6; i++) {
				if (surfView[i] != null) {
					surfView[i].setVisibility(View.INVISIBLE);
				}
			}
		}
		
	}

	/**
	 * Resizes tile 0 in the single layout, and tiles 0 to 3 in the grid layout.
	 */
	public void resizeOnConfiguration() {
		if (currLayout == 1) {
			measureAndSetParams(gridview, 0);
		} else {
			for (int i = 0; i <= 3; i++) {
				measureAndSetParams(gridview, i);
			}

		}
	}
	/**
	 * Applies the orientation's grid params at once. It rebuilds the tiles 50 ms later on the UI
	 * thread, through a one-shot timer that cancels itself after it runs.
	 */
	@Override
    public void onConfigurationChanged(Configuration newConfig)
    {
		super.onConfigurationChanged(newConfig);
		setGridViewParams();
		camListRefresh=false;
							Log.i("onconfig",
									"remove all views in layout"
											+ gridview.getHeight());
							Runnable run=new Runnable() {
								public void run() {
									LiveviewActivity.this.changeView(currLayout);
								}
							};	
							final Timer time=new Timer();
							TimerTask task=new TimerTask() {
								public void run() {
									LiveviewActivity.this.runOnUiThread(run);
									time.cancel();
								}
							};
							time.schedule(task, 50);
					
	}
	@Override
	protected void onStop() {
		super.onStop();
		Log.i(TAG, "Inside onStop");

	}

	/**
	 * The first resume records the list width. Each resume then shows the video views again and,
	 * when logged in, either rebuilds the layout (if onConfig is set) or restarts the saved
	 * streams.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		onResume=true;
		if (onCreate){
			onCreate = false;
			Rect windowFrame = new Rect();
			gridview.getWindowVisibleDisplayFrame(windowFrame);
			camListWidth=camerasListView.getWidth();
			DragArea area=(DragArea) findViewById(R.id.drag_area);
			}
		Log.i(TAG, "Inside onResume");
		Log.i("timertask", "onResume of live is called");
		SharedPreferences login_pref = getSharedPreferences(LOGIN_PREF, 0);
		String prefStatus = login_pref.getString(LOGIN_STATUS, "null");
		if (prefStatus.equals("LOGIN SUCCESS")) {
			Log.i("timer", "timer is scheduled");
		}
		// Each existing video view gets a null URI and is made visible again, undoing the
		// INVISIBLE set in onPause.
		if (currLayout == 1) {
			if (surfViewSingle != null) {
				surfViewSingle.setVideoURI(null);
				surfViewSingle.setVisibility(View.VISIBLE); 
			}
		} else {
			for (int i = 0; i < 6; i++) {
				if (surfView[i] != null) {
					surfView[i].setVideoURI(null);
					surfView[i].setVisibility(View.VISIBLE);
				}
			}
		}
		Log.i("positions", "get grid view called");
		// The rebuild path does not call getGridViewDetails here, because the new adapter restores
		// the streams once its last tile is created.
		if(onConfig){
			setGridViewParams();
			camListRefresh=false;
			changeView(currLayout);
			onConfig=false;
		}else{
		if (prefStatus.equals("LOGIN SUCCESS")) {
			getGridViewDetails();
		}
		}
	}
	
	/**
	 * Registers the tile as a drop target only once its VideoView exists; the listener keeps the
	 * tile position.
	 */
	private void addDragListener(VideoView surfView, View view, int position) {
		if (surfView != null) {
			DragArea dragarea = (DragArea) findViewById(R.id.drag_area);
			dragarea.addDragListener(view, new myDragEventListner(position));
		}
	}
	
	/**
	 * Drop handler bound to one tile position.
	 */
	protected class myDragEventListner implements OnDragListener {
			
			private int position = 0;
			public myDragEventListner(int position) {
				this.position = position;
			}
			public void onDrag(View view, DragEvent event) {
				Log.i("view", "the view is "+view);
				switch (event.getAction()) {
				// Action 1 is only logged.
				case 1:
					Log.i("string", "drag is started");
					break;
				// Action 3 reads the dropped url, ip and loc values from the event bundle. The loc
				// value is used directly as a map key.
				case 3:
					Log.i("string", "before reading the bundle");
					
					Bundle data = event.getBundle();
             		final String dragData = (String) data.getCharSequence("url");
             		final String smIp = (String) data.getCharSequence("ip");
             		final String locName = (String) data.getCharSequence("loc");
             		// A non-null ip means a camera reached through a device: the stored cookie is
             		// reused, or a login runs first.
             		if (smIp != null) {
						Log.i("string", "the dragged item is " + locName);
						lists = map.get(locName);
						// Dropping such a camera on the edge tile clears the edge flag, while
						// rtspStreamingPos keeps its value.
						if(rtspStreamingPos == position){
							isRTSPStreaming = false;
						}
						if (MainActivity.cookies.get(smIp) != null) {
							StartStreamingAndSaveData (dragData, lists, position, smIp);
							
						} else {
							// Here the dropped URL is the login request; RequestTask starts the
							// stream when the login succeeds.
							new RequestTask(dragData, smIp, locName, position)
									.execute(dragData);
					
					}}else{
						// Dropped camera of type edge
						lists = map.get(locName);
						// In the grid, a second edge camera on a different tile is refused with a
						// toast; in the single layout every drop goes ahead.
						if((rtspStreamingPos != -1) && (rtspStreamingPos != position) && (currLayout!=1)){
							if(currLayout == 2){
								Toast.makeText(getApplicationContext(), "Cannot display multiple edge cameras",Toast.LENGTH_LONG).show();
							}
							break;
						}
						// Only the grid remembers which tile holds the edge camera.
						if(currLayout == 2){
							rtspStreamingPos = position;
						}
						isRTSPStreaming = true;
						StartStreamingRTSP(dragData, lists, position, smIp);
							
					}
					break;
				default:

					break;
				}
			}
		}
	
	/**
	 * Starts a fetcher on the tile and records the camera. In the single layout it cancels and
	 * replaces any running fetcher and writes keys "10", "11", CAM_NAME, SM_IP, CAM_STATUS and
	 * IS_PTZ. In the grid each key gets a position suffix, and the id key repeats the position:
	 * tile 3 uses "23" for the URL and "233" for the id. Keys are skipped when the id is "0",
	 * though commit still runs. lists.get(0) must be a decimal integer, or parseInt throws.
	 */
	public void StartStreamingRTSP(String dragData, List<String> lists, int position, String smIp){	
		SharedPreferences layout_prefs = getSharedPreferences(LAYOUT_PREF, 0);
		SharedPreferences.Editor layoutprefsEditor = layout_prefs.edit();
		if (currLayout == 1) {
			if (imageFetch != null) {
				imageFetch.cancelTimer();
			}
			imageFetch = null;
			imageFetch = new FetchFramesfromURLSingle(
					surfViewSingle, surfLayoutSingle, Uri.parse(dragData),
					lists.get(0), lists.get(1), LiveviewActivity.this,
					lists.get(2), position, smIp, lists.get(3));
			if (imageFetch != null) {
				imageFetch.setCamStatus(lists.get(2));
			}
			camIDsFull = lists.get(0);
			Log.i("values", "the value of camIDsFull " + camIDsFull);
			if (!camIDsFull.equals("0")) {
				layoutprefsEditor.putString("10", dragData);
				layoutprefsEditor.putInt("11", Integer.parseInt(camIDsFull));
				layoutprefsEditor.putString("CAM_NAME", lists.get(1));
				layoutprefsEditor.putString("SM_IP", smIp);
				layoutprefsEditor.putString("CAM_STATUS", lists.get(2));
				layoutprefsEditor.putString("IS_PTZ", lists.get(3));
				Log.i("values", "values are " + dragData + " " + camIDsFull
						+ " " + lists.get(1) + "  " + smIp + " "
						+ lists.get(2) + " " + lists.get(3));
			}
			layoutprefsEditor.commit();
		} else if (currLayout == 2) {
			if (gridFetchFrames[position] != null) {
				gridFetchFrames[position].cancelTimer();
			}
			gridFetchFrames[position] = null;
			gridFetchFrames[position] = new FetchFramesfromURL(
					surfView[position], surfLayoutView[position],
					Uri.parse(dragData), lists.get(0), lists.get(1),
					LiveviewActivity.this, lists.get(2), position, smIp, lists.get(3));
			if (gridFetchFrames[position] != null){
				gridFetchFrames[position].setCamStatus(lists.get(2));
			}
			Log.i("position", "the position value is " + position
					+ lists.get(0).charAt(0) + " " + camIDs2X2);
			// Puts the first character of the camera id into this tile's slot of camIDs2X2.
			camIDs2X2.setCharAt(position * 2, lists.get(0).charAt(0));
			String camIDs = lists.get(0);
			Log.i("values", "the value of camIDsFull " + camIDs);
			if (!camIDs.equals("0")) {
				layoutprefsEditor.putString("2" + position, dragData);
				layoutprefsEditor.putInt("2" + position + position,
						Integer.parseInt(camIDs));
				layoutprefsEditor.putString("CAM_NAME" + position,
						lists.get(1));
				layoutprefsEditor.putString("SM_IP" + position, smIp);
				layoutprefsEditor.putString("CAM_STATUS" + position,
						lists.get(2));
				layoutprefsEditor
						.putString("IS_PTZ" + position, lists.get(3));
			}
			layoutprefsEditor.commit();
			Log.i("destroy",
					"the camera ids in initial is"
							+ camIDs2X2.toString());

		}
	}


	/**
	 * Follows the same steps and writes the same keys as StartStreamingRTSP. It is used for device
	 * cameras, either right after a drop when a cookie exists or from RequestTask after a login.
	 */
	private void StartStreamingAndSaveData(String dragData, List<String> lists, int position,
			String smIp) {
		SharedPreferences layout_prefs = getSharedPreferences(LAYOUT_PREF, 0);
		SharedPreferences.Editor layoutprefsEditor = layout_prefs.edit();
		if (currLayout == 1) {
			if (imageFetch != null) {
				imageFetch.cancelTimer();
			}
			imageFetch = null;
			imageFetch = new FetchFramesfromURLSingle(
					surfViewSingle, surfLayoutSingle, Uri.parse(dragData),
					lists.get(0), lists.get(1), LiveviewActivity.this,
					lists.get(2), position, smIp, lists.get(3));
			if (imageFetch != null){
				imageFetch.setCamStatus(lists.get(2));
			}
			camIDsFull = lists.get(0);
			Log.i("values", "the value of camIDsFull " + camIDsFull);
			if (!camIDsFull.equals("0")) {
				layoutprefsEditor.putString("10", dragData);
				layoutprefsEditor.putInt("11", Integer.parseInt(camIDsFull));
				layoutprefsEditor.putString("CAM_NAME", lists.get(1));
				layoutprefsEditor.putString("SM_IP", smIp);
				layoutprefsEditor.putString("CAM_STATUS", lists.get(2));
				layoutprefsEditor.putString("IS_PTZ", lists.get(3));
				Log.i("values", "values are " + dragData + " " + camIDsFull
						+ " " + lists.get(1) + "  " + smIp + " "
						+ lists.get(2) + " " + lists.get(3));
			}
			layoutprefsEditor.commit();
		} else if (currLayout == 2) {
			if (gridFetchFrames[position] != null) {
				gridFetchFrames[position].cancelTimer();
			}
			gridFetchFrames[position] = null;
			gridFetchFrames[position] = new FetchFramesfromURL(
					surfView[position], surfLayoutView[position],
					Uri.parse(dragData), lists.get(0), lists.get(1),
					LiveviewActivity.this, lists.get(2), position, smIp, lists.get(3));
			if (gridFetchFrames[position] != null){
				gridFetchFrames[position].setCamStatus(lists.get(2));
			}
			Log.i("position", "the position value is " + position
					+ lists.get(0).charAt(0) + " " + camIDs2X2);
			camIDs2X2.setCharAt(position * 2, lists.get(0).charAt(0));
			String camIDs = lists.get(0);
			Log.i("values", "the value of camIDsFull " + camIDs);
			if (!camIDs.equals("0")) {
				layoutprefsEditor.putString("2" + position, dragData);
				layoutprefsEditor.putInt("2" + position + position,
						Integer.parseInt(camIDs));
				layoutprefsEditor.putString("CAM_NAME" + position,
						lists.get(1));
				layoutprefsEditor.putString("SM_IP" + position, smIp);
				layoutprefsEditor.putString("CAM_STATUS" + position,
						lists.get(2));
				layoutprefsEditor
						.putString("IS_PTZ" + position, lists.get(3));
			}
			layoutprefsEditor.commit();
			Log.i("destroy",
					"the camera ids in initial is"
							+ camIDs2X2.toString());

		}
		
	}
	
	
	
	/**
	 * Saves the layout and stops every timer, fetcher, receiver and queued task. It blanks the
	 * saved tile URLs, ids, names, statuses and IPs and empties the static tables. Setting
	 * destroyed stops any RequestTask still in flight from touching the UI.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		onConfig=false;
		Log.i("tab", "In OnDestroy View");
		if (isOnSaveInstance) {
			Log.i("destroy", "onsave instance is called");
		}
		unregisterReceiver(doubleTapBCReceiver);
		unregisterReceiver(onCtryCityBCReceiver);
		SharedPreferences layout_prefs = getSharedPreferences(
				LAYOUT_PREF, 0);
		SharedPreferences.Editor layoutprefsEditor = layout_prefs.edit();
		Log.i("tab", "Commiting the value is currLayout " + currLayout);
		layoutprefsEditor.putInt(CURRENT_LAYOUT, currLayout);
		layoutprefsEditor.commit();
		pos = 0;
		Log.i("destroy", "Live view is destroyed and shutdown the tasks");
		ShutdownTasksScheduled();
		if (timer != null) {
			timer.cancel();
		}
		if (schedule != null) {
			schedule.cancel();
		}
		unregisterReceiver(networkStateBCReceiver);
		AsyncTaskEx.clearQueue();
		AsyncTaskCust.clearQueue();
		resetGridViewDetails();
		camIDName.clear();
		countryList.clear();
		cityLists.clear();
		SMLists.clear();
		cameraLists.clear();
		locDetailsList.clear();
		locCamIDs.clear();
		smLoggedInList.clear();
		isLoggedIn.clear();
		map.clear();
		camListItems.clear();
		destroyed = true;
		httpsRequired.clear();
	}

	/**
	 * Cancels the fetch timers of the single tile and of all six grid tiles; the fetcher objects
	 * stay referenced.
	 */
	private void ShutdownTasksScheduled() {
		if (imageFetch != null) {
			imageFetch.cancelTimer();
		}
		for (int i = 0; i < 6; i++) {
			if (gridFetchFrames[i] != null) {
				Log.i("shut", "Scheduled tasks are shut down");
				gridFetchFrames[i].cancelTimer();
			}
		}
	}

	/* Schedule the task to periodically invoke the GC */
	private void ScheduleGarbageCollector() {

		// Runs System.gc at once and then every 50 seconds until onDestroy cancels the timer.
		timer = new Timer();
		TimerTask refresh = new TimerTask() {
			public void run() {
				System.gc();
			}
		};
		timer.schedule(refresh, 0, 50000);
	}

	/**
	 * Saves what each fetcher shows now, under the same keys the start methods use. The single
	 * tile is saved only while getExecutorsStatus returns false. PTZ is stored as "YES" or "NO",
	 * which matches the "NO" default used when restoring.
	 */
	public void saveGridViewDetails() {
		SharedPreferences layout_prefs = getSharedPreferences(LAYOUT_PREF, 0);
		SharedPreferences.Editor layoutprefsEditor = layout_prefs.edit();
		if (currLayout == 1) {
			if (imageFetch != null && !imageFetch.getExecutorsStatus()) {
				layoutprefsEditor.putString("10", imageFetch.getCurrentUri());
				layoutprefsEditor.putInt("11", imageFetch.getCamID());
				layoutprefsEditor.putString("CAM_NAME",
						imageFetch.getCamName());
				layoutprefsEditor.putString("SM_IP", imageFetch.getCPEIp());
				layoutprefsEditor.putString("CAM_STATUS", imageFetch.getCamStatus());
				layoutprefsEditor.putString("IS_PTZ", imageFetch.isCamPTZ()?"YES":"NO");
			}
		} else if (currLayout == 2) {
			for (int i = 0; i < 6; i++) {
				if (gridFetchFrames[i] != null) {
					layoutprefsEditor.putString("2" + i,
							gridFetchFrames[i].getCurrentUri());
					layoutprefsEditor.putInt("2" + i + i,
							gridFetchFrames[i].getCamID());
					layoutprefsEditor.putString("CAM_NAME" + i,
							gridFetchFrames[i].getCamName());
					layoutprefsEditor.putString("SM_IP" + i,
							gridFetchFrames[i].getCPEIp());
					layoutprefsEditor.putString("CAM_STATUS" + i, gridFetchFrames[i].getCamStatus());
					layoutprefsEditor.putString("IS_PTZ" + i, gridFetchFrames[i].isCamPTZ()?"YES":"NO");
				}
			}
		}
		layoutprefsEditor.commit();
	}

	/**
	 * Blanks the single and grid keys and sets the ids to 0; the IS_PTZ keys are left as they are.
	 */
	private void resetGridViewDetails() {
		SharedPreferences layout_prefs = getSharedPreferences(LAYOUT_PREF, 0);
		SharedPreferences.Editor layoutprefsEditor = layout_prefs.edit();
		layoutprefsEditor.putString("10", "");
		layoutprefsEditor.putInt("11", 0);
		layoutprefsEditor.putString("CAM_NAME", "");
		layoutprefsEditor.putString("CAM_STATUS", "");
		layoutprefsEditor.putString("SM_IP", "");
		for (int i = 0; i < 6; i++) {
			layoutprefsEditor.putString("2" + i, "");
			layoutprefsEditor.putInt("2" + i + i, 0);
			layoutprefsEditor.putString("CAM_NAME" + i, "");
			layoutprefsEditor.putString("CAM_STATUS" + i, "");
			layoutprefsEditor.putString("SM_IP" + i, "");
		}
		layoutprefsEditor.commit();
	}
	/**
	 * Builds fetchers again from the saved keys, for each tile whose views exist, whether or not a
	 * camera was saved there. A missing single entry gives the URL string "null" and id 1. A
	 * missing grid entry gives URL "", id 2 and a null IP.
	 */
	public void getGridViewDetails() {
		SharedPreferences layout_prefs = getSharedPreferences(LAYOUT_PREF, 0);
		String uri;
		Log.i("positions", "Inside getGridViewDetails");
		// Pending AsyncTaskEx work is dropped before the new fetchers start.
		AsyncTaskEx.clearQueue();
		if (currLayout == 1) {
			uri = layout_prefs.getString("10", "null");
			if (surfViewSingle != null&&surfLayoutSingle!=null) {
				Log.i("executor", "The data is retrieved for single view");
				int camID = layout_prefs.getInt("11", 1);
				String camName = layout_prefs.getString("CAM_NAME", "");
				Log.i("executor", "The data retrieved for single view" + uri);
				Log.i("executor", "The data retrieved for single view" + camID);
				String camStatus = layout_prefs.getString("CAM_STATUS", "");
				String smIP = layout_prefs.getString("SM_IP", "");
				String isPTZ= layout_prefs.getString("IS_PTZ", "NO");
				imageFetch = null;
				Log.i("values", "the values on get " + uri + " " + camID + " "+camStatus+" "+smIP+" "+isPTZ);
				imageFetch = new FetchFramesfromURLSingle(surfViewSingle, surfLayoutSingle,
						Uri.parse(uri), Integer.toString(camID), camName, this, camStatus, 0, smIP, isPTZ);
				if (imageFetch != null){
					Log.i("camstate", "the cam status retreived in 1 "+camStatus);
					imageFetch.setCamStatus(camStatus);
				}
			}
		} else if (currLayout == 2) {
			for (int i = 0; i < 6; i++) {
				uri = layout_prefs.getString("2" + i, "");
				Log.i("executor", "The data is retrieved for Grid view" + uri);
				int camID = layout_prefs.getInt("2" + i + i, 2);
				String camName = layout_prefs.getString("CAM_NAME" + i, "");
				String smIP = layout_prefs.getString("SM_IP" + i, null);
				Log.i("savelist", "the shared preferences are retreived"
						+ surfView[i] + surfLayoutView[i] + uri + uri.equals("null"));
				if (surfView[i] != null && surfLayoutView[i] != null&&uri!=null) {
					Log.i("savelist", "the shared preferences are retreived");
					String camStatus = layout_prefs.getString("CAM_STATUS" + i, "");
					String isCamPTZ = layout_prefs.getString("IS_PTZ" + i, "NO");
					gridFetchFrames[i] = null;
					gridFetchFrames[i] = new FetchFramesfromURL(surfView[i],
							surfLayoutView[i], Uri.parse(uri),
							Integer.toString(camID), camName, this, camStatus, i, smIP, isCamPTZ);
					if (gridFetchFrames[i] != null){
						Log.i("camstate", "the cam status retreived in 2 "+camStatus);
						gridFetchFrames[i].setCamStatus(camStatus);
					}
				}
			}
		}
	}

	/**
	 * Both values of hide resize the same way: tile 0 in the single layout, all six tiles in the
	 * grid.
	 */
	private void changeMeasureSpec(int hide){	
		if (hide == 0){
			Log.i("measure", "measured width is "+camerasListView.getMeasuredWidth()+" "+camerasListView.getHeight());
			if(currLayout == 1){
				measureAndSetParams(gridview , 0);
			}else{
				for (int i=0;i<6;i++){
					measureAndSetParams(gridview , i);
				}
			}
		}else{
			
			if(currLayout == 1){
				measureAndSetParams(gridview , 0);
			}else{
				for (int i=0;i<6;i++){
					measureAndSetParams(gridview , i);
				}
			}
		}
	}
	
	/**
	 * Sizes one tile from the parent grid, the screen metrics and whether the list panel is
	 * visible. Nothing changes while the parent is still 0 by 0.
	 */
	private void measureAndSetParams(ViewGroup parent, int pos) {
		
		RelativeLayout relative =  (RelativeLayout) findViewById(R.id.cmslist);
		int visible = relative.getVisibility();
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float width, height;

		if (parent.getWidth() != 0 || parent.getHeight() != 0) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				height = parent.getHeight();
				if(visible == View.VISIBLE){
					width = metrics.widthPixels - camListWidth;
				}else{
					// With the list hidden in landscape the tile starts at 4:3. A parent height of
					// 600 gives width 800. If the screen is narrower than 1200 pixels, that
					// becomes 5:4, so width 750.
					width = (height / 3) * 4;
					if(metrics.widthPixels < (width*3)/2){
						height = parent.getHeight();
						width = (height / 4) * 5;
					}
				}
					Log.i("sizee", "parent width and height is "+pos+" "+parent.getWidth()+" "+parent.getHeight());
			} else {
				// Portrait uses the full screen width at 4:3, so a width of 720 gives height 540.
				width = metrics.widthPixels;
				height = (width / 4) * 3;
			}
			// The single tile is 8 pixels narrower than the computed width.
			if (currLayout == 1) {
				width = width - 8;
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						(int) width, (int) height);
				params.gravity = Gravity.CENTER;
				surfViewSingle.setLayoutParams(params);
			} else {
				// With the list visible, the width is split in three minus 6 and the height is
				// four fifths of that: a width of 1000 gives about 327 by 262, and each cell is
				// half the parent height minus 6.
				if(visible==View.VISIBLE){
					width = (width / 3) - 6;
					height = (width / 5) * 4;
				}else{
					width = (width / 2) - 6;
					height = (height / 2) - 3;
				}
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						(int) width, (int) height);
				params.gravity = Gravity.CENTER;
				surfView[pos].setLayoutParams(params);
				if(visible==View.VISIBLE){
					surfLayoutView[pos].setLayoutParams(new AbsListView.LayoutParams(
							(int) width, parent.getHeight()/2 - 6));
				}else{
					surfLayoutView[pos].setLayoutParams(new AbsListView.LayoutParams(
							(int) width -3, (int) height));
				}
				Log.i("gridview", "measureAndSetParams the width and height of surface is "
						+ width + " " + height);
			}
		}
	}

	/**
	 * Starting 30 seconds after the call and repeating every 30 seconds, this posts to the UI
	 * handler a RequestTask that sends the user.cgi request with MainActivity.uid to the stored
	 * server. The first HIDELIST broadcast starts it, and onDestroy cancels the schedule.
	 */
	public void runTimerTask() {
		class MyTimerTask extends TimerTask {

			public void run() {
				handler.post(runnable);
			}
			
			private Runnable runnable = new Runnable() {

				public void run() {
					SharedPreferences myPrefs = getSharedPreferences(
							MY_PREFERENCE, 0);
					String ipAdd = myPrefs.getString(CMS_IP_ADDRESS, null);
					new RequestTask()
							.execute(ipAdd
									+ "/managemind/user.cgi?ACTION=mclientActive&UID="
									+ MainActivity.uid);

				}

			};

		
		};
		scheduleFor30Sec = new MyTimerTask();
		schedule = new Timer();
		schedule.scheduleAtFixedRate(scheduleFor30Sec, 30000L, 30000L);
	}

	/**
	 * Resets padding on each running tile 20 ms later on the UI thread.
	 */
	private void updateCameraTimer() {
		Log.i("inside", "update timer is called");
		final Runnable updateVideo = new Runnable() {

			public void run() {
				if (currLayout == 1) {
					if (imageFetch != null) {
						imageFetch.resetPadding(surfViewSingle);
					}
				} else {
					for (int i = 0; i < 6; i++) {
						if (gridFetchFrames[i] != null) {
							gridFetchFrames[i].resetPadding(surfView[i]);
						}
					}
				}
			}
		};
		TimerTask timerTask = new TimerTask() {

			public void run() {
				LiveviewActivity.this.runOnUiThread(updateVideo);
			}
		};

		// Any run still pending from an earlier call is cancelled, so calls in quick succession
		// lead to one run.
		if (camTimer != null) {
			camTimer.cancel();
		}
		camTimer = new Timer();
		camTimer.schedule(timerTask, 20);
	}

	/**
	 * Gives one cell in the single layout and six in the grid; the icon arrays only set the
	 * counts. Each tile is inflated once, and pos tracks how many exist.
	 */
	public class ImageAdapter extends BaseAdapter {
		private Integer[] mThumbId = { R.drawable.icon };
		private Integer[] mThumbIds = { R.drawable.icon, R.drawable.icon,
				R.drawable.icon, R.drawable.icon, R.drawable.icon,
				R.drawable.icon };

		private int curLayout;

		public ImageAdapter(Context c, int currLayout) {
			curLayout = currLayout;
		}

		public int getCount() {
			return (curLayout == 1) ? mThumbId.length : mThumbIds.length;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			Log.i("parenta", "the parent address is"+parent+parent.getHeight());
			// Only the position that pos expects gets a fresh inflation; any other new request
			// gets the single tile or tile 0 again.
			if (convertView == null) {
				if (pos == position) {
					if (curLayout == 1) {
						surfLayoutSingle = inflater.inflate(R.layout.surfaceviewsingle, null);
						view = surfLayoutSingle;
						surfViewSingle = (VideoView) surfLayoutSingle.findViewById(R.id.surfaceView);
						measureAndSetParams(parent, pos);
						addDragListener(surfViewSingle, surfLayoutSingle, pos);
					} else {
						surfLayoutView[pos] = inflater.inflate(R.layout.surfaceview, null);
						view = surfLayoutView[pos];
						surfView[pos] = (VideoView) surfLayoutView[pos].findViewById(R.id.surfaceView);
						measureAndSetParams(parent, pos);
						addDragListener(surfView[pos], surfLayoutView[pos], pos);
					}
					pos++;
				} else {
					// This branch checks the activity's currLayout, not the adapter's curLayout.
					if (currLayout == 1) {
						view = surfLayoutSingle;
						surfViewSingle = (VideoView) surfLayoutSingle.findViewById(R.id.surfaceView);
						measureAndSetParams(parent, 0);
					} else {
						view = surfLayoutView[0];
						surfView[0] = (VideoView) surfLayoutView[0].findViewById(R.id.surfaceView);
						measureAndSetParams(parent, 0);
					}
				}
			} else {
				view = convertView;
				// A recycled view that is already an earlier tile is replaced by a fresh
				// inflation, so each grid position keeps its own VideoView and drop listener.
				if (pos == position&&currLayout==2) {
					for (int i = 0; i < position; i++) {
						if (view == surfLayoutView[i]) {
							surfLayoutView[pos] = inflater.inflate(R.layout.surfaceview, null);
							view = surfLayoutView[pos];
							surfView[pos] = (VideoView) surfLayoutView[pos].findViewById(R.id.surfaceView);
							measureAndSetParams(parent, pos);
							addDragListener(surfView[pos], surfLayoutView[pos],pos);
							pos++;
						}
					}
				}
			}
			// Once the last tile exists (pos 1 single, pos 6 grid) and the user is logged in,
			// saved streams are restored and a padding reset is scheduled. getView keeps this to
			// once per changeView.
			if (!getView&&((curLayout == 1) && pos == 1 || (curLayout == 2) && pos == 6)) {
				getView = true;
				SharedPreferences login_pref = getSharedPreferences(LOGIN_PREF,0);
				String prefStatus = login_pref.getString(LOGIN_STATUS, "null");
				if (prefStatus.equals("LOGIN SUCCESS")) {
					getGridViewDetails();
					updateCameraTimer();
				}
			}
			return view;
		}
	}

	/**
	 * A scale animation that also slides the view by animating its bottom margin, so the view must
	 * have LinearLayout params. With height 100, margin 0, fromY 1 and toY 0, the margin runs from
	 * 0 to -100 and is -50 halfway.
	 */
	public class MyScaler extends ScaleAnimation {
		private boolean mVanishAfter = false;
		private View mView;
		private LinearLayout.LayoutParams mLayoutParams;
		private int mMarginBottomFromY;
		private int mMarginBottomToY;

		public MyScaler(float fromX, float toX, float fromY, float toY,
				int duration, View view, boolean vanishAfter) {
			super(fromX, toX, fromY, toY);
			setInterpolator(new DecelerateInterpolator());
			setDuration(duration);
			mView = view;
			mVanishAfter = vanishAfter;
			mLayoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
			int height = mView.getHeight();
			mMarginBottomFromY = (int) (height * fromY) + mLayoutParams.bottomMargin - height;
			mMarginBottomToY = (int) (0 - ((height * toY) + mLayoutParams.bottomMargin)) - height;
			Log.i("trans", "from the bottom to top " + mMarginBottomFromY + " " + mMarginBottomToY);
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			super.applyTransformation(interpolatedTime, t);
			Log.i("trans", "apply transformation is called " + interpolatedTime);
			// Before the end, the margin is interpolated and the parent lays out again. At the
			// end, a vanishing view is hidden and the tiles are resized for the hidden list.
			if (interpolatedTime < 1.0f) {
				int newMarginBottom = mMarginBottomFromY
						+ (int) ((mMarginBottomToY - mMarginBottomFromY) * interpolatedTime);
				mLayoutParams.setMargins(mLayoutParams.leftMargin, mLayoutParams.topMargin,
						mLayoutParams.rightMargin, newMarginBottom);
				mView.getParent().requestLayout();
				mView.setVisibility(View.VISIBLE);
			} else if (mVanishAfter) {
				Log.i("trans", "apply transformation else if is called");
				mView.setVisibility(View.GONE);
				changeMeasureSpec(1);
			}
		}
	}

	class Remoteview extends RemoteViews {

		public Remoteview(String packageName, int layoutId) {
			super(packageName, layoutId);
		}
	}

	public void setProgressBarVisibile(boolean visible){
		ProgressBar progress = (ProgressBar) findViewById(R.id.loginLoading);
		if(visible)
			progress.setVisibility(View.VISIBLE);
		else
			progress.setVisibility(View.GONE);
	}
	
	
	public static class ViewHolder{
		protected CheckedTextView ctv;
	}
	
	class OnDoubleTapReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("android.intent.action.ONDOUBLETAP")) {
				Bundle bundle = intent.getExtras();
				int vPos = bundle.getInt("position");
				// Only positions 0 to 5 switch the layout.
				if(vPos>=0&&vPos<=5){
					onDoubleTapChange(vPos);
				}
			}
		}
	}

	/**
	 * Handles city changes and list show or hide requests.
	 */
	class OnCountryCityChangedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("android.intent.action.ONCOUNTRYCITYLIST_CHANGED")) {
				Bundle bundle = intent.getExtras();
				cityPos =bundle.getInt("city");
				cityName = bundle.getString("cityname");
				mCamerasAdapter = new CamerasExpandableListAdapter(getApplicationContext());
				camerasListView.setAdapter(mCamerasAdapter);
				SharedPreferences myPrefs = getSharedPreferences(
						MY_PREFERENCE, 0);
				String ipAdd = myPrefs.getString(CMS_IP_ADDRESS, null);
				// The stored address is reduced to its scheme, which the long-press handler puts
				// in front of the device IP.
				if(ipAdd.contains("https")){
					ipAddress = "https://";
				}else{
					ipAddress = "http://";
				}
				// The progress bar shown by the first HIDELIST broadcast is hidden here, once the
				// new city's list is in place.
				ProgressBar progress = (ProgressBar) findViewById(R.id.loginLoading);
	    		progress.setVisibility(View.GONE);
			}else if(intent.getAction().equals("android.intent.action.HIDELIST")){
				Bundle bundle = intent.getExtras();
				int hide = bundle.getInt("hide");
				boolean first = bundle.getBoolean("first");
				RelativeLayout relative =  (RelativeLayout) findViewById(R.id.cmslist);
				// A hide value of 0 shows the panel when it is hidden. With first set, it also
				// starts the periodic request and shows the progress bar.
				if(hide==0){
					if(relative.getVisibility() == View.GONE){
						relative.setVisibility(View.VISIBLE);
						changeMeasureSpec(hide);
					}
					if(first){
						runTimerTask();
						ProgressBar progress = (ProgressBar) findViewById(R.id.loginLoading);
			    		progress.setVisibility(View.VISIBLE);
					}
				}else{
					// Any other hide value toggles the panel and resizes the tiles to match.
					if(relative.getVisibility() == View.VISIBLE){
						relative.setVisibility(View.GONE);
						changeMeasureSpec(1);
					}else{
						relative.setVisibility(View.VISIBLE);
						changeMeasureSpec(0);
					}
					
				}
				// Every HIDELIST broadcast schedules a padding reset after the resize.
				updateCameraTimer();
			}
		}
	}

	
	class OnNetworkStateBCReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Boolean nConnState = intent.getBooleanExtra(
					ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			Log.i("action",
					"the connection status is " + nConnState + " " + onCreate
							+ " " + currLayout + " "+onResume);
			// Rebuilds only when the broadcast does not report a loss of all connectivity and the
			// activity is resumed.
			if (!nConnState && onResume) {
				changeView(currLayout);
			}
		}
	}

	
	/**
	 * In the grid, copies the tile's saved keys into the single keys, raising 320x240 at 8 fps to
	 * 640x480 at 10 fps, then switches layout; the single adapter restores from those keys. A tile
	 * with nothing saved passes the URL string "null". In the single layout, it switches to the
	 * grid, which restores its saved tiles.
	 */
	public void onDoubleTapChange(int position) {
		Log.d("gesture", "Double Tap Detected ...");
		SharedPreferences layout_prefs = getApplicationContext().getSharedPreferences(LAYOUT_PREF, 0);
		SharedPreferences.Editor layoutprefsEditor = layout_prefs.edit();
		if (currLayout == 2) {
			String uri = layout_prefs.getString("2" + position, "null");
			int camID = layout_prefs.getInt("2" + position + position, 2);
			String camName = layout_prefs.getString("CAM_NAME" + position, "");
			String camStatus = layout_prefs.getString("CAM_STATUS" + position, "");
			String smIP = layout_prefs.getString("SM_IP" + position, "");
			String isCamPTZ = layout_prefs.getString("IS_PTZ" + position, "NO");
			uri = uri.replace("width=320", "width=640");
			uri = uri.replace("height=240", "height=480");
			uri = uri.replace("fps=8", "fps=10");
			layoutprefsEditor.putString("10", uri);
			layoutprefsEditor.putInt("11", camID);
			layoutprefsEditor.putString("CAM_NAME", camName);
			layoutprefsEditor.putString("CAM_STATUS", camStatus);
			layoutprefsEditor.putString("SM_IP", smIP);
			layoutprefsEditor.putString("IS_PTZ", isCamPTZ);
			layoutprefsEditor.commit();
			changeView(1);
		} else if (currLayout == 1) {
			changeView(2);
		}
	}

	/**
	 * Portrait wraps the grid and centres it; landscape fills the parent. Both use 3 pixels of
	 * vertical spacing.
	 */
	public void setGridViewParams() {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			gridview.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			gridview.setVerticalSpacing(3);
		} else {
			gridview.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
			gridview.setVerticalSpacing(3);
		}
	}

	/**
	 * Each call returns a new client: plain sockets on port 80, EasySSLSocketFactory on 443, at
	 * most one connection in total, a 5 second connect timeout, HTTP/1.1 and no Expect:
	 * 100-continue.
	 */
	public DefaultHttpClient getHttpClient() {
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", new EasySSLSocketFactory(), 443));
		HttpParams params = new BasicHttpParams();
		params.setParameter("http.conn-manager.max-total", 1);
		params.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(30));
		params.setParameter("http.protocol.expect-continue", false);
		HttpConnectionParams.setConnectionTimeout(params, 5000);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
		return new DefaultHttpClient(cm, params);
	}
	

	/**
	 * The four-argument constructor serves drop logins; the no-argument one serves the periodic
	 * request, whose fields stay null.
	 */
	class RequestTask extends AsyncTaskCust<String, String, String> {
		private DefaultHttpClient httpclient;
		private String locName;
		private String dragData;
		private String smIp;
		private int position;
		public RequestTask(String dragData, String smIp,String locName, int position) {
			this.dragData = dragData;
			this.smIp = smIp;
			this.locName = locName;
			this.position = position;
		}
		public RequestTask(String locName){
			this.locName = locName;
		}
		public RequestTask(){}
		@Override
		protected String doInBackground(String... uri) {
			String responseString = null;
			try {
				httpclient = getHttpClient();
				HttpResponse response = httpclient.execute(new HttpGet(uri[0]));
				Log.i("httpclient", "after response");
				StatusLine statusLine = response.getStatusLine();
				Log.i("httpclient", "Before httstatus");
				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
					Log.i("garuda", "inside httstatus");
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();
					responseString = out.toString();
				} else {	
					// Closes the connection.
					Log.i("close", "close the httstatus");
					response.getEntity().getContent().close();
					httpclient.getConnectionManager().closeExpiredConnections();
					throw new IOException(statusLine.getReasonPhrase());
				}
			} catch (ClientProtocolException e) {
				Log.i("execute", "httpclient.execute exception Liveview");
			} catch (IOException e) {
				Log.i("execute", "httpclient.execute exception Liveview");
			}
			// Shuts down the connection manager; the client's cookie store is still read in
			// onPostExecute.
			httpclient.getConnectionManager().shutdown();
			return responseString;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Does nothing after onDestroy; a null result only hides the progress bar.
			if (result!=null&&this!=null&&!destroyed) {
			
			if (result != null) {
				Log.i("garuda", "date recevied is " + result);
				// A reply of exactly two double quotes, with a cookie set, counts as a good login.
				// The first cookie is stored for the device IP, the stream URL is built as in the
				// long-press handler, and the stream starts with the activity's lists field on the
				// drop's tile.
				if (result.equals("\"\"")&&httpclient.getCookieStore().getCookies().size()!=0) {
						Cookie cookie = httpclient.getCookieStore().getCookies().get(0);
						MainActivity.cookies.put(smIp, cookie);
						String camInfo=map.get(locName).get(5);
						String cookieValue="&__c="+cookie.getValue();
						String temp[], camID = "0";
						if (!camInfo.equals("")) {
							temp = camInfo.split(Pattern.quote("|"));
							if (temp.length == 4) {
								camID = temp[1];
							}
						}
						String ipAdd;
						Boolean httpsReq=httpsRequired.get(smIp);
						if(httpsReq != null && httpsReq){
							ipAdd="https://";
						}else{
							ipAdd="http://";
						}
						String uri;
						if(currLayout==1){
							uri =  ipAdd + smIp + "/pelvetro/pelvetro-cgi/live.cgi?action=GetImageStream&camid=" + camID+"&fps=10"+"&width=640&height=480"+cookieValue;
							}else{
								uri =  ipAdd + smIp + "/pelvetro/pelvetro-cgi/live.cgi?action=GetImageStream&camid=" + camID+"&fps=8"+"&width=320&height=240"+cookieValue;	
							}
						StartStreamingAndSaveData(uri, lists, position, smIp);
				}else if (result.contains("httpsrequired")) {
					httpsRequired.put(smIp, true);
					String replaced = dragData.replaceAll("http://", "https://");
					
					new RequestTask(replaced, smIp, locName, position).execute(replaced);

				}else{
					// Any other reply is parsed as XML, with external entities turned off where
					// the parser supports that.
					InputStream is = new ByteArrayInputStream(result.getBytes());
					DocumentBuilderFactory dbFactory = DocumentBuilderFactory
							.newInstance();
					// Do not resolve external entities from the server response
					try {
						dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
						dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					} catch (ParserConfigurationException e) {
						// the parser does not support these features
					}
					DocumentBuilder dBuilder = null;
					Document doc = null;
					try {
						dBuilder = dbFactory.newDocumentBuilder();
						doc = dBuilder.parse(is);
					} catch (SAXException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					}
					Log.i("remain", "the document is " + doc);
					if (doc != null) {
						doc.getDocumentElement().normalize();
						NodeList nodeLst;
						// Error code 2 shows the not-configured toast; other codes only hide the
						// progress bar. Replies with "setting" read the success nodes with no
						// further effect.
						if (result.contains("errorcode")) {
							nodeLst = doc.getElementsByTagName("errorcode");
							ProgressBar progress = (ProgressBar) findViewById(R.id.loginLoading);
				    		progress.setVisibility(View.GONE);
							if (nodeLst.item(0).getFirstChild().getNodeValue().trim().equals("2")) {
								Toast.makeText(
										getApplicationContext(),
										getResources().getString(
												R.string.notConfigured),
										Toast.LENGTH_LONG).show();
							}
						} else if (result.contains("setting")) {
							nodeLst = doc.getElementsByTagName("success");
						}
					}
				}
			}
			} else {
				Log.i("garuda", "result is " + result);
				ProgressBar progress = (ProgressBar) findViewById(R.id.loginLoading);
	    		progress.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Groups are the location names listed for cityName in SMLists when the adapter is built;
	 * children are camera names from cameraLists. A single groupHolder field is reassigned on
	 * every group or child view call.
	 */
	class CamerasExpandableListAdapter extends BaseExpandableListAdapter{
		
		private Context mContext;
		private LayoutInflater inflater;
		GroupHolder groupHolder;
		List<String> listOfSMs = SMLists.get(cityName);
		public CamerasExpandableListAdapter(Context context) {
			mContext = context;
			inflater = (LayoutInflater) mContext.getSystemService(LAYOUT_INFLATER_SERVICE);
		}

		@Override
			public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			
			if (convertView == null)
			{
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.cameralistitem, null);
				Log.i("garuda", "In getview");
				groupHolder = new GroupHolder();
				groupHolder.textView = (TextView) convertView.findViewById(R.id.btview);
				groupHolder.imageView = (ImageView) convertView.findViewById(R.id.camIcon);
				convertView.setTag(groupHolder);
			}
			else
			{
				groupHolder = (GroupHolder) convertView.getTag();
			}
			String locName;
			locName=listOfSMs.get(groupPosition);
			
			if (locName != null) {
				List<String> camList = cameraLists.get(locName);
				// Status "0" at index 2 of the map entry shows the online icon; any other value
				// shows the offline icon.
				String is_onLine =map.get(locName+childPosition).get(2);
				String name = camList.get(childPosition);
				groupHolder.textView.setText(name);
				if (is_onLine.equals("0")) {
					groupHolder.imageView.setBackgroundResource(R.drawable.camera_icon);
				} else {
					groupHolder.imageView.setBackgroundResource(R.drawable.camera_icon_offline);
				}
			}
			groupHolder.textView.setGravity(Gravity.LEFT);
			convertView.setMinimumHeight(50);
				return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// A location with no camera list has no children.
			int chilCount = 0;
			String name;
			name =listOfSMs.get(groupPosition);
			if (name != null) {
				if (cameraLists.get(name) != null) {
					chilCount = cameraLists.get(name).size();
				}
			}
			return chilCount;
		}

		public String getGroupName(int groupPosition) {
			return listOfSMs.get(groupPosition);
		}

		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}
		
		@Override
		public int getGroupCount() {
			// A city with no list has no groups.
			int groupCount = 0;
			if (listOfSMs != null) {
				groupCount = listOfSMs.size();
			}
			return groupCount;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.groupitem, parent, false);
				groupHolder = new GroupHolder();
				groupHolder.textView = (TextView) convertView.findViewById(R.id.textView);
				
				convertView.setTag(groupHolder);
			} else {
				groupHolder = (GroupHolder) convertView.getTag();
			}
			groupHolder.textView.setText(listOfSMs.get(groupPosition));
			convertView.setMinimumHeight(40);
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are plain positions, so they are not stable across changes to the data.
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	
		}
	/**
	 * Held in each row's tag. Child rows fill both views; group rows fill only the text.
	 */
	class GroupHolder {
		TextView textView;
		ImageView imageView;
	}
}
