package aldevo.android.wicisandroid.webapi;

import java.lang.ref.SoftReference;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import trikita.log.Log;

import aldevo.android.wicisandroid.AldevoApplication;
import aldevo.android.wicisandroid.util.MyPreferences;

/**
 * Resolves host names through a memory cache, then DNS, then addresses saved in preferences, then
 * fixed addresses for a few listed hosts.
 */
public class DNSHelper {

	/**
	 * The soft reference lets the map be reclaimed under memory pressure. getIPForName recreates
	 * it when that happens.
	 */
	private SoftReference<Map<String, String>> ipCache;
	private static boolean skipNameResolution = false;
	private static final String TAG = DNSHelper.class.getSimpleName();
	private static DNSHelper instance = new DNSHelper();

	private DNSHelper() {
		ipCache = new SoftReference<Map<String, String>>(
				new ConcurrentHashMap<String, String>());

	}

	/**
	 * Static, so it applies to every caller. When true, DNS is skipped and the saved preference
	 * values are used.
	 */
	public static void skipNameResolution(boolean skip) {
		skipNameResolution = skip;
	}

	public static DNSHelper getInstance() {

		return instance;
	}

	public String getIpForUrl(String url) {
		String resolvedTargetUrl = url;
		try {
			URL parsedUrl = new URL(url);
			String baseSite = parsedUrl.getHost();

			// replaceAll reads the host as a regular expression, where each '.' matches any
			// character. It replaces every match in the URL, not only the host part. A host with
			// no address (null or empty) leaves the URL as it is.
			String ip = getInstance().getIPForName(baseSite);
			resolvedTargetUrl = ip == null || ip.isEmpty() ? url : url.replaceAll(baseSite, ip);

		} catch (MalformedURLException e) {

			e.printStackTrace();
		}

		return resolvedTargetUrl;
	}

	public String getIPForName(String name) {
		String ipString = null;

		Map<String, String> cache = ipCache.get();

		if (cache != null) {
			ipString = cache.get(name);
			// A cache hit means an earlier lookup worked, so the name itself is returned as after
			// that lookup; while name resolution is skipped, the stored address is returned.
			if (ipString != null) {
				return skipNameResolution ? ipString : name;
			}
		} else {
			cache = new ConcurrentHashMap<String, String>();
			ipCache = new SoftReference<Map<String, String>>(cache);
		}

		if (!skipNameResolution) {

			try {
				InetAddress address = InetAddress.getByName(name);
				ipString = address.getHostAddress();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} 
		}
		// The address is saved in memory and in preferences, keyed by host name, so later calls
		// can use it when lookups fail.
		if(ipString != null){
			cache.put(name, ipString);
			MyPreferences.setPref(AldevoApplication
					.getContext(), name, ipString);
			// Name resolution works, so the host name itself is returned
			ipString = name;
		}else{
			Log.d(TAG,"Resolving IP address from local cache");
			ipString = MyPreferences
					.getPref(AldevoApplication.getContext(), name);

			// Fixed addresses exist only for the listed hosts. Any other host gets back whatever
			// preferences held, null or empty.
			if (ipString == null || ipString.isEmpty()) {
				
				Log.d(TAG,"Resolving IP address via hardcoding!!");
				
				if (name.equalsIgnoreCase("monitor.service.example")) {
					ipString = "203.0.113.10";
					MyPreferences.setPref(AldevoApplication
							.getContext(), name, ipString);
				} else if(name.equalsIgnoreCase("push.service.example")){
					ipString = "203.0.113.11";
					MyPreferences.setPref(AldevoApplication
							.getContext(), name, ipString);
				}else if(name.equalsIgnoreCase("sports.service.example")){
					ipString = "203.0.113.12";
					MyPreferences.setPref(AldevoApplication
							.getContext(), name, ipString);
				}else if(name.equalsIgnoreCase("api.sendgrid.com")){
					ipString = "167.89.121.147";
					MyPreferences.setPref(AldevoApplication
							.getContext(), name, ipString);
				}
			}
		}
		
		Log.d(TAG,"Resolving name: "+name+" IPAddress: "+ipString);

		return ipString;
	}
}
