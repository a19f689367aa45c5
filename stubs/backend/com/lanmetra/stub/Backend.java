/*
 * STAND-IN for the app's servers, which cannot be had here: the API, the login and account
 * service, the streaming links, the image host, the update and splash servers, the trailer
 * scraper, the speed-test servers and the push socket. It answers from stubs/backend/data.xml and
 * from what the app sends it (sessions, favourites, positions, settings, registrations, feedback).
 * HTTP on port 80 of 127.0.0.1 for every host (stubs/hosts maps the app's host names there), the
 * speed-test file on port 183 of each speed-test server's loopback address, and a Socket.IO push
 * server on 127.0.0.1:3000. Billing always refuses: nothing here is ever paid.
 */
package com.lanmetra.stub;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.listener.DataListener;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Backend is built once per JVM by start() and kept as a singleton; its constructor parses the
 * data file, copies its users into a mutable list, starts the HTTP server on daemon threads, opens
 * one throttled speed-test socket per isp and server entry, and starts a Socket.IO server in which
 * a client's "join" puts it in a room named by its session. Each HTTP request is routed under the
 * data lock: by host for images, and by path for the apk, for subtitles, or for answer(), which
 * sends an API path to a helper that builds XML with fields, one and many. An unknown path gets a
 * 404, and a RuntimeException gets a 500. Sessions, positions, favourites and per-user settings
 * are kept in concurrent maps keyed by user name, and a user's settings are copied from the
 * defaults element on first use. A missing or unknown session gives no user, and most paths then
 * answer "na" or an empty root element.
 */
public final class Backend {
    static final int SPEED_FILE_BYTES = 640000;
    private static Backend instance;

    /** The data the answers are made from; tests may change it, holding its lock. */
    public final Document data;
    /** Feedback messages received, decoded, as "from: message". */
    public final List<String> feedback = new CopyOnWriteArrayList<String>();

    private final List<Map<String, String>> users = new CopyOnWriteArrayList<Map<String, String>>();
    /** Open sessions, session -> {user name, device id, ip}; tests may end them. */
    public final Map<String, String[]> sessions = new ConcurrentHashMap<String, String[]>();
    private final Map<String, String> positions = new ConcurrentHashMap<String, String>();
    private final Map<String, Boolean> favourites = new ConcurrentHashMap<String, Boolean>();
    private final Map<String, Map<String, String>> settings = new ConcurrentHashMap<String, Map<String, String>>();
    private SocketIOServer push;

    /** Starts the stand-in once for this JVM and returns it. */
    public static synchronized Backend start() throws Exception {
        if (instance == null) {
            instance = new Backend();
        }
        return instance;
    }

