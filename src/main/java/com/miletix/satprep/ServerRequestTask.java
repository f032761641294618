/*
 * Runs one HTTP request to the server on a background thread and hands the outcome back on the UI
 * thread. A caller, either directly or through the retained ServerRequestFragment, calls
 * executeRequest, which wraps its arguments in a ServerRequestInfo and starts the task on the
 * shared thread pool. doInBackground builds a GET, PATCH or POST and attaches a JSON or multipart
 * body. It then writes a result code, and for a success the parsed JSON reply, into that same
 * ServerRequestInfo. onPostExecute passes the object, with the caller's untouched callback values,
 * to the listener given at construction.
 */
package com.miletix.satprep;

import android.app.Activity;
import android.app.Fragment;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simple async task class for sending requests to the server API. An instance is configured to run a single
 * request to the server; you must invoke executeRequest() to begin the request.
 * 
 * When the server responds, the results are sent to a listener provided during construction.
 * 
 */
public class ServerRequestTask extends AsyncTask<ServerRequestTask.ServerRequestInfo, ServerRequestTask.ServerRequestInfo, ServerRequestTask.ServerRequestInfo> {
	
	/**
	 * Method selectors read by doInBackground; any value other than GET or PATCH is sent as a
	 * POST.
	 */
	public static final int METHOD_GET = 0;
	public static final int METHOD_POST = 1;
	public static final int METHOD_PATCH = 2;
	
	/**
	 * Result codes stored in ServerRequestInfo.responseCode: SUCCESS for a 2xx reply whose body
	 * parses as a JSON object, UNAUTHORIZED for 401 or 403, TIMEOUT for connect or socket
	 * timeouts, NETWORK_FAILURE for other I/O errors, and ERROR for anything else, including other
	 * statuses and a body that cannot be encoded.
	 */
	public static final int RESPONSE_ERROR = 0;
	public static final int RESPONSE_TIMEOUT = 1;
	public static final int RESPONSE_NETWORK_FAILURE = 2;
	public static final int RESPONSE_UNAUTHORIZED = 3;
	public static final int RESPONSE_SUCCESS = 4;
	
	
	/** The listener who is notified when a response to a given server request is received. */
	private final ServerRequestListener listener;
	
	/**
	 * Carries one request's inputs into the background thread and its result back out; the final
	 * fields are set once, while responseCode and responseData are filled in by doInBackground
	 * before onPostExecute reads them.
	 */
	public static class ServerRequestInfo {
		final int method;
		final String url;
		final List<NameValuePair> params;
		final JSONObject body;
		final MultipartEntity entity;
		/**
		 * Values passed through unchanged so the listener can tell which call a response belongs
		 * to.
		 */
		private final Object[] callbackParams;
		
		int responseCode;
		JSONObject responseData;
		
		public ServerRequestInfo(int method, String url, List<NameValuePair> params, JSONObject body, MultipartEntity entity, Object... callbackParams) {
			this.method = method;
			this.url = url;
			this.params = params;
			this.body = body;
			this.entity = entity;
			this.callbackParams = callbackParams;
		}

		public int getResponseCode() {
			return responseCode;
		}

		public JSONObject getResponseData() {
			return responseData;
		}

		public Object[] getCallbackParams() {
			return callbackParams;
		}
		
	}
	
	/**
	 * setRetainInstance keeps this fragment alive across configuration changes, and it takes its
	 * listener from whichever activity it is attached to; that activity must implement
	 * ServerRequestListener or the cast in onAttach throws ClassCastException.
	 */
	public static class ServerRequestFragment extends Fragment {
		
