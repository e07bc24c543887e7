/*
 * Plays back recorded camera video from a server, with search, paging and transport controls on
 * one screen. Up to four cameras are picked through a country, city and location dialog, and Go
 * sends them through RequestTask together with the date, time and recording-type range. A search
 * reply is parsed on a worker thread into file_search and shown by displayRecordedList. Tapping a
 * row requests that clip's vurl, which playVideo opens. MediaPlayer prepares asynchronously,
 * onPrepared starts it once the size is known, and a Timer refreshes the seek bar each second;
 * static flags and a preferences file carry position, panel visibility and search range across
 * pause and recreation.
 */
package com.cms.vsaas;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlPullParserException;

public class PlaybackActivity extends Activity implements 
MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, 
MediaPlayer.OnVideoSizeChangedListener, 
SurfaceHolder.Callback ,MediaPlayer.OnErrorListener,SingleChoiceSpinner.SingleChoiceSpinnerListener 
										  {

	private static final String TAG = "playback";

	/**
	 * Checked in onResume, which resizes the preview when it is set and the first-surface setup
	 * has already run, then clears it; onDestroy clears it too. Being static, it outlives a single
	 * activity instance.
	 */
	public static boolean onConfig=false;
	/**
	 * Set by onPause when it releases a playing player; onResume or surfaceCreated then replays
	 * the selected clip, and onPrepared seeks to seekPosition before clearing it. Being static, it
	 * survives the activity being recreated in the same process.
	 */
	private static boolean isMediaPlaying = false;
	/**
	 * Name of the preferences file that holds panel visibility, selected row, search range and
	 * table state between instances; IS_PB_VISIBLE and IS_ONSAVEINSTANCE below are keys in it.
	 */
	private static  String PB_CTRLS_PREF = "PB_CTRL_VBLE";
	private static String IS_PB_VISIBLE = "IS_PB_VISIBLE";
	private static String IS_ONSAVEINSTANCE = "ON_SAVE_INSTANT";
    /**
     * Set by onPause when another package's activity is on top. While it is set, onResume does not
     * replay; surfaceCreated clears it and replays instead, so playback restarts only once the
     * surface exists again.
     */
    public static boolean onHomeKey = false;
	/**
	 * The only case handled by playVideo's switch; any other value passed there does nothing
	 * beyond the cleanup before the switch.
	 */
	private static final int STREAM_VIDEO = 1;
	private  TextView textViewCurrent,textViewTotal;
	private SeekBar seekBarPB;

	/**
	 * Path of the last clip played. playVideo keeps it when videoPath holds nothing for
	 * selectedRow, so the play button can replay the previous clip.
	 */
	String uri_path;
	private SurfaceView mPreview;
	private SurfaceHolder holder;
	private MediaPlayer mMediaPlayer;
	private TimerTask timerTask;

	/**
	 * Set by stop, completion and unknown errors. The play button then builds a new player rather
	 * than calling start on a released one.
	 */
	private boolean isMediaStopped=false;
    /**
     * Pixels trimmed from each side of the preview in the portrait branch of
     * resizeOnConfigChangedd, so the width loses twice this value.
     */
    private int LAYOUT_MARGIN_LEFT=3;
	/**
	 * Ids passed to showDialog and handled in onCreateDialog.
	 */
	final int DIALOG_CAMERAS = 1;
	final int DIALOG_SELECTED_ITEMS = 2;
	final int DIALOG_EXIT_POPUP = 3;
	final int DIALOG_MAX_LIMIT = 4;

	private int mVideoWidth;
	private int mVideoHeight;
	/**
	 * Set true by every getNextPage call. The first empty or failed reply afterwards shows the
	 * no-record toast and clears it, so the toast appears once per search request.
	 */
	private boolean noRecordFound = false;


	/**
	 * True from onCreate until the first surfaceCreated, which does the one-time setup: reloading
	 * the server address, sizing the preview and registering the receiver. While it is still true,
	 * onResume skips its resize and leaves sizing to surfaceCreated.
	 */
	private boolean onCreate=false;
	
	/**
	 * The pause button sets isMediaPaused. onResume turns it into isMediaPausedResume, after which
	 * the play button rebuilds the player and onPrepared seeks back to seekPosition instead of
	 * resuming the old player.
	 */
	private boolean isMediaPaused=false;
	private boolean isMediaPausedResume=false;
	/**
	 * Copy of the saved flag read in getSavedPreferences, reset to false there once it has been
	 * used.
	 */
	private boolean onSaveInstant = false;
	/**
	 * Stored as the default table visibility and compared against the saved value to decide
	 * whether the results table stays hidden.
	 */
	private int TABLE_VISIBLE_GONE = View.GONE;
	private String MY_PREFERENCE = "myPrefs";
	private String CMS_IP_ADDRESS = "CMS_IP_ADDRESS";

	/**
	 * Whether the playback controls are shown; playbackCtrlVisibility toggles it and
	 * onSaveInstanceState saves it.
	 */
	private boolean isPBVisible = true;
	/**
	 * Playback position in milliseconds captured in onPause. onPrepared seeks to it when resuming
	 * and then resets it to 0.
	 */
	private int seekPosition=0;
    /**
     * True while a search request is in flight. getNextPage refuses to send another and the page
     * arrows are ignored until displayRecordedList, a failed reply or onPause clears it.
     */
    private boolean searchVideos=false;
    /**
     * Both flags must be true before onPrepared starts playback. doCleanUp resets them, so a new
     * player waits for its own size and prepared callbacks.
     */
    private boolean mIsVideoSizeKnown = false;
    private boolean mIsVideoReadyToBePlayed = false;
    private boolean isOnRestoreInstance=false;
    FrameLayout frame;

	/**
	 * Parsed search records keyed "0", "1", and so on in reply order. Each list holds the
	 * non-empty text of the matched fields in document order. displayRecordedList reads positions
	 * 0 to 6 and the row click reads 3 and 4, so the reply must supply the fields in that order.
	 */
	HashMap<String, List<String>> file_search=new HashMap<String, List<String>>();
	/**
	 * Maps a list row position, as a string, to position 3 of that record. Its size drives the
	 * right-page check and decides whether the table comes back after completion.
	 */
	HashMap<String, String> filename_search=new HashMap<String,String>();
	HashMap<String, List<String>> camIDsList=new HashMap<String,List<String>>();
	/**
	 * Selected camera ids in slots keyed "0" to "3". Every insert loops over only those four keys,
	 * so the map holds at most four ids. New selections take the lowest free slot, and Go joins
	 * the filled slots in slot order with ':'.
	 */
	HashMap<String, String> saveCamIDs=new HashMap<String,String>();

    private int selectedRow;

    /**
     * Location name to the child positions, as strings, selected under it. An entry is removed
     * when its last camera is unchecked, which keeps it in step with locNames.
     */
    HashMap<String,List<String>> selectedCamIDs = new HashMap<String,List<String>>();
	HashMap<String,List<String>> selectedIds = new HashMap<String,List<String>>();
    /**
     * Per-group child ids for the Selected Items dialog, rebuilt by SelectedExpandableListAdapter.
     * Four entries suffice because four cameras can span at most four locations.
     */
    ArrayList<String> arrayIDs[] = new ArrayList[4];

    CamerasExpandableListAdapter adapter;
	SelectedExpandableListAdapter selAdapter;

	private WeatherAdapter weatherAdapter;
	private List<String> single_choice_list;
	private SingleChoiceSpinner singleChoiceSpinner;

	/**
	 * Colon-joined camera ids built by Go; getNextPage URL-encodes them into CAM_IDS.
	 */
	String camIDs="";
	private List<String> lists = new ArrayList<String>();

	/**
	 * Row position, as a string, to the path playVideo opens for that row. It first holds the
	 * record's field 3, then the vurl from the play reply.
	 */
	HashMap<String,String> videoPath = new HashMap<String,String>();
	/**
	 * Recording type sent as REC_REASON_ID. onItemSelected maps spinner index 0, 1 or 2 through
	 * recType_code to 3, 2 or 1, so choosing index 1 sends 2.
	 */
	private int recType=3;
	private int recType_code[] = {3,2,1};
	
	/**
	 * Row data for the results list, cleared and rebuilt on each search page.
	 */
	private ArrayList<Weather> weatherList = new ArrayList<Weather>();
	int offset=0;
	/**
	 * Replaced in createSetTimerTask each time, because a cancelled Timer accepts no new tasks.
	 */
	private Timer timer=new Timer();
	private RequestTask requestTask;
	/**
	 * Search range. Dates are yyyyMMdd, from the date pickers or getCurrentDate; times are HHmmss,
	 * from the time pickers. getNextPage sends them as date:time pairs.
	 */
	String fromDate;
    String toDate;
    String recordedList;
    String fromTime;
    String toTime;
	/**
	 * True only between touch start and touch stop on the seek bar, so only user drags seek the
	 * player.
	 */
	private boolean onStartTracking=false;

	/**
	 * Position of the chosen country in LiveviewActivity.countryList. It stays -1 until a country
	 * is tapped, and mCityAdapter reports zero cities while it is -1.
	 */
	private int ctryIndex = -1;
	private int cityIndex = -1;


	private String ctryName="";
	private String cityName="";

	private ExpandableListView expandListView;

	/**
	 * Checked state of cameras, keyed by location name, camera name and child position joined
	 * together. The camera dialog's adapter restores checkboxes from it when rows are recycled.
	 */
	private HashMap<String,Boolean> isCheckedArray=new HashMap<String,Boolean>();

	private HashMap<String,List<String>> searchDetails=new HashMap<String,List<String>>();


	/**
	 * locs and locations map location name plus child position to the camera name. locations
	 * decides whether Selected Items opens and which checkboxes that dialog shows as checked.
	 */
	HashMap<String,String> locs=new HashMap<String,String>();
	/**
	 * Locations with at least one selected camera, in the order they were first chosen; this sets
	 * the group order of the Selected Items dialog.
	 */
	private List<String> locNames = new ArrayList<String>();
	private HashMap<String,String> locations = new HashMap<String,String>();
	/**
	 * Registered in the first surfaceCreated and unregistered in onDestroy; it reloads the camera
	 * dialog's lists when the country/city change broadcast arrives.
	 */
	private BroadcastReceiver onCtryCityModifyReceiver = new OnCountryCityModifyReceiver();

	/**
	 * Views inside the camera dialog, kept as fields so the receiver can reach them; dlgLayout is
	 * null until that dialog is first built.
	 */
	ListView cityListView;
	LinearLayout dlgLayout=null;
	
	DefaultHttpClient httpClient;
	String ipAddress;
	URI uri2=null;
	String[] cpeIps;
	/**
	 * Page availability read from the reply's next_rec and pre_rec elements.
	 * enableDisableArrowIcons greys out and disables an arrow whose flag is false.
	 */
	boolean next_rec=false;
	boolean prev_rec=false;
	/**
	 * Paging cursor: start time and record id of the first and last rows on the current page.
	 * getNextPage sends the last pair to go forward and the first pair to go back; Go clears all
	 * four to start from the beginning.
	 */
	String firstRecID="";
	String lastRecID="";
	String firstStartTime="";
	String lastStartTime="";
	final int ACTION_LOGIN = 1,ACTION_COUNTRY = 2,ACTION_CITY = 3,ACTION_AREA = 4;
	private int searchCount=0;
	/**
	 * One-shot flag, so the Selected Items dialog expands every group on its first layout pass
	 * only and not on every later pass.
	 */
	boolean expand=true;

	/**
	 * Country list for the camera dialog. It keeps the list object referenced when the activity
	 * was built; item ids and items are unused because the click handler reads the row text
	 * instead.
	 */
	private BaseAdapter mCtryAdapter = new BaseAdapter() {
		GroupHolder groupHolder;
		private LayoutInflater inflater;
		List<String> list = LiveviewActivity.countryList;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Holder reuse: a recycled row keeps its TextView in the tag, so findViewById runs
			// once per row view.
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ctrycitylistitem, null);
				groupHolder = new GroupHolder();
				groupHolder.textView = (TextView) convertView.findViewById(R.id.ccListItem);
				convertView.setTag(groupHolder);
			} else {
				groupHolder = (GroupHolder) convertView.getTag();
			}
			groupHolder.textView.setText(list.get(position));
			convertView.setMinimumHeight(45);
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public int getCount() {
			return list.size();
		}
	};

	/**
	 * City list for the chosen country. The list is looked up again on each count, and getView
	 * relies on that lookup having already run.
	 */
	private BaseAdapter mCityAdapter = new BaseAdapter() {
		List<String> cityList;
		GroupHolder groupHolder;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ctrycitylistitem, null);
				groupHolder = new GroupHolder();
				groupHolder.textView = (TextView) convertView.findViewById(R.id.ccListItem);
				convertView.setTag(groupHolder);
			} else {
				groupHolder = (GroupHolder) convertView.getTag();
			}
			groupHolder.textView.setText(cityList.get(position));
			Log.i("city","get the city list view "+cityList.get(position));
			convertView.setMinimumHeight(45);
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public int getCount() {
			int cityCount=0;
			if(ctryIndex!=-1){
				// refresh the city list of the selected country on every count request
				cityList=LiveviewActivity.cityLists.get(LiveviewActivity.countryList.get(ctryIndex));
				if(cityList!=null){
					cityCount=cityList.size();
				}
			}
			return cityCount;
		}
	};
	
	/**
	 * Builds the screen: preview surface, hidden date and time panels, saved preferences, the
	 * default search range and every button listener. One-time work that needs a created surface
	 * waits for surfaceCreated, which the onCreate flag signals.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.playback_frag);

		mPreview = (SurfaceView) findViewById(R.id.surfaceVieww);
		// The overlay ordering set here is switched off again in onResume.
		mPreview.setZOrderMediaOverlay(true);

		frame = (FrameLayout) findViewById(R.id.framePlayback);

		LinearLayout timePickerView = (LinearLayout) findViewById(R.id.timeViewSet);
		LinearLayout calLinear=(LinearLayout) findViewById(R.id.calViewSet);
		timePickerView.setVisibility(View.GONE);
		calLinear.setVisibility(View.GONE);
		// Set before the holder callback is added, so the first surfaceCreated sees it and runs
		// its setup.
		onCreate = true;
	  
		holder=mPreview.getHolder();
		holder.addCallback(this);
		seekBarPB = (SeekBar) findViewById(R.id.progressbar);
		seekBarPB.setMax(0);
		// The push-buffer type is what older platform versions need for MediaPlayer to draw on the
		// surface; newer versions set it automatically.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		SharedPreferences myPrefs = getSharedPreferences(MY_PREFERENCE,MODE_PRIVATE);
		ipAddress=myPrefs.getString(CMS_IP_ADDRESS,null);
		// Only the scheme prefix is kept here; surfaceCreated and getNextPage later overwrite the
		// field with the full stored address.
		if(ipAddress!=null){
			if(ipAddress.contains("https")){
				ipAddress="https://";
			}
			else{
		ipAddress="http://";
			}
		}

		//TimePicker Widget from
		LinearLayout timeViewSet = (LinearLayout) findViewById(R.id.timeViewSet);

		String mTimeFormat="HHmmss";
	    TimePicker fromPicker=(TimePicker)timeViewSet.findViewById(R.id.fromTime);
		fromPicker.setIs24HourView(true);
		SimpleDateFormat dateFormat=new SimpleDateFormat(mTimeFormat);
        Calendar timeCal=Calendar.getInstance();
		// Order matters: getSavedPreferences loads the saved dates and times first, then
		// getCurrentDate and the next two lines replace them with today and now. At 14:05:09, for
		// example, both fromTime and toTime become 140509.
		getSavedPreferences();
		getCurrentDate(timeCal);
		fromTime=dateFormat.format(timeCal.getTime());
	    toTime=fromTime;
		
		fromPicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				String mHour,mMinute;
				// Pads each part to two digits and fixes the seconds at 00, so hour 7 and minute 5
				// give 070500.
				if(hourOfDay<=9){
					mHour="0"+hourOfDay;
				}
				else{
					mHour=""+hourOfDay;
				}
				if(minute<=9){
					mMinute="0"+minute;
				}
				else{
					mMinute=""+minute;
				}
				fromTime=mHour+mMinute+"00";
				Log.i("time","the from time set is "+fromTime);
				
			}
		});
		// The pickers start at 00:00 and 23:59, a whole-day default range.
		fromPicker.setCurrentHour(0);
		fromPicker.setCurrentMinute(0);

		TimePicker toPicker=(TimePicker)timeViewSet.findViewById(R.id.toTime);
		toPicker.setIs24HourView(true);
		toPicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				String mHour,mMinute;
				if(hourOfDay<=9){
					mHour="0"+hourOfDay;
				}
				else{
					mHour=""+hourOfDay;
				}
				if(minute<=9){
					mMinute="0"+minute;
				}
				else{
					mMinute=""+minute;
				}
				toTime=mHour+mMinute+"00";
			    Log.i("time","the to time set is "+toTime);
			}
		});
		toPicker.setCurrentHour(23);
		toPicker.setCurrentMinute(59);


		// Tapping the video toggles the playback controls and the search bar together.
		mPreview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playbackCtrlVisibility();
			}
		});

		final ImageButton searchRrdImg = (ImageButton)findViewById(R.id.searchImage);
		searchRrdImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextView searchTxt = (TextView) findViewById(R.id.searchText);
				// Toggles between the search label and the search buttons; this handler never
				// shows both at once.
				if (searchTxt.getVisibility() == View.VISIBLE) {
					searchTxt.setVisibility(View.GONE);
					setSearchBtnsVisibility(true);
				} else {
					searchTxt.setVisibility(View.VISIBLE);
					setSearchBtnsVisibility(false);
				}
			}
		});

		//Go button action
		ImageButton goImgBtn = (ImageButton)findViewById(R.id.searchVideos);
		goImgBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts a fresh search: the row selection and paging cursor are cleared, so
				// getNextPage(true) asks for the first page. With no camera chosen, the camera
				// dialog opens instead.
				selectedRow = -1;
				offset=0;
				firstRecID="";
				lastRecID="";
				firstStartTime="";
				lastStartTime="";
				if(saveCamIDs.size()==0){
					showDialog(DIALOG_CAMERAS);
				}
				else{
					// Joins the filled slots with ':' in slot order and skips empty ones: slots
					// "0" and "2" holding ids 12 and 40 give "12:40".
					camIDs="";
					for (int i = 0; i < 4; i++) {
						if (camIDs.equals("")) {
							String tempCamID=saveCamIDs.get(""+i);
							if (tempCamID!=null) {
								camIDs = tempCamID;
							}
							Log.i("camid","the cam  id if is "+ camIDs);
						} else {
							String camId = saveCamIDs.get(""+i);
							if (camId!=null) {
								camIDs = camIDs+":" + camId;
							}
							Log.i("camid","the cam  id else is "+ camIDs);
						}
					}
					if(camIDs!=null) {
					getNextPage(true);
					}
				}
			}
		});


		ImageButton hideTable=(ImageButton)findViewById(R.id.hideTable);
		hideTable.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					hideTableLayout();
			}
		});

		ImageButton leftPage = (ImageButton)findViewById(R.id.leftPage);
			leftPage.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					// Paging is ignored while a search is in flight; going forward also needs the
					// current page to have rows.
					if (filename_search != null && !searchVideos) {
						getNextPage(false);
					}
				}
			});

		ImageButton rightPage = (ImageButton)findViewById(R.id.rightPage);
		rightPage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				if (filename_search != null && filename_search.size()!=0 && !searchVideos) {
					getNextPage(true);
				}
			}
		});

		//setting the from and to date
		Button calViewDone=(Button)findViewById(R.id.calViewDone);
		calViewDone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Toggles the calendar panel and, on either press, takes both pickers' dates.
				// DatePicker months are 0-based, so month index 2 with day 7 gives the year
				// followed by 0307.
				LinearLayout calLinear=(LinearLayout) findViewById(R.id.calViewSet);
				if(calLinear.getVisibility()==View.GONE){
					calLinear.setVisibility(View.VISIBLE);
				}
				else{
					calLinear.setVisibility(View.GONE);
				}
				
				//Date picker For Date From
				DatePicker calView1=(DatePicker)calLinear.findViewById(R.id.calView1);

				int month1=calView1.getMonth()+1;
				int day1=calView1.getDayOfMonth();
				String mMonth1,dDay1;
				if(month1<=9){
					mMonth1="0"+month1;
				}
				else{
					mMonth1=""+month1;
				}
				if(day1<=9){
					dDay1="0"+day1;
				}
				else{
					dDay1=""+day1;
				}
				fromDate=calView1.getYear()+mMonth1+dDay1;
				
				//Date picker For Date To
				DatePicker calView2=(DatePicker)calLinear.findViewById(R.id.calView2);
				int month2=calView2.getMonth()+1;
				int day2=calView2.getDayOfMonth();
				String mMonth2,dDay2;
				if(month2<=9){
					mMonth2="0"+month2;
				}
				else{
					mMonth2=""+month2;
				}
				if(day2<=9){
					dDay2="0"+day2;
				}
				else{
					dDay2=""+day2;
				}
				toDate=calView2.getYear()+mMonth2+dDay2;
			}
		});
		
		Button timeViewButton=(Button)findViewById(R.id.timeViewDone);
		timeViewButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only toggles the panel; fromTime and toTime are already kept current by the
				// picker listeners.
				LinearLayout timeViewSet = (LinearLayout) findViewById(R.id.timeViewSet);
			    if(timeViewSet.getVisibility()==View.GONE){
			    	timeViewSet.setVisibility(View.VISIBLE);
			    }
			    else{
			    	timeViewSet.setVisibility(View.GONE);
			    }
			}
		});

		final ImageButton showTable=(ImageButton)findViewById(R.id.showTable);
		showTable.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			
				// Shows the results table and hides the button that brought it back.
				LinearLayout tableLayoutView=(LinearLayout)findViewById(R.id.tableLayoutView);
				if(tableLayoutView.getVisibility()==View.GONE){
					tableLayoutView.setVisibility(View.VISIBLE);
				}
				showTable.setVisibility(View.GONE);
			}
		});

		
		setPlaybackCtrls();
		textViewCurrent=(TextView)findViewById(R.id.current);
		textViewTotal=(TextView)findViewById(R.id.total);
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Whenever the results table is visible, the playback controls are hidden on every layout
		// pass.
		if(metrics.densityDpi==DisplayMetrics.DENSITY_HIGH || metrics.densityDpi==DisplayMetrics.DENSITY_XHIGH){
			final LinearLayout tableLayoutView=(LinearLayout)findViewById(R.id.tableLayoutView);

			ViewTreeObserver observer = tableLayoutView.getViewTreeObserver();
			observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				
				@Override
				public void onGlobalLayout() {
					int visible=tableLayoutView.getVisibility();
					LinearLayout playbackCtrls = (LinearLayout) findViewById(R.id.playbackCtrls);
					
					if(visible==View.VISIBLE){
						playbackCtrls.setVisibility(View.INVISIBLE);
					}
					
				}
			});
		}
	}

	/**
	 * Back asks for confirmation through the exit dialog instead of finishing at once.
	 */
	@Override
	public void onBackPressed() {
		Log.i("back","on back key is pressed liveview");
		showDialog(DIALOG_EXIT_POPUP);
		Log.i("back","on back key is pressed liveview");
	}

	/**
	 * Wires the transport controls. Previous and next jump 5 s; the seek bar counts whole seconds
	 * while the player works in milliseconds.
	 */
	public void setPlaybackCtrls(){
	//Previous Button in Playback Controls
	ImageButton previousButton = (ImageButton)findViewById(R.id.previous);
	previousButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mMediaPlayer!=null){
				int curDuration = mMediaPlayer.getCurrentPosition();
				// A jump past the start is dropped, not clamped: at 3200 ms the target is -1800,
				// so nothing seeks.
				curDuration = curDuration - 5000;
				if (curDuration >= 0) {
					mMediaPlayer.seekTo(curDuration);
					seekBarPB.setProgress(curDuration / 1000);
				}
			}
			}
		});
	
	//Play button in Playback Controls
	final ImageButton playButton = (ImageButton)findViewById(R.id.play);
	playButton.setOnClickListener(new View.OnClickListener() {
		
		@Override
	public void onClick(View v) {
		// Play/pause. A playing player pauses. After stop or error a new player is built. After a
		// pause carried through onResume, the player is rebuilt so onPrepared can seek back to
		// seekPosition. Otherwise the paused player restarts and the timer is rescheduled.
		if (mMediaPlayer != null) {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.pause();
				isMediaPaused = true;
				playButton.setBackgroundResource(R.drawable.play_btn_selector);
			} else if (isMediaStopped) {
					isMediaStopped = false;
					releaseMediaPlayer();
					doCleanUp();
					playVideo(STREAM_VIDEO);
			} else {
				isMediaPaused = false;
				if (isMediaPausedResume) {
					Log.i("release","the isMediaPaused Resume is "+isMediaPausedResume);
					releaseMediaPlayer();
					playVideo(STREAM_VIDEO);
				} else {
					mMediaPlayer.start();
					createSetTimerTask();
					timer.schedule(timerTask, 0, 1000);
				}
				Log.i("release","the mediaplayer start is called in else");
				playButton.setBackgroundResource(R.drawable.pause_btn_selector);
			}
		} else {
			// No player at all, as after stop, completion or a release in onPause: the selected
			// row's clip is opened from scratch.
			releaseMediaPlayer();
			doCleanUp();
			playVideo(STREAM_VIDEO);
		}
	}
	});
	
	//Stop Button in Playback Controls
	ImageButton stopButton = (ImageButton)findViewById(R.id.stop);
	stopButton.setOnClickListener(new View.OnClickListener() {
	
	@Override
	public void onClick(View v) {
		// Stop releases the player outright, so the next play press takes the no-player branch and
		// restarts the clip from the beginning.
		if(mMediaPlayer!=null){
		mMediaPlayer.stop();
		isMediaStopped=true;
		
		ImageButton playButton = (ImageButton)findViewById(R.id.play);
		playButton.setBackgroundResource(R.drawable.play_btn_selector);
		
		seekBarPB.setMax(0);
		
		releaseMediaPlayer();
		doCleanUp();
		
		textViewCurrent.setText("00:00:00");
		textViewTotal.setText("00:00:00");
		mPreview.setBackgroundColor(getResources().getColor(R.color.surfacebg));
		ProgressBar p_progress=(ProgressBar)findViewById(R.id.playbackProgress);
		p_progress.setVisibility(View.GONE);
		}
	}
	});
	
	//Next Button in Playback Controls
	ImageButton nextButton = (ImageButton)findViewById(R.id.next);
	nextButton.setOnClickListener(new View.OnClickListener() {
	
	@Override
	public void onClick(View v) {
		if(mMediaPlayer!=null){
		int curDuration = mMediaPlayer.getCurrentPosition();
		// Forward jumps that would pass the end are dropped: at 58,000 ms into a 60,000 ms clip,
		// the 63,000 ms target is ignored.
		curDuration=curDuration+5000;
		if (curDuration <= mMediaPlayer.getDuration()) {
			mMediaPlayer.seekTo(curDuration);
			seekBarPB.setProgress(curDuration / 1000);
		}
	}
	}
	});
	
	// The once-a-second timer also moves the progress. Seeking only while the user is tracking
	// keeps those updates from seeking the player to where it already is; progress is in seconds,
	// hence the multiply by 1000.
	seekBarPB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			onStartTracking=false;
		}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					onStartTracking = true;
				}

				@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (onStartTracking) {
				if (mMediaPlayer != null) {
					mMediaPlayer.seekTo(progress * 1000);
				}
			}
		}
	});
	}

	/**
	 * Hands the results panel to the platform to keep across a configuration change.
	 */
	@Override
	public Object onRetainNonConfigurationInstance(){
		LinearLayout tableLayoutView=(LinearLayout)findViewById(R.id.tableLayoutView);
		return tableLayoutView;
	}

	@Override
	public Object getLastNonConfigurationInstance(){
		return super.getLastNonConfigurationInstance();
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	/**
	 * Saves state into the preferences file rather than the Bundle. IS_ONSAVEINSTANCE marks the
	 * values as fresh, so the next getSavedPreferences restores the table and the selected row.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		isOnRestoreInstance=true;
		
		SharedPreferences PB_prefs = getSharedPreferences(PB_CTRLS_PREF, MODE_PRIVATE);
		SharedPreferences.Editor editor = PB_prefs.edit();
		
		//PlayBack Controls Visiblity
		editor.putBoolean(IS_PB_VISIBLE, isPBVisible);
		editor.putInt("SELECTEDROW", selectedRow);
		editor.putBoolean(IS_ONSAVEINSTANCE, true);
		editor.putString("FROMDATE", fromDate);
		editor.putString("TODATE", toDate);
		editor.putString("FROMTIME", fromTime);
		editor.putString("TOTIME", toTime);
		LinearLayout tableLayoutView=(LinearLayout)findViewById(R.id.tableLayoutView);
		editor.putInt("TABLELAYOUT", tableLayoutView.getVisibility());
		editor.commit();

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);

		resizeOnConfigChanged();
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// On small screens, with either side at most 600 px, the two date pickers sit side by side
		// in landscape and are stacked in portrait.
		if (metrics.widthPixels <= 600 || metrics.heightPixels <= 600) {
			LinearLayout calLinear = (LinearLayout) findViewById(R.id.calViewSet);
			LinearLayout datePickerOrient = (LinearLayout) calLinear.findViewById(R.id.datePickerOrient);
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				datePickerOrient.setOrientation(LinearLayout.HORIZONTAL);
			} else {
				datePickerOrient.setOrientation(LinearLayout.VERTICAL);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		isOnRestoreInstance=true;
	}


	/**
	 * Restores saved values. Table state and selected row are applied only when
	 * onSaveInstanceState wrote them; otherwise the row resets to -1. The flag is cleared
	 * afterwards, so a later start without a save uses defaults.
	 */
	public void getSavedPreferences() {
		SharedPreferences layout_prefs = getSharedPreferences(PB_CTRLS_PREF, MODE_PRIVATE);
		isPBVisible=layout_prefs.getBoolean(IS_PB_VISIBLE, true);
		fromDate=layout_prefs.getString("FROMDATE", fromDate);
        toDate=layout_prefs.getString("TODATE", toDate);
        // Missing times default to the whole day, 000000 to 235900.
        fromTime=layout_prefs.getString("FROMTIME", "000000");
        toTime=layout_prefs.getString("TOTIME","235900");
        recordedList=layout_prefs.getString("RECORDEDLIST", "empty list");
        int tableVisible=layout_prefs.getInt("TABLELAYOUT", TABLE_VISIBLE_GONE);
        onSaveInstant = layout_prefs.getBoolean(IS_ONSAVEINSTANCE, false);
		ImageButton showTable=(ImageButton)findViewById(R.id.showTable);
       
   	   if(onSaveInstant){
        // A hidden table leaves the showTable button visible so the user can bring the table back;
        // a shown table hides that button.
        if(tableVisible==TABLE_VISIBLE_GONE){
       	 LinearLayout tableLayoutView=(LinearLayout)findViewById(R.id.tableLayoutView);
       	 tableLayoutView.setVisibility(tableVisible);
       	 showTable.setVisibility(View.VISIBLE);
        }
        
        if(tableVisible!=TABLE_VISIBLE_GONE){
        	showTable.setVisibility(View.GONE);
        }
        selectedRow=layout_prefs.getInt("SELECTEDROW", -1);
   	   }
   	   else{
   		selectedRow=-1;
   	   }
   	   
   	SharedPreferences.Editor editor = layout_prefs.edit();
   	editor.putBoolean(IS_ONSAVEINSTANCE, false);
   	editor.commit();
   	onSaveInstant = false;
       
		// playbackCtrlVisibility flips the current state, so the result depends on the controls'
		// visibility in the layout at this point.
		if (isPBVisible) {
			playbackCtrlVisibility();
		}
	}
	
	/**
	 * Empties the results so a new page starts from row 0. filename_search becomes a new empty
	 * map, and the list drops its row views before the adapter is notified.
	 */
	private void clearRecordedList() {
		ListView tl = (ListView) findViewById(android.R.id.list);
		searchCount=0;
		weatherList.clear();
			if (weatherAdapter != null) {
				tl.removeAllViewsInLayout();
				weatherAdapter.notifyDataSetChanged();
			}
			filename_search.clear();
			filename_search = null;
			filename_search = new HashMap<String, String>();
	}

	/**
	 * Displays the recorded videos for the respective search results
	 */
	private synchronized void displayRecordedList(){
		// Runs on the UI thread, posted there by the parser. Text size is 20 on screens over 600
		// px in both directions and 13 otherwise.
		ListView lv = (ListView)findViewById(android.R.id.list);
		lv.setBackgroundColor(0xB0363636);
		DisplayMetrics metrics=new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int size=0;
		if(metrics.widthPixels>600 && metrics.heightPixels>600){
			size=20;
		}
		else{
			size=13;
		}
		
		if(file_search.size()==0){
			Toast.makeText(getApplicationContext(), R.string.noSearchRecord, Toast.LENGTH_LONG).show();
		}
		Log.i("count", "the file name search size is " + filename_search.size());
		
		// Builds one row per record. Because filename_search was cleared before the request, its
		// size equals i, so row positions match record keys. With three records, the cursor takes
		// its first pair from record 0 and its last pair from record 2; positions 0 and 5 become
		// LREC_ST or FREC_ST and SEA_REC_ID in getNextPage.
		for(int i=0;i<file_search.size();i++){
			lists=file_search.get(i+"");
			Weather w = new Weather(lists.get(6),lists.get(2),lists.get(0),lists.get(1));
			weatherList.add(w);
			int index=filename_search.size();
			filename_search.put(index+"", lists.get(3)+"");

			if(i==0){
				firstStartTime=lists.get(0);
				firstRecID=lists.get(5);
			}
			if(i==file_search.size()-1){
				lastStartTime=lists.get(0);
				lastRecID=lists.get(5);
			}
		}
		
		// runOnUiThread runs the Runnable at once when it is called on the UI thread, as it is
		// here.
		weatherAdapter=new WeatherAdapter(PlaybackActivity.this, weatherList,size);
		Runnable runnable = new Runnable(){
			public void run() {
				ListView list = (ListView)findViewById(android.R.id.list);
			list.setAdapter(weatherAdapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long arg3) {
				view.setSelected(true);
				WeatherAdapter.setSelectedItemColor(position);
				String fileName=filename_search.get(position+"");
				videoPath.put(position+"",fileName);
				view.setBackgroundColor(0x443366CC);
				selectedRow=position;
				if(mMediaPlayer!=null){
					if(mMediaPlayer.isPlaying()){
						mMediaPlayer.stop();
					}
				}
				releaseMediaPlayer();
				doCleanUp();
				hideTableLayout();
				
				lists=file_search.get(position+"");
				String uid=MainActivity.uid;
				String vurl=lists.get(3);
				String surl=lists.get(4);
				// The two paths are URL-encoded before they fill the %s slots, so characters such
				// as & or = stay inside their parameter; a path containing & carries it as %26.
				String url=ipAddress+"/managemind/resource.cgi?ACTION=mplaydownload&UID="+uid+"&VURL=%s&SURL=%s";
				URI encode_uri = null;
				try {
					encode_uri = new URI(String.format(url,
							URLEncoder.encode(vurl, "UTF8"),
							URLEncoder.encode(surl, "UTF8")));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
				new RequestTask(true,position).execute(encode_uri.toString());
				}
		});
			}
		};
		runOnUiThread(runnable);
		
		ImageButton showTable=(ImageButton)findViewById(R.id.showTable);
		LinearLayout tableLayoutView=(LinearLayout)findViewById(R.id.tableLayoutView);
		// Shows the table, hides the list spinner and clears searchVideos, so the next search or
		// page can be sent.
		if(tableLayoutView.getVisibility()==View.GONE){
			tableLayoutView.setVisibility(View.VISIBLE);
		}
		ProgressBar progressBar=(ProgressBar)findViewById(R.id.videoListProgress);
		if(progressBar.getVisibility()==View.VISIBLE){
			progressBar.setVisibility(View.GONE);
		}
		showTable.setVisibility(View.GONE);
        searchVideos=false;
	}

	/**
	 * Restores after a pause. Paused playback becomes a rebuild-and-seek on the next play press.
	 * Playback that was running when paused restarts here, unless the home key was used, in which
	 * case surfaceCreated restarts it.
	 */
	@Override
	public void onResume(){
		super.onResume();
		mPreview.setZOrderMediaOverlay(false);
		mPreview.setVisibility(View.VISIBLE);
		Log.i("release","the media is playing "+isMediaPlaying);
			if(onConfig){
				Log.i("playback", "the value of oncreate "+onCreate);

				if(!onCreate) {
					resizeOnConfigChanged();
				}
			onConfig=false;
		}
		
		if(isMediaPaused){
			isMediaPaused=false;
				isMediaPausedResume=true;
		}


		if (isMediaPlaying && !onHomeKey) {
			playVideo(STREAM_VIDEO);
		}
	}
	
	/**
	 * Saves a playing player's position, releases it and marks isMediaPlaying, so onResume or
	 * surfaceCreated can restart it. A paused player's position is kept too. The preview is then
	 * hidden and a pending list spinner dropped.
	 */
	@Override
	public void onPause(){
		super.onPause();
		AsyncTaskEx.clearQueue();
		AsyncTaskCust.clearQueue();
		if(mMediaPlayer!=null){
			try{
				SharedPreferences pb_prefs=getSharedPreferences(PB_CTRLS_PREF,MODE_PRIVATE);
				SharedPreferences.Editor editor = pb_prefs.edit();
				if(mMediaPlayer.isPlaying()){
					isMediaPlaying=true;
					seekPosition = mMediaPlayer.getCurrentPosition();
					releaseMediaPlayer();
					doCleanUp();
					editor.commit();
				}
				if(isMediaPaused){
					if(mMediaPlayer!=null){
						seekPosition = mMediaPlayer.getCurrentPosition();
					}
				}
				
			}catch(IllegalStateException e){
				Log.e(TAG, "error: " + e.getMessage(), e);
			}
		}
		searchVideos=false;
		mPreview.setVisibility(View.INVISIBLE);
		ProgressBar progressBar=(ProgressBar)findViewById(R.id.videoListProgress);
		if(progressBar.getVisibility()==View.VISIBLE){
			progressBar.setVisibility(View.GONE);
		}

	// Leaving for another app is told apart from in-app navigation, so replay waits for the
	// surface in surfaceCreated.
	if(isApplicationSentToBackground(this)) {
		onHomeKey = true;
		Log.i("home","home key is pressed in pause");
	}

	}

	/**
	 * Returns true only when the top activity of the most recent task belongs to another package;
	 * an empty task list gives false.
	 */
	public boolean isApplicationSentToBackground(final Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (!tasks.isEmpty()) {
			ComponentName topActivity = tasks.get(0).topActivity;
			if (!topActivity.getPackageName().equals(context.getPackageName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Shows or hides the search buttons. Each show rebinds the listeners, reloads the recording
	 * types into the spinner and matches the button widths once.
	 */
	private void setSearchBtnsVisibility(boolean visible){
		LinearLayout searchRcdBtns = (LinearLayout)findViewById(R.id.searchBtns);
		if(visible==true) {
			searchRcdBtns.setVisibility(View.VISIBLE);
			final Button chooseDateBtn=(Button)searchRcdBtns.findViewById(R.id.chooseDateBtn);
			chooseDateBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Opens the calendar and closes the time panel; pressing again keeps the
					// calendar open rather than toggling it.
					LinearLayout calLinear = (LinearLayout) findViewById(R.id.calViewSet);
					LinearLayout timeViewSet = (LinearLayout) findViewById(R.id.timeViewSet);
					DisplayMetrics metrics = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(metrics);
					if (metrics.widthPixels <= 600 || metrics.heightPixels <= 600) {
						LinearLayout datePickerOrient = (LinearLayout) calLinear.findViewById(R.id.datePickerOrient);
						if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
							datePickerOrient.setOrientation(LinearLayout.HORIZONTAL);
						} else {
							datePickerOrient.setOrientation(LinearLayout.VERTICAL);
						}
					}
					if (calLinear.getVisibility() == View.GONE) {
						calLinear.setVisibility(View.VISIBLE);
						timeViewSet.setVisibility(View.GONE);
					} else {
						calLinear.setVisibility(View.VISIBLE);
					}
				}
			});
			Button chooseTimeBtn=(Button)searchRcdBtns.findViewById(R.id.chooseTimeBtn);
			chooseTimeBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				// Works the same way for the time panel: opening it closes the calendar, and a
				// second press keeps it open.
				LinearLayout timeViewSet=(LinearLayout)findViewById(R.id.timeViewSet);
				LinearLayout calLinear=(LinearLayout)findViewById(R.id.calViewSet);
				if(timeViewSet.getVisibility()==View.GONE){
					timeViewSet.setVisibility(View.VISIBLE);
					calLinear.setVisibility(View.GONE);
				}
				else{
					timeViewSet.setVisibility(View.VISIBLE);
				}
				}
			});
			final Button camerasBtn=(Button)searchRcdBtns.findViewById(R.id.camerasBtn);
			camerasBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				showDialog(DIALOG_CAMERAS);
				}
			});
			
			// Spinner entries come from the recording_type array. onItemSelected indexes
			// recType_code with the chosen position, so the array must have no more than three
			// entries.
			single_choice_list = new ArrayList<String>();
			String[] string = getResources().getStringArray(R.array.recording_type);
			for(int i=0;i<string.length;i++) {
				single_choice_list.add(string[i]);
			}
			singleChoiceSpinner = (SingleChoiceSpinner) findViewById(R.id.recTypeID);
			String recTypeTitle = getString(R.string.recType);
			singleChoiceSpinner.setItems(single_choice_list,recTypeTitle ,this);
			final ViewTreeObserver tree = singleChoiceSpinner.getViewTreeObserver();

			// match the button widths to the spinner once it is laid out
			tree.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					Button dateBtn = (Button) findViewById(R.id.chooseDateBtn);
					Button timeBtn = (Button) findViewById(R.id.chooseTimeBtn);
					Button camsBtn = (Button) findViewById(R.id.camerasBtn);
					int width = singleChoiceSpinner.getWidth();
					RelativeLayout.LayoutParams parms = (RelativeLayout.LayoutParams) dateBtn.getLayoutParams();
					parms.width = width;
					dateBtn.setLayoutParams(parms);
					parms=null;
					parms = (RelativeLayout.LayoutParams)timeBtn.getLayoutParams();
					parms.width = width;
					timeBtn.setLayoutParams(parms);
					parms=null;
					parms = (RelativeLayout.LayoutParams)camsBtn.getLayoutParams();
					parms.width = width;
					camsBtn.setLayoutParams(parms);
					parms=null;
					parms = (RelativeLayout.LayoutParams)singleChoiceSpinner.getLayoutParams();
					parms.height = dateBtn.getHeight();
					singleChoiceSpinner.setLayoutParams(parms);
					// Removed after one pass, so the sizes are matched only on the first layout
					// after each show.
					tree.removeGlobalOnLayoutListener(this);
				}
			});
		}
		if(visible==false){
			searchRcdBtns.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Toggles the results table and shows the showTable button in either case.
	 */
	private void hideTableLayout(){
		
		LinearLayout tableLayoutView=(LinearLayout)findViewById(R.id.tableLayoutView);
			if(tableLayoutView.getVisibility()==View.GONE){
				tableLayoutView.setVisibility(View.VISIBLE);
			}
			else{
				tableLayoutView.setVisibility(View.GONE);
			}
		ImageButton showTable=(ImageButton)findViewById(R.id.showTable);
		showTable.setVisibility(View.VISIBLE);
		
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Plays the path stored for selectedRow and falls back to the previous uri_path when there is
	 * none. An exception is logged and releases the player it leaves.
	 */
	private void playVideo(Integer Media) {
		
		// Resets the size and ready flags, so onPrepared waits for this player's own callbacks.
		doCleanUp();
			try {
				switch(Media) {
					case STREAM_VIDEO:
						// videoPath keys are row positions as strings, filled by the row click and
						// by the play-mode reply.
						if(videoPath.get(selectedRow + "")!=null) {
							uri_path = videoPath.get(selectedRow + "");
						}
						Log.i("playback","the uri to play is "+uri_path);
						Uri uri = null;
						// With no path at all, Uri.parse throws on null and the catch below cleans
						// up.
						uri = Uri.parse(uri_path);
						
						//Progress bar
						ProgressBar p_progress=(ProgressBar)findViewById(R.id.playbackProgress);
						p_progress.setVisibility(View.VISIBLE);
						mMediaPlayer = new MediaPlayer();
				    	
				    	//Create media player & Set its display
				    	mMediaPlayer.setDataSource(this,uri);

				    	mMediaPlayer.setDisplay(holder);
				    	mMediaPlayer.setOnErrorListener(this);
				    	// Listeners are registered after prepareAsync. MediaPlayer posts its
				    	// events to the looper of the thread that created it, so on the UI thread
				    	// none can arrive before this method returns.
				    	mMediaPlayer.prepareAsync();
				    	
				    	mMediaPlayer.setScreenOnWhilePlaying(true);
						mMediaPlayer.setOnBufferingUpdateListener(this);
						mMediaPlayer.setOnCompletionListener(this);
						mMediaPlayer.setOnPreparedListener(this);
						mMediaPlayer.setOnVideoSizeChangedListener(this);
						mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
						// Only builds the task and a fresh timer, which also stops any earlier
						// ticking; startVideoPlayback schedules the task once the player starts.
						createSetTimerTask();
						
						ImageButton playButton = (ImageButton)findViewById(R.id.play);
						playButton.setBackgroundResource(R.drawable.pause_btn_selector);
				    	break;
				}

		} catch (Exception e) {
			Log.e(TAG, "error: "+e.getMessage(), e);
			releaseMediaPlayer();
			((ProgressBar)findViewById(R.id.playbackProgress)).setVisibility(View.GONE);
		}
	}

	/**
	 * Cancels the current Timer and creates a new one, because a cancelled Timer takes no more
	 * tasks. The TimerTask runs on the timer thread and posts to the UI thread, where the player
	 * and views are touched; callers schedule it with a 1000 ms period.
	 */
	private void createSetTimerTask(){

		if(timer!=null){
			timer.cancel();
			timer=new Timer();
		}
		final Runnable runnable = new Runnable(){
			public void run() {
				if(mMediaPlayer!=null) {
					if (mMediaPlayer.isPlaying()) {
						// A zero duration skips the update.
						if (mMediaPlayer.getDuration() != 0) {
							seekBarPB.setProgress(mMediaPlayer.getCurrentPosition() / 1000);
							String time_current = secondsToHMS(mMediaPlayer.getCurrentPosition());
							textViewCurrent.setText(time_current);
							Log.i("secure","the total and current time is "+mMediaPlayer.getCurrentPosition()+" "+mMediaPlayer.getDuration());
						}
					}
				}
			}
		};
		timerTask = new TimerTask()
		{
			@Override
			public void run()
			{
			    PlaybackActivity.this.runOnUiThread(runnable);
			}
		};
	}
	
	@Override
	public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
		Log.d(TAG, "onBufferingUpdate percent:" + percent + " "+mediaPlayer);
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// End of clip: the player is released and the display reset as for stop, and the results
		// table comes back if there are rows.
		Log.d("release","onCompletion called");
		ImageButton playButton = (ImageButton)findViewById(R.id.play);
		playButton.setBackgroundResource(R.drawable.play_btn_selector);
		
		seekBarPB.setMax(0);
		releaseMediaPlayer();
		doCleanUp();
		textViewCurrent.setText("00:00:00");
		textViewTotal.setText("00:00:00");
		ProgressBar progress =(ProgressBar)findViewById(R.id.playbackProgress);
		progress.setVisibility(View.GONE);
		isMediaStopped=true;
		if(filename_search.size()>0){
			hideSearchRecordings();
		}
		mPreview.setBackgroundColor(getResources().getColor(R.color.surfacebg));
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Log.v(TAG, "onVideoSizeChanged called");
		// Zero sizes are ignored, so mIsVideoSizeKnown stays false and onPrepared does not start
		// playback.
		if (width == 0 || height == 0) {
			Log.e(TAG, "invalid video width(" + width + ") or height(" + height + ")");
			return;
		}
		mIsVideoSizeKnown = true;
		mVideoWidth = width;
		mVideoHeight = height;
		if (mIsVideoReadyToBePlayed) {
			
		}
	}

	@Override
		protected Dialog onCreateDialog(int id) {
		// showDialog builds each dialog once and reuses it until removeDialog is called. The
		// camera dialog is not removed anywhere here, so its views, held in expandListView,
		// cityListView and dlgLayout, last as long as the activity.
		LayoutInflater inflater = getLayoutInflater();

		switch(id){

		case DIALOG_CAMERAS:
			final LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.expandable_list_item, null, false);
			 expandListView=(ExpandableListView)layout.findViewById(R.id.smcamlist);
			 final ListView ctryListView=(ListView)layout.findViewById(R.id.ctryListView);
			cityListView=(ListView)layout.findViewById(R.id.cityListView);


			AlertDialog.Builder ctry_Dialog;
			ctry_Dialog = new AlertDialog.Builder(this);

			dlgLayout=(LinearLayout)inflater.inflate(R.layout.playback_customdialog, null);

			//LiveViewDialog Image Icons
			ImageView ctryImage=(ImageView)dlgLayout.findViewById(R.id.ctryImage);
			final TextView ctryText=(TextView)dlgLayout.findViewById(R.id.ctryText);
			final TextView cityText=(TextView)dlgLayout.findViewById(R.id.cityText);
			final Button selItemsBtn=(Button)dlgLayout.findViewById(R.id.selItems);

			ViewTreeObserver vtoc=expandListView.getViewTreeObserver();
			// Moves the expand indicator to the right edge. This listener stays attached and
			// reapplies on every layout.
			vtoc.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					NinePatchDrawable bd = (NinePatchDrawable) getResources().getDrawable(R.drawable.expander_ic_maximized);
					expandListView.setIndicatorBounds(expandListView.getRight() - bd.getMinimumWidth(), expandListView.getRight());
				}
			});
			
			expandListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

				@Override
				public boolean onGroupClick(ExpandableListView parent, View v,
						int groupPosition, long id) {
					return false;
				}
			});
			expandListView.setOnChildClickListener((new ExpandableListView.OnChildClickListener() {
				
				@Override
				public boolean onChildClick(ExpandableListView parent,View view,int groupPosition,int childPosition,long id) {

					// A camera child toggles selection. LiveviewActivity.map is keyed by location
					// name plus child position, and field 0 of its list is the id stored in
					// saveCamIDs.
					final CheckBox checkBox = (CheckBox)view.findViewById(R.id.my_checkbox);
					final TextView bt = (TextView)view.findViewById(R.id.btview);
					
					String locName=adapter.getGroupName(groupPosition);
					List<String> cameraDetails=LiveviewActivity.map.get(locName+childPosition+"");

					if (checkBox.isChecked())
					{
						checkBox.setChecked(false);

						// Dropping the last entry clears the map outright; otherwise the key built
						// from location, camera name and position is removed.
						if(isCheckedArray.size()==1){
							isCheckedArray.clear();
						}
						else{
							isCheckedArray.remove(locName+bt.getText().toString()+childPosition);	
						}
						Log.i("remove","removing the item " + locName + " " + bt.getText().toString() + " "+ childPosition);

						String savedId=cameraDetails.get(0);
						// Frees the first slot found holding this camera's id. The keys are copied
						// to an array, so the removal does not disturb the iteration.
						Set<String> sets = saveCamIDs.keySet();
						String[] arraySet = sets.toArray(new String[sets.size()]);
						for(int savedIds=0;savedIds<arraySet.length;savedIds++){
							String camID=saveCamIDs.get(arraySet[savedIds]);
							if(camID.equals(savedId)){
								String removedItem=saveCamIDs.remove(arraySet[savedIds]);
								Log.i("remove","the saved Id is "+savedIds+" "+removedItem+" "+saveCamIDs.size());
								break;
							}
						}
						
						List<String> ids=selectedCamIDs.get(locName);

						// ids.remove is given a String, so List.remove(Object) removes the
						// matching value, not an index.
						if(ids.size()==1){
							locNames.remove(locName);
							selectedCamIDs.remove(locName);
						}
						else{
							ids.remove(childPosition+"");
							selectedCamIDs.remove(locName);
							selectedCamIDs.put(locName,ids);
						}

						locations.remove(locName+childPosition);
						locs.remove(locName+childPosition);

							return false;
					}

					else {
						// Fewer than four slots in use: the box is checked and the id takes the
						// lowest free slot. With "0", "1" and "3" filled, the id goes to "2".
						if (saveCamIDs.size() != 4) {
							checkBox.setChecked(true);
							isCheckedArray.put(locName + bt.getText().toString() + childPosition, true);

							Log.i("remove","inserting the item " + locName + " " + bt.getText().toString()+ " " + childPosition);
							int length = saveCamIDs.size();
							for(int index=0;index<4;index++){
								if(!saveCamIDs.containsKey(index+"")){
									saveCamIDs.put(index+"", cameraDetails.get(0));
									Log.i("remove","the index value is "+index);
									break;
								}
							}
							Log.i("remove","adding Id to location is "+ length+"  "+cameraDetails.get(0)+" "+saveCamIDs.size());
						}
						else{
							// at most four cameras can be selected
							ToneGenerator toneGen1 = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
							// A beep and the limit dialog follow, and the box stays unchecked.
							toneGen1.startTone(ToneGenerator.TONE_PROP_BEEP);
							showDialog(DIALOG_MAX_LIMIT);
							return false;
						}
						// The location joins locNames with its first camera; later cameras append
						// their position to its list.
						if (!locNames.contains(locName)) {
							locNames.add(locName);
							List<String> ids = new ArrayList<>();
							ids.add(0, childPosition + "");
							selectedCamIDs.put(locName, ids);
							
						} else {
							List<String> ids = selectedCamIDs.get(locName);
							ids.add(ids.size(), childPosition + "");
							selectedCamIDs.remove(locName);
							selectedCamIDs.put(locName, ids);
						}
						
						locations.put(locName+childPosition, bt.getText().toString());
						locs.put(locName+childPosition, bt.getText().toString());
					}
					return false;
				}
			}));
			
			// Tapping a country switches to the city list. Cached cities show at once; otherwise
			// the parent activity, cast to MainActivity, is asked for them, and the receiver
			// attaches mCityAdapter on the city broadcast.
			ctryListView.setAdapter(mCtryAdapter);
			ctryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				 public void onItemClick(AdapterView<?> parent, View view, int position, long itemID) {
					ctryIndex=position;
					TextView ctryItemText = (TextView)view.findViewById(R.id.ccListItem);
					ctryName=ctryItemText.getText().toString();
					ctryText.setText(ctryName);
					ctryListView.setVisibility(View.GONE);
					cityListView.setVisibility(View.VISIBLE);
					if(LiveviewActivity.cityLists.get(ctryName)!=null){
						cityListView.setAdapter(mCityAdapter);
					}
					else{
					String ctryID=LiveviewActivity.countryIDs.get(ctryName);
						((MainActivity)PlaybackActivity.this.getParent()).getCities(ctryID, ctryName);
						ProgressBar refreshProgress = (ProgressBar)dlgLayout.findViewById(R.id.refreshProgress);
						refreshProgress.setVisibility(View.VISIBLE);
					}
				 }
			});
			
			// Tapping a city switches to the camera list. cityName is set before the adapter is
			// built because CamerasExpandableListAdapter reads SMLists for cityName when it is
			// constructed.
			cityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				 public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
					cityIndex=position;
					
					TextView cityItemText = (TextView)view.findViewById(R.id.ccListItem);
					cityName=cityItemText.getText().toString();
					cityText.setText(cityName);
					cityListView.setVisibility(View.GONE);
					expandListView.setVisibility(View.VISIBLE);
					
					if(LiveviewActivity.SMLists.get(cityName)!=null){
						adapter = null;
						adapter = new CamerasExpandableListAdapter(getApplicationContext());
                        expandListView.setAdapter(adapter);
					}
					else{
					String cityID=LiveviewActivity.cityIDs.get(cityName);
					String ctryID=LiveviewActivity.countryIDs.get(ctryName);
					Log.i("details","the country and city id is "+ cityID+" "+ctryID+" "+cityName+" "+ctryName);
					
					((MainActivity)PlaybackActivity.this.getParent()).getLocations(ctryID, cityID, cityName);
					ProgressBar refreshProgress = (ProgressBar)dlgLayout.findViewById(R.id.refreshProgress);
					refreshProgress.setVisibility(View.VISIBLE);
					}
				 }
			});
			
			// The country icon and label both return to the country list; the city icon and label
			// below both return to the city list.
			ctryImage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					expandListView.setVisibility(View.GONE);
					cityListView.setVisibility(View.GONE);
					ctryListView.setVisibility(View.VISIBLE);
				}
			});
			ctryText.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					expandListView.setVisibility(View.GONE);
					cityListView.setVisibility(View.GONE);
					ctryListView.setVisibility(View.VISIBLE);
				}
			});
			
			cityText.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					expandListView.setVisibility(View.GONE);
					ctryListView.setVisibility(View.GONE);
					cityListView.setVisibility(View.VISIBLE);
				}
			});
			
			ImageView cityImage=(ImageView)dlgLayout.findViewById(R.id.cityImage);
			cityImage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					expandListView.setVisibility(View.GONE);
					ctryListView.setVisibility(View.GONE);
					cityListView.setVisibility(View.VISIBLE);
				}
			});

			// Done only closes the dialog; each selection was already applied when its child was
			// tapped.
			ctry_Dialog.setPositiveButton("Done", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which ) {
					dialog.dismiss();
				}
			});
			
			selItemsBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Selected Items opens only when something is selected.
					if(locations.size()>0) {
						showDialog(DIALOG_SELECTED_ITEMS);
					}
				}
			});
			
			ctry_Dialog.setCustomTitle(dlgLayout);
			ctry_Dialog.setView(layout);
			return ctry_Dialog.create();
			
		case DIALOG_SELECTED_ITEMS:
			// Built fresh each time because its Done button removes it. It can't be cancelled, so
			// Done is the only way out.
			final LinearLayout selLayout = (LinearLayout)inflater.inflate(R.layout.expandable_list_select, null, false);
			final ExpandableListView selItemsExp=(ExpandableListView)selLayout.findViewById(R.id.selcamlist);
						
			AlertDialog.Builder select_Dialog;
			select_Dialog = new AlertDialog.Builder(this);
			selAdapter=new SelectedExpandableListAdapter(getApplicationContext());
			final ViewTreeObserver vtoc1=selItemsExp.getViewTreeObserver();
			expand=true;
			vtoc1.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					Log.i("layout","on global layout listener is called");
					NinePatchDrawable bd = (NinePatchDrawable) getResources().getDrawable(R.drawable.expander_ic_maximized);
					selItemsExp.setIndicatorBounds(selItemsExp.getRight() - bd.getMinimumWidth(), selItemsExp.getRight());
					// expandGroup returns false for a group that is already expanded, so
					// collapsing it first forces it open again.
					if(expand){
						for(int pos=0;pos<selItemsExp.getExpandableListAdapter().getGroupCount();pos++){
							Log.i("layout","on inside global layout listener is called");
							if(!selItemsExp.expandGroup(pos)){
								selItemsExp.collapseGroup(pos);
								selItemsExp.expandGroup(pos);
							}
						}
						expand=false;
					}

				}
			});
			
			// Rechecks or unchecks a camera in the snapshot. arrayIDs gives the child's position
			// within its location, which keys map, isCheckedArray and locations the same way the
			// camera dialog does.
			selItemsExp.setOnChildClickListener((new ExpandableListView.OnChildClickListener() {
								
				@Override
				public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
					
					final CheckBox checkBox = (CheckBox)view.findViewById(R.id.my_checkbox);
					final TextView child = (TextView)view.findViewById(R.id.btview);
					
					String groupName= selAdapter.getGroupName(groupPosition);
					if (!checkBox.isChecked()) {
							checkBox.setChecked(true);
							String childId=arrayIDs[groupPosition].get(childPosition);
							List<String> cameraDetails = LiveviewActivity.map.get(groupName + childId);
							isCheckedArray.put(groupName + child.getText().toString()+childId, true);
							if (!locNames.contains(groupName)) {
								locNames.add(groupName);
								List<String> ids = new ArrayList<>();
								ids.add(0,childId+"");
								selectedCamIDs.put(groupName, ids);
							} else {
								List<String> ids = selectedCamIDs.get(groupName);
									ids.add(ids.size(), childId+"");
									selectedCamIDs.remove(groupName);
									selectedCamIDs.put(groupName, ids);
								}
							
							locations.put(groupName+childId, child.getText().toString());
							// A rechecked camera takes the lowest free slot.
							for(int index=0;index<4;index++){
								if(!saveCamIDs.containsKey(index+"")){
									saveCamIDs.put(index+"", cameraDetails.get(0));
									Log.i("remove","adding the camID "+cameraDetails.get(0)+" "+index);
									break;
								}
							}
						} else {
							checkBox.setChecked(false);
							
							String childId=arrayIDs[groupPosition].get(childPosition);
							String camId;
							
							List<String> ids=selectedCamIDs.get(groupName);
							
							if (ids!=null) {
								if (ids.size() <= 1) {
									locNames.remove(groupName);
									selectedCamIDs.remove(groupName);
								} else {
									// Removes by value, since childId is a String.
									ids.remove(childId);
									selectedCamIDs.put(groupName, ids);
								}
							}
							
							Log.i("length","the length of the selected cam ids is "+ids.size());
							List<String> cameraDetails = LiveviewActivity.map.get(groupName + childId);
							camId=cameraDetails.get(0);
							isCheckedArray.remove(groupName + child.getText().toString()+childId);
							
							// Frees the lowest slot holding this id.
							if(saveCamIDs.containsValue(camId)){
								for(int i=0;i<4;i++){
									String savedCamID = saveCamIDs.get(i+"");
									if(savedCamID!=null){
									if(savedCamID.equals(camId)){
										saveCamIDs.remove(i+"");
										Log.i("remove","removing the camID "+savedCamID+" "+i);
										break;
									}
								}
							}
							}
							locations.remove(groupName + childId);
							Log.i("remove","removing the item " + groupName + " " + child.getText().toString());
						}
					
					// Returning true consumes the click.
					return true;
				}
			}));
			
			selItemsExp.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
				@Override
				public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
					// Group clicks are consumed, so groups stay expanded.
					return true;
				}
			});

			select_Dialog.setCancelable(false);
			selItemsExp.setAdapter(selAdapter);
			Log.i("remove","setting the adapter");
			select_Dialog.setPositiveButton("Done", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which ) {
					Log.i("child","cancel dialog is called");
					// Removing the dialog makes the next open build a new snapshot; notifying the
					// camera adapter refreshes its checkboxes to match the changes made here.
					selectedIds.clear();
					removeDialog(DIALOG_SELECTED_ITEMS);
					adapter.notifyDataSetChanged();
				}
			});
			
			select_Dialog.setTitle("Selected Items");
			select_Dialog.setIcon(R.drawable.arrow_right);
			select_Dialog.setView(selLayout);
			return select_Dialog.create();

			case DIALOG_EXIT_POPUP:
				// Yes finishes the activity; No removes the dialog so it is built anew next time.
				View view=inflater.inflate(R.layout.exit_app, null);
				TextView text =(TextView)view.findViewById(R.id.exitText);
				text.setText(R.string.exitApp);
				Button posBtn=(Button)view.findViewById(R.id.yes);
				posBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
				Button negBtn=(Button)view.findViewById(R.id.no);
				negBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						removeDialog(DIALOG_EXIT_POPUP);
					}
				});
				Dialog ecx_dialog = new Dialog(this);
				ecx_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				ecx_dialog.setContentView(view);
				return ecx_dialog;

		case DIALOG_MAX_LIMIT:		
			// Shown after the limit beep; OK removes it.
			AlertDialog.Builder max_limit_dialog = new AlertDialog.Builder(this);
			max_limit_dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					PlaybackActivity.this.removeDialog(DIALOG_MAX_LIMIT);
				}
			});
			max_limit_dialog.setTitle(R.string.attention);
			max_limit_dialog.setIcon(R.drawable.attention_icon);
			max_limit_dialog.setMessage(R.string.limited);
			return max_limit_dialog.create();

		}		
		return super.onCreateDialog(id);
	}
	
	@Override
	protected void onDestroy(){
		// Stops the tick timer and unregisters the receiver registered in the first
		// surfaceCreated.
		super.onDestroy();
		onConfig=false;
		isCheckedArray.clear();
		timer.cancel();
		unregisterReceiver(onCtryCityModifyReceiver);
	}
	@Override
	public void onPrepared(MediaPlayer mediaplayer) {
		// Runs on the UI thread. After a release in onPause, or a rebuild after pause and resume,
		// the player seeks to seekPosition before starting; each flag and the position are reset
		// so the seek happens once. Playback starts here only if the size callback came first.
		Log.d(TAG, "onPrepared called");
		mIsVideoReadyToBePlayed = true;
		if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
			if(isMediaPlaying) {
				mMediaPlayer.seekTo(seekPosition);
				isMediaPlaying=false;
				seekPosition = 0;
			}
			if(isMediaPausedResume){
				Log.i("release","the isMediapaused resume in onPrepared seekPostion is "+seekPosition);
				mMediaPlayer.seekTo(seekPosition);
				isMediaPausedResume=false;
				seekPosition=0;
			}
			if(mediaplayer!=null) {
				textViewTotal.setText(secondsToHMS(mediaplayer.getDuration()));
			}
			mPreview.setBackgroundColor(getResources().getColor(R.color.transparent));
			startVideoPlayback();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
		Log.d(TAG, "surfaceChanged called");
		// Only clears the restore flag.
		if(isOnRestoreInstance){
			isOnRestoreInstance=false;
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		Log.d(TAG, "surfaceDestroyed called");
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// On the first call after onCreate, the server address is reloaded in full, the preview is
		// sized to the measured frame and the receiver is registered. Returning from another app
		// replays the clip that was playing when the home key was pressed.
		Log.d(TAG, "surfaceCreated called");

		if(onCreate){
			onCreate=false;
			SharedPreferences myPrefs = getSharedPreferences(MY_PREFERENCE,MODE_PRIVATE);
			ipAddress=myPrefs.getString(CMS_IP_ADDRESS,null);

			resizeOnConfigChanged();

			IntentFilter filter = new IntentFilter();
			filter.addAction("android.intent.action.ONCOUNTRYCITYMODIFY_CHANGED");
			registerReceiver(onCtryCityModifyReceiver, filter);

		}
			if (onHomeKey) {
				onHomeKey = false;
				if (isMediaPlaying) {
					playVideo(STREAM_VIDEO);
				}
			}

		mPreview.setBackgroundColor(getResources().getColor(R.color.surfacebg));

	}
	
	private void releaseMediaPlayer() {
		// Can be called when no player exists; nulling the field makes the null checks elsewhere
		// mean that no player is present.
		if (mMediaPlayer != null) {
			Log.i("playback","Release mediaplayer is called");
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	private void doCleanUp() {
		// Forgets the last player's size and readiness.
		mVideoWidth = 0;
		mVideoHeight = 0;
		mIsVideoReadyToBePlayed = false;
		mIsVideoSizeKnown = false;
	}

	private void startVideoPlayback() {
		// Sizes the surface to the video and sets the seek bar maximum in whole seconds (125,400
		// ms gives 125). It then starts playback and ticks at once and every second after that.
		Log.v(TAG, "startVideoPlayback");
		holder.setFixedSize(mVideoWidth, mVideoHeight);
		ProgressBar p_progress=(ProgressBar)findViewById(R.id.playbackProgress);
		p_progress.setVisibility(View.GONE);
		if(mMediaPlayer!=null) {
			seekBarPB.setMax(mMediaPlayer.getDuration() / 1000);
		}
		mMediaPlayer.start();
		isMediaPaused = false;
		isMediaStopped = false;
		createSetTimerTask();
		timer.schedule(timerTask, 0, 1000);
	}
	
	public void searchTextOnClick(View v){
		// Hides the tapped view and shows the search buttons in its place.
		v.setVisibility(View.GONE);
		setSearchBtnsVisibility(true);
	}
	
	private void playbackCtrlVisibility(){
		// Controls and search bar are shown and hidden together; INVISIBLE keeps their space in
		// the layout.
		LinearLayout playbackCtrls = (LinearLayout)findViewById(R.id.playbackCtrls);
		LinearLayout searchRrds = (LinearLayout)findViewById(R.id.searchRrds);
		if(playbackCtrls.getVisibility() == View.INVISIBLE){
			playbackCtrls.setVisibility(View.VISIBLE);
			searchRrds.setVisibility(View.VISIBLE);
			isPBVisible=true;
		}
		else{
			playbackCtrls.setVisibility(View.INVISIBLE);
			searchRrds.setVisibility(View.INVISIBLE);
			isPBVisible=false;
		}
	}
	

	private void getCurrentDate(Calendar cal){
		// Sets both search dates to the given day as yyyyMMdd: the month index plus one, with
		// month and day zero-padded.
		int 
		mDay=cal.get(Calendar.DATE),
		mYear=cal.get(Calendar.YEAR);

		int month=cal.get(Calendar.MONTH)+1;
		String mMonthNew,mDayNew;
		if(month<=9){
			mMonthNew="0"+month;
		}
		else{
			mMonthNew=""+month;
		}
		if(mDay<=9){
			mDayNew="0"+mDay;
		}
		else{
			mDayNew=""+mDay;
		}
		fromDate=mYear+mMonthNew+mDayNew;
		toDate=fromDate;
		Log.i("data", "the date set is " + fromDate +" "+toDate);
	}

	private synchronized void updateFileSearch(final String result) throws XmlPullParserException, IOException
	{
		// Replies containing "playback" and "record" are parsed with SAX on a new thread; anything
		// else empties the list. Parsing ends either in endDocument or at the record limit, and
		// both paths post displayRecordedList to the UI thread.
		if(result!=null && result.contains("playback") && result.contains("record") ){
			Log.i("parser","the string is received");
			Runnable runnable=new Runnable(){

				@Override
				public void run() {
					DefaultHandler handler = new DefaultHandler() {
						// Fields are chosen by substring, so any element whose name occurs
						// anywhere in this string, such as "st" or "id", is collected.
						String parseString = "cam_name vurl surl st et rn id";
						ArrayList<String> cameraDetails = null;

						StringBuilder parseFields;
						private long index = 0;
						private long count = 0;
						Boolean addVal = false;

						@Override
						public void startDocument() throws SAXException {
							super.startDocument();
							// The parse replaces file_search with a new map rather than adding to
							// the old one.
							file_search = new HashMap<>();
							Log.i("parser", "start document is called");
						}

						@Override
						public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
							// Each record element flushes the previous record under the next key,
							// so record N is stored when record N+1 opens or at the end of the
							// document.
							if (qName.equalsIgnoreCase("record")) {
								if (cameraDetails != null) {
									file_search.put(index++ + "", cameraDetails);
									count++;
								}
								cameraDetails = new ArrayList<>();

                            }

							// stop parsing once 3000 records have been collected
							if (count == 3000) {
								Log.i("exception", "throwing the exception");

								// The check fires when the next record opens after 3000 have been
								// stored, so that record's fields are dropped.
								throw new DoneParsingException();
							}

                            if (parseString.contains(qName)) {
                                parseFields = new StringBuilder();
                                addVal = true;
                            } else {
                                addVal = false;
                            }
                        }

						@Override
						public void endElement(String uri, String localName, String qName) throws SAXException {
							super.endElement(uri, localName, qName);
							if (addVal) {
								// Empty fields add nothing, so list positions count only non-empty
								// fields.
								if (parseFields.length() != 0) {
									cameraDetails.add(parseFields.toString().trim());
								}
							}
						}

						@Override
						public void endDocument() throws SAXException {
							super.endDocument();
							// Stores the last record, which no following record element flushed.
							if (cameraDetails != null) {
								file_search.put((index++) + "", cameraDetails);
							}
							Log.i("parser", "the length of list is " + file_search.size());
							Runnable updateRecorded = new Runnable() {
								@Override
								public void run() {
									displayRecordedList();
								}
							};
							runOnUiThread(updateRecorded);

							Log.i("parser", "end document is called");
						}

						@Override
						public void characters(char[] ch, int start, int length)
								throws SAXException {
							// characters may arrive in several chunks for one element, so they are
							// appended.
							if (addVal)
								parseFields.append(ch, start, length);

						}


					};
					XMLReader xr = null;
					try {
						SAXParserFactory spf = SAXParserFactory.newInstance();
						SAXParser sp;
						try {
							sp = spf.newSAXParser();

							xr = sp.getXMLReader();
						} catch (ParserConfigurationException e2)
						{
							e2.printStackTrace();
						}
						xr.setContentHandler(handler);
						xr.setErrorHandler(handler);
					} catch (SAXException e)
					{
						e.printStackTrace();
					}
					InputStream xmlStream = null;
					try {
						xmlStream = new ByteArrayInputStream(result.getBytes("UTF-8"));
						try {
							xr.parse(new InputSource(xmlStream));
							Log.i("parser", "the parser is ended");
						} catch (IOException e) {
							Log.i("parser", "the parser exception is " + e);
							e.printStackTrace();
						} catch (DoneParsingException e) {
							// The abort skips endDocument, so the list is posted from here
							// instead.
							Log.i("parser", "done parsing exception is caught " + file_search.size());
							Runnable updateRecorded = new Runnable() {
								@Override
								public void run() {
									displayRecordedList();
								}
							};
							runOnUiThread(updateRecorded);
							e.printStackTrace();
						} catch (SAXException e) {
							e.printStackTrace();
						}
					}catch(UnsupportedEncodingException e){
						e.printStackTrace();
					}

				}
			};
			Thread t=new Thread(runnable);
			t.start();
		}
		else{
			Log.i("search", "the search count is " + searchCount);
				// Invalid or missing reply: rows and progress are cleared, an empty adapter is
				// set, and the no-record toast shows if this search has not shown it yet. Text
				// size here is 16 or 13.
				filename_search.clear();
				((ProgressBar) findViewById(R.id.videoListProgress)).setVisibility(View.GONE);
				ListView recList = (ListView) findViewById(android.R.id.list);
			if(weatherList!=null){
				weatherList.clear();
			}
			DisplayMetrics metrics=new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int size=0;
			if(metrics.widthPixels>600 && metrics.heightPixels>600){
				size=16;
			}
			else{
				size=13;
			}
            weatherAdapter = new WeatherAdapter(this, weatherList,size);
	    	recList.setAdapter(weatherAdapter);
			if(noRecordFound){
				searchVideos=false;
				noRecordFound=false;
				Toast.makeText(this, R.string.noSearchRecord, Toast.LENGTH_LONG).show();
			}
			}
	}

	private void enableDisableArrowIcons(){
		// Greys out and disables each page arrow whose flag from the last reply is false.
		ImageButton leftPage=(ImageButton)findViewById(R.id.leftPage);
		ImageButton rightPage=(ImageButton)findViewById(R.id.rightPage);

		if(next_rec){
			rightPage.setBackgroundResource(R.drawable.nextpage_selector);
			rightPage.setClickable(true);
		}
		else{
			rightPage.setBackgroundResource(R.drawable.nextpage_btn_gray);
			rightPage.setClickable(false);
		}

		if(prev_rec){
			leftPage.setBackgroundResource(R.drawable.previouspage_selector);
			leftPage.setClickable(true);
		}
		else{
			leftPage.setBackgroundResource(R.drawable.previouspage_btn_gray);
			leftPage.setClickable(false);
		}

	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Only MEDIA_ERROR_UNKNOWN resets the player and display; an extra below -2000 adds the
		// unsupported toast. Returning true marks the error handled, so MediaPlayer does not go on
		// to call onCompletion.
		Log.i("onerror","the on error is called");
		ProgressBar progress=(ProgressBar)findViewById(R.id.playbackProgress);
		if(progress.getVisibility()==View.VISIBLE){
			progress.setVisibility(View.GONE);
		}
			if(what==MediaPlayer.MEDIA_ERROR_UNKNOWN){
				ImageButton playButton = (ImageButton) findViewById(R.id.play);
				playButton.setBackgroundResource(R.drawable.play_btn_selector);
				seekBarPB.setMax(0);
				seekBarPB.setProgress(0);
				releaseMediaPlayer();
				doCleanUp();
				textViewCurrent.setText("00:00:00");
				textViewTotal.setText("00:00:00");
				isMediaStopped = true;
				if (extra < -2000) {
					Toast.makeText(getApplicationContext(), R.string.unsupport, Toast.LENGTH_SHORT).show();
				}
			}
		return true;
	}


	public void resizeOnConfigChangedd(){

		// Fits a 4:3 preview. Landscape takes the height from the visible frame less the bars,
		// computes width as (height / 3) * 4, then trims 8 and 6 px, so height 600 gives 794 by
		// 592. Portrait starts from the screen width, so 720 gives height 540 and width 714.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width=0,height=0;
		//Getting the frame and its boundaries
		if(metrics.widthPixels>metrics.heightPixels) {
		Rect windowFrame=new Rect();
			frame= (FrameLayout)findViewById(R.id.framePlayback);
			mPreview.getWindowVisibleDisplayFrame(windowFrame);
			int annncTabHeight;
			if(windowFrame.width()>windowFrame.height()){
				if(frame.getHeight()>metrics.heightPixels){

					annncTabHeight=windowFrame.width()-frame.getHeight();
					height=metrics.heightPixels-annncTabHeight;

					Log.i("layout","the annncTabHeight is "+annncTabHeight+" "+windowFrame.width()+" "+frame.getHeight());
				}
				else{
					height=frame.getHeight();
					Log.i("layout","the annncTabHeight else  is "+windowFrame.width()+" "+frame.getHeight());
				}
			}
			else {
				int annuncHeight=metrics.widthPixels-windowFrame.height();
				int tabHeight=windowFrame.height()-frame.getHeight();
				height=metrics.heightPixels-annuncHeight-tabHeight;
				Log.i("layout","the annuncHeight is "+annuncHeight+" "+tabHeight+" "+windowFrame.width()+" "+frame.getHeight());
			}
			width = (height / 3) * 4;
			height=height-8;
			width=width-6;

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
			Log.i("layout", "the width and height is " + width + " " + height);

			params.gravity = Gravity.CENTER;
			mPreview.setLayoutParams(params);
		}
		else{
			width = metrics.widthPixels;
			height = (width/4)*3;
			width = width - (LAYOUT_MARGIN_LEFT*2);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
			params.gravity = Gravity.CENTER;
			mPreview.setLayoutParams(params);
			mPreview.requestLayout();
			mPreview.invalidate();
		}
	}

	public void resizeOnConfigChanged(){
		// Sizes the preview from the frame's measured size, 5:3 in landscape and 5:4 in portrait,
		// dividing first in integers: height 480 gives width 800, and width 720 gives height 576.
		// A frame not yet measured gives 0.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width,height;

		Rect windowFrame=new Rect();
		frame= (FrameLayout)findViewById(R.id.framePlayback);
		mPreview.getWindowVisibleDisplayFrame(windowFrame);
		Log.i("visible","the visible is "+mPreview.getMeasuredWidth()+" "+mPreview.getMeasuredHeight()+" "+windowFrame.width()+" "+windowFrame.height());

        if(metrics.widthPixels>metrics.heightPixels){
			height=frame.getMeasuredHeight();
			width=(height/3)*5;
		}
		else{
                width = frame.getMeasuredWidth();
                height = (width/5)*4;
		}

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
		params.gravity = Gravity.CENTER;
		mPreview.setLayoutParams(params);
		mPreview.requestLayout();
		mPreview.invalidate();
	}

	public void hideSearchRecordings(){
		// Re-shows the results table and search bar after a clip ends, and only if the table is
		// hidden.
		LinearLayout searchRecrd = (LinearLayout)findViewById(R.id.searchRrds);
		LinearLayout tableLayoutView=(LinearLayout)findViewById(R.id.tableLayoutView);
		if(tableLayoutView.getVisibility()==View.GONE){
			tableLayoutView.setVisibility(View.VISIBLE);
			if(searchRecrd.getVisibility()==View.INVISIBLE){
				searchRecrd.setVisibility(View.VISIBLE);
			}
			searchRecrd.setVisibility(View.VISIBLE);
			ImageButton showTable=(ImageButton)findViewById(R.id.showTable);
			showTable.setVisibility(View.GONE);
		}
	}

	/**
	 * Requests a page of playback records
	 * @param forward To navigate to next page(when true) or previous page(when false)
	 */

	public void getNextPage(boolean forward) {
		// Reloads the full server address, then builds the search URL from the date:time range,
		// the recording type and the paging cursor. Going forward sends LREC_ST with the last
		// record id; going back sends FREC_ST with the first. UID and the camera list are encoded
		// into the %s slots, so "12:40" travels as 12%3A40.
		SharedPreferences myPrefs = getSharedPreferences(MY_PREFERENCE,MODE_PRIVATE);
		ipAddress=myPrefs.getString(CMS_IP_ADDRESS,null);
		StringBuilder url = new StringBuilder(ipAddress+"/managemind/resource.cgi?ACTION=mplayback&UID=" + "%s"
								+ "&CAM_IDS=" + "%s" + "&START_TIME=" + fromDate + ":" + fromTime + "&END_TIME=" + toDate + ":" + toTime
								+ "&REC_REASON_ID=" + recType);
        url.append((forward)?("&LREC_ST="+lastStartTime+"&SEA_REC_ID="+lastRecID):("&FREC_ST="+firstStartTime+"&SEA_REC_ID="+firstRecID));
		URI uri = null;
		try {
			uri = new URI(String.format(url.toString(),URLEncoder.encode(MainActivity.uid, "UTF8"),URLEncoder.encode(camIDs, "UTF8")));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
			// Set even when a request is already in flight; no second request is sent until
			// searchVideos is cleared.
			noRecordFound=true;
			Log.i("search","the value of searchvideos is "+searchVideos);
			if(!searchVideos){
			clearRecordedList();
			searchVideos = true;
			ProgressBar progressBar = (ProgressBar) findViewById(R.id.videoListProgress);
			progressBar.setVisibility(View.VISIBLE);
			httpClient = getHttpClient();
			Log.i("search","sending the request "+uri.toString());
			new RequestTask().execute(uri.toString());
		}
	}


	/**
	 * Formats a playback position in milliseconds
	 *
	 * @param total_secs
	 *            Position in milliseconds
	 * @return Time in "HH:MM:SS" format
	 */
	public String secondsToHMS(int total_secs) {

		// Takes milliseconds and truncates them to whole seconds: 3,725,000 ms gives 01:02:05.
		// Hours are not capped at 24 or at two digits.
		StringBuilder secondsToHMS = new StringBuilder();
		int i =total_secs/1000;
		int hours = i / 3600;
		int minutes = ( i % 3600 ) / 60;
		int seconds = i % 60;
		StringBuilder hoursCat = new StringBuilder();
		StringBuilder minutesCat = new StringBuilder();
		StringBuilder secondsCat = new StringBuilder();
		if(hours <= 9){
			secondsToHMS.append("0" + hours + ":") ;
		} else {
			secondsToHMS.append(hours + ":");
		}
		if(minutes <= 9){
			secondsToHMS.append("0" + minutes + ":") ;
		} else {
			secondsToHMS.append(minutes + ":");
		}
		if(seconds <= 9){
			secondsToHMS.append("0" + seconds);
		} else {
			secondsToHMS.append(seconds);
		}
		Log.i("duration","the hour minute seconds "+hours+" "+minutes+" "+seconds+" "+hoursCat+" "+minutesCat+" "+secondsCat);
		return secondsToHMS.toString();
	}

	@Override
	public void onItemSelected(int which) {
		// Maps the chosen index to the recording type code that getNextPage sends.
		this.recType = recType_code[which];
	}


	/**
	 * Handles the country/city change broadcast. A true "city" extra reattaches mCityAdapter;
	 * otherwise a new camera adapter is built for the current city. Either way the dialog's
	 * refresh spinner stops.
	 */
	class OnCountryCityModifyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("android.intent.action.ONCOUNTRYCITYMODIFY_CHANGED")) {

				Boolean isCityList=intent.getExtras().getBoolean("city");

				if(isCityList){
					if(cityListView!=null){
					cityListView.setAdapter(mCityAdapter);
					}
					if(dlgLayout!=null) {
						ProgressBar refreshProg = (ProgressBar) dlgLayout.findViewById(R.id.refreshProgress);
						refreshProg.setVisibility(View.GONE);
					}
				}
				else {
					adapter = null;
					adapter = new CamerasExpandableListAdapter(getApplicationContext());
					expandListView.setAdapter(adapter);
					if(dlgLayout!=null) {
						ProgressBar refreshProg = (ProgressBar) dlgLayout.findViewById(R.id.refreshProgress);
						refreshProg.setVisibility(View.GONE);
					}
					}
				}

			}
		}

	/**
	 * Adapter for the Selected Items dialog, showing selected cameras grouped by location. Group
	 * names come from tLocNames and child ids from arrayIDs.
	 */
	class SelectedExpandableListAdapter extends BaseExpandableListAdapter {

		GroupHolder groupHolder;
		int size=0;
		String [] groupPos1;
		String [] groupPos2;
		int [] camId=new int[2];
		List<String> tLocNames=new ArrayList<String>();

		long sel_ids[]=new long[2];

		private LayoutInflater inflater;

		/**
		 * Snapshots the selected locations and their child ids when the Selected Items dialog is
		 * built. Later changes do not add or remove groups or rows.
		 */
		public SelectedExpandableListAdapter(Context context) {
			Log.i("child","inside constructor is called");
			// Clears locs and resets selectedIds and arrayIDs. Copying each location's ids into
			// arrayIDs needs no more than four locations.
			locs.clear();
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			selectedIds = new HashMap<String, List<String>>();
			arrayIDs = new ArrayList[4];
			for(int i=0;i<locNames.size();i++){
				String location=locNames.get(i);
				tLocNames.add(location);
				arrayIDs[i]=new ArrayList<>();
				List<String> ids=selectedCamIDs.get(location);
				for(int index=0;index<ids.size();index++){
					arrayIDs[i].add(ids.get(index));
				}
				Log.i("length","the length of the camid si"+selectedIds.size());
			}
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		/**
		 * The child id is the camera's position in its location's cameraLists, so it is parsed to
		 * index the name. The checkbox follows locations, which changes as items are toggled.
		 */
		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.checkbox, parent, false);

				groupHolder = new GroupHolder();

				groupHolder.textView = (TextView) convertView.findViewById(R.id.btview);
				groupHolder.imageView = (ImageView) convertView.findViewById(R.id.camIcon);
				convertView.setTag(groupHolder);
			} else {
				groupHolder = (GroupHolder) convertView.getTag();
			}

			final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.my_checkbox);
			String groupName=getGroupName(groupPosition);
			Log.i("child","the child name is "+groupName);

			List<String> ids=arrayIDs[groupPosition];
			String camName=LiveviewActivity.cameraLists.get(groupName).get(Integer.parseInt(ids.get(childPosition)));
			Log.i("child","the cam name is "+camName);
			groupHolder.textView.setText(camName);
			groupHolder.imageView.setBackgroundResource(R.drawable.camera_icon);

			checkBox.setChecked(locations.containsKey(groupName+ids.get(childPosition)));
			groupHolder.textView.setHorizontallyScrolling(true);
			groupHolder.textView.setGravity(Gravity.CENTER);
			convertView.setMinimumHeight(50);
			return convertView;

		}

		@Override
		public int getChildrenCount(int groupPosition) {
			List<String> ids=arrayIDs[groupPosition];
			return ids.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}

		public String getGroupName(int groupPosition) {
			return tLocNames.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return tLocNames.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.groupitem, parent, false);
				groupHolder = new GroupHolder();
				groupHolder.textView = (TextView) convertView.findViewById(R.id.textView);
				convertView.setTag(groupHolder);
			} else {
				groupHolder = (GroupHolder) convertView.getTag();
			}

			groupHolder.textView.setText(tLocNames.get(groupPosition));
			convertView.setMinimumHeight(45);
			return convertView;

		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}   	 
		
	/**
	 * Adapter for the camera dialog. Groups are the locations listed in SMLists for cityName, read
	 * once when the adapter is built; children are each location's cameras.
	 */
	class CamerasExpandableListAdapter extends BaseExpandableListAdapter {

		GroupHolder groupHolder;
		private Context mContext;
		List<String>listOfSMs=LiveviewActivity.SMLists.get(cityName);
		private LayoutInflater inflater;
		
		public CamerasExpandableListAdapter(Context context) {
			mContext=context;
			inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

			Log.i("child","the child and parent position is "+childPosition+" "+groupPosition);

			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.checkbox, null);

				groupHolder= new GroupHolder();

				groupHolder.textView = (TextView) convertView.findViewById(R.id.btview);
				groupHolder.imageView=(ImageView)convertView.findViewById(R.id.camIcon);
				convertView.setTag(groupHolder);
			} else {
				groupHolder = (GroupHolder) convertView.getTag();
			}
			
			final CheckBox checkBox = (CheckBox)convertView.findViewById(R.id.my_checkbox);

			// Field 2 of the camera's map entry picks the icon: "0" gives camera_icon, anything
			// else the offline icon. The checkbox follows isCheckedArray under the key location,
			// camera name and position.
			String locName1 = listOfSMs.get(groupPosition);

			if (locName1!= null) {
				List<String> camNames = LiveviewActivity.cameraLists.get(locName1);
				List<String> cameraDetails=LiveviewActivity.map.get(locName1+childPosition+"");
				String is_onLine=cameraDetails.get(2);
				String camName1=camNames.get(childPosition);
				groupHolder.textView.setText(camName1);
				if(is_onLine.equals("0")){
					groupHolder.imageView.setBackgroundResource(R.drawable.camera_icon);
				}
				else{
					groupHolder.imageView.setBackgroundResource(R.drawable.camera_icon_offline);
				}
				if (isCheckedArray.get(locName1 + camName1+childPosition) != null){
					Log.i("remove","returning "+isCheckedArray.get(locName1 + camName1+childPosition));
					boolean returnVal = isCheckedArray.get(locName1 + camName1+childPosition);
					if(returnVal) {
						checkBox.setChecked(true);
					}
				}
				else{
					checkBox.setChecked(false);
				}
			}
			groupHolder.textView.setHorizontallyScrolling(true);
			convertView.setMinimumHeight(50);
			return convertView;

		}

		@Override
		public int getChildrenCount(int groupPosition) {
			 
			// Zero children when no camera list is cached for the location.
			int childCount=0;
			String locName=listOfSMs.get(groupPosition);
			if (locName!=null) {
				if(LiveviewActivity.cameraLists.get(locName)!=null) {
					childCount = LiveviewActivity.cameraLists.get(locName).size();
				}
			}
			return  childCount;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}

        public String getGroupName(int groupPosition){
        	return listOfSMs.get(groupPosition);
        }
		@Override
		public int getGroupCount() {
			
			// Zero groups when the city has no cached location list.
			int groupCount=0;
			if(listOfSMs!=null){
				groupCount=listOfSMs.size();
			}

			return groupCount;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			
			Log.i("expand","the getGroupView is called");
			Log.i("child","the child and parent position is "+groupPosition);
			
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
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
    }

	/**
	 * Row view holder; imageView is set only in child rows.
	 */
	class GroupHolder {
		public ImageView imageView;
		public TextView textView;

	}

	/**
	 * Builds a client whose manager allows one connection in total, with a 10 s connect timeout, a
	 * 20 s read timeout and Expect: 100-continue off. Each RequestTask makes its own client and
	 * shuts its manager down after one request.
	 */
	public DefaultHttpClient getHttpClient() {
		// create HTTP Client
		HttpParams params = new BasicHttpParams();        
		params.setParameter("http.conn-manager.max-total", 1);
		params.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(30));
		params.setParameter("http.protocol.expect-continue", false); 
		HttpConnectionParams.setConnectionTimeout(params, 10000);
		HttpConnectionParams.setSoTimeout(params, 20000);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, CustomHttpClient.schemeRegistry);
		return new DefaultHttpClient(cm, params);
	}
		
		/**
		 * Sends one GET and handles the reply. The no-argument form runs a search; the other form
		 * fetches a playable address for a row and shows the playback spinner as soon as it is
		 * built.
		 */
		class RequestTask extends AsyncTaskCust<String, String, String>{
			
	    int groupIndex=0;
		int cpe_index=0;
		
		String listOfCam;
		String groupName;
		
		DefaultHttpClient resHttpClient=getHttpClient();
		String cpe_ip;
		String uri;
		private int loginFire=0;
		boolean playDownload=false;
		int position;
	
		public RequestTask(){
			
		}
		
		public RequestTask(boolean playDownload,int position){
			this.playDownload=playDownload;
			this.position=position;
			ProgressBar progress=(ProgressBar)findViewById(R.id.playbackProgress);
			progress.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... uri) {
			// Any failure, including a non-200 status turned into an IOException, leaves the
			// result null; the connection manager is shut down either way.
			String responseString = null;
			HttpResponse response;

			try {
				Log.i(TAG,"Before response"+uri[0]);
				response=resHttpClient.execute(new HttpGet(uri[0]));
			 	Log.i(TAG,"after response");
				StatusLine statusLine = response.getStatusLine();
				Log.i(TAG,"Before httstatus");

				if(statusLine.getStatusCode() == HttpStatus.SC_OK){
					Log.i(TAG,"inside httstatus");
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();
					responseString = out.toString();
				} else{
					Log.i(TAG,"close the httstatus");
					//Closes the connection.
					response.getEntity().getContent().close();
					throw new IOException(statusLine.getReasonPhrase());
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				Log.i(TAG,"httpclient.execute exception Playback");
			} catch (IOException e) {
				e.printStackTrace();
				Log.i(TAG,"httpclient.execute exception Playback");
				
			}
			resHttpClient.getConnectionManager().shutdown();
			return responseString;
		}

		@Override
		synchronized protected void onPostExecute(String result) {
			// Runs on the UI thread. A null result ends the search and stops the spinners, with
			// the no-record toast shown once per search.
			super.onPostExecute(result);
			if(result==null){
				Log.i(TAG,"result is "+result);
				ProgressBar progressBar=(ProgressBar)findViewById(R.id.videoListProgress);
				if(progressBar.getVisibility()==View.VISIBLE){
					progressBar.setVisibility(View.GONE);
				}
				if(playDownload){
					ProgressBar progress=(ProgressBar)findViewById(R.id.playbackProgress);
					progress.setVisibility(View.GONE);
				}
				searchVideos=false;
				if(noRecordFound){
					noRecordFound=false;
					Toast.makeText(getApplicationContext(), R.string.noSearchRecord, Toast.LENGTH_LONG).show();
				}
			}

			if(result!=null){
				Log.i(TAG, "data recevied is " + result);

				// The whole reply is parsed into a DOM for the page flags and the vurl; a parse
				// failure leaves doc null.
				InputStream is = new ByteArrayInputStream(result.getBytes());
				DocumentBuilder db=null;
				Document doc=null;
				try {
					db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
					doc = db.parse(is);

				} catch (SAXException e) {
					e.printStackTrace();
				}catch (IOException e) {
					e.printStackTrace();
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				}

				// A search reply that can't be read ends the search, as a failed one does.
				if(!playDownload && (doc==null || !(result.contains("next_rec") && result.contains("pre_rec")))){
					((ProgressBar)findViewById(R.id.videoListProgress)).setVisibility(View.GONE);
					searchVideos=false;
				}
				if(doc!=null){
					doc.getDocumentElement().normalize();

					if(playDownload){
						// Play mode needs both "uid" and "vurl" in the reply. The first vurl
						// element's text replaces the row's path in videoPath before playback.
						if(result.contains("uid") && result.contains("vurl")){
							NodeList vurl=doc.getElementsByTagName("vurl");
							videoPath.put(position+"",vurl.item(0).getTextContent());
							releaseMediaPlayer();
							Log.i("vurl","the vurl is "+vurl.item(0).getTextContent());
                            playVideo(STREAM_VIDEO);
						}
					}
					else {
						try {
							// Search mode: updateFileSearch starts the record parse on its own
							// thread, while the page flags are read here from the first next_rec
							// and pre_rec elements. Only the exact text "true" enables an arrow.
							if(result.contains("next_rec") && result.contains("pre_rec")){
								updateFileSearch(result);
								String nextRec=doc.getElementsByTagName("next_rec").item(0).getTextContent();
								String prevRec=doc.getElementsByTagName("pre_rec").item(0).getTextContent();
								if(nextRec.equals("true")){
									next_rec=true;
								}
								else{
									next_rec=false;
								}

								if(prevRec.equals("true")){
									prev_rec=true;
								}
								else{
									prev_rec=false;
								}
								enableDisableArrowIcons();
							}

						} catch (XmlPullParserException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

}
