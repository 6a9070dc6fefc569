/*
 * Stand-in for the monitoring server's per-device REST calls under /mobile/ (see RestApi): device
 * and widget catalogue, device association, dashboards (configure, public URL, share), patient
 * data, chat, weather, image upload and the breadcrumb map. A device guid belongs to the first
 * logged-in user who uses it (until an account registers with the phone's token); another user's
 * session gets 403 on it. The answer to an image part is gzipped when the request accepts it.
 * State is kept in memory.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

import stubs.RestApi.Call;
import stubs.RestApi.Reply;
import stubs.RestApi.Route;
import stubs.RestApi.User;

import static stubs.RestApi.blank;
import static stubs.RestApi.json;
import static stubs.RestApi.message;
import static stubs.RestApi.text;

public class RestApiData {
    /** An uploaded image: its parts by index, and the whole once every part arrived. */
    public static class Image {
        public String guid;
        public int totalParts = -1;
        public final Map<Integer, byte[]> parts = new HashMap<Integer, byte[]>();
        public byte[] whole;
    }

    final RestApi api;
    public final Map<String, String> guidOwner = new HashMap<String, String>();
    public final Map<String, JsonObject> patients = new HashMap<String, JsonObject>();
    public final Map<String, List<JsonObject>> chats = new HashMap<String, List<JsonObject>>();
    /** guid → dashboard {id, guid, devices, isPublic, publicDashboardUrl} */
    public final Map<String, JsonObject> dashboards = new HashMap<String, JsonObject>();
    public final Map<String, List<double[]>> trails = new HashMap<String, List<double[]>>();
    public final Map<String, Image> images = new HashMap<String, Image>();
    /** "guid lat lng elevation" → the forecast last made for that device at that position */
    private final Map<String, JsonArray> lastForecast = new HashMap<String, JsonArray>();
    private int nextMessageId = 1;
    private int nextId = 1;

    RestApiData(RestApi api) {
        this.api = api;
    }

    public static RestApiData addRoutes(RestApi api) {
        RestApiData d = new RestApiData(api);
        d.addCatalogueRoutes();
        d.addDeviceRoutes();
        d.addMediaRoutes();
        api.dataPart = d;
        return d;
    }

    /** null when the guid is the user's (claiming it if nobody has it), else the 403/405 reply. */
    private Reply claim(Call call, String guid) {
        if (blank(guid)) {
            return message(405, "Guid is mandatory");
        }
        String owner = guidOwner.get(guid);
        if (owner == null) {
            guidOwner.put(guid, call.user.username);
            call.user.guid = guid;
        } else if (!owner.equals(call.user.username)) {
            return message(403, "Access denied to patient");
        }
        return null;
    }

    private User userOfToken(Call call, String token) {
        for (User u : api.users.values()) {
            if (token.equals(u.deviceToken)) {
                return u;
            }
        }
        if (call.user != null && call.user.deviceToken == null) {
            call.user.deviceToken = token;
            return call.user;
        }
        return null;
    }

    /** The catalogue is open: sign-up asks for it before the account exists, with no session or a stale one. */
    private void addCatalogueRoutes() {
        api.add(new Route("GET", "devices", false) {
            public Reply answer(Call call) {
                String types = call.query.get("deviceTypes");
                if (blank(types)) {
                    return message(405, "deviceTypes is required");
                }
                JsonObject out = new JsonObject();
                out.add("devices", api.data.get("devices"));
                return json(200, out);
            }
        });
        api.add(new Route("GET", "widgets", false) {
            public Reply answer(Call call) {
                JsonObject out = new JsonObject();
                out.add("nonDeviceWidgets", api.data.get("widgets"));
                return json(200, out);
            }
        });
        api.add(new Route("GET", "devices/association", true) {
            public Reply answer(Call call) {
                if (call.user.guid == null && call.user.deviceToken == null) {
                    return message(404, "No device associated");
                }
                JsonObject o = new JsonObject();
                o.addProperty("patientsGuid", call.user.guid);
                o.addProperty("token", call.user.deviceToken);
                return json(200, o);
            }
        });
    }

    private void addDeviceRoutes() {
        api.add(new Route("POST", "devices/configure", true) {
            public Reply answer(Call call) {
                JsonObject in = call.json();
                if (in == null || !in.has("devices") || !in.get("devices").isJsonArray()) {
                    return message(405, "guid and devices are required");
                }
                Reply denied = claim(call, text(in, "guid"));
                if (denied != null) {
                    return denied;
                }
                for (JsonElement device : in.getAsJsonArray("devices")) {
                    if (blank(text(device.getAsJsonObject(), "deviceId"))) {
                        return message(405, "deviceId is required");
                    }
                }
                String guid = text(in, "guid");
                JsonObject board = dashboards.get(guid);
                if (board == null) {
                    board = new JsonObject();
                    board.addProperty("id", String.valueOf(nextId++));
                    board.addProperty("isPublic", false);
                    board.addProperty("publicDashboardUrl", "http://127.0.0.1:" + MonitoringServer.PORT
                            + "/mobile/dashboards/public/" + board.get("id").getAsString());
                    dashboards.put(guid, board);
                }
                board.addProperty("guid", guid);
                board.add("devices", in.get("devices"));
                JsonObject out = new JsonObject();
                out.addProperty("username", call.user.username);
                out.addProperty("guid", guid);
                out.addProperty("dashboardId", board.get("id").getAsString());
                return json(200, out);
            }
        });
        api.add(new Route("GET", "dashboards/([^/]+)/token", true) {
            public Reply answer(Call call) {
                User owner = userOfToken(call, call.group(1));
                if (owner != call.user) {
                    return message(403, "Access denied to dashboard");
                }
                JsonArray list = new JsonArray();
                if (owner.guid != null && dashboards.containsKey(owner.guid)) {
                    list.add(dashboards.get(owner.guid));
                }
                return json(200, list);
            }
        });
        api.add(new Route("POST", "dashboards/([^/]+)/([^/]+)/(public|private)", true) {
            public Reply answer(Call call) {
                Reply denied = claim(call, call.group(1));
                if (denied != null) {
                    return denied;
                }
                JsonObject board = dashboards.get(call.group(1));
                if (board == null || !board.get("id").getAsString().equals(call.group(2))) {
                    return message(404, "Dashboard not found");
                }
                board.addProperty("isPublic", "public".equals(call.group(3)));
                return json(200, board);
            }
        });
        api.add(new Route("GET", "dashboards/public/([^/]+)", false) {
            public Reply answer(Call call) {
                for (JsonObject board : dashboards.values()) {
                    if (board.get("id").getAsString().equals(call.group(1)) && board.get("isPublic").getAsBoolean()) {
                        return RestApi.bytes("text/html", ("<html><body>Dashboard of device "
                                + text(board, "guid") + ": " + board.get("devices") + "</body></html>").getBytes());
                    }
                }
                return message(404, "No public dashboard");
            }
        });
        api.add(new Route("GET", "data/([^/]+)/patient", true) {
            public Reply answer(Call call) {
                Reply denied = claim(call, call.group(1));
                if (denied != null) {
                    return denied;
                }
                JsonObject patient = patients.get(call.group(1));
                if (patient == null) {
                    return message(404, "No patient data for this device yet");
                }
                return json(200, patient);
            }
        });
        api.add(new Route("POST", "data/([^/]+)/patient", true) {
            public Reply answer(Call call) {
                Reply denied = claim(call, call.group(1));
                if (denied != null) {
                    return denied;
                }
                JsonObject in = call.json();
                if (in == null || blank(text(in, "firstName")) || !("Male".equals(text(in, "gender"))
                        || "Female".equals(text(in, "gender")))) {
                    return message(405, "firstName and gender Male or Female are required");
                }
                patients.put(call.group(1), in);
                return message(200, "Patient data saved");
            }
        });
        api.add(new Route("GET", "chat/([^/]+)/messages", true) {
            public Reply answer(Call call) {
                Reply denied = claim(call, call.group(1));
                if (denied != null) {
                    return denied;
                }
                int since;
                try {
                    since = Integer.parseInt(call.query.get("since"));
                } catch (NumberFormatException e) {
                    return message(400, "since must be a number");
                }
                JsonArray out = new JsonArray();
                for (JsonObject m : chat(call.group(1))) {
                    if (m.get("id").getAsInt() > since) {
                        out.add(m);
                    }
                }
                return json(200, out);
            }
        });
        api.add(new Route("POST", "chat/([^/]+)/messages", true) {
            public Reply answer(Call call) {
                Reply denied = claim(call, call.group(1));
                if (denied != null) {
                    return denied;
                }
                JsonObject in = call.json();
                if (in == null || blank(text(in, "message"))) {
                    return message(400, "message is required");
                }
                JsonObject m = post(call.group(1), call.user.username, text(in, "message"));
                JsonObject out = new JsonObject();
                out.addProperty("id", m.get("id").getAsInt());
                return json(200, out);
            }
        });
    }

    private List<JsonObject> chat(String guid) {
        List<JsonObject> list = chats.get(guid);
        if (list == null) {
            list = new ArrayList<JsonObject>();
            chats.put(guid, list);
        }
        return list;
    }

    /** Adds a chat message (from the user, or from the monitoring team in tests) and returns it. */
    public JsonObject post(String guid, String username, String text) {
        synchronized (api) {
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            JsonObject m = new JsonObject();
            m.addProperty("created", utc.format(new Date()));
            m.addProperty("username", username);
            m.addProperty("message", text);
            m.addProperty("id", nextMessageId++);
            chat(guid).add(m);
            return m;
        }
    }

    private void addMediaRoutes() {
        api.add(new Route("POST", "weather/([^/]+)/token", true) {
            public Reply answer(Call call) {
                User u = api.users.get(call.group(1));
                if (u == null) {
                    return message(404, "User not found");
                }
                if (u != call.user) {
                    return message(403, "Not your account");
                }
                if (u.weatherKey == null) {
                    u.weatherKey = api.newId();
                }
                return message(200, "Weather key created");
            }
        });
        api.add(new Route("GET", "weather/([^/]+)", true) {
            public Reply answer(Call call) {
                Reply denied = claim(call, call.group(1));
                if (denied != null) {
                    return denied;
                }
                if (call.user.weatherKey == null) {
                    return message(404, "No weather key for this device");
                }
                String kept = call.group(1) + " " + call.query.get("lat") + " " + call.query.get("lng")
                        + " " + call.query.get("elevation");
                if ("true".equals(call.query.get("fromCache")) && lastForecast.containsKey(kept)) {
                    return json(200, lastForecast.get(kept));
                }
                JsonArray out = forecast(call.query.get("lat"), call.query.get("lng"), call.query.get("elevation"));
                if (out.size() > 0) {
                    lastForecast.put(kept, out);
                }
                return json(200, out);
            }
        });
        api.add(new Route("POST", "data/([^/]+)/image", true) {
            public Reply answer(Call call) {
                Reply denied = claim(call, call.group(1));
                if (denied != null) {
                    return denied;
                }
                Image image = new Image();
                image.guid = call.group(1);
                String id = String.valueOf(nextId++);
                images.put(id, image);
                JsonObject out = new JsonObject();
                out.addProperty("imageId", id);
                return json(200, out);
            }
        });
        api.add(new Route("PUT", "data/([^/]+)/image/([^/]+)/(\\d+)/(\\d+)", true) {
            public Reply answer(Call call) throws IOException {
                Image image = images.get(call.group(2));
                if (image == null || !image.guid.equals(call.group(1))) {
                    return message(404, "No such image");
                }
                int part = Integer.parseInt(call.group(3));
                int total = Integer.parseInt(call.group(4));
                if (total == 0 || part > total) {
                    return message(405, "Part out of range");
                }
                image.totalParts = total;
                if (part < total) {
                    image.parts.put(part, call.body);
                }
                if (image.parts.size() == total && image.whole == null) {
                    ByteArrayOutputStream whole = new ByteArrayOutputStream();
                    for (int i = 0; i < total; i++) {
                        whole.write(image.parts.get(i));
                    }
                    image.whole = whole.toByteArray();
                }
                Reply success = message(200, "Success");
                if (String.valueOf(call.exchange.getRequestHeaders().getFirst("Accept-Encoding")).contains("gzip")) {
                    ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
                    GZIPOutputStream out = new GZIPOutputStream(gzipped);
                    out.write(success.body);
                    out.close();
                    call.exchange.getResponseHeaders().set("Content-Encoding", "gzip");
                    return new Reply(200, success.contentType, gzipped.toByteArray(), null);
                }
                return success;
            }
        });
        api.add(new Route("GET", "data/([^/]+)/gps/breadcrumbs/image/(\\d+)/(\\d+)", false) {
            public Reply answer(Call call) throws IOException {
                String guid = call.group(1);
                if (blank(guid)) {
                    return message(405, "Guid is mandatory");
                }
                try {
                    if (call.query.get("lat") != null) {
                        trail(guid).add(new double[] {Double.parseDouble(call.query.get("lat")),
                                Double.parseDouble(call.query.get("lng"))});
                    }
                } catch (NumberFormatException e) {
                    return message(405, "lat and lng must be numbers");
                }
                return RestApi.bytes("image/png", map(trail(guid),
                        Integer.parseInt(call.group(2)), Integer.parseInt(call.group(3))));
            }
        });
        api.add(new Route("DELETE", "data/([^/]+)/gps/breadcrumbs", true) {
            public Reply answer(Call call) {
                Reply denied = claim(call, call.group(1));
                if (denied != null) {
                    return denied;
                }
                trail(call.group(1)).clear();
                return message(200, "Map reset");
            }
        });
    }

    public List<double[]> trail(String guid) {
        List<double[]> t = trails.get(guid);
        if (t == null) {
            t = new ArrayList<double[]>();
            trails.put(guid, t);
        }
        return t;
    }

    /**
     * The weather table of rest.json, dated from now and corrected for the place: colder by
     * 6.5 degrees per 1000 m of elevation and by 0.3 degrees per degree of latitude away from 45.
     * The air temperature goes out in Fahrenheit, which the app reads and converts for its metric
     * display; the wind chill, which it shows as it comes beside that, in Celsius. Empty when the
     * position is not a number.
     */
    private JsonArray forecast(String lat, String lng, String elevation) {
        JsonArray out = new JsonArray();
        double latitude, height;
        try {
            latitude = Double.parseDouble(lat);
            Double.parseDouble(lng);
            height = Double.parseDouble(elevation);
        } catch (RuntimeException e) {
            return out;
        }
        long now = System.currentTimeMillis();
        for (JsonElement e : api.data.getAsJsonArray("weather")) {
            JsonObject row = e.getAsJsonObject().deepCopy();
            double temp = row.get("airTemperature").getAsDouble() - 6.5 * height / 1000
                    - 0.3 * (Math.abs(latitude) - 45);
            double wind = row.get("windSpeedKnots").getAsDouble() * 1.852;
            double chill = wind < 4.8 ? temp : 13.12 + 0.6215 * temp - 11.37 * Math.pow(wind, 0.16)
                    + 0.3965 * temp * Math.pow(wind, 0.16);
            row.addProperty("airTemperature", Math.round((Math.round(temp * 10) / 10.0 * 1.8 + 32) * 100) / 100.0);
            row.addProperty("windChill", Math.round(chill * 10) / 10.0);
            row.addProperty("date", now + row.remove("hours").getAsLong() * 3600 * 1000);
            out.add(row);
        }
        return out;
    }

    /** A w×h PNG of the trail: the points scaled into the picture, joined by a line. */
    private static byte[] map(List<double[]> trail, int w, int h) throws IOException {
        BufferedImage image = new BufferedImage(Math.max(w, 1), Math.max(h, 1), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xDDEEDD));
        g.fillRect(0, 0, w, h);
        double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
        for (double[] p : trail) {
            minLat = Math.min(minLat, p[0]);
            maxLat = Math.max(maxLat, p[0]);
            minLng = Math.min(minLng, p[1]);
            maxLng = Math.max(maxLng, p[1]);
        }
        double spanLat = Math.max(maxLat - minLat, 1e-4), spanLng = Math.max(maxLng - minLng, 1e-4);
        g.setColor(new Color(0xCC2200));
        g.setStroke(new BasicStroke(3));
        int px = -1, py = -1;
        for (double[] p : trail) {
            int x = (int) (8 + (w - 16) * (p[1] - minLng) / spanLng);
            int y = (int) (h - 8 - (h - 16) * (p[0] - minLat) / spanLat);
            if (px >= 0) {
                g.drawLine(px, py, x, y);
            }
            g.fillOval(x - 3, y - 3, 6, 6);
            px = x;
            py = y;
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
