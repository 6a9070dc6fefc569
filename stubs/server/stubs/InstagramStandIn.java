/*
 * Stand-in for Instagram's sign-in page (OAuth authorize, implicit flow), which is not on this
 * machine. It signs in one account at once and redirects to the redirect_uri the app gives, with
 * the access token after "#access_token=", as Instagram did.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class InstagramStandIn implements HttpHandler {
    public static final String TOKEN = "ig-token-1";

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        if (!exchange.getRequestURI().getPath().startsWith("/instagram/oauth/authorize")
                || query.get("client_id") == null || query.get("redirect_uri") == null
                || !"token".equals(query.get("response_type"))) {
            MonitoringServer.reply(exchange, 400, "{\"error_type\":\"OAuthException\"}");
            return;
        }
        exchange.getResponseHeaders().set("Location", query.get("redirect_uri") + "#access_token=" + TOKEN);
        MonitoringServer.reply(exchange, 302, "text/html", new byte[0]);
    }
}
