/*
 * Hosts a two-tab screen (live view first, playback second), logs a user into a server over HTTP,
 * and loads the server's country, city and location lists into static collections on
 * LiveviewActivity. Login runs from a dialog that can't be canceled. The uid in a login response
 * starts a chain of RequestTask calls: countries, then cities of the first country, then locations
 * of the first city, then displayInitialData fills the country/city bar and broadcasts to the
 * tabs. The country and city pickers reuse those cached lists and fetch only the ones still
 * missing. Session state lives in static fields and in SharedPreferences files, and onDestroy
 * sends a logoff and resets those files.
 */
package com.cms.vsaas;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MainActivity extends TabActivity {


	/**
	 * Selects which request URL getUriFromString builds. They are only compared with ==, so any
	 * distinct values work.
	 */
	final int ACTION_LOGIN = 1;
	final int ACTION_COUNTRY = 2;
	final int ACTION_CITY = 3;
	final int ACTION_AREA = 4;

	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog. They must stay distinct
	 * from each other.
	 */
	final int LOGIN_PAGE = 6;
	final int EVENTS_DIALOG = 7;
	final int COUNTRY_LIST_DIALOG = 8;
	final int CITY_LIST_DIALOG = 9;


	/**
	 * Modes for RequestTask.refresh that tell onPostExecute where a city or location list is
	 * stored and which broadcast follows. The default 0 means the chain started by login.
	 */
	final int LIVE_REFRESH = 1;
	final int PLAYBACK_REFRESH = 2;
	final int LIVE_CITYLIST = 3;
	final int PLAYBACK_CITYLIST = 4;





	/**
	 * Name of a preferences file. Building the login dialog writes "RECORDEDLIST" = "empty list"
	 * into it.
	 */
	private static String PB_CTRLS_PREF = "PB_CTRL_VBLE";

	/**
	 * MY_PREFERENCE stores the server address, customer id and user name saved by a login click.
	 * The password is never written.
	 */
	private String MY_PREFERENCE = "myPrefs"; 
	private String CMS_IP_ADDRESS = "CMS_IP_ADDRESS";
	private String CMS_CUSTID = "cid";
	private String CMS_UNAME = "user";
	private String LAYOUT_PREF = "layoutPref";		
	private String CAMERA_LIST = "cam_list";
	/**
	 * LOGIN_PREF holds LOGIN_STATUS ("LOGIN SUCCESS", "LOGIN UNSUCCESS" or null) and the
	 * "ISDIALOGSHOWN" flag. onCreate reads both to decide whether the login dialog opens.
	 */
	private String LOGIN_PREF = "loginPref";
	private String LOGIN_STATUS = "loginStatus";
	/**
	 * Set true when the login dialog is built and false once a country list arrives. onCreate
	 * overwrites it from LOGIN_PREF.
	 */
	private boolean isDialogShown = false;





	private TabHost tabHost;
	String prefStatus;
	private String IPAddress;
	/**
	 * onCreate sets this to 2 and passes it to LiveviewActivity.setLayout.
	 */
	int currLayout = 1;	//layout displayed currently
	int smlogin_index = 0;
	int trigger_login = 0;
	/**
	 * Static, so it is shared by all instances. It is reset to 0 each time a new uid is parsed.
	 */
	static int sm_loc = 0;

	private View dialogView;
	/**
	 * Session id from the login response. RequestTask parses a "uid" response only while this is
	 * null, so every login attempt nulls it first. It is static, so a second instance of this
	 * activity sees the same value.
	 */
	static String uid=null;

	/**
	 * Backs the events dialog adapter and is cleared when that dialog is canceled.
	 */
	private ArrayList<EventsListItem> eventsList = new ArrayList<EventsListItem>();
	private List<String> lists = new ArrayList<String>();
	/**
	 * Cleared on each new login and otherwise only read for its size in a log line.
	 */
	HashMap<String,List<String>> cpe_list = new HashMap<String,List<String>>();




	/**
	 * Indexes into LiveviewActivity.countryList and into the selected country's city list. They
	 * set the checked row in each picker and choose the city name a live location result is stored
	 * under.
	 */
	int selected_ctry=0;
	int selected_city=0;


	/**
	 * Lets onResume resize the tabs only on its first run after creation.
	 */
	boolean onCreate = true;
	/**
	 * Guards the login button against a second click while a request is running. It is cleared in
	 * onPostExecute, when the URL is invalid, and in doInBackground when no server address is set.
	 */
	boolean tryLogin = false;
	/**
	 * Names passed to getLocations and getCities, kept so the playback results are stored under
	 * the matching key.
	 */
	String cityName="";
	String ctryName="";
	static boolean isIPLocalAddress = true;

	/**
	 * Static and shared; onDestroy clears it.
	 */
	static HashMap<String,Cookie> cookies = new HashMap<String,Cookie>();

	private Dialog dialogg;

	/**
	 * Session ids still to be logged off. logOffCMS always uses the last entry. A successful
	 * logoff moves that id to the end of the list, and a body response of exactly "\n" removes it.
	 */
	public static List<String> uids = new ArrayList<String>();


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(Integer.MAX_VALUE);

		// close this instance when another task already hosts MainActivity
		for (ActivityManager.RunningTaskInfo singleTaskInfo : tasks) 
		{
			if (singleTaskInfo.baseActivity.getClassName().equals("com.cms.vsaas.MainActivity"))
			{
				// A running task rooted at MainActivity that holds more than one activity makes
				// this instance finish. finish only schedules the close, so the rest of onCreate
				// still runs.
				if( singleTaskInfo.numActivities > 1) 
				{
					finish();
				}
			}
		}

		// Window features must be requested before setContentView, or the platform throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.main);



		Resources res = getResources(); // Resource object to get Drawables
		tabHost = getTabHost();  // The activity TabHost
		TabHost.TabSpec spec;  // Resusable TabSpec for each tab
		Intent intent;  // Reusable Intent for each tab

		// Create an Intent to launch an Activity for the tab (to be reused)
		intent = new Intent().setClass(this, LiveviewActivity.class);

		// Initialize a TabSpec for each tab and add it to the TabHost
		spec = tabHost.newTabSpec("Liveview").setIndicator(
				res.getString(R.string.liveview),res
				.getDrawable(R.drawable.liveview_selector)).setContent(intent);
		// Tab order matters: index 0 is live view and index 1 is playback. Later code picks tab
		// widgets by these indexes and casts the current activity to LiveviewActivity.
		tabHost.addTab(spec);

		// Do the same for the other tabs

		intent = new Intent().setClass(this, PlaybackActivity.class);
		spec = tabHost
				.newTabSpec("Playback")
				.setIndicator(res.getString(R.string.playback),
						res.getDrawable(R.drawable.playback_selector))
						.setContent(intent);
		tabHost.addTab(spec);

		tabHost.setCurrentTab(0);

		tabHost.getTabWidget().getChildAt(0).setBackgroundResource(R.drawable.tab_selected);
		tabHost.getTabWidget().getChildAt(1).setBackgroundResource(R.drawable.tab_unselect);



		// The login dialog opens only when ISDIALOGSHOWN is false and the stored status is null or
		// "LOGIN UNSUCCESS". A stored "LOGIN SUCCESS" skips it. onSaveInstanceState and onDestroy
		// both reset the flag to false.
		SharedPreferences login_pref = getSharedPreferences(LOGIN_PREF, 0);
		prefStatus = login_pref.getString(LOGIN_STATUS,null);

		isDialogShown =  login_pref.getBoolean("ISDIALOGSHOWN",false);
		Log.i("destroy","on login "+isDialogShown+" "+prefStatus);
		if(!isDialogShown)
		{
			if(prefStatus==null)
			{
				uid = null;
				showDialog(LOGIN_PAGE);

			}
			else if(prefStatus.equals("LOGIN UNSUCCESS"))
			{
				uid=null;
				showDialog(LOGIN_PAGE);
			}
		}




		SharedPreferences layout_prefs = getSharedPreferences(LAYOUT_PREF, 0);



		// Tab 0 must be current here for the cast below to LiveviewActivity to hold.
		getTabHost().setCurrentTab(0);
	
		LiveviewActivity liveView=(LiveviewActivity)getCurrentActivity();
		currLayout = 2;
		liveView.setLayout(currLayout);

		getTabHost().setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {

				LinearLayout ctryCityLyt = (LinearLayout) findViewById(R.id.ctryCityLyt);
				// The country/city bar applies only to live view, so the playback tab hides it.
				// Every tab background is then reset and only the current tab gets the selected
				// drawable.
				if(tabId.contains("Playback")){
					ctryCityLyt.setVisibility(View.INVISIBLE);
				}
				else
				{
					ctryCityLyt.setVisibility(View.VISIBLE);
				}

				for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
					tabHost.getTabWidget().getChildAt(i)
					.setBackgroundResource(R.color.unselect); // unselected
				}
				tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab())
				.setBackgroundResource(R.drawable.tab_selected); // selected
			}

		});

		// The country label and the arrow image next to it both open the same country picker.
		final TextView ctryTextView = (TextView)findViewById(R.id.ctryText);
		ctryTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("click","the ctry image is clicked");
				showDialog(COUNTRY_LIST_DIALOG);


			}
		});

		ImageView ctryImage = (ImageView)findViewById(R.id.ctryImage);
		ctryImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("click","the ctry image is clicked");
				showDialog(COUNTRY_LIST_DIALOG);


			}
		});

		TextView cityTextView = (TextView)findViewById(R.id.cityText);
		cityTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(CITY_LIST_DIALOG);
				Log.i("click","the city image is clicked");
			}
		});


		final ImageView showList = (ImageView)findViewById(R.id.showList);
		final ImageView hideList = (ImageView)findViewById(R.id.hideList);
		// The show and hide buttons swap visibility with each other. Both send HIDELIST with
		// hide=1, so the extra doesn't say which button was pressed. displayInitialData and the
		// country response send hide=0 instead.
		showList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideList.setVisibility(View.VISIBLE);
				showList.setVisibility(View.GONE);
				Intent intent = new Intent();
				intent.putExtra("hide", 1);
				intent.setAction("android.intent.action.HIDELIST");
				getApplicationContext().sendBroadcast(intent);
				Log.i("click","the city image is clicked");
			}
		});

		hideList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideList.setVisibility(View.GONE);
				showList.setVisibility(View.VISIBLE);
				Intent intent = new Intent();
				intent.putExtra("hide", 1);
				intent.setAction("android.intent.action.HIDELIST");
				getApplicationContext().sendBroadcast(intent);
				Log.i("click","the city image is clicked");
			}
		});


	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Sets static flags on both tab activities so each can see that a configuration change
		// took place.
		LiveviewActivity.onConfig = true;
		PlaybackActivity.onConfig = true;
		Log.i("onconfig","on config is called in main activity");
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();

		SharedPreferences myPrefs = getSharedPreferences(MY_PREFERENCE, 0);

		Log.i("destroy","inside ondestroy"+isFinishing()+" "+IPAddress);

		// A logoff goes out only when the activity is really finishing, not when it is recreated,
		// and only with a known address and a non-null uid. An empty uid with at most one pending
		// id is skipped. IPAddress is set in this instance only by a login click or by logOffCMS.
		if(isFinishing() && IPAddress != null && uid != null && !(uid.equals("") && uids.size() <=1)){
			String cust_id = myPrefs.getString(CMS_CUSTID, "admin");   
			String u_name = myPrefs.getString(CMS_UNAME, "admin");


			// This URL contains no %s, so the String.format call below returns it unchanged. The
			// encoded customer id and user name are not inserted.
			String url =  IPAddress + "/managemind/user.cgi?ACTION=logoff" + "&UID="+uid;
			URI uri= null ;
			try {
				uri = new URI(String.format(url, URLEncoder.encode(cust_id, "UTF8"), URLEncoder.encode(u_name,"UTF8")));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			Log.i("destroy","inside onpause"+uri.toString());
			// Passing uid lets onPostExecute retry this logoff with the same id, or move that id
			// within uids.
			new MainActivity.RequestTask(uid).execute(uri.toString());



			// The static caches are emptied so the next login starts from empty lists.
			LiveviewActivity.cityLists.clear();
			LiveviewActivity.SMLists.clear();
			LiveviewActivity.countryList.clear();
			LiveviewActivity.locDetailsList.clear();

		}
		// Runs whether or not a logoff was sent. Clearing the login status and dialog flag makes
		// the next onCreate show the login dialog.
		cookies.clear();
		SharedPreferences login_prefs = getSharedPreferences(LOGIN_PREF, 0);
		SharedPreferences layout_prefs = getSharedPreferences(LAYOUT_PREF, 0);
		SharedPreferences.Editor loginprefsEditor = login_prefs.edit();
		SharedPreferences.Editor layoutprefsEditor = layout_prefs.edit(); 

		loginprefsEditor.putString(LOGIN_STATUS, null);
		loginprefsEditor.putBoolean("ISDIALOGSHOWN", false);

		layoutprefsEditor.putString(CAMERA_LIST, "");
		layoutprefsEditor.putString("10","null");
		layoutprefsEditor.putInt("11", 1);
		layoutprefsEditor.putString("CAM_NAME"," ");
		// Resets six numbered slots. For example, i=3 writes "23" = "null", "233" = 0 and
		// "CAM_NAME3" = " ".
		for(int i=0;i<6;i++)
		{
			layoutprefsEditor.putString("2"+i,"null");
			layoutprefsEditor.putInt("2"+i+i, 0);
			layoutprefsEditor.putString("CAM_NAME"+i," ");
		}
		// commit writes synchronously, so the values are stored before the activity is gone.
		loginprefsEditor.commit();
		layoutprefsEditor.commit();


	}

	/**
	 * Logs off the most recent entry in uids, so callers must ensure the list isn't empty, or
	 * get(size-1) throws. It reloads IPAddress from preferences, so later requests use the stored
	 * address. The two %s receive the URL-encoded customer id and user name; for example, "a b"
	 * becomes "a+b".
	 */
	public void logOffCMS()
	{
		SharedPreferences myPrefs = getSharedPreferences(MY_PREFERENCE, 0);
		String cust_id = myPrefs.getString(CMS_CUSTID, "admin");   
		String u_name = myPrefs.getString(CMS_UNAME, "admin");
		IPAddress = myPrefs.getString(CMS_IP_ADDRESS, "http://172.22.33.33");
		String uuid = uids.get(uids.size()-1);
		String url =  IPAddress + "/managemind/user.cgi?ACTION=logoff" + "&CUSTOMER_ID="+"%s"+"&USER="+"%s"+
				"&UID="+uuid;
		URI uri= null ;
		try {
			uri = new URI(String.format(url, URLEncoder.encode(cust_id, "UTF8"), URLEncoder.encode(u_name,"UTF8")));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

		new MainActivity.RequestTask(uuid).execute(uri.toString());

	}


	@Override
	protected void onPause() {
		super.onPause();


	}



	@Override
	protected void onResume() {
		super.onResume();

		// Runs only on the first resume. On high and extra-high density screens each tab is made
		// 35 px taller than the focus icon bitmap; a 72 px icon gives 107 px. The second tab's
		// width is then copied from the first.
		if(onCreate == true)
		{
			onCreate = false;

			int density = getResources().getDisplayMetrics().densityDpi;


			if(density == DisplayMetrics.DENSITY_HIGH || density==DisplayMetrics.DENSITY_XHIGH)
			{

				Bitmap bitmap;

				bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.liveview_focus);

				for(int tabCount = 0; tabCount<tabHost.getTabWidget().getChildCount();tabCount++)
				{
					tabHost.getTabWidget().getChildAt(tabCount).getLayoutParams().height = bitmap.getHeight() + 35;							
					Log.i("host","the host is set "+tabHost.getTabWidget().getHeight());

				}
				tabHost.getTabWidget().getChildAt(1).getLayoutParams().width = tabHost.getTabWidget().getChildAt(0).getWidth();

			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.version_menu, menu);
		return true;

	}


	/**
	 * Installs an inflater factory that catches the platform's internal icon menu item view,
	 * creates it, and posts the background change so it runs after inflation finishes. Returning
	 * null for other names leaves them to default inflation. An inflater accepts a factory only
	 * once, and a second setFactory call throws.
	 */
	protected void setMenuBackground(){

		getLayoutInflater().setFactory( new LayoutInflater.Factory() {

			@Override
			public View onCreateView(String name, Context context, AttributeSet attrs) {

				if ( name.equalsIgnoreCase( "com.android.internal.view.menu.IconMenuItemView" ) ) {
					try {
						LayoutInflater f = getLayoutInflater();
						final View view = f.createView( name, null, attrs );


						new Handler().post(new Runnable() {
							public void run () {
								view.setBackgroundResource( R.drawable.gradient_bg );         
							}
						});
						return view;
					} catch ( InflateException e ) {

					} catch ( ClassNotFoundException e ) {

					}
				}
				return null;
			}
		});              
	}




	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;

		switch (item.getItemId()) {

		// Logging out just finishes the activity. onDestroy then sees isFinishing and sends the
		// logoff request.
		case R.id.logout:
			finish();
			break;
		case R.id.version:
			Toast.makeText(getApplicationContext(), "MM CMS Cloud "+getResources().getString(R.string.buildVersion), Toast.LENGTH_LONG).show();

			break;
		default:
			retVal = super.onOptionsItemSelected(item);
			break;
		}
		return retVal;
	}



	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Writes to the LOGIN_PREF file despite the variable name. Clearing ISDIALOGSHOWN makes a
		// recreated activity decide again whether to show the login dialog.
		SharedPreferences layout_prefs = getSharedPreferences(LOGIN_PREF, 0);
		SharedPreferences.Editor layoutprefsEditor = layout_prefs.edit(); 
		layoutprefsEditor.putBoolean("ISDIALOGSHOWN", false);
		layoutprefsEditor.commit();
		Log.i("destroy","on save instance state is called "+isFinishing());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.i("destroy","on restore instance state is called");
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		// The framework calls this once per id until removeDialog runs. The pickers remove
		// themselves on dismiss, so each showDialog rebuilds them from the current lists.
		super.onCreateDialog(id);
		Dialog city_dialog = null;


		LayoutInflater inflater = getLayoutInflater();

		switch (id) {

		case EVENTS_DIALOG:

			View layout = inflater.inflate(R.layout.events_tablelayout,
					null, false);

			ListView lv = (ListView) layout.findViewById(android.R.id.list);

			EventsListAdapter eventListAdapter = new EventsListAdapter(
					this, eventsList, 0);
			lv.setAdapter(eventListAdapter);
			AlertDialog.Builder eventsDialog = new AlertDialog.Builder(this)
			.setTitle("").setMessage(R.string.events)
			.setView(layout);
			// Canceling removes the events dialog and empties its list, so the next opening builds
			// fresh from whatever is added.
			eventsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface arg0) {
					removeDialog(EVENTS_DIALOG);

					if (eventsList != null) {
						eventsList.clear();
					}

				}

			});

			city_dialog = eventsDialog.show();
			break;
		case LOGIN_PAGE:     
			isDialogShown = true;
			if(dialogg!=null)
				Log.i("destroy","the is dialog shown "+dialogg.isShowing());
			// Each time the login dialog is built, the stored recorded list is reset to "empty
			// list".
			SharedPreferences pbPrefs = getSharedPreferences(PB_CTRLS_PREF, 0);
	
			SharedPreferences.Editor pbCtrlVisible = pbPrefs.edit();
			pbCtrlVisible.putString("RECORDEDLIST", "empty list");
			pbCtrlVisible.commit();
			int density = getResources().getDisplayMetrics().densityDpi;
			// Low and medium densities get a windowed dialog with the title removed. High and
			// extra-high densities get a full-screen one.
			if(density != DisplayMetrics.DENSITY_HIGH && density != DisplayMetrics.DENSITY_XHIGH)
			{
				dialogg = new Dialog(this,android.R.style.Theme_Dialog);
				dialogg.requestWindowFeature(Window.FEATURE_NO_TITLE);

			}
			else
			{
				dialogg = new Dialog(this,android.R.style.Theme_Black_NoTitleBar_Fullscreen);					
			}

			dialogView = inflater.inflate(R.layout.cmsloginpage, null, false);

			dialogg.setContentView(dialogView);		 
			dialogg.setCancelable(false);
			new AlertDialog.Builder(this)
			.setView(dialogView)
			.setCancelable(false) ;


			SharedPreferences myPrefs = getSharedPreferences(MY_PREFERENCE,
					MODE_PRIVATE); 
			final EditText serverURLEdit = (EditText) dialogView.findViewById(R.id.cmsServerURLEdit);
			final EditText custIDEdit = (EditText) dialogView.findViewById(R.id.cmsCustomerIDEdit);
			final EditText unameEdit = (EditText) dialogView.findViewById(R.id.cmsUsrnameEdit);
			final EditText passEdit = (EditText) dialogView.findViewById(R.id.cmsPasswordEdit);
			final ProgressBar progress = (ProgressBar) dialogView.findViewById(R.id.loginLoading);
			String cmsIP = myPrefs.getString(CMS_IP_ADDRESS, "");
			String cmsCustID = myPrefs.getString(CMS_CUSTID, "");
			String cmsUName = myPrefs.getString(CMS_UNAME, "");

			// Fields fill in cascade: the customer id only when an address is stored, and the user
			// name only when both are stored. Focus then moves to the password.
			if(!cmsIP.equals("")){
				serverURLEdit.setText(cmsIP);

				if(!cmsCustID.equals("")){
					custIDEdit.setText(cmsCustID);

					if(!cmsUName.equals("")){
						unameEdit.setText(cmsUName);
						passEdit.requestFocus();
					}

				}

			}

			Button loginBtn = (Button) dialogView.findViewById(R.id.loginBtn);

			loginBtn.setOnClickListener( new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {



					Log.i("login","the value of tryLogin is "+tryLogin);

					if(tryLogin == false){
						tryLogin = true;
						SharedPreferences myPrefs = getSharedPreferences(MY_PREFERENCE,			
								MODE_PRIVATE);

						SharedPreferences.Editor prefsEditor = myPrefs.edit();
						Editable ipAddress = serverURLEdit.getText(); 	


						// getUriFromString builds the login URL from this field rather than from
						// preferences, so the assignment must come before that call.
						IPAddress = ipAddress.toString();	
						Editable custID = custIDEdit.getText();		   
						Editable uname = unameEdit.getText();
						Editable pass = passEdit.getText();
						URI uri =  getUriFromString(ACTION_LOGIN,custID.toString(),uname.toString(),pass.toString());
						Log.i("url","the server value is "+IPAddress);
						// Only a valid URL saves the three fields, shows the spinner and sends the
						// request. uid is nulled first so the reply's uid branch runs.
						if(uri != null && URLUtil.isValidUrl(uri.toString()))
						{

							prefsEditor.putString(CMS_IP_ADDRESS, IPAddress);
							prefsEditor.putString(CMS_CUSTID, custID.toString());
							prefsEditor.putString(CMS_UNAME,uname.toString());
							prefsEditor.commit();
							progress.setVisibility(View.VISIBLE);
							uid = null;
							new RequestTask().execute(uri.toString());	




						}
						else
						{
							tryLogin = false;
							Toast.makeText(getApplicationContext(), getResources().getString(R.string.validURL), Toast.LENGTH_LONG).show();

						}
						// The connectivity check runs after the request has started and only shows
						// a warning.
						ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo ni = cm.getActiveNetworkInfo();
						if(ni == null || !ni.isConnected())
						{
							Toast.makeText(getApplicationContext(), getResources().getString(R.string.checkConnectivity), Toast.LENGTH_LONG).show();
						}

					}



				}
			});

			// Any pending session ids are logged off before a new login.
			if(uids.size()>0)
				logOffCMS();
			city_dialog = dialogg;
			dialogg.setOnKeyListener(new DialogInterface.OnKeyListener(){
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {

					Log.i("key","on alert dialog key is pressed");
					boolean retval = false;
					// The dialog can't be canceled, so Back closes the whole activity instead.
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						finish();
						retval = true;

					}
					return retval;
				}
			});
			break;
		case COUNTRY_LIST_DIALOG:

			AlertDialog.Builder ctry_Dialog = new AlertDialog.Builder(this);

			ctry_Dialog.setTitle("Countries");
			ctry_Dialog.setIcon(R.drawable.arrow_right);

			final List<String> list = LiveviewActivity.countryList;

			// Items come from LiveviewActivity.countryList, with the previous choice checked.
			ctry_Dialog.setSingleChoiceItems(list.toArray(new CharSequence[list.size()]),selected_ctry,

					new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog,

						int which) {
					// If the chosen country's cities are cached, the city picker opens at once.
					// Otherwise they are fetched in LIVE_CITYLIST mode, and that response opens
					// the picker.
					selected_ctry = which;
					removeDialog(COUNTRY_LIST_DIALOG);

					TextView ctryText = (TextView) findViewById(R.id.ctryText);

					ctryText.setText(list.get(which));
					TextView cityText = (TextView) findViewById(R.id.cityText);
					cityText.setVisibility(View.VISIBLE);
					cityText.setText("Cities");

					List<String> ctyList = LiveviewActivity.cityLists.get(list
							.get(which));

					if(ctyList ==null)
					{
						String CtryID = LiveviewActivity.countryIDs
								.get(list.get(which));
						// For ACTION_CITY, arg1 is the uid and arg2 is the country id.
						URI uri =  getUriFromString(ACTION_CITY,uid,CtryID,null);

						new RequestTask(LIVE_CITYLIST).execute(uri.toString());
						LiveviewActivity liveView=(LiveviewActivity)getCurrentActivity();
						liveView.setProgressBarVisibile(true);

					}
					else
					{
						showDialog(CITY_LIST_DIALOG);

					}



				}

			});

			city_dialog = ctry_Dialog.create();
			city_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface arg0) {

					removeDialog(COUNTRY_LIST_DIALOG);



				}
			});

			break;


		case CITY_LIST_DIALOG:

			AlertDialog.Builder city_Dialog = new AlertDialog.Builder(this);

			city_Dialog.setTitle("Cities");
			city_Dialog.setIcon(R.drawable.arrow_right);

			String ctry = LiveviewActivity.countryList.get(selected_ctry);
			// If the selected country has no cached list, the builder gets no items and the dialog
			// has nothing to choose.
			final List<String> ctyList = LiveviewActivity.cityLists.get(ctry);

			if (ctyList != null) {
				city_Dialog.setSingleChoiceItems(ctyList
						.toArray(new CharSequence[ctyList.size()]), selected_city,

						new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog,
							int which) {

						RelativeLayout hideShow = (RelativeLayout) findViewById(R.id.hideShow);


						hideShow.setVisibility(View.VISIBLE);
						selected_city = which;
						removeDialog(CITY_LIST_DIALOG);

						ImageView showList = (ImageView)findViewById(R.id.showList);
						ImageView hideList = (ImageView)findViewById(R.id.hideList);
						showList.setVisibility(View.GONE);
						hideList.setVisibility(View.VISIBLE);
						TextView cityText = (TextView) findViewById(R.id.cityText);


						cityText.setText(ctyList.get(which));

						// Cached locations for the city are broadcast straight away. Otherwise
						// they are fetched in LIVE_REFRESH mode, and that response sends the same
						// broadcast.
						if(LiveviewActivity.SMLists.get(cityText.getText().toString())!=null)
						{
							Intent intent = new Intent();
							intent.putExtra("city", which);
							intent.putExtra("cityname", ctyList.get(selected_city));
							intent.setAction("android.intent.action.ONCOUNTRYCITYLIST_CHANGED");
							getApplicationContext().sendBroadcast(intent);
						}
						else
						{
							String cityID = LiveviewActivity.cityIDs.get(cityText.getText().toString());

							String ctry = LiveviewActivity.countryList.get(selected_ctry);
							String CtryID = LiveviewActivity.countryIDs.get(ctry);						
							URI uri =  getUriFromString(ACTION_AREA,uid,CtryID,cityID);

							LiveviewActivity liveView=(LiveviewActivity)getCurrentActivity();
							liveView.setProgressBarVisibile(true);
							new RequestTask(LIVE_REFRESH).execute(uri.toString());

						}
					}

				});
			}

			city_dialog = city_Dialog.create();
			city_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface arg0) {
					removeDialog(CITY_LIST_DIALOG);							


				}
			});

			break;

		}

		return city_dialog;
	}

	/**
	 * Keeps cityName so the PLAYBACK_REFRESH result is stored under the playback tab's city, not
	 * the live selection.
	 */
	public void getLocations(String ctryID,String cityID,String cityName)
	{
		URI uri =  getUriFromString(ACTION_AREA,uid,ctryID,cityID);
		this.cityName = cityName;
		new RequestTask(PLAYBACK_REFRESH).execute(uri.toString());
	}
	/**
	 * Keeps ctryName so the PLAYBACK_CITYLIST result is stored under that country.
	 */
	public void getCities(String ctryID,String ctryName)
	{
		this.ctryName = ctryName;
		URI uri =  getUriFromString(ACTION_CITY,uid,ctryID,null);
		new RequestTask(PLAYBACK_CITYLIST).execute(uri.toString());

	}



	public void saveIpAddress(String ipAddress) {
		SharedPreferences myPrefs = getSharedPreferences(MY_PREFERENCE,
				MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = myPrefs.edit();
		prefsEditor.putString(CMS_IP_ADDRESS, ipAddress);
		prefsEditor.commit();
	}

	/**
	 * Returns "" when no address has been stored.
	 */
	public String getSavedIPAddress() {
		String ipAddress = "";

		SharedPreferences myPrefs = getSharedPreferences(MY_PREFERENCE,
				MODE_PRIVATE);
		ipAddress = myPrefs.getString(CMS_IP_ADDRESS, "");

		return ipAddress;
	}




	/**
	 * Wraps the current default handler with one that finishes this activity before passing the
	 * error on. Each call adds another wrapper around whatever is installed. It then selects the
	 * first country and its first city and broadcasts both changes. The first country's city list
	 * must be cached and non-empty, or get(0) fails.
	 */
	public void displayInitialData()
	{
		final Thread.UncaughtExceptionHandler platformHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
		{
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				Log.i("exception","the uncaught exception is called "+ex.getMessage());
				ex.printStackTrace();
				finish();
				// the platform's handler ends the process, as a thread that died can't go on
				if (platformHandler != null)
					platformHandler.uncaughtException(thread, ex);


			}



		});
		List<String> list = LiveviewActivity.countryList;

		selected_ctry=0;

		TextView ctryText = (TextView) findViewById(R.id.ctryText);

		ctryText.setText(list.get(0));
		TextView cityText = (TextView) findViewById(R.id.cityText);
		cityText.setVisibility(View.VISIBLE);
		cityText.setText("Cities");

		String ctry = LiveviewActivity.countryList.get(selected_ctry);
		final List<String> ctyList = LiveviewActivity.cityLists.get(ctry);

		{
			RelativeLayout hideShow = (RelativeLayout) findViewById(R.id.hideShow);


			hideShow.setVisibility(View.VISIBLE);
			selected_city = 0;
			removeDialog(CITY_LIST_DIALOG);

			ImageView showList = (ImageView)findViewById(R.id.showList);
			ImageView hideList = (ImageView)findViewById(R.id.hideList);
			showList.setVisibility(View.GONE);
			hideList.setVisibility(View.VISIBLE);



			cityText.setText(ctyList.get(0));

			Intent intent = new Intent();
			intent.putExtra("city", 0);
			intent.putExtra("cityname", ctyList.get(selected_city));
			intent.setAction("android.intent.action.ONCOUNTRYCITYLIST_CHANGED");
			getApplicationContext().sendBroadcast(intent);


		}
		Intent intent = new Intent();
		intent.putExtra("hide", 0);
		intent.setAction("android.intent.action.HIDELIST");
		getApplicationContext().sendBroadcast(intent);

	}
	/**
	 * Builds one of four request URLs. Login uses the IPAddress field; the others use the stored
	 * address. For example, ACTION_AREA with arg1 "u1", arg2 "5", arg3 "7" gives
	 * ".../dss_control.cgi?ACTION=list&TYPE=camlocation&CNRY_ID=5&CITY_ID=7&UID=u1". Each argument
	 * used must be non-null, since URLEncoder.encode throws on null. A syntax error leaves the
	 * result null.
	 */
	private URI getUriFromString(int action,String arg1,String arg2,String arg3){

		URI uri = null;
		SharedPreferences myPrefs = getSharedPreferences(MY_PREFERENCE, 0);
		String ipAddress = myPrefs.getString(CMS_IP_ADDRESS, "http://172.22.22.33"); 

		if((action == ACTION_LOGIN) ){	//login request
			String requestURL = IPAddress+"/managemind/user.cgi?ACTION=loginm2"+"&CUSTOMER_ID="+"%s"+"&"+"USER="+"%s"+"&"+
					"PASS="+"%s";   


			try {
				uri = new URI(String.format(requestURL, URLEncoder.encode(arg1, "UTF8"), URLEncoder.encode(arg2,"UTF8"),URLEncoder.encode(arg3,"UTF8")));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}

		}
		else if(action == ACTION_COUNTRY)
		{
			String requestURL = ipAddress+"/managemind/dss_control.cgi?"+"ACTION=list"+"&TYPE=camcountry"+"&UID="+"%s";
			try {
				uri = new URI(String.format(requestURL, URLEncoder.encode(arg1, "UTF8")));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}					

		}
		else if(action == ACTION_CITY)
		{	
			String requestURL = ipAddress+"/managemind/dss_control.cgi?"+"ACTION=list"+"&TYPE=camcity"+
					"&CNRY_ID="+"%s"+"&UID="+"%s";
			try {
				uri = new URI(String.format(requestURL, URLEncoder.encode(arg2, "UTF8"),URLEncoder.encode(arg1, "UTF8")));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}		

		}
		else if(action == ACTION_AREA)
		{
			String requestURL = ipAddress+"/managemind/dss_control.cgi?"+"ACTION=list"+
					"&TYPE=camlocation"+"&CNRY_ID="+"%s"+"&CITY_ID="+"%s"+"&UID="+"%s";
			try {
				uri = new URI(String.format(requestURL,URLEncoder.encode(arg2, "UTF8"),URLEncoder.encode(arg3,"UTF8"),URLEncoder.encode(arg1, "UTF8")));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}

		}
		return uri;
	}
	/**
	 * One request class serves login, list loading and logoff. refresh picks the result handling,
	 * and uuid with retryCount drive logoff retries.
	 */
	public class RequestTask extends AsyncTaskCust<String, String, String>{

		String retryUri;
		String uuid;


		public RequestTask() {
			retryUri = "";
		}

		int retryCount = 0;
		int refresh = 0;
		public RequestTask(int refresh) {
			this.refresh = refresh;
		}

		public RequestTask(int retryCount,String uid) {
			this.retryCount = retryCount;
			this.uuid = uid;
		}

		public RequestTask(String uid) {
			this.uuid = uid;
		}

		@Override	
		protected String doInBackground(String... uri) {

			String responseString = null;
			// Kept so onPostExecute can tell a logoff from a country request and can resend the
			// same URL.
			retryUri = uri[0];
			// With no usable address, nothing is sent and "" is returned, which onPostExecute
			// treats as nothing to parse.
			if(IPAddress != null && !IPAddress.equals("") && !IPAddress.trim().equals("")){


				// All requests share one client instance from CustomHttpClient.
				DefaultHttpClient httpclient = CustomHttpClient.httpClient;




				try {
					// the query part may carry the password, so only the address is logged
					Log.i("host", "the value of host is "+uri[0].split("\\?")[0]);
					HttpResponse response = httpclient.execute(new HttpGet(uri[0]));
					StatusLine statusLine = response.getStatusLine();
					Log.i("status","the status code is "+statusLine.getStatusCode());
					// Only status 200 yields a body. Any other status closes the content and
					// throws, so the result stays null.
					if(statusLine.getStatusCode() == HttpStatus.SC_OK){
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						response.getEntity().writeTo(out);
						out.close();
						responseString = out.toString();
					} else{
						//Closes the connection.
						response.getEntity().getContent().close();
						throw new IOException(statusLine.getReasonPhrase());
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					// Only failed logoff requests count toward the retry limit.
					if(uri[0].contains("logoff"))
					{
						retryCount++;
					}

				} catch (Exception e){
					e.printStackTrace();
				}
			}
			else {
				ProgressBar progress = (ProgressBar) dialogView.findViewById(R.id.loginLoading);		
				progress.setVisibility(View.INVISIBLE);
				tryLogin = false;
				responseString = ""; 
			}
			return responseString;
		}

		@Override
		protected synchronized void onPostExecute(String result) {
			super.onPostExecute(result);
			tryLogin = false;
			Log.i("result","the result received is "+result);

			ProgressBar progress = (ProgressBar) dialogView.findViewById(R.id.loginLoading);
			progress.setVisibility(View.INVISIBLE);


			// While finishing, a failed logoff is resent with the same id and count. Starting at
			// 0, the count reaches 1 and then 2, each time sending again, and stops at 3, so there
			// are three attempts in all. On success the id moves to the end of uids.
			if(isFinishing())
			{
				if(retryUri.contains("logoff"))
				{
					SharedPreferences myPrefs = getSharedPreferences(MY_PREFERENCE, 0);
					SharedPreferences.Editor prefsEditor = myPrefs.edit();
					if(result == null)
					{
						Log.i("logout","logout is not successful");
						if(retryCount <= 2)
							new RequestTask(retryCount,uuid).execute(retryUri);
					}
					else{
						uids.remove(uuid);
						uids.add(uuid);
						Log.i("logout","logout is successful");
					}



					prefsEditor.commit();

				}


			}
			SharedPreferences myPrefs = getSharedPreferences(LOGIN_PREF, 0);
			SharedPreferences.Editor prefsEditor = myPrefs.edit();


			// The response type is chosen by plain substring tests on the whole text, checked in
			// the order uid, country, city, location, code, setting, body. A reply containing
			// several of these words goes to the first one that matches.
			if(result != null && !result.equals(""))
			{
				InputStream is = new ByteArrayInputStream(result.getBytes());

				DocumentBuilderFactory factory = null;
				DocumentBuilder builder = null;
				Document doc = null;
				try {
					factory = DocumentBuilderFactory.newInstance();
					builder = factory.newDocumentBuilder();
					// Any parse failure leaves doc null, and the response is then ignored.
					doc = builder.parse(is);
				} catch (SAXException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				}			


				if(doc != null)
				{



					try
					{


						doc.getDocumentElement().normalize();					
						// Only while no session exists: clears the caches, stores the uid, marks
						// the login successful, and requests countries in the default mode.
						if(result.contains("uid") && uid==null)
						{


							NodeList nodeLstUid = doc.getElementsByTagName("uid");
							sm_loc = 0;
							LiveviewActivity.cityLists.clear();
							LiveviewActivity.SMLists.clear();
							LiveviewActivity.countryList.clear();
							LiveviewActivity.locDetailsList.clear();
							cpe_list.clear();
							uid = nodeLstUid.item(0).getTextContent();
							Log.i("login","the uid value is"+uid);





							prefsEditor.putString(LOGIN_STATUS, "LOGIN SUCCESS");
							prefsEditor.commit();		

							URI uri =  getUriFromString(ACTION_COUNTRY,uid,null,null); 

							new RequestTask().execute(uri.toString());


							Log.i("login", "the size of cpe_list is "+cpe_list.size());

						}
						else if(result.contains("country"))
						{
							// countryIDs maps name to id and countryList keeps server order. A
							// repeated name overwrites its id but is listed twice. The login
							// dialog closes, the bar is shown with hide=0, and cities of the first
							// country are requested.
							NodeList nodeLstCtry = doc.getElementsByTagName("country");
							LiveviewActivity.countryList.clear();

							String firstCtryID = "";

							for (int i = 0; i < nodeLstCtry.getLength(); i++) {
								Node eleNode = nodeLstCtry.item(i);
								Element fstElement = (Element) eleNode;
								NodeList ctryID = fstElement.getElementsByTagName("id");
								NodeList ctryName = fstElement.getElementsByTagName("name");

								String ID = ctryID.item(0).getFirstChild().getNodeValue().trim();
								String country = ctryName.item(0).getFirstChild().getNodeValue().trim();
								LiveviewActivity.countryIDs.put(country,ID);
								LiveviewActivity.countryList.add(country);

								if(i==0)
									firstCtryID = ID;
							}
							isDialogShown = false;
							removeDialog(LOGIN_PAGE);
							Intent intent = new Intent();
							intent.putExtra("hide", 0);
							intent.putExtra("first", true);
							intent.setAction("android.intent.action.HIDELIST");
							getApplicationContext().sendBroadcast(intent);

							URI uri =  getUriFromString(ACTION_CITY,uid,firstCtryID,null);


							new RequestTask().execute(uri.toString());

						}


						else if(result.contains("city"))
						{
							NodeList nodeLstCity = doc.getElementsByTagName("city");

							String firstCityID = "";
							List<String> cityList = new ArrayList<String>();

							for (int i = 0; i < nodeLstCity.getLength(); i++) {
								Node eleNode = nodeLstCity.item(i);
								Element fstElement = (Element) eleNode;
								NodeList cityID = fstElement.getElementsByTagName("id");
								NodeList cityName = fstElement.getElementsByTagName("name");

								String ID = cityID.item(0).getFirstChild().getNodeValue().trim();

								String city = cityName.item(0).getFirstChild().getNodeValue().trim();
								LiveviewActivity.cityIDs.put(city,ID);
								cityList.add(city);

								if (i == 0)
									firstCityID = ID;
							}
							// Live and default modes store the list under the selected country,
							// and playback mode under ctryName. The default mode then goes on to
							// request locations for the first city.
							String ctry = LiveviewActivity.countryList.get(selected_ctry);
							if(refresh == LIVE_CITYLIST)
							{
								LiveviewActivity.cityLists.put(ctry,cityList);
								showDialog(CITY_LIST_DIALOG);

							}
							else if(refresh == PLAYBACK_CITYLIST)
							{
								LiveviewActivity.cityLists.put(ctryName,cityList);
								Intent intent = new Intent();
								intent.putExtra("city", true);
								intent.setAction("android.intent.action.ONCOUNTRYCITYMODIFY_CHANGED");
								getApplicationContext().sendBroadcast(intent);
							}
							else
							{
								LiveviewActivity.cityLists.put(ctry,cityList);
								String firstCtryID = LiveviewActivity.countryIDs.get(ctry);
								URI uri =  getUriFromString(ACTION_AREA,uid,firstCtryID,firstCityID);


								new RequestTask().execute(uri.toString());
							}


						}
						else if(result.contains("location"))
						{

							NodeList locs = doc.getElementsByTagName("location");		
							List<String> SMLists = new ArrayList<String>();
							List<EventsListItem> eventsList = new ArrayList<EventsListItem>();

							for (int i = 0; i < locs.getLength(); i++) {
								Node eleNode = locs.item(i);
								Element fstElement = (Element) eleNode;
								String locID = fstElement.getElementsByTagName("id").item(0)
										.getTextContent();
								String locName = fstElement.getElementsByTagName("name")
										.item(0).getTextContent();
								NodeList cameras = fstElement
										.getElementsByTagName("camera");


								// Each camera's details are stored in LiveviewActivity.map under
								// the location name plus the camera index. A location "Lobby" with
								// two cameras gives "Lobby0" and "Lobby1". Details are in the
								// order id, name, status, type, url, info.
								List<String> cameraList = new ArrayList<String>();
								for (int j = 0; j < cameras.getLength(); j++) {
									Node camEleNode = cameras.item(j);
									Element camElement = (Element) camEleNode;

									List<String> camDetails = new ArrayList<String>();
									String camID = camElement.getElementsByTagName("id")
											.item(0).getTextContent();
									String camName = camElement
											.getElementsByTagName("name").item(0)
											.getTextContent();
									String camType = camElement
											.getElementsByTagName("type").item(0)
											.getTextContent();
									String camURL = camElement
											.getElementsByTagName("rurl").item(0)
											.getTextContent();

									String camStatus = camElement
											.getElementsByTagName("status").item(0)
											.getTextContent();
									String camInfo = camElement
											.getElementsByTagName("caminfo").item(0)
											.getTextContent();
									
									cameraList.add(camName);								

									camDetails.add(camID);
									camDetails.add(camName);
									camDetails.add(camStatus);
									camDetails.add(camType);
									camDetails.add(camURL);
									camDetails.add(camInfo);


									LiveviewActivity.map.put(locName+j,camDetails);

									Log.i("camera", "the camera info is "+camID
											+" "+camName+" "+camType+" "+
											camURL+" "+camInfo+" "+camStatus+
											" "+locID+" "+locName);								

								}

								LiveviewActivity.cameraLists.put(locName,
										cameraList);


								SMLists.add(locName);

							}

							String ctry = LiveviewActivity.countryList.get(selected_ctry);
							List<String> ctyList = LiveviewActivity.cityLists.get(ctry);

							// Live mode stores locations under the selected city and broadcasts
							// that city. Playback mode stores them under cityName. The default
							// mode stores them under the first city and finishes the login chain
							// with displayInitialData.
							if(refresh == LIVE_REFRESH)
							{
								String cityName = ctyList.get(selected_city);
								LiveviewActivity.SMLists.put(cityName, SMLists);
								Intent intent = new Intent();
								intent.putExtra("city", selected_city);
								intent.putExtra("cityname", cityName);
								intent.setAction("android.intent.action.ONCOUNTRYCITYLIST_CHANGED");
								getApplicationContext().sendBroadcast(intent);
							}
							else if(refresh == PLAYBACK_REFRESH)
							{
								LiveviewActivity.SMLists.put(cityName, SMLists);
								Intent intent = new Intent();
								intent.putExtra("city", false);
								intent.setAction("android.intent.action.ONCOUNTRYCITYMODIFY_CHANGED");
								getApplicationContext().sendBroadcast(intent);
							}
							else
							{
								String cityName = ctyList.get(0);
								LiveviewActivity.SMLists.put(cityName, SMLists);
								

								displayInitialData();
							}

						}
						else if(result.contains("code"))
						{

							String code = "",error = null;				

							NodeList nodeLstCode = doc.getElementsByTagName("code");
							Node eleNode = nodeLstCode.item(0);


							Element fstElement = (Element) eleNode;	        		  
							code = fstElement.getTextContent();

							// Known server codes become toast messages, and unknown codes are only
							// logged. The maximum-connections code also sends a log-off broadcast.
							if(code.equals("10008"))
								error = "Password mismatch";
							else if(code.equals("10009"))
								error = "Password blank";							
							else if(code.equals("10013"))
							{
								error = "No Licenses to run this application";

							}
							else if(code.equals("10006"))
								error = "User is unknown";
							else if(code.equals("20027")){
								error = "Max Connections reached for Mobile devices. Cannot Login";
								Intent intent = new Intent();
								intent.setAction("android.pelvetro.cms.LOG_OFF");
								getApplicationContext().sendBroadcast(intent);
							}
							else if(code.equals("20001"))
								error = "Customer Id is invalid or Unknown";
							else if(code.equals("20021"))
								error = "Customer is an inactive Customer. You cannot login";
							else if(code.equals("20026"))
								error = "Customer is an Service Provider or Developer Customer. Cannot Login";
							else if(code.equals("10010"))
								error = "Name is blank or invalid";



							if(error != null){
								Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
							}



							Log.i("result", "the code value is "+code);	        		
						}
						else if(result.contains("setting"))
						{
							// settings responses need no handling here
						}
						else if(result.contains("body"))
						{
							NodeList nodeLst = doc.getElementsByTagName("body");
							Node eleNode = nodeLst.item(0);

							Element fstElement = (Element) eleNode;	        		
							String success = fstElement.getTextContent();
							
							
							// A body reply to a country request means the account has no cameras.
							// The uid moves into uids and is logged off at once.
							if(retryUri.contains("camcountry"))
							{
								uids.add(uid);
								uid=null;						
									
								Toast.makeText(getApplicationContext(), "No Cameras Attached", Toast.LENGTH_LONG).show();
								logOffCMS();
							}
							// A body of exactly "\n" counts as a completed logoff and drops that
							// id from uids.
							if(success.equals("\n"))
							{
								uids.remove(uuid);
								Log.i("success", "removing the uid "+uuid);
							}
							else
							{
								Log.i("success", "in the else part of success");
							}

						}
						else
						{
							// Any other reply marks the login unsuccessful, so the next onCreate
							// shows the login dialog again.
							prefsEditor.putString(LOGIN_STATUS, "LOGIN UNSUCCESS");
							prefsEditor.commit();

						}
					}
					catch (Exception e)
					{

					}
				}



			}
		}
	}	


	/**
	 * Sends one GET through the shared client and discards the body; the result is always null.
	 */
	public class ClientAliveTask extends AsyncTaskCust<String, String, String>{
		@Override	
		protected String doInBackground(String... uri) {

			DefaultHttpClient httpclient = CustomHttpClient.httpClient;


			try {
				Log.i("host", "the value of host is "+uri[0]);
				HttpResponse response = httpclient.execute(new HttpGet(uri[0]));
				StatusLine statusLine = response.getStatusLine();
				Log.i("status","the status code is "+statusLine.getStatusCode());
				if(statusLine.getStatusCode() == HttpStatus.SC_OK){
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();
				} else{
					//Closes the connection.
					response.getEntity().getContent().close();
					throw new IOException(statusLine.getReasonPhrase());
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();

			} catch (Exception e){
				e.printStackTrace();
			}


			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}

	}
	/**
	 * Only logs each network change it receives.
	 */
	class NetworkStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("network","the networ state is changed");   
		}
	}
}
