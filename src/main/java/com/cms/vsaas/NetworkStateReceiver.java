/*
 * On each connectivity broadcast that reports a connection, logs off the session IDs held in
 * MainActivity.uids, last one first and one request at a time. onReceive builds a logoff GET for
 * the last ID from the stored server, customer and user settings and starts a RequestTask. Each
 * successful reply removes that ID and starts the next task by swapping the UID in the same URL. A
 * failed or empty reply stops the chain and leaves the ID in the list for the next broadcast.
 */
package com.cms.vsaas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class NetworkStateReceiver extends BroadcastReceiver {

	private Context context;
	private String MY_PREFERENCE = "myPrefs";
	private String CMS_IP_ADDRESS = "CMS_IP_ADDRESS";
	private String CMS_CUSTID = "cid";
	private String CMS_UNAME = "user";

	@Override
	public void onReceive(Context context, Intent intent) {

		this.context = context;
		// EXTRA_NO_CONNECTIVITY defaults to false when absent, so a broadcast without it counts as
		// connected.
		Boolean nConnState = intent.getBooleanExtra(
				ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
		int size = MainActivity.uids.size();
		Log.i("network", "the on receive in network state receiver is called "
				+ nConnState + " " + size);

		if (!nConnState && size > 0) {
			SharedPreferences myPrefs = context.getSharedPreferences(
					MY_PREFERENCE, Context.MODE_PRIVATE);
			// Missing preferences fall back to built-in defaults. Customer and user are
			// URL-encoded into the %s slots, while the uid is inserted as it is.
			String cust_id = myPrefs.getString(CMS_CUSTID, "admin");
			String u_name = myPrefs.getString(CMS_UNAME, "admin");
			String IPAddress = myPrefs.getString(CMS_IP_ADDRESS,
					"http://172.22.33.33");
			String uid = MainActivity.uids.get(MainActivity.uids.size() - 1);
			String url = IPAddress + "/managemind/user.cgi?ACTION=logoff"
					+ "&CUSTOMER_ID=" + "%s" + "&USER=" + "%s" + "&UID=" + uid;
			URI uri = null;
			try {
				uri = new URI(String.format(url, URLEncoder.encode(cust_id,
						"UTF8"), URLEncoder.encode(u_name, "UTF8")));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}

			// If encoding or URI parsing failed, uri stays null and no logoff is sent.
			if (uri != null) {
				new RequestTask(uid).execute(uri.toString());
			}

		}
	}

	public class RequestTask extends AsyncTaskCust<String, String, String> {

		int retryCount = 0;
		/**
		 * The URL of this request, kept as the template for the next ID's logoff.
		 */
		String retryUri;
		/**
		 * The ID this task logs off; onPostExecute removes it from the list only after a non-empty
		 * reply.
		 */
		String uuid;

		public RequestTask() {
			retryUri = "";
		}

		public RequestTask(int currentRetry) {
			retryCount = currentRetry;
		}

		public RequestTask(String uid) {
			uuid = uid;
		}

		@Override
		protected String doInBackground(String... uri) {
			String responseString = null;
			retryUri = uri[0];
			DefaultHttpClient httpclient = CustomHttpClient.httpClient;
			try {
				Log.i("host", "the value of host is " + uri[0]);
				HttpResponse response = httpclient
						.execute(new HttpGet(uri[0]));
				StatusLine statusLine = response.getStatusLine();
				Log.i("status", "the status code is "
						+ statusLine.getStatusCode());
				// Only a 200 status returns the body; any other status or any exception gives
				// null, which onPostExecute treats as a failure.
				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();
					responseString = out.toString();
				} else {
					// Closes the connection.
					response.getEntity().getContent().close();
					throw new IOException(statusLine.getReasonPhrase());
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return responseString;

		}

		@Override
		protected synchronized void onPostExecute(String result) {
			super.onPostExecute(result);
			Log.i("result",
					"the data received in network state receiver is " + result);

			// Remove the uid only after a successful logoff, then log off the next one
			if (result != null && !result.equals("")) {
				MainActivity.uids.remove(uuid);
				int size = MainActivity.uids.size();
				if (size > 0) {
					String uid = MainActivity.uids.get(MainActivity.uids
							.size() - 1);
					// Example: with uids [a, b], the first task logs off b. On success b is
					// removed and "&UID=b" becomes "&UID=a". After a succeeds the list is empty
					// and the chain stops.
					String newURI = retryUri.replace("&UID=" + uuid, "&UID=" + uid);
					new RequestTask(uid).execute(newURI);
					Log.i("success", "the logoff request is success removing uid "
							+ uuid);
				}
				Log.i("success",
						"the logoff request is success in network state receiver");
			}
		}
	}

}
