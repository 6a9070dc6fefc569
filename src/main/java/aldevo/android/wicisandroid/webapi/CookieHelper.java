/*
 * Keeps one process-wide cookie store and an HttpContext that points at it, so every request
 * executed with getCookieContext() reads and updates the same cookies. putInCookie adds cookies by
 * hand for the API host, and showMeCookies writes each stored cookie to the debug log.
 */
package aldevo.android.wicisandroid.webapi;

import android.net.Uri;

import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

import trikita.log.Log;

import aldevo.android.wicisandroid.AldevoApplication;
import aldevo.android.wicisandroid.R;

public class CookieHelper {

	private CookieStore cookieStore;
	private HttpContext localContext;
	private static final String TAG = CookieHelper.class.getSimpleName();
	/**
	 * Built once when the class loads; getInstance hands back this same object every time.
	 */
	private static final CookieHelper cookieHelper = new CookieHelper();

	private CookieHelper() {
		cookieStore = new BasicCookieStore();
		localContext = new BasicHttpContext();
		// HttpClient looks up this attribute name to find the cookie store for a request made with
		// this context.
		localContext.setAttribute("http.cookie-store", cookieStore);
	}

	public static CookieHelper getInstance() {
		return cookieHelper;
	}

	public CookieStore getCookieStore() {
		return cookieStore;
	}

	/**
	 * The cookie is for the API server's host (where every request with this context goes) and
	 * path "/", since a cookie with no domain matches no request. The store replaces an earlier
	 * cookie with the same name, domain and path.
	 */
	public void putInCookie(String key, String value) {
		BasicClientCookie cookie = new BasicClientCookie(key, value);
		// The host comes from the apiUrl resource after DNSHelper.getIpForUrl, which may swap the
		// host name for a stored address, so the domain can be either a name or an IP.
		cookie.setDomain(Uri.parse(DNSHelper.getInstance().getIpForUrl(AldevoApplication.getContext().getString(R.string.apiUrl))).getHost());
		cookie.setPath("/");
		cookieStore.addCookie(cookie);

	}
	
	public HttpContext getCookieContext(){
		return localContext;
	}


	public void showMeCookies() {
		List<Cookie> cookies = cookieStore.getCookies();
		Log.d(TAG, "showMeCookies____________");

		for (Cookie cookie : cookies) {
			Log.d(TAG, ">>>>>>>>>>>");
			Log.d(TAG, "Cookie : " + cookie);
			// A session cookie has no expiry date, so "NULL" is logged in its place.
			Log.d(TAG, cookie.getName() + " | " + cookie.getValue() + " | "
					+ cookie.getComment() + " | " + cookie.getCommentURL()
					+ " | "
					+ (cookie.getExpiryDate() != null ? cookie.getExpiryDate().toString() : "NULL") + " | "
					+ cookie.isPersistent() + " | " + cookie.getDomain()
					+ " | " + cookie.getPath() + " | " + cookie.getPorts()
					+ " | " + cookie.isSecure() + " | " + cookie.getVersion());
			Log.d(TAG, "<<<<<<<<<<<");
		}
		Log.d(TAG, "_________________________");

	}

}
