/*
 * Fetches a weather forecast for a guid and location from the remote API over HTTP GET and turns
 * the JSON reply into WeatherForecast objects. fetchWeather builds the query from its arguments
 * and a stored session id, resolves the full URL through the injected RemotePortProvider, sends it
 * with one shared AndroidHttpClient, and passes a 200 body to parseWeather. Status, I/O and
 * argument failures surface as the checked WeatherApiException, and the I/O and argument errors
 * are also logged.
 */
package aldevo.android.wicisandroid.remote;

import android.net.http.AndroidHttpClient;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import trikita.log.Log;

import aldevo.android.wicisandroid.AldevoApplication;
import aldevo.android.wicisandroid.remote.model.WeatherForecast;
import aldevo.android.wicisandroid.util.MyPreferences;

/**
 * A single instance keeps one client, so its timeouts and connections are shared by all callers.
 */
@Singleton
public class WeatherApi {
    
    /**
     * Filled by field injection after the constructor runs, so only fetchWeather, not the
     * constructor, may use it.
     */
    @Inject private RemotePortProvider remotePort;
    private AndroidHttpClient httpClient;
    private String TAG = "WeatherApi";
    
    public WeatherApi() {
        httpClient = AndroidHttpClient.newInstance("android");
        HttpParams httpParameters = httpClient.getParams();
        // Both limits are 60000 ms: 60 seconds to connect and 60 seconds of silence while reading,
        // after which an IOException reaches the handler in fetchWeather.
        HttpConnectionParams.setConnectionTimeout(httpParameters, 60000);
        HttpConnectionParams.setSoTimeout(httpParameters, 60000);
    }
    
