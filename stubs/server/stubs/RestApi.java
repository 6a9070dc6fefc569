/*
 * Stand-in for the monitoring server's REST API under /mobile/ (accounts and sessions, social
 * tokens, tier, mail). It keeps its state in memory: users register (which starts their 14-day
 * trial) and are checked by password, login sets one session cookie (the discovery of a linked
 * social account logs it in on the call's session), and every later call is checked against that
 * session (query sessionId, header X-ALDEVO-SESSION or the cookie). RestApiData adds the
 * per-device data calls.
 * Catalogue, Instagram accounts and the weather table come from stubs/server/data/rest.json.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RestApi implements HttpHandler {
    public static final String COOKIE = "ALDEVOSESSION";

    /** One account as the server keeps it. */
    public static class User {
        public String username, password, firstName, lastName, email, userStatus = "ACTIVE";
        public String tier = "NONE";
        public boolean activeSubscription;
        public boolean requiresSubscription = true;
        public Long subscriptionStartDate;
        public String deviceToken, macAddress, guid, weatherKey;
        /** type (facebook, twitter, instagram) → {accessToken, otherId} */
        public final Map<String, String[]> authTokens = new HashMap<String, String[]>();
    }

    /** A request routed to a handler: path groups, query, body, the session's user. */
    public static class Call {
        public HttpExchange exchange;
        public Matcher path;
        public Map<String, String> query;
        public byte[] body;
        public String session;
        public User user;

        public String group(int i) {
            return path.group(i);
        }

        public JsonObject json() {
            try {
                JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                return e.isJsonObject() ? e.getAsJsonObject() : null;
            } catch (RuntimeException ex) {
                return null;
            }
        }
    }

    /** Answer of a handler: status and JSON (or bytes). */
    public static class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        final String cookie;

        Reply(int status, String contentType, byte[] body, String cookie) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
            this.cookie = cookie;
        }
    }

    public abstract static class Route {
        final String method;
        final Pattern pattern;
        final boolean needsSession;

        public Route(String method, String regex, boolean needsSession) {
            this.method = method;
            this.pattern = Pattern.compile(regex);
            this.needsSession = needsSession;
        }

        public abstract Reply answer(Call call) throws IOException;
    }

    public final Map<String, User> users = new LinkedHashMap<String, User>();
    public final Map<String, String> sessions = new HashMap<String, String>();
    /** Mails the server sent: each {to, from, subject, text, html}. */
    public final List<JsonObject> outbox = new ArrayList<JsonObject>();
    /** Posts shared to social networks: each {user, networks, message, ...}. */
    public final List<JsonObject> posts = new ArrayList<JsonObject>();
    public final JsonObject data;
    public RestApiData dataPart;
    /** The API the last on() registered, for tests that look at the server's side. */
    public static RestApi current;
    final Gson gson = new Gson();
    private final List<Route> routes = new ArrayList<Route>();
    private final SecureRandom random = new SecureRandom();

    public RestApi() throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(
                new File("stubs/server/data/rest.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        addAccountRoutes();
        RestApiData.addRoutes(this);
    }

    /** Registers the API on the server under /mobile/. */
    public static RestApi on(MonitoringServer server) throws IOException {
        RestApi api = new RestApi();
        server.handle("/mobile/", api);
        current = api;
        return api;
    }

    public void add(Route route) {
        routes.add(route);
    }

    public static Reply json(int status, Object body) {
        String text = body instanceof String ? (String) body : new Gson().toJson(body);
        return new Reply(status, "application/json", text.getBytes(StandardCharsets.UTF_8), null);
    }

    public static Reply message(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("message", message);
        return json(status, o);
    }

    public static Reply bytes(String contentType, byte[] body) {
        return new Reply(200, contentType, body, null);
    }

    String newId() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(System.nanoTime());
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = route(exchange);
        } catch (RuntimeException e) {
            reply = message(500, "Internal error: " + e);
        }
        if (reply.status >= 400) {
            System.out.println("[rest] " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
                    + " -> " + reply.status + " " + new String(reply.body, StandardCharsets.UTF_8));
        }
        if (reply.cookie != null) {
            exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + reply.cookie + "; Path=/");
        }
        MonitoringServer.reply(exchange, reply.status, reply.contentType, reply.body);
    }

    private Reply route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath().substring("/mobile/".length());
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher m = route.pattern.matcher(path);
            if (!m.matches()) {
                continue;
            }
            pathKnown = true;
            if (!route.method.equals(exchange.getRequestMethod())) {
                continue;
            }
            Call call = new Call();
            call.exchange = exchange;
            call.path = m;
            call.query = query(exchange.getRequestURI().getRawQuery());
            call.body = MonitoringServer.body(exchange);
            call.session = session(exchange, call.query);
            String username = call.session == null ? null : sessions.get(call.session);
            call.user = username == null ? null : users.get(username);
            if (route.needsSession && call.user == null) {
                return message(403, "Not logged in");
            }
            return route.answer(call);
        }
        return message(pathKnown ? 405 : 404, pathKnown ? "Method not allowed" : "No such call");
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        if (raw == null) {
            return q;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            q.put(key, eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    private static String session(HttpExchange exchange, Map<String, String> query) {
        String sid = query.get("sessionId");
        if (sid == null || sid.isEmpty()) {
            sid = exchange.getRequestHeaders().getFirst("X-ALDEVO-SESSION");
        }
        if (sid == null || sid.isEmpty()) {
            String cookies = exchange.getRequestHeaders().getFirst("Cookie");
            if (cookies != null) {
                for (String c : cookies.split(";")) {
                    if (c.trim().startsWith(COOKIE + "=")) {
                        sid = c.trim().substring(COOKIE.length() + 1);
                    }
                }
            }
        }
        return sid == null || sid.isEmpty() ? null : sid;
    }

    static String text(JsonObject o, String key) {
        return o == null || !o.has(key) || o.get(key).isJsonNull() ? null : o.get(key).getAsString();
    }

    static boolean blank(String s) {
        return s == null || s.trim().isEmpty() || "null".equals(s);
    }

    public synchronized User user(String username) {
        return users.get(username);
    }

    JsonObject describe(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("username", u.username);
        o.addProperty("firstName", u.firstName);
        o.addProperty("lastName", u.lastName);
        o.addProperty("email", u.email);
        o.addProperty("userStatus", u.userStatus);
        return o;
    }

    void mail(String to, String subject, String text) {
        JsonObject mail = new JsonObject();
        JsonArray list = new JsonArray();
        list.add(to);
        mail.add("to", list);
        mail.addProperty("from", "monitor@127.0.0.1");
        mail.addProperty("subject", subject);
        mail.addProperty("text", text);
        outbox.add(mail);
    }

    private void addAccountRoutes() {
        add(new Route("POST", "users/register", false) {
            public Reply answer(Call call) {
                JsonObject in = call.json();
                String username = text(in, "username");
                if (in == null || blank(username) || blank(text(in, "password")) || blank(text(in, "email"))) {
                    return message(405, "username, password and email are required");
                }
                if (users.containsKey(username)) {
                    return message(405, "Username already taken");
                }
                User u = new User();
                u.username = username;
                u.password = text(in, "password");
                u.firstName = text(in, "firstName");
                u.lastName = text(in, "lastName");
                u.email = text(in, "email");
                u.deviceToken = blank(text(in, "deviceToken")) ? null : text(in, "deviceToken");
                u.macAddress = text(in, "macAddress");
                // The 14-day trial starts at registration.
                u.subscriptionStartDate = System.currentTimeMillis();
                // The phone changed hands: its token and the device it names go to the new account.
                dataPart.guidOwner.remove(DeviceLink.guidOf(u.deviceToken));
                for (User earlier : users.values()) {
                    if (u.deviceToken != null && u.deviceToken.equals(earlier.deviceToken)) {
                        earlier.deviceToken = null;
                    }
                }
                users.put(username, u);
                return message(200, "User registered");
            }
        });
        add(new Route("POST", "users/login", false) {
            public Reply answer(Call call) {
                JsonObject in = call.json();
                String username = text(in, "username");
                if (blank(username) || blank(text(in, "password"))) {
                    return message(405, "username and password are required");
                }
                User u = users.get(username);
                if (u == null) {
                    return message(404, "User not found");
                }
                if (!u.password.equals(text(in, "password"))) {
                    return message(400, "Invalid password");
                }
                String sid = newId();
                sessions.put(sid, u.username);
                JsonObject user = describe(u);
                user.addProperty("currentTier", "NONE".equals(u.tier) ? "NO_TIER" : u.tier);
                user.addProperty("activeSubscription", u.activeSubscription);
                user.addProperty("requiresSubscription", u.requiresSubscription);
                user.addProperty("subscriptionStartDate", u.subscriptionStartDate);
                JsonObject out = new JsonObject();
                out.addProperty("message", "user is logged in!");
                out.add("user", user);
                Reply r = json(200, out);
                return new Reply(r.status, r.contentType, r.body, sid);
            }
        });
        add(new Route("POST", "users/logout", false) {
            public Reply answer(Call call) {
                if (call.user == null) {
                    return message(404, "Not logged in");
                }
                sessions.remove(call.session);
                return message(200, "Logged out");
            }
        });
        add(new Route("GET", "users/loggedIn", true) {
            public Reply answer(Call call) {
                return json(200, describe(call.user));
            }
        });
        add(new Route("POST", "users/([^/]+)/forgotPassword", false) {
            public Reply answer(Call call) throws IOException {
                User u = users.get(URLDecoder.decode(call.group(1), "UTF-8"));
                if (u == null) {
                    return message(404, "User not found");
                }
                u.password = newId().substring(0, 10);
                mail(u.email, "Your new password", "Your new password is " + u.password);
                return message(200, "A new password was sent to " + u.email);
            }
        });
        add(new Route("GET", "users/authtokens/([^/]+)/([^/]+)/discover", false) {
            public Reply answer(Call call) {
                for (User u : users.values()) {
                    String[] token = u.authTokens.get(call.group(1));
                    if (token != null && call.group(2).equals(token[1])) {
                        // A found account is logged in on the session the call carries, unless a user
                        // is logged in on it already (connecting the network from the settings).
                        if (call.session != null && call.user == null) sessions.put(call.session, u.username);
                        JsonObject o = new JsonObject();
                        o.addProperty("aldevoUsername", u.username);
                        return json(200, o);
                    }
                }
                return message(404, "No user with this " + call.group(1) + " account");
            }
        });
        add(new Route("POST", "users/authtokens/([^/]+)/([^/]*)/([^/]+)", true) {
            public Reply answer(Call call) {
                if (blank(call.group(1)) || blank(call.group(3))) {
                    return message(405, "type and account id are required");
                }
                call.user.authTokens.put(call.group(1), new String[] {call.group(2), call.group(3)});
                return message(200, call.group(1) + " token saved");
            }
        });
        add(new Route("POST", "users/([^/]+)/([^/]+)/(true|false)", true) {
            public Reply answer(Call call) {
                User u = users.get(call.group(1));
                if (u == null) {
                    return message(404, "User not found");
                }
                if (u != call.user) {
                    return message(400, "Username doesn't match the current user");
                }
                if (!call.group(2).matches("NONE|TIER_[A-Z]+")) {
                    return message(405, "Unknown tier " + call.group(2));
                }
                u.tier = call.group(2);
                u.activeSubscription = Boolean.parseBoolean(call.group(3));
                if (u.activeSubscription && u.subscriptionStartDate == null) {
                    u.subscriptionStartDate = System.currentTimeMillis();
                }
                return message(200, "Tier set to " + u.tier);
            }
        });
        add(new Route("GET", "users/([^/]+)", true) {
            public Reply answer(Call call) {
                User u = users.get(call.group(1));
                return u == null ? message(404, "User not found") : json(200, describe(u));
            }
        });
        Route update = new Route("PUT", "users/([^/]+)(/preferences)?", true) {
            public Reply answer(Call call) {
                User u = users.get(call.group(1));
                if (u == null) {
                    return message(404, "User not found");
                }
                if (u != call.user) {
                    return message(403, "Not your account");
                }
                JsonObject in = call.json();
                if (in == null) {
                    return message(405, "JSON body required");
                }
                if (!blank(text(in, "firstName"))) u.firstName = text(in, "firstName");
                if (!blank(text(in, "lastName"))) u.lastName = text(in, "lastName");
                if (!blank(text(in, "email"))) u.email = text(in, "email");
                if (!blank(text(in, "userStatus"))) u.userStatus = text(in, "userStatus");
                return message(200, "User updated");
            }
        };
        add(update);
        add(new Route("POST", "email/send", true) {
            public Reply answer(Call call) {
                JsonObject in = call.json();
                if (in == null || !in.has("to") || !in.get("to").isJsonArray() || in.getAsJsonArray("to").size() == 0
                        || (blank(text(in, "text")) && blank(text(in, "html")))) {
                    return message(400, "to and text or html are required");
                }
                in.addProperty("user", call.user.username);
                outbox.add(in);
                return message(200, "Email sent");
            }
        });
        add(new Route("POST", "social/post", true) {
            public Reply answer(Call call) {
                JsonObject in = call.json();
                String networks = call.query.get("NETWORKS");
                if (in == null || blank(networks) || blank(text(in, "message"))) {
                    return message(400, "NETWORKS and message are required");
                }
                for (String network : networks.split(",")) {
                    if (!call.user.authTokens.containsKey(network.toLowerCase())) {
                        return message(400, "No " + network + " account linked");
                    }
                }
                in.addProperty("user", call.user.username);
                in.addProperty("networks", networks);
                posts.add(in);
                return message(200, "Posted to " + networks);
            }
        });
        add(new Route("GET", "social/instagram/user", false) {
            public Reply answer(Call call) {
                String token = call.query.get("access_token");
                JsonObject accounts = data.getAsJsonObject("instagram");
                if (blank(token) || !accounts.has(token)) {
                    return message(400, "Invalid Instagram token");
                }
                JsonObject o = new JsonObject();
                o.addProperty("access_token", token);
                o.add("user", accounts.get(token));
                return json(200, o);
            }
        });
    }
}