		private ServerRequestTask.ServerRequestListener listener;
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setRetainInstance(true);
		}
		
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			listener = (ServerRequestTask.ServerRequestListener)activity;
		}
		
		@Override
		public void onDetach() {
			super.onDetach();
			// Requests started while no activity is attached capture a null listener, so their
			// results are dropped.
			listener = null;
		}
		
		/**
		 * The listener is read once here, so a later attach or detach does not change where an
		 * already started task reports.
		 */
		public ServerRequestTask executeRequest(int method, String url, List<NameValuePair> params, JSONObject body, MultipartEntity entity, Object... callbackParams) {
			return new ServerRequestTask(listener).executeRequest(method, url, params, body, entity, callbackParams);
		}
	}
	
	/** A listener that will be notified when a server request returns. */
	public interface ServerRequestListener {
		public void onServerResponse(ServerRequestInfo requestInfo);
	}
	
	/**
	 * Creates an async task to execute a single server request.
	 * 
	 * @param listener Listener who should be notified with a server response is received.
	 */
	public ServerRequestTask(ServerRequestListener listener) {
		this.listener = listener;
	}
	
	/**
	 * An AsyncTask runs only once, so each instance takes one call; THREAD_POOL_EXECUTOR lets
	 * several requests run in parallel instead of one after another. Returns this same task.
	 */
	public ServerRequestTask executeRequest(int method, String url, List<NameValuePair> params, JSONObject body, MultipartEntity entity, Object... callbackParams) {
		ServerRequestInfo requestInfo = new ServerRequestInfo(method, url, params, body, entity, callbackParams);
		return (ServerRequestTask)executeOnExecutor(THREAD_POOL_EXECUTOR, requestInfo);
	}

	@Override
	protected ServerRequestInfo doInBackground(ServerRequestInfo... requestInfos) {
		// Only the first ServerRequestInfo is used; with none, null is returned and handed to the
		// listener.
		ServerRequestInfo requestInfo = requestInfos.length > 0 ? requestInfos[0] : null;
		
		if (requestInfo != null) {
			AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Android");
			// Only the connect timeout is set, to 30 seconds; no read timeout is set here.
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 30000);
			
			String requestUrl = requestInfo.url;
			// Parameters go onto the query string for every method, e.g. pairs a=1 and b=2 turn
			// url into url?a=1&b=2.
			if (requestInfo.params != null && requestInfo.params.size() > 0) {
				String paramStr = URLEncodedUtils.format(requestInfo.params, "utf-8");
				requestUrl += "?" + paramStr;
			}
			
			HttpRequestBase httpRequest;
			
			if (requestInfo.method == METHOD_GET) {
				httpRequest = new HttpGet(requestUrl);
				
				Log.d("ServerRequestTask", "Initialize server " +
						"GET: " + requestUrl);
			}
			else if (requestInfo.method == METHOD_PATCH) {
				httpRequest = new HttpPatch(requestUrl);
				
				Log.d("ServerRequestTask", "Initialize server " +
						"PATCH: " + requestUrl);
			}
			else {
				httpRequest = new HttpPost(requestUrl);
				
				Log.d("ServerRequestTask", "Initialize server " +
						"POST: " + requestUrl);
			}
			
			// The JSON body is sent as UTF-8 text with a JSON content type; the cast requires the
			// method to be POST or PATCH.
			if (requestInfo.body != null) {
				try {
					((HttpEntityEnclosingRequestBase)httpRequest).setEntity(new StringEntity(requestInfo.body.toString(), "utf-8"));
					httpRequest.addHeader("content-type", "application/json");
				} catch (UnsupportedCharsetException e) {
					Log.e("ServerRequestTask", "Error setting entity data: " + e.getMessage());
					requestInfo.responseCode = RESPONSE_ERROR;
					return requestInfo;
				}
			}
			
			// A multipart entity set here replaces any JSON entity set just above.
			if (requestInfo.entity != null) {
				((HttpEntityEnclosingRequestBase)httpRequest).setEntity(requestInfo.entity);
			}
			
			try {
				HttpResponse response = httpClient.execute(httpRequest);
				
				int responseCode = response.getStatusLine().getStatusCode();
				// A 2xx status counts as success only if the body parses; a missing or non-object
				// body makes the JSONObject constructor throw, and the request ends as
				// RESPONSE_ERROR.
				if (responseCode >= 200 && responseCode < 300) {
					String body = "";
	    			HttpEntity entity = response.getEntity();
	    			if (entity != null) {
	    				body = EntityUtils.toString(entity);
	    				Log.d("ServerRequestTask", "Server " +
    							"response received");
	    			}

	    			JSONObject data = new JSONObject(body);
	    			requestInfo.responseData = data;
	    			requestInfo.responseCode = RESPONSE_SUCCESS;
				}
				else if (responseCode == 401 || responseCode == 403) {
					Log.e("ServerRequestTask", "Authentication failure");
					requestInfo.responseCode = RESPONSE_UNAUTHORIZED;
				}
				else {
					Log.e("ServerRequestTask", "Request failed with " +
							"HTTP status code " + responseCode);
					requestInfo.responseCode = RESPONSE_ERROR;
				}
				
			} catch (IOException e) {
				// ConnectTimeoutException covers failing to connect within the 30 seconds set
				// above; SocketTimeoutException covers a stalled read.
				if (e instanceof ConnectTimeoutException || e instanceof SocketTimeoutException) {
					Log.e("ServerRequestTask", "Network timeout");
					requestInfo.responseCode = RESPONSE_TIMEOUT;
				}
				else {
					Log.e("ServerRequestTask", "Network " +
    						"error: " + e.getMessage());
					
					requestInfo.responseCode = RESPONSE_NETWORK_FAILURE;
				}
			} catch (JSONException e) {
    			// Reached only from the 2xx branch, when the body is not a JSON object.
    			Log.e("ServerRequestTask", "Response is not valid JSON");
    			requestInfo.responseCode = RESPONSE_ERROR;
    		}
			
			httpClient.close();
		}
		
		return requestInfo;
	}

	@Override
	protected void onPostExecute(ServerRequestInfo requestInfo) {
		// Runs on the UI thread; requestInfo is null when the task was started without one.
		if (listener != null) {
			listener.onServerResponse(requestInfo);
		}
	}
}
