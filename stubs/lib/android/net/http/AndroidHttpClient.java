/*
 * Replacement for android.net.http.AndroidHttpClient, which Android 15 no longer ships and no
 * registry serves. It keeps the members the app calls and hands the work on to Apache httpclient
 * 4.5: a thread-safe client with user agent, 60 s timeouts, no redirects, no cookie store of its
 * own (cookies only through a passed context), and the gzip helpers. Replies are read into memory
 * before they are handed back, so a caller that never consumes a body does not keep a pooled
 * connection leased, and pooled connections are checked before reuse (a server may close them).
 * Paths go out as written, empty segments ("a//b") kept, as Android's client sends them.
 */
package android.net.http;

import android.os.Looper;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.RequestWrapper;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.zip.GZIPInputStream;

public final class AndroidHttpClient implements HttpClient {
    private static final int SOCKET_OPERATION_TIMEOUT = 60 * 1000;

    /** Requests on the main thread fail, as on Android. */
    private static final HttpRequestInterceptor THREAD_CHECK = new HttpRequestInterceptor() {
        public void process(HttpRequest request, HttpContext context) {
            if (Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper()) {
                throw new RuntimeException("This thread forbids HTTP requests");
            }
        }
    };

    /** Puts back the path as the caller wrote it, which httpclient 4.5 normalizes (dropping empty segments). */
    private static final HttpRequestInterceptor RAW_PATH = new HttpRequestInterceptor() {
        public void process(HttpRequest request, HttpContext context) throws HttpException {
            if (request instanceof RequestWrapper && ((RequestWrapper) request).getOriginal() instanceof HttpUriRequest) {
                try {
                    URI written = ((HttpUriRequest) ((RequestWrapper) request).getOriginal()).getURI();
                    ((RequestWrapper) request).setURI(URIUtils.rewriteURI(written, null, true));
                } catch (URISyntaxException e) {
                    throw new ProtocolException("Invalid URI", e);
                }
            }
        }
    };

    private final DefaultHttpClient delegate;

    public static AndroidHttpClient newInstance(String userAgent) {
        HttpParams params = new BasicHttpParams();
        // Stale checking is switched on here, whereas Android's client turns it off.
        HttpConnectionParams.setStaleCheckingEnabled(params, true);
        HttpConnectionParams.setConnectionTimeout(params, SOCKET_OPERATION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, SOCKET_OPERATION_TIMEOUT);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        HttpClientParams.setRedirecting(params, false);
        HttpProtocolParams.setUserAgent(params, userAgent);
        SchemeRegistry schemes = new SchemeRegistry();
        // Only http is registered, so an https URL finds no scheme in this stub. Android's client
        // also registers https on port 443.
        schemes.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
        PoolingClientConnectionManager manager = new PoolingClientConnectionManager(schemes);
        manager.setDefaultMaxPerRoute(10);
        manager.setMaxTotal(20);
        return new AndroidHttpClient(manager, params);
    }

    private AndroidHttpClient(ClientConnectionManager manager, HttpParams params) {
        delegate = new DefaultHttpClient(manager, params) {
            @Override
            protected BasicHttpProcessor createHttpProcessor() {
                BasicHttpProcessor processor = super.createHttpProcessor();
                processor.addRequestInterceptor(THREAD_CHECK);
                processor.addRequestInterceptor(RAW_PATH);
                return processor;
            }

            @Override
            protected HttpContext createHttpContext() {
                // As DefaultHttpClient's, minus the cookie store.
                HttpContext context = new BasicHttpContext();
                context.setAttribute("http.authscheme-registry", getAuthSchemes());
                context.setAttribute("http.cookiespec-registry", getCookieSpecs());
                context.setAttribute("http.auth.credentials-provider", getCredentialsProvider());
                return context;
            }
        };
    }

    public static void modifyRequestToAcceptGzipResponse(HttpRequest request) {
        request.addHeader("Accept-Encoding", "gzip");
    }

    public static InputStream getUngzippedContent(HttpEntity entity) throws IOException {
        InputStream responseStream = entity.getContent();
        if (responseStream == null) {
            return responseStream;
        }
        if (entity.getContentEncoding() != null
                && entity.getContentEncoding().getValue().toLowerCase().contains("gzip")) {
            responseStream = new GZIPInputStream(responseStream);
        }
        return responseStream;
    }

    public void close() {
        delegate.getConnectionManager().shutdown();
    }

    private static HttpResponse buffered(HttpResponse response) throws IOException {
        if (response.getEntity() != null) {
            response.setEntity(new BufferedHttpEntity(response.getEntity()));
        }
        return response;
    }

    public HttpParams getParams() {
        return delegate.getParams();
    }

    public ClientConnectionManager getConnectionManager() {
        return delegate.getConnectionManager();
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return buffered(delegate.execute(request));
    }

    public HttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException {
        return buffered(delegate.execute(request, context));
    }

    public HttpResponse execute(HttpHost target, HttpRequest request) throws IOException {
        return buffered(delegate.execute(target, request));
    }

    public HttpResponse execute(HttpHost target, HttpRequest request, HttpContext context) throws IOException {
        return buffered(delegate.execute(target, request, context));
    }

    public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> handler)
            throws IOException, ClientProtocolException {
        return delegate.execute(request, handler);
    }

    public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> handler, HttpContext context)
            throws IOException, ClientProtocolException {
        return delegate.execute(request, handler, context);
    }

    public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> handler)
            throws IOException, ClientProtocolException {
        return delegate.execute(target, request, handler);
    }

    public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> handler,
            HttpContext context) throws IOException, ClientProtocolException {
        return delegate.execute(target, request, handler, context);
    }
}