    private Backend() throws Exception {
        data = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("stubs/backend/data.xml"));
        for (Element u : elements(data.getDocumentElement(), "user")) {
            users.add(fields(u));
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 50);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(daemons()));
        http.start();
        for (String tag : new String[]{"isp", "server"}) {
            for (Element e : elements(data.getDocumentElement(), tag)) {
                Map<String, String> f = fields(e);
                String host = URI.create(tag.equals("isp") ? f.get("isp_ip") : f.get("server_url")).getHost();
                startSpeedServer(InetAddress.getByName(host), Long.parseLong(f.get("rate")));
            }
        }
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(3000);
        config.getSocketConfig().setReuseAddress(true);
        push = new SocketIOServer(config);
        push.addEventListener("join", String.class, new DataListener<String>() {
            @Override
            public void onData(SocketIOClient client, String session, AckRequest ack) {
                client.joinRoom(session);
            }
        });
        push.start();
    }

    /** The stand-in-only send path: pushes a server message (privmsg, reminder, goal) to a session. */
    public void push(String session, String type, String msg) {
        push.getRoomOperations(session).sendEvent("saul", type, msg);
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":.*", "");
            // read from the request's own text: a path that starts with "//" is no authority here
            String target = ex.getRequestURI().toString();
            int mark = target.indexOf('?');
            String path = (mark < 0 ? target : target.substring(0, mark)).replaceAll("/+", "/");
            Map<String, String> q = params(mark < 0 ? null : target.substring(mark + 1));
            String type = "text/xml; charset=utf-8";
            byte[] body;
            // one request at a time reads the data: a DOM is not safe to read from several threads
            synchronized (data) {
                if (host.startsWith("img.")) {
                    type = "image/png";
                    body = image(path);
                } else if (path.equals("/apks/last/app-release.apk")) {
                    type = "application/vnd.android.package-archive";
                    body = apk();
                } else if (path.startsWith("/subs/")) {
                    type = "application/x-subrip";
                    body = srt(path).getBytes(StandardCharsets.UTF_8);
                } else {
                    String xml = answer(path, q, ex.getRemoteAddress().getAddress().getHostAddress());
                    body = xml == null ? null : ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + xml).getBytes(StandardCharsets.UTF_8);
                }
            }
            if (body == null) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, type, body);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** The XML answer for an API path, or null for an unknown one. */
    private String answer(String path, Map<String, String> q, String ip) {
        String user = userOf(q.get("user_loggedsession"));
        Element root = data.getDocumentElement();
        switch (path) {
            case "/splash/index.php":
                return one("splashscreen", fields(first(root, "splash")));
            case "/versionpub/index.php":
                return one("app", fields(first(root, "app")));
            case "/api-m/user/loginnew/":
                return login(q, ip);
            case "/api/user/logout/":
            case "/api-m/user/clearsession/":
                sessions.remove(String.valueOf(q.get("user_loggedsession")));
                return "<result>ok</result>";
            case "/new/user/register/":
                return result("register", register(q));
            case "/new/user/resetpass/":
                return result("resetpass", resetPass(q));
            case "/new/user/changepass/":
                return result("changepass", changeSecret(user, "password", q.get("oldpassword"), q.get("newpassword"), "Wrong old password"));
            case "/new/user/vipcode/update/":
                return result("changevipcode", changeSecret(user, "vipcode", q.get("oldcode"), q.get("newcode"), "Wrong old VIP code"));
            case "/api/user/pin/":
                boolean right = user != null && account(user).get("vipcode").equals(q.get("pin"));
                return "<userpin><pinresult>" + (right ? 1 : 0) + "</pinresult></userpin>";
            case "/api/user/payment/truemoney/submit/":
            case "/api/user/payment/coupon/submit/":
                return "<udata><result>" + esc(user == null ? "na" : "The code was not accepted: payments are not available") + "</result></udata>";
            case "/api/feedback/":
                // the message comes Base64 encoded, with its line breaks
                String msg = new String(Base64.getMimeDecoder().decode(String.valueOf(q.get("msg"))), StandardCharsets.UTF_8);
                feedback.add(q.get("from") + ": " + msg);
                return "<feedback><result>ok</result></feedback>";
            case "/api/settings/":
                return settings(user, q);
            case "/api/settings/preflang/set/":
                return setSetting(user, "vod_default_audio", q.get("lang"));
            case "/api/settings/prefsub/set/":
                return setSetting(user, "vod_default_subs", q.get("lang"));
            case "/api/settings/isp.php":
                return list("isps", "isp", "rate");
            case "/api/settings/servers_vod.php":
                return list("servers", "server", "rate");
            case "/api/vod/get/cat/":
                return user == null ? "<movies/>" : many("movies", "movie", movies(user, false, q.get("catid")));
            case "/api/xxx/get/cat/":
                return user == null ? "<movies/>" : many("movies", "movie", movies(user, true, q.get("catid")));
            case "/api/series/get/cat/":
                return user == null ? "<series/>" : many("series", "serie", series(q.get("catid")));
            case "/api/home/get/":
                return user == null ? "<home/>" : many("home", "content", home(user, q.get("row")));
            case "/api/user/fav/get/vod/":
                return "<movie><isfav>" + (isFav(user, "vod", q.get("movie_code")) ? 1 : 0) + "</isfav></movie>";
            case "/api/user/fav/get/serie/":
                return "<serie><isfav>" + (isFav(user, "serie", q.get("serie_code")) ? 1 : 0) + "</isfav></serie>";
            case "/api/user/fav/set/vod/":
                return setFav(user, "vod", q.get("movie_code"), q.get("mode"));
            case "/api/user/fav/set/serie/":
                return setFav(user, "serie", q.get("serie_code"), q.get("mode"));
            case "/api/vod/playmx/":
            case "/api/xxx/playmx/":
                String kind = path.substring(5, 8);
                String res = user == null || !"auto".equals(q.get("res")) ? q.get("res") : settingsOf(user).get("vod_default_res");
                return user == null ? "<movie><url>na</url><lastpos>0</lastpos></movie>"
                        : "<movie><url>http://media.example/" + kind + "/" + esc(q.get("movie_code")) + "/" + esc(res) + ("1".equals(q.get("has_mkv")) ? ".mkv" : ".mp4")
                        + "</url><lastpos>" + position(user, kind + ":" + q.get("movie_code")) + "</lastpos></movie>";
            case "/api/series/playmx/":
                String ep = "ep:" + q.get("serie_code") + ":" + q.get("serie_season") + ":" + q.get("serie_episode");
                return user == null ? "<movie><url>na</url><lastpos>0</lastpos></movie>"
                        : "<movie><url>http://media.example/series/" + esc(q.get("serie_code")) + "/S" + esc(q.get("serie_season")) + "E" + esc(q.get("serie_episode"))
                        + ("1".equals(q.get("has_mkv")) ? ".mkv" : ".mp4") + "</url><lastpos>" + position(user, ep) + "</lastpos></movie>";
            case "/api/vod/listener/":
            case "/api/xxx/listener/":
                return store(user, path.substring(5, 8) + ":" + q.get("movie_code"), q.get("movie_lastposition"));
            case "/api/series/listener/":
                return store(user, "ep:" + q.get("serie_code") + ":" + q.get("serie_season") + ":" + q.get("serie_episode"), q.get("episode_lastposition"));
            case "/api/series/get/episodes/":
                return user == null ? "<episodes/>" : many("episodes", "episode", episodes(user, q.get("serie_code"), q.get("season")));
            case "/api/series/get/episodes/check/":
                boolean exists = episode(q.get("serie_code"), q.get("season"), q.get("episode")) != null;
                return "<ep_valid><ep_result>" + (exists ? "yes" : "no") + "</ep_result></ep_valid>";
            case "/api/tv/ch/list/":
                return user == null ? "<channels/>" : many("channels", "channel", channels());
            case "/api/tv/epg/":
                return user == null ? "<guide/>" : many("guide", "epg", guide(q.get("c")));
            case "/api/tv/ch/play/":
                return "<channel><clear_url>" + esc(user == null || channel(q.get("c")) == null ? "na" : channelUrl(user, q)) + "</clear_url></channel>";
            case "/api/sport/get/matches/":
                return user == null ? "<matches/>" : many("matches", "match", matches());
            case "/api/user/packages/get/":
                return user == null ? "<packages/>" : list("packages", "package", "");
            case "/api/user/payment/get/":
                return user == null ? "<payments/>" : list("payments", "payment", "");
            case "/backend/streaming/streamlink_vod_final.php":
            case "/backend/streaming/streamlink_vip_final.php":
            case "/backend/streaming/streamlink_series_final.php":
            case "/backend/streaming/streamlink_live.php":
                return user == null ? "<error>na</error>" : streamLink(user, path, q);
            case "/backend/youtube_filescrape/result.php":
                return trailer(q.get("videoid"));
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- accounts

    private String login(Map<String, String> q, String ip) {
        Map<String, String> u = account(q.get("user_email"));
        Map<String, String> out = new LinkedHashMap<String, String>();
        out.put("user_loggedsession", "na");
        out.put("user_avatar", "");
        if (u == null || !u.get("password").equals(q.get("user_password"))) {
            return one("user", out);
        }
        String name = u.get("username");
        for (Map.Entry<String, String[]> s : sessions.entrySet()) {
            if (!s.getValue()[0].equals(name)) {
                continue;
            }
            if (!"1".equals(q.get("forcelogin")) && !s.getValue()[1].equals(q.get("device_id"))) {
                out.put("user_avatar", "alreadylogged");
                out.put("user_loggedsession_ip", s.getValue()[2]);
                return one("user", out);
            }
            if (s.getValue()[1].equals(q.get("device_id"))) {
                sessions.remove(s.getKey()); // the same box signs in again: its earlier session ends
            } else if (push != null) {
                // a taken-over box's session lives on until its app ends it (user/clearsession)
                push.getRoomOperations(s.getKey()).sendEvent("logged", "logged|Your account has just been logged in on another device");
            }
        }
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.put(session, new String[]{name, String.valueOf(q.get("device_id")), ip});
        out.put("user_loggedsession", session);
        out.put("user_avatar", "http://img.streamvendor.example/avatars/" + name + ".png");
        out.put("user_status", u.get("user_status"));
        out.put("user_ip", ip);
        out.put("user_name", name);
        out.put("contact_info", u.get("contact_info"));
        out.put("user_loggedsession_ip", ip);
        return one("user", out);
    }

    private String userOf(String session) {
        String[] s = session == null ? null : sessions.get(session);
        return s == null ? null : s[0];
    }

    /** The account with this user name or e-mail address. */
    private Map<String, String> account(String nameOrEmail) {
        for (Map<String, String> u : users) {
            if (u.get("username").equals(nameOrEmail) || u.get("user_email").equalsIgnoreCase(String.valueOf(nameOrEmail))) {
                return u;
            }
        }
        return null;
    }

    private String register(Map<String, String> q) {
        for (String k : new String[]{"username", "password", "passwordconfirm", "email"}) {
            if (q.get(k) == null || q.get(k).trim().isEmpty()) {
                return "Please fill in every field";
            }
        }
        if (!q.get("password").equals(q.get("passwordconfirm"))) {
            return "The passwords do not match";
        }
        if (account(q.get("username")) != null || account(q.get("email")) != null) {
            return "This user name or e-mail is already taken";
        }
        Map<String, String> u = new HashMap<String, String>(fields(first(data.getDocumentElement(), "user")));
        u.put("username", q.get("username"));
        u.put("user_email", q.get("email"));
        u.put("password", q.get("password"));
        u.put("phone", String.valueOf(q.get("phone")));
        users.add(u);
        return "ok";
    }

    private String resetPass(Map<String, String> q) {
        Map<String, String> u = account(q.get("userid"));
        String contact = String.valueOf(q.get("contact"));
        if (u == null || !(contact.equals(u.get("phone")) || contact.equalsIgnoreCase(u.get("user_email")))) {
            return "Unknown user or contact";
        }
        return "ok";
    }

    private String changeSecret(String user, String key, String old, String now, String wrong) {
        if (user == null) {
            return "na";
        }
        Map<String, String> u = account(user);
        if (!u.get(key).equals(old)) {
            return wrong;
        }
        if (now == null || now.isEmpty()) {
            return "Please fill in every field";
        }
        u.put(key, now);
        return "ok";
    }

    // ---------------------------------------------------------------- settings

    private Map<String, String> settingsOf(String user) {
        Map<String, String> s = settings.get(user);
        if (s == null) {
            s = new ConcurrentHashMap<String, String>(fields(first(data.getDocumentElement(), "defaults")));
            settings.put(user, s);
        }
        return s;
    }

    private String settings(String user, Map<String, String> q) {
        if (user == null) {
            return "<result>na</result>";
        }
        Map<String, String> s = settingsOf(user);
        if ("1".equals(q.get("set"))) {
            String[][] keys = {{"s", "tv_server"}, {"sv", "vod_server"}, {"q", "tv_default_res"}, {"qv", "vod_default_res"}};
            for (String[] k : keys) {
                if (q.get(k[0]) != null) {
                    s.put(k[1], q.get(k[0]));
                }
            }
            return "<result>ok</result>";
        }
        Map<String, String> out = new LinkedHashMap<String, String>(s);
        out.put("tv_server", nameOf("isp", "isp_id", s.get("tv_server"), "isp_name"));
        out.put("vod_server", nameOf("server", "server_id", s.get("vod_server"), "server_public_name"));
        return one("result", out);
    }

    private String setSetting(String user, String key, String value) {
        if (user == null || value == null) {
            return "<result>na</result>";
        }
        settingsOf(user).put(key, value);
        return "<result>ok</result>";
    }

    private String nameOf(String tag, String idKey, String id, String nameKey) {
        for (Element e : elements(data.getDocumentElement(), tag)) {
            Map<String, String> f = fields(e);
            if (f.get(idKey).equals(id)) {
                return f.get(nameKey);
            }
        }
        return id;
    }

    // ---------------------------------------------------------------- titles

    private String position(String user, String key) {
        String p = positions.get(user + "|" + key);
        return p == null ? "0" : p;
    }

    private String store(String user, String key, String value) {
        if (user == null || value == null || !value.matches("\\d+")) {
            return "<result>na</result>";
        }
        positions.put(user + "|" + key, value);
        return "<result>ok</result>";
    }

    private boolean isFav(String user, String kind, String code) {
        return user != null && favourites.containsKey(user + "|" + kind + ":" + code);
    }

    private String setFav(String user, String kind, String code, String mode) {
        if (user == null) {
            return "<result>na</result>";
        }
        if ("add".equals(mode)) {
            favourites.put(user + "|" + kind + ":" + code, true);
        } else {
            favourites.remove(user + "|" + kind + ":" + code);
        }
        return "<result>ok</result>";
    }

    private List<Map<String, String>> movies(String user, boolean xxx, String catid) {
        List<Map<String, String>> out = new ArrayList<Map<String, String>>();
        for (Element e : elements(data.getDocumentElement(), "movie")) {
            Map<String, String> f = fields(e);
            if (f.containsKey("xxx") != xxx || ("new".equals(catid) && !"1".equals(f.get("new")))) {
                continue;
            }
            f.put("lastpos", position(user, (xxx ? "xxx:" : "vod:") + f.get("movie_code")));
            out.add(f);
        }
        if ("rel".equals(catid)) {
            // related titles: the best rated first
            Collections.sort(out, (a, b) -> b.get("movie_imdbrating").compareTo(a.get("movie_imdbrating")));
        }
        return out;
    }

    private List<Map<String, String>> series(String catid) {
        List<Map<String, String>> out = new ArrayList<Map<String, String>>();
        for (Element e : elements(data.getDocumentElement(), "serie")) {
            Map<String, String> f = fields(e);
            if ("new".equals(catid) && !"1".equals(f.get("new"))) {
                continue;
            }
            f.put("serie_seasons", String.valueOf(elements(e, "season").size()));
            out.add(f);
        }
        return out;
    }

    private List<Map<String, String>> home(String user, String row) {
        List<Map<String, String>> out = new ArrayList<Map<String, String>>();
        boolean mylist = "mylist".equals(row);
        for (Map<String, String> m : movies(user, false, "all")) {
            if (mylist ? isFav(user, "vod", m.get("movie_code")) || !m.get("lastpos").equals("0") : "1".equals(m.get("featured"))) {
                out.add(content(m, "movie", m.get("movie_code"), m.get("movie_name_en"), m.get("tag1"), m.get("movie_runtime"), m.get("lastpos")));
            }
        }
        for (Map<String, String> s : series("all")) {
            if (mylist ? isFav(user, "serie", s.get("serie_code")) : "1".equals(s.get("featured"))) {
                out.add(content(s, "serie", s.get("serie_code"), s.get("serie_name"), "NA", "NA", "0"));
            }
        }
        for (Element c : elements(data.getDocumentElement(), "channel")) {
            if (!mylist && "1".equals(c.getAttribute("featured"))) {
                Map<String, String> f = fields(c);
                out.add(content(new HashMap<String, String>(), "tv", f.get("channel_code"), f.get("channel_name"), "NA", "NA", "0"));
            }
        }
        return out;
    }

    private static Map<String, String> content(Map<String, String> fields, String type, String code, String name, String tag, String runtime, String lastpos) {
        Map<String, String> c = new LinkedHashMap<String, String>(fields);
        c.put("content_type", type);
        c.put("content_code", code);
        c.put("content_name_en", name);
        c.put("tag1", tag);
        c.put("content_runtime", runtime);
        c.put("content_lastpos", lastpos);
        return c;
    }

    private Element titleElement(String tag, String codeKey, String code) {
        for (Element e : elements(data.getDocumentElement(), tag)) {
            if (fields(e).get(codeKey).equals(code)) {
                return e;
            }
        }
        return null;
    }

    private Element episode(String serie, String season, String number) {
        Element s = titleElement("serie", "serie_code", serie);
        if (s == null) {
            return null;
        }
        for (Element se : elements(s, "season")) {
            List<Element> eps = elements(se, "episode");
            if (se.getAttribute("number").equals(season) && number != null && number.matches("\\d+")
                    && Integer.parseInt(number) >= 1 && Integer.parseInt(number) <= eps.size()) {
                return eps.get(Integer.parseInt(number) - 1);
            }
        }
        return null;
    }

    private List<Map<String, String>> episodes(String user, String serie, String season) {
        List<Map<String, String>> out = new ArrayList<Map<String, String>>();
        Element s = titleElement("serie", "serie_code", serie);
        if (s == null) {
            return out;
        }
        Map<String, String> f = fields(s);
        for (Element se : elements(s, "season")) {
            if (!se.getAttribute("number").equals(season)) {
                continue;
            }
            List<Element> eps = elements(se, "episode");
            for (int n = 1; n <= eps.size(); n++) {
                Element e = eps.get(n - 1);
                Map<String, String> ep = new LinkedHashMap<String, String>();
                ep.put("ep_id", serie + "-" + season + "-" + n);
                ep.put("ep_number", String.valueOf(n));
                ep.put("ep_title", e.getTextContent());
                ep.put("ep_subtitles", f.get("serie_subtitles"));
                ep.put("ep_audios", f.get("serie_audio"));
                ep.put("available_res", f.get("available_res"));
                ep.put("episode_lastposition", position(user, "ep:" + serie + ":" + season + ":" + n));
                ep.put("ep_duration", e.getAttribute("duration"));
                ep.put("has_mkv", e.getAttribute("has_mkv"));
                out.add(ep);
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- live TV and sport

    private Element channel(String code) {
        return titleElement("channel", "channel_code", code);
    }

    private List<Map<String, String>> channels() {
        List<Map<String, String>> out = new ArrayList<Map<String, String>>();
        for (Element c : elements(data.getDocumentElement(), "channel")) {
            Map<String, String> f = fields(c);
            f.remove("programme");
            f.put("zap_number_string", c.getAttribute("zap"));
            out.add(f);
        }
        return out;
    }

    /** Today's guide: the channel's programmes in turn, an hour each from midnight, Bangkok time. */
    private List<Map<String, String>> guide(String code) {
        List<Map<String, String>> out = new ArrayList<Map<String, String>>();
        Element c = channel(code);
        if (c == null) {
            return out;
        }
        List<Element> programmes = elements(c, "programme");
        TimeZone zone = TimeZone.getTimeZone("Asia/Bangkok");
        Calendar day = Calendar.getInstance(zone);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        SimpleDateFormat human = new SimpleDateFormat("HH:mm");
        human.setTimeZone(zone);
        for (int hour = 0; hour < 24; hour++) {
            long start = day.getTimeInMillis() + hour * 3600000L;
            Map<String, String> e = new LinkedHashMap<String, String>();
            e.put("start_time", String.valueOf(start / 1000));
            e.put("start_time_human", human.format(new Date(start)));
            e.put("title_name_tha", programmes.get(hour % programmes.size()).getTextContent());
            out.add(e);
        }
        return out;
    }

    private String channelUrl(String user, Map<String, String> q) {
        String c = q.get("c");
        String quality = "auto".equals(q.get("q")) ? settingsOf(user).get("tv_default_res") : String.valueOf(q.get("q"));
        if ("1".equals(q.get("rerun"))) {
            // no '&': some callers read the answer with a pattern and do not unescape it
            return "http://media.example/rerun/" + c + "/" + quality + "/" + q.get("start_time") + "-" + q.get("duration") + ".m3u8";
        }
        if ("1".equals(q.get("rtmp"))) {
            return "rtmp://media.example/live/" + c + "_" + quality;
        }
        return "http://media.example/live/" + c + "/" + quality + ".m3u8";
    }

    private List<Map<String, String>> matches() {
        List<Map<String, String>> out = new ArrayList<Map<String, String>>();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (Element m : elements(data.getDocumentElement(), "match")) {
            Map<String, String> f = fields(m);
            boolean live = "1".equals(f.remove("live"));
            f.put("match_active", live ? "active" : "upcoming");
            // a live match started half an hour ago; an upcoming one starts in a day
            long start = System.currentTimeMillis() + (live ? -1800000L : 86400000L);
            f.put("match_date", format.format(new Date(start)));
            out.add(f);
        }
        return out;
    }

    // ---------------------------------------------------------------- streaming

    private String streamLink(String user, String path, Map<String, String> q) {
        String title;
        String audio;
        String subs;
        String res;
        String code;
        String key;
        if (path.endsWith("live.php")) {
            Element c = channel(q.get("channel"));
            if (c == null) {
                return "<error>na</error>";
            }
            code = q.get("channel");
            title = fields(c).get("channel_name");
            audio = "Thai";
            subs = "";
            res = "480,720";
            key = "live:" + code;
        } else if (path.endsWith("series_final.php")) {
            Element e = episode(q.get("series_id"), q.get("season"), q.get("episode_number"));
            if (e == null) {
                return "<error>na</error>";
            }
            Map<String, String> s = fields(titleElement("serie", "serie_code", q.get("series_id")));
            code = q.get("series_id") + "-S" + q.get("season") + "E" + q.get("episode_number");
            title = s.get("serie_name") + " S" + q.get("season") + "E" + q.get("episode_number") + " - " + e.getTextContent();
            audio = s.get("serie_audio");
            subs = s.get("serie_subtitles");
            res = s.get("available_res");
            key = "ep:" + q.get("series_id") + ":" + q.get("season") + ":" + q.get("episode_number");
        } else {
            Element m = titleElement("movie", "movie_code", q.get("Movie_Hash"));
            boolean vip = path.endsWith("vip_final.php");
            if (m == null || fields(m).containsKey("xxx") != vip) {
                return "<error>na</error>";
            }
            Map<String, String> f = fields(m);
            code = f.get("movie_code");
            title = f.get("movie_name_en");
            audio = f.get("movie_audio");
            subs = f.get("movie_subtitles");
            res = f.get("available_res");
            key = (vip ? "xxx:" : "vod:") + code;
        }
        String quality = q.get("res") == null || q.get("res").equals("auto") ? settingsOf(user).get("vod_default_res") : q.get("res");
        if (!("," + res + ",").contains("," + quality + ",")) {
            quality = res.substring(res.lastIndexOf(',') + 1);
        }
        String lang = q.get("audio") == null || q.get("audio").equals("auto") ? audio.split(",")[0] : q.get("audio");
        String sub = q.get("sub") == null || q.get("sub").equals("auto") ? "" : "_sub-" + q.get("sub");
        StringBuilder x = new StringBuilder("<stream><url>http://media.example/stream/" + esc(code) + "/" + esc(quality) + "_" + esc(lang) + esc(sub) + ".mp4</url>");
        x.append("<audio>").append(esc(audio)).append("</audio><subs>");
        boolean first = true;
        for (String l : subs.isEmpty() ? new String[0] : subs.split(",")) {
            String lc = l.substring(0, 2).toLowerCase();
            x.append("<sub><lang>").append(esc(l)).append("</lang><langcode>").append(lc).append("</langcode><subtype>srt</subtype><url>http://media.example/subs/")
                    .append(esc(code)).append("/").append(lc).append(".srt</url></sub>");
            if (first) {
                x.append("<sub><lang>").append(esc(l)).append("</lang><langcode>").append(lc).append("</langcode><subtype>burn</subtype><url>na</url></sub>");
                first = false;
            }
        }
        x.append("</subs><res>").append(esc(res)).append("</res><title>").append(esc(title)).append("</title><lastpos>")
                .append(position(user, key)).append("</lastpos></stream>");
        return x.toString();
    }

    /** A SubRip file for a title and language: a numbered line every four seconds. */
    private String srt(String path) {
        String[] parts = path.split("/");
        String code = parts[2];
        String lang = parts[3].replace(".srt", "");
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 30; i++) {
            s.append(i + 1).append("\n").append(time(i * 4000 + 1000)).append(" --> ").append(time(i * 4000 + 3500)).append("\n")
                    .append(code).append(" [").append(lang).append("] line ").append(i + 1).append("\n\n");
        }
        return s.toString();
    }

    private static String time(long ms) {
        return String.format("%02d:%02d:%02d,%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
    }

    private String trailer(String videoid) {
        for (String tag : new String[]{"movie", "serie"}) {
            for (Element e : elements(data.getDocumentElement(), tag)) {
                if (!"na".equals(videoid) && String.valueOf(videoid).equals(fields(e).get(tag + "_youtubeid"))) {
                    return "<result><url>http://media.example/trailers/" + esc(videoid) + ".mp4</url></result>";
                }
            }
        }
        return "<result></result>";
    }

    // ---------------------------------------------------------------- files

    /** A small solid image whose colour follows the path. */
    private static byte[] image(String path) throws IOException {
        BufferedImage img = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        Color c = Color.getHSBColor((path.hashCode() & 0xffff) / 65535f, 0.5f, 0.6f);
        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) {
                img.setRGB(x, y, c.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** The newest release as an archive, unsigned: a device would refuse to install it as this app. */
    private byte[] apk() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("version.txt"));
            zip.write(fields(first(data.getDocumentElement(), "app")).get("last_version").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    private void startSpeedServer(InetAddress address, final long bitsPerSecond) throws IOException {
        final ServerSocket server = new ServerSocket(183, 10, address);
        Thread t = new Thread(() -> {
            while (true) {
                try (Socket s = server.accept()) {
                    sendSpeedFile(s, bitsPerSecond);
                } catch (IOException e) {
                    // a client that went away; wait for the next
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** Serves the speed-test file at the server's rate. */
    private static void sendSpeedFile(Socket s, long bitsPerSecond) throws IOException {
        InputStream in = s.getInputStream();
        StringBuilder head = new StringBuilder();
        int c;
        while (head.indexOf("\r\n\r\n") < 0 && (c = in.read()) != -1) {
            head.append((char) c);
        }
        OutputStream out = s.getOutputStream();
        if (!head.toString().startsWith("GET /speedtest8.bin ")) {
            out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            return;
        }
        out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + SPEED_FILE_BYTES + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        byte[] chunk = new byte[8000];
        long start = System.nanoTime();
        for (int sent = 0; sent < SPEED_FILE_BYTES; sent += chunk.length) {
            out.write(chunk);
            long due = start + (sent + chunk.length) * 8L * 1000000000L / bitsPerSecond;
            long wait = due - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1000000, (int) (wait % 1000000));
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
        out.flush();
    }

    // ---------------------------------------------------------------- XML helpers

    private String list(String root, String tag, String hidden) {
        List<Map<String, String>> items = new ArrayList<Map<String, String>>();
        for (Element e : elements(data.getDocumentElement(), tag)) {
            Map<String, String> f = fields(e);
            f.remove(hidden);
            items.add(f);
        }
        return many(root, tag, items);
    }

    private static String result(String root, String result) {
        return "<" + root + "><result>" + esc(result) + "</result></" + root + ">";
    }

    private static String one(String tag, Map<String, String> fields) {
        StringBuilder x = new StringBuilder("<" + tag + ">");
        for (Map.Entry<String, String> f : fields.entrySet()) {
            x.append("<").append(f.getKey()).append(">").append(esc(f.getValue())).append("</").append(f.getKey()).append(">");
        }
        return x.append("</").append(tag).append(">").toString();
    }

    private static String many(String root, String tag, List<Map<String, String>> items) {
        StringBuilder x = new StringBuilder("<" + root + ">");
        for (Map<String, String> item : items) {
            x.append(one(tag, item));
        }
        return x.append("</").append(root).append(">").toString();
    }

    private static String esc(String s) {
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static List<Element> elements(Element parent, String tag) {
        List<Element> out = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(tag)) {
                out.add((Element) n);
            }
        }
        return out;
    }

    private static Element first(Element parent, String tag) {
        return elements(parent, tag).get(0);
    }

    /** An element's leaf children as name -> text, in order. */
    private static Map<String, String> fields(Element e) {
        Map<String, String> f = new LinkedHashMap<String, String>();
        NodeList kids = e.getChildNodes();
        for (int i = 0; i < kids.getLength(); i++) {
            Node n = kids.item(i);
            if (n instanceof Element && !n.getNodeName().equals("season")) {
                f.put(n.getNodeName(), n.getTextContent().trim());
            }
        }
        return f;
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> q = new HashMap<String, String>();
        if (raw == null) {
            return q;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static java.util.concurrent.ThreadFactory daemons() {
        return r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        };
    }
}
