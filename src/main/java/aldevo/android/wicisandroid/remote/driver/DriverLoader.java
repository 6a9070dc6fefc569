/*
 * Loads parsed device drivers from device XML. It looks first in an in-memory map, then in the
 * local driver database, then on the server, and keeps what it finds at each level. get validates
 * a DriverRequest to fix its type and derives a key from that type. On a miss, fetchXml reads the
 * database or falls back to retrieveAndCache, which downloads the XML and stores it. The factory
 * turns the XML into a DataDriver, and get and getCachedDriverByDeviceId share the instance lock,
 * so only one lookup-and-fetch runs at a time.
 */
package aldevo.android.wicisandroid.remote.driver;

import android.net.http.AndroidHttpClient;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.io.ByteStreams;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

import trikita.log.Log;

import aldevo.android.wicisandroid.HttpClientWrapper;
import aldevo.android.wicisandroid.remote.DeviceUrlProvider;
import aldevo.android.wicisandroid.storage.CacheDriverDatabase;
import aldevo.android.wicisandroid.storage.CachedDriver;
import aldevo.monitor.shared.bluetooth.BluetoothDriverFactory;
import aldevo.monitor.shared.bluetooth.DataDriver;

@Singleton
public class DriverLoader {
    private static final String TAG = "DriverLoader";
    /**
     * Each driver is held under two keys: the request key (e.g. "Acme_X1") and the driver's own
     * device id. A driver first found by model or name is therefore later found by
     * getCachedDriverByDeviceId too. Failed lookups are never stored here, so they are retried.
     */
    private final Map<String, DataDriver> mappers = Maps.newConcurrentMap();
    private final DeviceUrlProvider urlProvider;
    private final CacheDriverDatabase driverDatabase;
    private final HttpClient client;
    private final BluetoothDriverFactory mapperFactory;

    /**
     * Test-only factory. The private constructor leaves client and driverDatabase null, so this
     * subclass must override loadXmlFromServer to read the URL directly instead of calling
     * client.execute. Nothing is stored on disk.
     */
    public static DriverLoader TEST_LOADER(DeviceUrlProvider urlProvider) {
        return new DriverLoader(urlProvider) {
            @Override
            protected String loadXmlFromServer(String requestParams) {
                String url = super.urlProvider.getDeviceUrl() + "/driver" + requestParams;
                try {
                    return IOUtils.toString(new URL(url), "UTF-8");
                } catch (ClientProtocolException e) {
                    Log.e(TAG, "Failed to load from server", e);
                } catch (IOException e) {
                    Log.e(TAG, "Failed to load from server", e);
                }
                return null;
            }
        };
    }

    /**
     * Used only by TEST_LOADER; it makes its own factory and leaves the HTTP client and database
     * null.
     */
    private DriverLoader(DeviceUrlProvider urlProvider) {
        this.urlProvider = urlProvider;
        this.client = null;
        this.mapperFactory = new BluetoothDriverFactory();
        driverDatabase = null;
    }

    /**
     * Injected constructor; the HTTP client comes from HttpClientWrapper, not from the injector.
     */
    @Inject
    public DriverLoader(CacheDriverDatabase driverDatabase, BluetoothDriverFactory mapperFactory, DeviceUrlProvider urlProvider) {
        this.urlProvider = urlProvider;
        this.mapperFactory = mapperFactory;
        this.driverDatabase = driverDatabase;
        this.client = HttpClientWrapper.getClient();
    }

    /**
     * Returns a driver already in the map. Only the id "android" is fetched on a miss; any other
     * unknown id yields null. Calling get here works because both methods lock the same instance
     * and Java monitors are reentrant.
     */
    public synchronized DataDriver getCachedDriverByDeviceId(String deviceId) {
        DataDriver ret = mappers.get(deviceId);
        if (ret == null && deviceId.equals("android")) {
            DriverRequest request = new DriverRequest();
            request.setDeviceId(deviceId);
            ret = get(request);
        }
        return ret;
    }

    /**
     * isValid must run first, because it sets the request type that generateKey uses. A null
     * result means the database had no XML and the server gave none or replied "not found".
     * Nothing is cached then, so the next call tries again.
     */
    public synchronized DataDriver get(DriverRequest request) {
        if (!request.isValid()) {
            throw new IllegalArgumentException("Must pass a valid request");
        }
        String key = request.getRequestType().generateKey(request);
        DataDriver mapper = mappers.get(key);
        if (mapper == null) {
            String deviceXml = fetchXml(request);
            if (!Strings.isNullOrEmpty(deviceXml) && !"not found".equals(deviceXml)) {
                mapper = mapperFactory.create(deviceXml);
                mappers.put(key, mapper);
                mappers.put(mapper.getDeviceId(), mapper);
            } else {
                Log.e(TAG, "Couldn't get bluetooth mapper for deviceId: " + request);
            }
        }
        return mapper;
    }

    private String fetchXml(DriverRequest request) {
        // driverDatabase is null only in TEST_LOADER. In that case every lookup goes to the server.
        String xml = driverDatabase == null ? null : driverDatabase.getDriverXml(request);
        return Strings.isNullOrEmpty(xml) ? retrieveAndCache(request) : xml;
    }

    private String retrieveAndCache(DriverRequest request) {
        String requestParams = request.generateRequestParams();
        String deviceXml = loadXmlFromServer(requestParams);
        if (driverDatabase != null && !Strings.isNullOrEmpty(deviceXml) && !"not found".equals(deviceXml)) {
            // The server's "not found" or an empty reply is no driver; kept, it would hide a
            // driver added later.
            driverDatabase.addDriver(new CachedDriver(request, deviceXml));
        }
        return deviceXml;
    }

    /**
     * Builds a URL such as "<device url>/driver?deviceId=abc", asks for gzip and unzips the reply
     * if needed. It returns null on any non-200 status or I/O failure. The body is decoded with
     * the platform's default charset.
     */
    protected String loadXmlFromServer(String requestParams) {
        String url = urlProvider.getDeviceUrl() + "/driver" + requestParams;
        try {
            HttpGet get = new HttpGet(url);
            AndroidHttpClient.modifyRequestToAcceptGzipResponse(get);
            HttpResponse response = client.execute(get);
            // An error status such as 404 or 500 brings an error page, not a driver.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                return null;
            }
            InputStream content = AndroidHttpClient.getUngzippedContent(response.getEntity());
            byte[] data = ByteStreams.toByteArray(content);
            return new String(data);
        } catch (ClientProtocolException e) {
            Log.e(TAG, "Failed to load from server", e);
        } catch (IOException e) {
            Log.e(TAG, "Failed to load from server", e);
        }
        return null;
    }

    /**
     * Checks only the in-memory map, not the database, and does not call isValid. The request's
     * type must already be set by an earlier isValid or get.
     */
    public boolean alreadyHasDriver(DriverRequest request) {
        String key = request.getRequestType().generateKey(request);
        return mappers.containsKey(key);
    }

    /**
     * Empties only the database; drivers already in the in-memory map are still returned by get.
     */
    public void clearCache() {
        if (driverDatabase != null) {
            driverDatabase.clear();
        }
    }
}
