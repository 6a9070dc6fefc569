/*
 * Fetches a breadcrumb map image for a guid at a given pixel size and decodes it into a Bitmap.
 * getMapUrl picks the URL. When the GPS provider has a latitude, it adds satellite map type,
 * coordinates, rounded altitude and, if positive, the application's heart rate. Otherwise it asks
 * for the plain image path. getMap sends a GET to that URL, maps non-200 statuses to
 * MapApiException messages, copies the ungzipped body into a byte array and decodes it.
 */
package aldevo.android.wicisandroid.webapi;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.AndroidHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import trikita.log.Log;

import aldevo.android.wicisandroid.HttpClientWrapper;
import aldevo.android.wicisandroid.NewMainActivity;
import aldevo.android.wicisandroid.AldevoApplication;
import aldevo.android.wicisandroid.local.mobile.GpsDataProvider;
import aldevo.android.wicisandroid.remote.RemotePortProvider;
import aldevo.android.wicisandroid.util.MyPreferences;

@Singleton
public class MapApi {
    private AndroidHttpClient httpClient;
    @Inject
    private RemotePortProvider remotePort;
    @Inject
    private GpsDataProvider gpsProvider;
    @Inject
    private Application application;
    private String TAG = "MapApi";


    /**
     * Sets 60,000 ms as both the connect timeout and the socket read timeout on the client's
     * params.
     */
    protected MapApi() {
        httpClient = HttpClientWrapper.getClient();
        HttpParams httpParameters = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 60000);
        HttpConnectionParams.setSoTimeout(httpParameters, 60000);
    }


    /**
     * Checked exception for each failure getMap reports; only the message text is carried.
     */
    public static class MapApiException extends Exception {
        public MapApiException(String message) {
            super(message);
        }
    }

    /**
     * Returns null when the bytes received are not an image BitmapFactory can decode.
     */
    public Bitmap getMap(NewMainActivity mActivity, String guid, int width, int height) throws MapApiException {
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            nameValuePairs.add(new BasicNameValuePair("sessionId", MyPreferences.getPref(AldevoApplication.getContext(), "session_id")));
            String paramString = URLEncodedUtils.format(nameValuePairs, "utf-8");
            HttpGet httpGet = new HttpGet(getMapUrl(mActivity, guid, width, height));

            // Make sure the server knows we want to accept gzip encoding (compressed data)
            // The server will gzip the response (makes it faster and smaller)
            // and set the Content-Encoding header to "gzip"
            AndroidHttpClient.modifyRequestToAcceptGzipResponse(httpGet);
            // Sent without a cookie context; the URL from getMapUrl is all the request carries
            // besides the gzip header.
            HttpResponse response = httpClient.execute(httpGet);


            // Entity consumed before throwing to release the connection. Status 404 means "Patient
            // not found", 405 "Guid is mandatory"; other codes are appended, e.g. 502 gives
            // "Status code not expected11: 502".
            if (response.getStatusLine().getStatusCode() != 200) {
                EntityUtils.consume(response.getEntity());
                if (response.getStatusLine().getStatusCode() == 404) {
                    throw new MapApiException("Patient not found");
                } else if (response.getStatusLine().getStatusCode() == 405) {
                    throw new MapApiException("Guid is mandatory");
                } else {
                    throw new MapApiException("Status code not expected11: " + response.getStatusLine().getStatusCode() );
                }
            }
            HttpEntity entity = response.getEntity();
            InputStream is = AndroidHttpClient.getUngzippedContent(entity);

            // Copies the stream in 1024-byte chunks. An IOException during the copy is printed and
            // not rethrown, so decoding goes ahead with the bytes read so far.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final int bufferSize = 1024;
            final byte[] buffer = new byte[bufferSize];
            int len;
            try {
                while ((len = is.read(buffer)) != -1) {
                    baos.write(buffer, 0, len);
                }
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            final byte[] b = baos.toByteArray();
            return BitmapFactory.decodeByteArray(b, 0, b.length);

        } catch (ClientProtocolException e) {
            Log.e(TAG, "Failed to fetch data", e);
            throw new MapApiException("ClientProtocolException");
        } catch (IOException e) {
            Log.e(TAG, "Failed to fetch data", e);
            throw new MapApiException("Failed to connect please try again (18)");
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Failed to fetch data", e);
            throw new MapApiException("Failed to connect please try again (18_1)");
        }
    }

    /**
     * Builds the image URL from guid, width and height. The first two branches read location and
     * altitude from the GPS provider and call getHostNameApiUrl. The fallback calls getApiUrl with
     * no query string. Values are concatenated without URL encoding.
     */
    public String getMapUrl(NewMainActivity mActivity, String guid, int width, int height) {
        String result;
        // "---" from getLatitude is taken as no position; the comparison ignores case.
        if (!gpsProvider.getLatitude().equalsIgnoreCase("---")){
            // Casts the injected Application to AldevoApplication to read heartRate; any other
            // Application type throws ClassCastException.
            if(((AldevoApplication)application).heartRate > 0){
             // For example, guid "g1", 300x200, lat "45.5", lng "-73.6", altitude "12.6" and
             // heartRate 72 give
             // "data/g1/gps/breadcrumbs/image/300/200?mapType=satellite&lat=45.5&lng=-73.6&altitude=13&hr=72".
             result = remotePort.getHostNameApiUrl("data/"+guid+"/gps/breadcrumbs/image/"+width+"/"+height+"?mapType=satellite&lat="+gpsProvider.getLatitude()+"&lng="+gpsProvider.getLongitude()+"&altitude="+Integer.toString(Math.round(Float.valueOf(gpsProvider.getAltitude())))+"&hr="+((AldevoApplication)application).heartRate);
        } else {
             result = remotePort.getHostNameApiUrl("data/"+guid+"/gps/breadcrumbs/image/"+width+"/"+height+"?mapType=satellite&lat="+gpsProvider.getLatitude()+"&lng="+gpsProvider.getLongitude()+"&altitude="+Integer.toString(Math.round(Float.valueOf(gpsProvider.getAltitude()))));
        }
        } else {
             // Without a position, neither location nor heart rate is sent, and the path goes
             // through getApiUrl instead of getHostNameApiUrl.
             result = remotePort.getApiUrl("data/"+guid+"/gps/breadcrumbs/image/"+width+"/"+height);
        }
        return result;
    }

}
