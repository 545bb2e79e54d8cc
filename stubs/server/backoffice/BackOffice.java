// Stand-in for the PaymyPCN back office (auth.php, updates.php, pcns.php, notes.php, photos.php, gps.php,
// observed.php, drive.off.php, technical.php) and for the plate-recognition service that ANPR calls.
// A JDK HTTP server on 127.0.0.1: officers, sites, contraventions, makes, colours, templates and the whitelist
// come from stubs/backoffice.json; uploads are kept with new ids and read back with uploads(kind).
// Once started, every non-loopback http and https address that the app opens is routed here.
package backoffice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackOffice {
    private static HttpServer server;
    private static JSONObject data;
    private static final Map<String, List<JSONObject>> uploads = new HashMap<>();

    // Starts the server once, with the data file as it stands and no uploads
    public static synchronized void start() throws IOException {
        try {
            data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backoffice.json")), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        uploads.clear();
        if (server != null) {
            System.setProperty("backoffice.port", String.valueOf(server.getAddress().getPort()));
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", BackOffice::handle);
        server.start();
        System.setProperty("backoffice.port", String.valueOf(server.getAddress().getPort()));
        final URL base = new URL("http://127.0.0.1/");
        try {
            URL.setURLStreamHandlerFactory(protocol -> !protocol.startsWith("http") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    String host = u.getHost();
                    boolean loopback = u.getProtocol().equals("http") && (host.equals("localhost") || host.startsWith("127.") || host.contains("::1"));
                    String authority = loopback ? u.getAuthority() : "127.0.0.1:" + System.getProperty("backoffice.port");
                    return new URL(base, "//" + authority + u.getFile()).openConnection();
                }
            });
        } catch (Error alreadyRouted) {
            // routed by an earlier start in this JVM: the port property points it at this server
        }
    }

    // What the app has uploaded: pcns, notes, photos, gps, observed, driveoffs, technical
    public static synchronized List<JSONObject> uploads(String kind) {
        return new ArrayList<>(uploads.computeIfAbsent(kind, k -> new ArrayList<>()));
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        String answer;
        try {
            answer = answer(path.substring(path.lastIndexOf('/') + 1), body);
        } catch (Exception e) {
            answer = error(e.toString());
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private static synchronized String answer(String page, String body) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        switch (page) {
            case "auth.php":
                return auth(form.get("username"), form.get("password"));
            case "updates.php":
                return new JSONObject().put("data", updates(Integer.parseInt(form.get("userid")),
                        Integer.parseInt(form.get("code")), Integer.parseInt(form.getOrDefault("stage", "0")))).toString();
            case "pcns.php": {
                JSONObject pcn = new JSONObject(form.get("pcn"));
                for (JSONObject held : uploads("pcns")) {
                    if (held.getString("pcnnumber").equals(pcn.getString("pcnnumber"))) return ok("pcnid", held.getLong("pcnid"));
                }
                return ok("pcnid", store("pcns", "pcnid", pcn));
            }
            case "notes.php": {
                JSONObject note = new JSONObject(form.get("note"));
                return known(note.getLong("pmp_dbid")) ? ok("noteid", store("notes", "noteid", note)) : error("Unknown PCN");
            }
            case "photos.php": {
                String photo = form.get("data");
                if (!known(Long.parseLong(form.get("pmpid")))) return error("Unknown PCN");
                if (!md5(photo).equalsIgnoreCase(form.get("hash"))) return error("Photo hash does not match");
                JSONObject held = new JSONObject().put("pmpid", Long.parseLong(form.get("pmpid"))).put("fn", form.get("fn"))
                        .put("entered", form.get("entered")).put("bytes", Base64.getMimeDecoder().decode(photo).length);
                return ok("photoid", store("photos", "photoid", held));
            }
            case "gps.php":
                store("gps", "gpsid", new JSONObject(form.get("gps")));
                return ok(null, 0);
            case "observed.php": {
                long pcnid = Long.parseLong(form.get("dbid"));
                if (!known(pcnid)) return error("Unknown PCN");
                store("observed", "observedid", new JSONObject().put("pcnid", pcnid).put("from", form.get("obf")).put("to", form.get("obt")));
                return ok(null, 0);
            }
            case "drive.off.php": {
                long pcnid = Long.parseLong(form.get("pcn"));
                if (!known(pcnid)) return error("Unknown PCN");
                store("driveoffs", "driveoffid", new JSONObject().put("pcnid", pcnid));
                return ok(null, 0);
            }
            case "technical.php":
                store("technical", "technicalid", new JSONObject().put("did", form.get("did")).put("db", form.get("db"))
                        .put("version", form.get("version")).put("errors", new JSONArray(form.get("errors"))));
                return ok(null, 0);
            case "recognize_bytes": {
                // Plate recognition can't be had here: answers with what it can read of the image
                byte[] image = Base64.getMimeDecoder().decode(body.trim());
                return new JSONObject().put("img_bytes", image.length).put("img_md5", md5(body.trim())).put("results", new JSONArray()).toString();
            }
            default:
                return error("Unknown page " + page);
        }
    }

    private static String auth(String username, String password) throws JSONException {
        for (JSONObject officer : list("officers")) {
            if (officer.getString("username").equals(username) && officer.getString("password").equals(password)) {
                JSONObject user = new JSONObject();
                for (String key : new String[]{"userid", "name", "clientid", "client", "badgeid", "printer_user"}) {
                    user.put(key, officer.get(key));
                }
                return new JSONObject().put("status", 1).put("error", "").put("user", user).toString();
            }
        }
        return error("Username or password is incorrect");
    }

    private static Object updates(int userid, int code, int stage) throws JSONException {
        List<Integer> sites = new ArrayList<>();
        JSONArray answer = new JSONArray();
        for (JSONObject site : list("sites")) {
            if (site.getInt("userid") != userid) continue;
            sites.add(site.getInt("id"));
            if (code == 1) answer.put(site);
        }
        List<JSONObject> whitelist = new ArrayList<>();
        for (JSONObject entry : list("whitelist")) {
            if (sites.contains(entry.getInt("siteid"))) whitelist.add(entry);
        }
        int round = data.getInt("round_size");
        switch (code) {
            case 2:
                for (JSONObject contravention : list("contraventions")) {
                    if (contravention.getInt("userid") == userid) answer.put(contravention);
                }
                return answer;
            case 4:
                for (JSONObject officer : list("officers")) {
                    if (officer.getInt("userid") == userid) return new JSONObject().put("range", officer.getInt("range"));
                }
                return new JSONObject();
            case 6:
                return data.getJSONArray("makes");
            case 7:
                return data.getJSONArray("colours");
            case 8:
                return data.getJSONArray("templates");
            case 20:
                return answer.put(new JSONObject().put("rounds", (whitelist.size() + round - 1) / round));
            case 21:
                for (int i = stage * round; i < Math.min(whitelist.size(), (stage + 1) * round); i++) answer.put(whitelist.get(i));
                return answer;
            default:
                return answer;
        }
    }

    private static List<JSONObject> list(String name) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray array = data.getJSONArray(name);
        for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
        return list;
    }

    private static boolean known(long pcnid) throws JSONException {
        for (JSONObject pcn : uploads("pcns")) {
            if (pcn.getLong("pcnid") == pcnid) return true;
        }
        return false;
    }

    private static long store(String kind, String idname, JSONObject upload) throws JSONException {
        List<JSONObject> held = uploads.computeIfAbsent(kind, k -> new ArrayList<>());
        long id = 1001 + held.size();
        held.add(upload.put(idname, id));
        return id;
    }

    private static String ok(String idname, long id) throws JSONException {
        JSONObject answer = new JSONObject().put("status", 1);
        return (idname == null ? answer : answer.put(idname, id)).toString();
    }

    private static String error(String message) {
        return "{\"status\":-1,\"error\":" + JSONObject.quote(message) + "}";
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
