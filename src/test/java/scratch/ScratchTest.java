package scratch;

import android.net.http.AndroidHttpClient;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import java.util.concurrent.*;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class ScratchTest {
    @Test
    public void run() throws Exception {
        System.out.println("XML: " + org.json.XML.toJSONObject("<?xml version=\"1.0\"?><SOAP-ENV:Envelope><SOAP-ENV:Body><ns1:x><a>1</a><a>2</a><b></b><c>hi</c></ns1:x></SOAP-ENV:Body></SOAP-ENV:Envelope>"));
        System.out.println("JSONObject from " + org.json.JSONObject.class.getProtectionDomain().getCodeSource());
        stubs.StandIns.start().handle("/x", new com.sun.net.httpserver.HttpHandler() {
            public void handle(com.sun.net.httpserver.HttpExchange ex) throws java.io.IOException {
                stubs.MonitoringServer.reply(ex, 200, "{\"ok\":1}");
            }
        });
        final AndroidHttpClient c = AndroidHttpClient.newInstance("android");
        HttpConnectionParams.setConnectionTimeout(c.getParams(), 10000);
        Future<String> f = Executors.newSingleThreadExecutor().submit(new Callable<String>() {
            public String call() throws Exception {
                HttpGet g = new HttpGet("http://127.0.0.1:18080/x");
                AndroidHttpClient.modifyRequestToAcceptGzipResponse(g);
                HttpResponse r = c.execute(g);
                return r.getStatusLine() + " " + new String(com.google.common.io.ByteStreams.toByteArray(AndroidHttpClient.getUngzippedContent(r.getEntity())));
            }
        });
        System.out.println("HTTP: " + f.get());
    }
}
