/*
 * Sends an email through the server's email/send endpoint using a fluent builder. newRequest hands
 * out a SendMailRequest bound to this singleton. Callers chain the setters and call send, which
 * posts the request object itself as JSON, checks the status, and turns the reply's "message" into
 * a SimpleResponse. Network and status failures become SendMailApiException, while an unparsable
 * 200 reply yields null.
 */
package aldevo.android.wicisandroid.webapi;

import android.net.http.AndroidHttpClient;

import com.google.common.io.ByteStreams;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

import trikita.log.Log;

import aldevo.android.wicisandroid.HttpClientWrapper;
import aldevo.android.wicisandroid.AldevoApplication;
import aldevo.android.wicisandroid.remote.RemotePortProvider;
import aldevo.android.wicisandroid.response.SimpleResponse;
import aldevo.android.wicisandroid.util.MyPreferences;

/**
 * Like MessagesApi and SocialShareApi, this one sends the session in the X-ALDEVO-SESSION header.
 * The request also carries a JSON body and the CookieHelper cookie context.
 */
@Singleton
public class SendMailApi {

	/**
	 * Both injected fields are read by SendMailRequest at send time, so requests must come from an
	 * injected instance.
	 */
	@Inject private RemotePortProvider remotePort;
	@Inject private Gson gson;

	private AndroidHttpClient httpClient = HttpClientWrapper.getClient();

	private static final String TAG = "SendMailApi";

	/**
	 * Sets 60-second connect and read timeouts on the params of the client from HttpClientWrapper.
	 */
	protected SendMailApi() {
		HttpParams httpParameters = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 60000);
		HttpConnectionParams.setSoTimeout(httpParameters, 60000);
	}
	public static class SendMailApiException extends Exception {
		public SendMailApiException(String message) {
			super(message);
		}
	}

	public SendMailRequest newRequest() {
		return new SendMailRequest();
	}

	/**
	 * An inner, non-static class, so each instance uses the outer remotePort, gson and httpClient;
	 * its public fields are what Gson writes into the request body.
	 */
	public class SendMailRequest {
		public String text;
		public List<String> to;
		public String from;
		public String subject;
		public String html;

		public SendMailRequest setText(String text) {
			this.text = text;
			return this;
		}
		public SendMailRequest setTo(List<String> to) {
			this.to = to;
			return this;
		}
		public SendMailRequest setFrom(String from) {
			this.from = from;
			return this;
		}
		public SendMailRequest setSubject(String subject) {
			this.subject = subject;
			return this;
		}
		public SendMailRequest setHtml(String html) {
			this.html = html;
			return this;
		}

		/**
		 * Runs three steps in order: build and execute, read and check the status, then parse;
		 * only the first two throw.
		 */
		public SimpleResponse send() throws SendMailApiException {
			HttpPost httpPost = new HttpPost(remotePort.getApiUrl("email/send"));
			HttpResponse httpResponse = sendOrThrow(httpPost);
			String responseBody = readBodyOrThrow(httpResponse);		
			return parseResponse(responseBody);
		}

		private HttpResponse sendOrThrow(HttpPost httpPost) throws SendMailApiException {
			try{
				AndroidHttpClient.modifyRequestToAcceptGzipResponse(httpPost);
				httpPost.setHeader("X-ALDEVO-SESSION", MyPreferences.getPref(AldevoApplication.getContext(), "session_id"));
				httpPost.setHeader( new BasicHeader( HTTP.CONTENT_TYPE, "application/json" ));
				// Gson serializes this request object itself, so renaming or adding a field
				// changes the JSON the server receives.
				httpPost.setEntity( new StringEntity( gson.toJson( this ), "UTF-8"));
				// Executed with the cookie context from CookieHelper, so cookies kept in that
				// context go out with this request and any new ones are stored there.
				return httpClient.execute(httpPost, CookieHelper.getInstance().getCookieContext());
			} catch(ClientProtocolException cpe) {
				Log.e(TAG, "Failed to fetch data", cpe);
				throw new SendMailApiException("ClientProtocolException");
			} catch( IOException ioe) {
				Log.e(TAG, "Failed to fetch data", ioe);
				throw new SendMailApiException("Failed to connect please try again (2)");
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "Failed to fetch data", e);
				throw new SendMailApiException("Failed to connect please try again (2_1)");
			} 
		}

		/**
		 * Reads the whole body before looking at the status, so the entity is consumed for every
		 * status; an IOException while reading takes precedence over any status error.
		 */
		private String readBodyOrThrow(HttpResponse httpResponse) throws SendMailApiException {
			String responseBody;
			try {
				HttpEntity entity = httpResponse.getEntity();
				InputStream is = AndroidHttpClient.getUngzippedContent(entity);	
				byte[] data = ByteStreams.toByteArray(is);
				responseBody = new String(data);
			} catch( IOException ex) {
				Log.e(TAG, "Failed to fetch data", ex);
				throw new SendMailApiException("Failed to connect please try again (3)");
			}

			
			// Only 200 returns the body; 400, 403 and 405 have their own messages, and anything
			// else reports the code, e.g. a 500 gives "Status code not expected13: 500".
			if( httpResponse.getStatusLine().getStatusCode() == 200) {
				return responseBody;
			} else if( httpResponse.getStatusLine().getStatusCode() == 400) {
				throw new SendMailApiException("email exception bad request should not see");
			} else if( httpResponse.getStatusLine().getStatusCode() == 403) {
				throw new SendMailApiException("email exception unauthorized");
			} else if( httpResponse.getStatusLine().getStatusCode() == 405) {
				throw new SendMailApiException("email exception validation error should not see");
			} else {
				throw new SendMailApiException("Status code not expected13: "+httpResponse.getStatusLine().getStatusCode());
			}			
		}

		/**
		 * A reply that is not JSON or has no "message" key is logged and yields null instead of an
		 * empty response, so callers must check for null.
		 */
		private SimpleResponse parseResponse(String resultStr) {

			SimpleResponse simpleResponse = new SimpleResponse();
			try {
				JSONObject js = new JSONObject(resultStr);
				final String message = js.getString("message");
				simpleResponse.setMessage(message);
			} catch (JSONException ex) {
				Log.e(TAG, "Failed to parse json", ex);
				simpleResponse = null;
			}
			return simpleResponse;
		}

	}
}