    /**
     * Returns one WeatherForecast per element of the server's JSON array, and useCache becomes the
     * fromCache query flag. Throws WeatherApiException for a non-200 status, an empty array or a
     * transport failure.
     */
    public ArrayList<WeatherForecast> fetchWeather(String guid, String lat, String lng, String elevation, boolean useCache) throws WeatherApiException {
        String resultStr;

        try {
            // The server gets a whole number: "12.6" parses to 12.6f and rounds to 13, and "-0.5"
            // rounds to 0. A non-numeric string throws NumberFormatException, an
            // IllegalArgumentException, which is caught below.
            String elevationRounded = Integer.toString(Math.round(Float.valueOf(elevation)));

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
            nameValuePairs.add(new BasicNameValuePair("fromCache", useCache ? "true" : "false"));
            nameValuePairs.add(new BasicNameValuePair("lat", lat));
            nameValuePairs.add(new BasicNameValuePair("lng", lng));
            nameValuePairs.add(new BasicNameValuePair("elevation", elevationRounded));
            // The session id is read from stored preferences on every call, so a changed session
            // applies to the next fetch.
            nameValuePairs.add(new BasicNameValuePair("sessionId", MyPreferences.getPref(AldevoApplication.getContext(), "session_id")));

            // Produces a string such as
            // fromCache=true&lat=45.5&lng=-73.6&elevation=13&sessionId=..., with each value
            // percent-encoded as UTF-8.
            String paramString = URLEncodedUtils.format(nameValuePairs, "utf-8");
            // prepare GET request
            HttpGet httpGet = new HttpGet(this.remotePort.getApiUrl("weather/" + guid + "?" + paramString));
            // Adds the gzip Accept-Encoding header. The body is then read through
            // getUngzippedContent, which also passes a body that is not gzipped through unchanged.
            AndroidHttpClient.modifyRequestToAcceptGzipResponse(httpGet);
            // get the response
            HttpResponse httpResponse = httpClient.execute(httpGet);

            // Only a 200 yields a body to parse. The other branches drain the entity first so the
            // connection can be reused, then throw.
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                resultStr = new String(ByteStreams.toByteArray(AndroidHttpClient.getUngzippedContent(httpResponse.getEntity())));
                // An empty JSON array is treated as a server outage, not as an empty forecast
                // list.
                if (resultStr.equalsIgnoreCase("[]")) {
                    throw new WeatherApiException("The Weather server is temporarily out of service.  Please try again later.");
                }
            } else if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND) {
                EntityUtils.consume(httpResponse.getEntity());
                throw new WeatherApiException("Couldn't find an api key for a guid, please ensure a weather widget is setup");
            } else {
                EntityUtils.consume(httpResponse.getEntity());
                throw new WeatherApiException("Status code not expected1: " + httpResponse.getStatusLine().getStatusCode());
            } 
        } catch (ClientProtocolException cpe) {
            Log.e(TAG, "Failed to fetch data", cpe);
            throw new WeatherApiException("ClientProtocolException");
        } catch (IOException ioe) {
            Log.e(TAG, "Failed to fetch data", ioe);
            throw new WeatherApiException("Failed to get weather due to poor connection. Please try again later. " + ioe.toString());
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Failed to fetch data", e);
            throw new WeatherApiException("Failed to get weather due to poor connection. Please try again later. " + e.toString());
        }
        // Runs only after a 200 with a non-empty body, since every other path has already thrown.
        return parseWeather(resultStr);
    }

    /**
     * Parses a JSON array of objects into forecasts, copying each field as a string. Never throws
     * JSONException: on bad JSON or a missing key it logs and returns the forecasts built before
     * the failure, possibly none.
     */
    private ArrayList<WeatherForecast> parseWeather(String resultStr) {
        ArrayList<WeatherForecast> ret = new ArrayList<WeatherForecast>();
        
        // Uses a 12-hour clock with an AM/PM marker, formatted in the device's default time zone.
        // A local instance is not shared between threads.
        final SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm aa");
        try {
            JSONArray jsonArray = new JSONArray(resultStr);
            for(int counter=0;counter<jsonArray.length();counter++) {
                JSONObject js = jsonArray.getJSONObject(counter);
                String totalCloudPercent = js.getString("totalCloudPercent");
                String humidityPercent = js.getString("humidityPercent");
                String windSpeedKnots = js.getString("windSpeedKnots");
                String windDirection = js.getString("windDirection");
                String airTemperature = js.getString("airTemperature");
                String precipitation = js.getString("precipitation");
                String surfacePressure = js.getString("surfacePressure");
                String snowMaxInches = js.getString("snowMaxInches");
                String snowMinInches = js.getString("snowMinInches");
                String windChill = js.getString("windChill");
                String frostBiteMinutes = js.getString("frostBiteMinutes");
                String precipitationType = js.getString("precipitationType");
                String dateinMillis = js.getString("date");
                // The date field holds epoch milliseconds as a string, and Long.parseLong turns it
                // into the Date that is then formatted.
                Date weatherDate = new Date(Long.parseLong(dateinMillis));

                String date = sdf.format(weatherDate);


                WeatherForecast weatherPojo = new WeatherForecast();
                weatherPojo.setTotalCloudPercent(totalCloudPercent);
                weatherPojo.setHumidityPercent(humidityPercent);
                weatherPojo.setWindSpeedKnots(windSpeedKnots);
                weatherPojo.setWindDirection(windDirection);
                weatherPojo.setAirTemperature(airTemperature);
                weatherPojo.setPrecipitation(precipitation);
                weatherPojo.setSurfacePressure(surfacePressure);
                weatherPojo.setSnowMaxInches(snowMaxInches);
                weatherPojo.setSnowMinInches(snowMinInches);
                weatherPojo.setWindChill(windChill);
                weatherPojo.setFrostBiteMinutes(frostBiteMinutes);
                weatherPojo.setPrecipitationType(precipitationType);
                weatherPojo.setDate(date);
                ret.add(weatherPojo);
            }
        } catch (JSONException ex) {
            Log.e(TAG, "Failed to parse json", ex);
        }
        return ret;
    }
    
    /**
     * Checked exception carrying only a message. fetchWeather logs causes but does not attach
     * them.
     */
    public static class WeatherApiException extends Exception {

        public WeatherApiException(String message) {
            super(message);
        }

    }

}
