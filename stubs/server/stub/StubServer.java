package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.syritro.crushify.utils.MCrypt;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's backend (/WebServices/Crushify/*.php on every host name in stubs/hosts)
 * and for the push service's REST API (/api/v1/...), which can't be had here. One JDK program
 * listening on 127.0.0.1 port 80 (http) and 443 (https, with the self-signed certificate
 * stubs/stub-keystore.p12 that build/stub-keystore.sh makes). State lives in memory, seeded from
 * stubs/seed.txt; POST /stub/reset seeds it again. Run: java -cp target/classes stub.StubServer stubs
 */
public class StubServer {

    static final String BASE = "http://api.example/WebServices/Crushify/";

    final File dir;
    final MCrypt mCrypt = new MCrypt();
    final Map<String, Map<String, String>> users = new LinkedHashMap<>();
    final Set<String> friends = new LinkedHashSet<>();   // "a|b"
    final Set<String> requests = new LinkedHashSet<>();  // "from>to"
    final Map<String, Long> lastActive = new HashMap<>();
    final Map<String, List<String>> inbox = new HashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    int nextId;

    StubServer(File dir) { this.dir = dir; }

    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : "stubs");
        StubServer server = new StubServer(dir);
        server.seed();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(server.sslContext()));
        for (HttpServer s : new HttpServer[]{http, https}) {
            s.createContext("/", server::handle);
            s.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4));
            s.start();
        }
        System.out.println("stub server up on 127.0.0.1:80 and :443");
    }

    SSLContext sslContext() throws Exception {
        File store = new File(dir, "stub-keystore.p12");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) { ks.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** Seed lines: "user" and the fields of FIELDS, tab separated; "friend a b"; "request from to". */
    static final String[] FIELDS = {"id", "name", "email", "gender", "dob", "job", "location", "about",
            "interest", "online", "block", "gcmid"};

    synchronized void seed() throws Exception {
        users.clear(); friends.clear(); requests.clear(); files.clear();
        nextId = 1;
        files.put("audio_msg.png", Files.readAllBytes(new File(dir, "server/audio_msg.png").toPath()));
        files.put("avatar.png", Files.readAllBytes(new File(dir, "server/avatar.png").toPath()));
        long hourAgo = System.currentTimeMillis() / 1000 - 3600;
        for (String line : Files.readAllLines(new File(dir, "seed.txt").toPath())) {
            String[] f = line.split("\t");
            if (f[0].equals("user")) {
                Map<String, String> u = new LinkedHashMap<>();
                for (int i = 0; i < FIELDS.length; i++) u.put(FIELDS[i], f[i + 1]);
                u.put("photourl", BASE + "avatar.png");
                lastActive.put(u.get("gcmid"), hourAgo);
                inbox.put(u.get("gcmid"), new ArrayList<>());
                addUser(u);
            } else if (f[0].equals("friend")) {
                friends.add(pair(f[1], f[2]));
            } else if (f[0].equals("request")) {
                requests.add(f[1] + ">" + f[2]);
            }
        }
    }

    void addUser(Map<String, String> u) throws Exception {
        nextId = Math.max(nextId, Integer.parseInt(u.get("id")) + 1);
        u.put("gcmid", enc(u.get("gcmid")));
        users.put(u.get("id"), u);
    }

    static String pair(String a, String b) { return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a; }

    String enc(String s) throws Exception { return MCrypt.bytesToHex(mCrypt.encrypt(s)); }

    String dec(String hex) {
        try { return new String(mCrypt.decrypt(hex.trim()), StandardCharsets.UTF_8); } catch (Exception e) { return ""; }
    }

    Map<String, String> byEmail(String email) {
        for (Map<String, String> u : users.values()) if (u.get("email").equalsIgnoreCase(email)) return u;
        return null;
    }

    List<Object> friendsOf(String id) {
        List<Object> out = new ArrayList<>();
        for (Map<String, String> u : users.values())
            if (friends.contains(pair(id, u.get("id")))) out.add(Map.of("user", u));
        return out;
    }

    void handle(HttpExchange ex) {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = params(ex, body);
            Object[] answer;
            synchronized (this) {
                answer = path.startsWith("/api/v1/") ? push(ex.getRequestMethod(), path.substring(8), body)
                        : backend(path.substring(path.lastIndexOf('/') + 1), p);
            }
            byte[] out = answer[1] instanceof byte[] ? (byte[]) answer[1] : String.valueOf(answer[1]).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", answer[1] instanceof byte[] ? "application/octet-stream" : "text/plain; charset=utf-8");
            ex.sendResponseHeaders((Integer) answer[0], out.length);
            ex.getResponseBody().write(out);
        } catch (Exception e) {
            e.printStackTrace();
            try { ex.sendResponseHeaders(500, -1); } catch (Exception ignored) { }
        } finally {
            ex.close();
        }
    }

    Object[] ok(Object json) { return new Object[]{200, Json.write(json)}; }

    Object[] okEnc(Object json) throws Exception { return new Object[]{200, enc(Json.write(json))}; }

    static Map<String, Object> status(String s) { Map<String, Object> m = new LinkedHashMap<>(); m.put("status", s); return m; }

    Object[] backend(String name, Map<String, String> p) throws Exception {
        Map<String, Object> r = status("1");
        switch (name) {
            case "checkRegister.php": {
                Map<String, String> u = byEmail(dec(p.getOrDefault("email", "")));
                if (u == null) return okEnc(status("0"));
                r.put("info", List.of(u));
                return okEnc(r);
            }
            case "register.php": {
                String email = dec(p.getOrDefault("email", ""));
                Map<String, String> u = byEmail(email);
                if (u == null && !email.isEmpty()) {
                    u = new LinkedHashMap<>();
                    u.put("id", String.valueOf(nextId));
                    for (String k : new String[]{"name", "photourl", "gender", "dob", "job", "location", "about", "interest"})
                        u.put(k, p.getOrDefault(k, ""));
                    u.put("email", email);
                    u.put("online", "1");
                    u.put("block", "0");
                    u.put("gcmid", dec(p.getOrDefault("gcmid", "")));
                    addUser(u);
                }
                if (u == null) return okEnc(status("0"));
                r.put("info", List.of(u));
                return okEnc(r);
            }
            case "getfriends.php": {
                List<Object> list = friendsOf(dec(p.getOrDefault("myid", "")));
                if (list.isEmpty()) return okEnc(status("0"));
                r.put("info", list);
                return okEnc(r);
            }
            case "getfriendcount.php":
                r.put("info", Map.of("count", String.valueOf(friendsOf(dec(p.getOrDefault("myid", ""))).size())));
                return ok(r);
            case "getonlinestatus.php": {
                Map<String, String> u = users.get(dec(p.getOrDefault("myid", "")));
                if (u == null) return ok(status("0"));
                r.put("info", Map.of("online", u.get("online")));
                return ok(r);
            }
            case "updatestatus.php":
            case "updateprofiledata.php": {
                Map<String, String> u = byEmail(dec(p.getOrDefault("email", "")));
                if (u == null) return ok(status("0"));
                if (p.containsKey("online")) u.put("online", p.get("online"));
                if (p.containsKey("job")) u.put("job", p.get("job"));
                if (p.containsKey("aboutus")) u.put("about", p.get("aboutus"));
                if (p.containsKey("lookfor")) u.put("interest", p.get("lookfor"));
                return ok(r);
            }
            case "sendfrdreq.php": {
                String me = dec(p.getOrDefault("frd1", "")), them = dec(p.getOrDefault("frd2", ""));
                if (!users.containsKey(me) || !users.containsKey(them) || friends.contains(pair(me, them))
                        || !requests.add(me + ">" + them)) return ok(status("0"));
                return ok(r);
            }
            case "getrequests.php": {
                String me = dec(p.getOrDefault("myid", ""));
                List<Object> list = new ArrayList<>();
                for (String req : requests)
                    if (req.endsWith(">" + me)) list.add(Map.of("user", users.get(req.substring(0, req.indexOf('>')))));
                if (list.isEmpty()) return okEnc(status("0"));
                r.put("info", list);
                return okEnc(r);
            }
            case "acceptfrdreq.php": {
                String me = dec(p.getOrDefault("frd1", "")), them = dec(p.getOrDefault("frd2", ""));
                if (!requests.remove(them + ">" + me)) return ok(status("0"));
                friends.add(pair(me, them));
                return ok(r);
            }
            case "unfriend.php":
                return ok(status(friends.remove(pair(dec(p.getOrDefault("frd1", "")), dec(p.getOrDefault("frd2", "")))) ? "1" : "0"));
            case "findusers.php": {
                Map<String, String> me = users.get(dec(p.getOrDefault("myid", "")));
                if (me == null) return okEnc(status("0"));
                List<Object> list = new ArrayList<>();
                for (Map<String, String> u : users.values()) {
                    String id = u.get("id");
                    boolean fits = me.get("interest").equals("3") || me.get("interest").equals(u.get("gender"));
                    boolean near = "1".equals(p.get("world")) || me.get("location").equalsIgnoreCase(u.get("location"));
                    if (!id.equals(me.get("id")) && fits && near && !friends.contains(pair(id, me.get("id")))
                            && !requests.contains(me.get("id") + ">" + id)) list.add(u);
                }
                r.put("info", list);
                return okEnc(r);
            }
            case "uploadattach.php":
            case "uploadaudio.php":
            case "uploadprofilephoto.php": {
                String file = p.get("file");
                if (file == null) return ok(status("0"));
                String stored = UUID.randomUUID() + "_" + p.getOrDefault("filename", "file");
                files.put(stored, file.getBytes(StandardCharsets.ISO_8859_1));
                r.put("path", BASE + stored);
                if (name.equals("uploadprofilephoto.php")) {
                    Map<String, String> u = byEmail(dec(p.getOrDefault("email", "")));
                    if (u == null) return ok(status("0"));
                    u.put("photourl", BASE + stored);
                }
                return ok(r);
            }
            default: {
                byte[] file = files.get(name);
                return file == null ? new Object[]{404, "not found"} : new Object[]{200, file};
            }
        }
    }

    /** The push service: players (devices) register, are sent texts and fetch them. */
    Object[] push(String method, String path, byte[] body) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        if (path.equals("stub/reset")) { seed(); return ok(status("1")); }
        if (path.equals("players") && method.equals("POST")) {
            String id = UUID.randomUUID().toString();
            inbox.put(id, new ArrayList<>());
            lastActive.put(id, now);
            return ok(Map.of("success", true, "id", id));
        }
        if (path.equals("notifications") && method.equals("POST")) {
            Map<?, ?> req = (Map<?, ?>) Json.parse(new String(body, StandardCharsets.UTF_8));
            String text = String.valueOf(((Map<?, ?>) req.get("contents")).get("en"));
            int n = 0;
            for (Object id : (List<?>) req.get("include_player_ids")) {
                List<String> queue = inbox.get(String.valueOf(id));
                if (queue != null) { queue.add(text); n++; }
            }
            if (n == 0) return new Object[]{400, Json.write(Map.of("errors", List.of("All included players are not subscribed")))};
            return ok(Map.of("id", UUID.randomUUID().toString(), "recipients", n));
        }
        if (path.startsWith("players/")) {
            String[] parts = path.split("/");
            List<String> queue = inbox.get(parts[1]);
            if (queue == null) return new Object[]{404, Json.write(Map.of("errors", List.of("No user with this id found")))};
            if (parts.length > 2 && parts[2].equals("inbox")) {
                lastActive.put(parts[1], now);
                List<String> texts = new ArrayList<>(queue);
                if (method.equals("POST")) queue.clear();
                return ok(Map.of("texts", texts));
            }
            return ok(Map.of("id", parts[1], "last_active", lastActive.get(parts[1])));
        }
        return new Object[]{404, "not found"};
    }

    /** Form fields from an urlencoded or multipart body, then the request's headers. */
    static Map<String, String> params(HttpExchange ex, byte[] body) throws Exception {
        Map<String, String> p = new HashMap<>();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String text = new String(body, StandardCharsets.ISO_8859_1);
        if (type.startsWith("multipart/")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
            for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) continue;
                String head = part.substring(0, split);
                String value = part.substring(split + 4, part.length() - (part.endsWith("\r\n") ? 2 : 0));
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?").matcher(head);
                if (!m.find()) continue;
                if (m.group(3) != null) p.put("filename", m.group(3).replaceAll("[^A-Za-z0-9._-]", "_"));
                p.put(m.group(1), m.group(3) != null ? value : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        } else if (!type.contains("json") || !text.startsWith("{")) {
            for (String kv : new String(body, StandardCharsets.UTF_8).split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) p.put(URLDecoder.decode(kv.substring(0, eq), "UTF-8"), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
            }
        }
        for (String k : new String[]{"email", "myid", "online", "job", "aboutus", "lookfor", "frd1", "frd2"}) {
            String h = ex.getRequestHeaders().getFirst(k);
            if (h != null && !p.containsKey(k)) p.put(k, h);
        }
        return p;
    }
}
