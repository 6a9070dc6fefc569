/*
 * Sends a dashboard layout to the server. setDashboard turns a ConfigureDashboard's guid and
 * per-device widget names into a JSON body and posts it with the stored session id as a query
 * parameter. A non-200 status becomes a ConfigureDashboardApiException whose message depends on
 * the status, and transport and argument failures are rethrown as the same exception. On status
 * 200 the body goes to parseConfigureDashboardResponse. The constructor sets connect and socket
 * timeouts on the client's parameters, and remotePort must be injected before setDashboard is
 * called.
 */
package aldevo.android.wicisandroid.webapi;

import android.net.http.AndroidHttpClient;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import trikita.log.Log;

import aldevo.android.wicisandroid.HttpClientWrapper;
import aldevo.android.wicisandroid.AldevoApplication;
import aldevo.android.wicisandroid.model.ConfigureDashboard;
import aldevo.android.wicisandroid.remote.RemotePortProvider;
import aldevo.android.wicisandroid.response.ConfigureDashboardResponse;
import aldevo.android.wicisandroid.util.MyPreferences;

@Singleton
public class ConfigureDashboardApi {

	private AndroidHttpClient httpClient = HttpClientWrapper.getClient();
	@Inject
	private RemotePortProvider remotePort;
	
	private String TAG = "ConfigureDashboardApi";

	public static class ConfigureDashboardApiException extends Exception{
		public ConfigureDashboardApiException(String s){
			super(s);
		}
	};
	
	/**
	 * Both timeouts are in milliseconds, so 60000 is 60 seconds; they are set on the params of the
	 * client from HttpClientWrapper.getClient().
	 */
	protected ConfigureDashboardApi() {
	    HttpParams httpParameters = httpClient.getParams();
	    int timeoutConnection = 60000;
	    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	    int timeoutSocket = 60000;
	    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
	}
	
	public ConfigureDashboardResponse  setDashboard(ConfigureDashboard configureDashboard) throws ConfigureDashboardApiException {
		String resultStr;
		try {
			
			JSONObject  jsonObject = new JSONObject();		    
		    // An exception while building the JSON is only printed, and the request still goes out
		    // with whatever was put before it; a failure inside the device loop leaves a body with
		    // guid but no devices key.
		    try {
		    	jsonObject.put("guid", configureDashboard.getGuid());
		    	JSONArray jsonArray = new JSONArray();
	    		JSONObject deviceJson ;
		    	// Builds one object per device in list order, e.g. {"deviceId": d, "widgetNames":
		    	// ["a","b"]}, and collects them into the devices array.
		    	for (int i=0; i < configureDashboard.getDevices().size()  ; i++){
		    		 
		    		 deviceJson = new JSONObject();		    		
		    		 deviceJson.put("deviceId",configureDashboard.getDevices().get(i).getDeviceId());
		    		 JSONArray widgetNamesJson = new JSONArray();
		    		 for (int j=0 ; j <configureDashboard.getDevices().get(i).getWidgetNames().size(); j++){				    			 
			    			 widgetNamesJson.put(configureDashboard.getDevices().get(i).getWidgetNames().get(j));
		    		 }
		    		 deviceJson.put("widgetNames",widgetNamesJson); 			    		
				     jsonArray.put(deviceJson); 
		    	}
		    	jsonObject.put("devices",jsonArray); 			    		    	
		    } catch (Exception e) {
					e.printStackTrace();
		    }
		    
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
					1);
			
			nameValuePairs.add(new BasicNameValuePair("sessionId", MyPreferences.getPref(AldevoApplication.getContext(), "session_id")));
			
			// format URL-encodes the pair as sessionId=<value>, which is appended after the '?' in
			// the API path.
			String paramString = URLEncodedUtils
					.format(nameValuePairs, "utf-8");

			HttpPost httpPost = new HttpPost(remotePort.getApiUrl("devices/configure?"
					+ paramString));
			
			httpPost.setHeader(new BasicHeader("Content-Type", "application/json"));			
			httpPost.setEntity(new ByteArrayEntity(jsonObject.toString().getBytes("UTF8")));				
			// The query string carries the session id, so only the path is logged
			Log.d(TAG,"CONFIGDASHBOARD ::>> httpPost = "+httpPost.getMethod()+" "+httpPost.getURI().getPath());

			// Asks for a gzip reply; getUngzippedContent below unzips the entity only when the
			// response says it is gzip-encoded.
			AndroidHttpClient.modifyRequestToAcceptGzipResponse(httpPost);
			HttpResponse httpResponse = httpClient.execute(httpPost);

			InputStream is = AndroidHttpClient
					.getUngzippedContent(httpResponse.getEntity());
			byte[] data = ByteStreams.toByteArray(is);
			// new String(data) decodes with the platform default charset.
			resultStr = new String(data);

			Log.d(TAG, "CONFIGDASHBOARD ::>> response = " + data);
			Log.d(TAG, "CONFIGDASHBOARD ::>> response = " + resultStr);
			
			// The body is read and logged before the status is checked, so error replies are
			// consumed too. A 403, 404 or 405 gets its own message; any other non-200 code, e.g.
			// 500, gives "...Status code not expected22: 500".
			if (httpResponse.getStatusLine().getStatusCode() != 200) {
				if(httpResponse.getStatusLine().getStatusCode() == 403)
					throw new ConfigureDashboardApiException(
							"WidgetConfigure:User not logged in");
				else if(httpResponse.getStatusLine().getStatusCode() == 404)		
					throw new ConfigureDashboardApiException(
							"WidgetConfigure:User not found");
				else if(httpResponse.getStatusLine().getStatusCode() == 405)		
					throw new ConfigureDashboardApiException("WidgetConfigure:Validation exception(9)");	//TODO: Should we show these internal messages to user ?					
				throw new ConfigureDashboardApiException(
						"WidgetConfigure:Status code not expected22: "
								+ httpResponse.getStatusLine().getStatusCode());
			}
		}
		catch (ClientProtocolException cpe) {
			// ClientProtocolException extends IOException, so this catch has to stay ahead of the
			// IOException one; in the other order the code would not compile.
			Log.e(TAG, "Failed to fetch data",cpe);
			throw new ConfigureDashboardApiException("ClientProtocolException");
		}catch (IOException ioe) {
			Log.e(TAG, "Failed to fetch data",ioe);
			throw new ConfigureDashboardApiException("Failed to connect please try again (14)");
		}
		catch (IllegalArgumentException iae) {
			// Reached, for example, when HttpPost cannot parse the built URL as a URI.
			throw new ConfigureDashboardApiException("I/O Error - configureDashboard");
		}
		// resultStr is set on every path that gets here, since each failure above throws.
		return parseConfigureDashboardResponse(resultStr);
	}
	
	/**
	 * Always returns a new response object; its message is set only when the body parses as a JSON
	 * object with a username key, so an empty or non-object body yields a response with no
	 * message.
	 */
	private ConfigureDashboardResponse parseConfigureDashboardResponse(String resultStr){
		ConfigureDashboardResponse  configureDashboardResponse = new ConfigureDashboardResponse ();
		
		try {
			JSONObject js = new JSONObject(resultStr);
			if(js.has("username"))
			{
				
				configureDashboardResponse.setMessage("user is logged in!");
				
				Log.d(TAG,js.toString());
				
			}
		} catch (JSONException ex) {
			Log.e(TAG, "Failed to parse json", ex);
		}
		return configureDashboardResponse ;
	}
}
