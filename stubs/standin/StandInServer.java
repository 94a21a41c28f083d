/*
 * Answers the app's HTTP endpoints from memory. The constructor loads questions from the question
 * SQL's INSERT lines and the content JSON's new questions, loads districts from the sibling
 * colleges SQL, then binds each path to a handler on a free loopback port. Requests are answered
 * only after start(), and stop() ends serving. Every handler is synchronized on the server, so
 * posted users, registrations, quiz scores and test answers are read and written one request at a
 * time. Leaderboard, toppers and review replies are recomputed from those maps on each request.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's servers (they can't be had here): a small HTTP server on a loopback port
 * that serves every endpoint the app calls. It stores what is posted (users, registrations, quiz
 * scores, test answers) and computes what is asked (registration lookup, scores, leaderboard, test
 * scores, toppers) from that. Its question bank is the app's sample question SQL plus the new and
 * changed questions of its own content file, which also holds the updates, alerts and tests; the
 * district names are those of the app's colleges SQL.
 * Point the app at it with the system property dishari.server = url().
 */
public class StandInServer {
    private final HttpServer http;
    private final JsonObject content;
    private final long startedAt = System.currentTimeMillis();
    private final Map<Integer, JsonObject> questions = new TreeMap<>();
    private final Map<String, String> districts = new HashMap<>();                   // id -> name
    private final Map<String, String[]> users = new LinkedHashMap<>();               // email -> name, photo, uid
    private final Map<String, Map<String, String>> registrations = new LinkedHashMap<>();
    private final Map<String, Map<String, String[]>> quizScores = new LinkedHashMap<>(); // email -> "catid,quiznumber" -> score, date
    private final Map<String, Map<String, String[]>> testScores = new LinkedHashMap<>(); // testid -> email -> score, answers, time

    public StandInServer(Path questionSql, Path contentJson) throws IOException {
        content = new JsonParser().parse(Files.readString(contentJson)).getAsJsonObject();
        Matcher m = Pattern.compile("INSERT INTO questions VALUES \\((.*)\\);").matcher(Files.readString(questionSql));
        String[] cols = {"id", "question", "opta", "optb", "optc", "optd", "ans", "catid", "status", "yourans", "level", "explanation", "hint", "img"};
        while (m.find()) {
            String[] values = m.group(1).split(", ");
            JsonObject q = new JsonObject();
            for (int i = 0; i < cols.length; i++) q.addProperty(cols[i], values[i].replace("'", ""));
            questions.put(Integer.parseInt(values[0]), q);
        }
        for (JsonElement e : content.getAsJsonArray("newquestions")) {
            questions.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject());
        }
        Matcher d = Pattern.compile("INSERT INTO districts VALUES \\((\\d+), '(.*)'\\);").matcher(Files.readString(questionSql.resolveSibling("colleges25082017.sql")));
        while (d.find()) districts.put(d.group(1), d.group(2));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        route("/v4/v4_checkregistration.php", this::checkRegistration);
        route("/v4/v4_registration.php", this::register);
        route("/apis/v2/regapi.php", this::registerUser);
        route("/v4/v5_arrayofquenc.php", this::newQuestions);
        route("/v4/v4_arrayofquenc.php", this::newQuestions);
        route("/v4/v5_quupdateenc.php", this::changedQuestions);
        route("/v4/v4_arrayofupdatesenc.php", this::updates);
        route("/v4/v4_httppostquizscore.php", this::saveQuizScore);
        route("/v4/v4_httpgetquizscorenew.php", this::quizScores);
        route("/v4/v5_arrayofleaderboard.php", this::leaderboard);
        route("/v1/apps_noti_api.php", this::alerts);
        route("/test/v5_arrayofonlinetest.php", p -> tests(true));
        route("/test/v5_arrayofincomingtests.php", p -> tests(false));
        route("/test/v5_arryofonlinequestions.php", p -> testWithQuestions(p.get("testid"), null));
        route("/test/v5_httpposttestscore.php", this::saveTestScore);
        route("/test/v6_arrayofreviewtests.php", this::reviewTests);
        route("/test/v6_arrayofreviewquestions.php", p -> testWithQuestions(p.get("testid"), p.get("email")));
        route("/test/v5_arrayoftesttoppers.php", this::toppers);
    }

    /** While set, every connection is dropped unanswered, as when the server can't be reached. */
    public volatile boolean down;

    public StandInServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    /** The address the app is pointed at: ends with "/", like the app's own server address. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    private void route(String path, Function<Map<String, String>, String> handler) {
        // Query and form body are decoded into one map for the handler. A RuntimeException or a
        // null reply gives status 400 with body "err"; any other reply goes out with status 200,
        // so a handler's own "err" string still arrives as 200.
        http.createContext(path, exchange -> {
            if (down) {
                exchange.close();
                return;
            }
            String reply;
            try {
                reply = handler.apply(params(exchange));
            } catch (RuntimeException e) {
                reply = null;
            }
            byte[] body = (reply == null ? "err" : reply).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(reply == null ? 400 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(body);
        }
        // Body parameters come after the query, so on a duplicate name the body's value wins in
        // the HashMap. Parts with no '=', or with '=' first, are skipped.
        for (String part : ((query == null ? "" : query) + "&" + body.toString(StandardCharsets.UTF_8)).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String unb64(String s) {
        return new String(Base64.getMimeDecoder().decode(s.trim()), StandardCharsets.UTF_8);
    }

    private static String wrap(String key, JsonElement array) {
        JsonObject o = new JsonObject();
        o.add(key, array);
        return o.toString();
    }

    // ---- users and registrations

    private synchronized String registerUser(Map<String, String> p) {
        String email = unb64(p.get("email"));
        JsonObject reply = new JsonObject();
        if (email.isEmpty()) {
            reply.addProperty("status", "0");
            reply.addProperty("message", "b");
        } else {
            boolean known = users.containsKey(email);
            users.put(email, new String[]{p.get("name"), unb64(p.get("photo")), unb64(p.get("uid"))});
            reply.addProperty("status", "1");
            reply.addProperty("message", known ? "c" : "a");
        }
        return reply.toString();
    }

    private synchronized String register(Map<String, String> p) {
        String email = unb64(p.get("email"));
        if (email.isEmpty()) return "Registration failed";
        Map<String, String> r = new LinkedHashMap<>();
        for (String k : new String[]{"username", "district", "institute", "othercollege", "phone", "educationtype", "regno", "classstudy", "dated", "appversion"}) {
            r.put(k, p.getOrDefault(k, ""));
        }
        boolean known = registrations.containsKey(email);
        registrations.put(email, r);
        return known ? "Registration updated" : "Registration done";
    }

    private synchronized String checkRegistration(Map<String, String> p) {
        JsonArray data = new JsonArray();
        Map<String, String> r = registrations.get(p.get("email"));
        if (r != null) {
            JsonObject o = new JsonObject();
            for (String k : new String[]{"username", "district", "othercollege", "phone", "educationtype", "regno", "classstudy"}) o.addProperty(k, r.get(k));
            o.addProperty("college", r.get("institute"));
            data.add(o);
        }
        return wrap("userdata", data);
    }

    // ---- questions

    private synchronized String newQuestions(Map<String, String> p) {
        int after = Integer.parseInt(p.getOrDefault("qid", "0"));
        JsonArray out = new JsonArray();
        for (Map.Entry<Integer, JsonObject> e : questions.entrySet()) {
            if (e.getKey() > after) out.add(e.getValue());
        }
        return out.toString();
    }

    private synchronized String changedQuestions(Map<String, String> p) {
        String since = p.get("dated");
        JsonArray out = new JsonArray();
        for (JsonElement e : content.getAsJsonArray("changedquestions")) {
            if (e.getAsJsonObject().get("dated").getAsString().compareTo(since) > 0) out.add(e);
        }
        return out.toString();
    }

    /** News items; each is dated its "daysAgo" days before today. */
    private synchronized String updates(Map<String, String> p) {
        JsonArray out = new JsonArray();
        for (JsonElement e : content.getAsJsonArray("updates")) {
            JsonObject u = e.getAsJsonObject().deepCopy();
            long dated = System.currentTimeMillis() - u.remove("daysAgo").getAsLong() * 86_400_000L;
            u.addProperty("dated", new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(new Date(dated)));
            out.add(u);
        }
        return wrap("contacts", out);
    }

    // ---- quiz scores and leaderboard

    private synchronized String saveQuizScore(Map<String, String> p) {
        String email = p.get("email");
        if (email == null || email.isEmpty() || email.equals("no")) return "err";
        Integer.parseInt(p.get("quizscore"));
        Map<String, String[]> mine = quizScores.computeIfAbsent(email, k -> new LinkedHashMap<>());
        String key = Integer.parseInt(p.get("catid")) + "," + Integer.parseInt(p.get("quiznumber"));
        boolean known = mine.containsKey(key);
        mine.put(key, new String[]{p.get("quizscore"), p.get("quizdate")});
        return known ? "updated" : "welcome";
    }

    private synchronized String quizScores(Map<String, String> p) {
        JsonArray out = new JsonArray();
        quizScores.getOrDefault(p.get("email"), Map.of()).forEach((key, v) -> {
            JsonObject o = new JsonObject();
            o.addProperty("catid", Integer.parseInt(key.split(",")[0]));
            o.addProperty("quiznumber", Integer.parseInt(key.split(",")[1]));
            o.addProperty("quizscore", Integer.parseInt(v[0]));
            o.addProperty("quizdate", v[1]);
            out.add(o);
        });
        return wrap("quizscores", out);
    }

    private int totalScore(String email) {
        return quizScores.get(email).values().stream().mapToInt(v -> Integer.parseInt(v[0])).sum();
    }

    /** Group A: registered for education type 1; group B: every other registration. */
    private String group(String email) {
        Map<String, String> r = registrations.get(email);
        return r == null ? "" : r.get("educationtype").equals("1") ? "a" : "b";
    }

    private String name(String email) {
        Map<String, String> r = registrations.get(email);
        String[] u = users.get(email);
        return r != null ? r.get("username") : u != null ? u[0] : "";
    }

    /** The registered district's name, from the app's colleges SQL beside the question SQL. */
    private String districtName(String email) {
        Map<String, String> r = registrations.get(email);
        return r == null ? "" : districts.getOrDefault(r.get("district"), r.get("district"));
    }

    private synchronized String leaderboard(Map<String, String> p) {
        String me = unb64(p.get("email"));
        List<String> ranked = new ArrayList<>(quizScores.keySet());
        ranked.sort(Comparator.comparingInt(this::totalScore).reversed());
        JsonObject reply = new JsonObject();
        String[] myRanks = {"0", "0", "0"};
        String[] lists = {"contacts", "contactsa", "contactsb"};
        // List 0 ranks every player with quiz scores by total, and lists 1 and 2 keep only group a
        // or group b, numbering from 1 again. Equal totals keep quizScores insertion order because
        // the sort is stable. The group ranks in myRanks are counted instead, so ties share a
        // rank: with group-a totals 30, 20 and 20, both players on 20 get rank 2.
        for (int l = 0; l < 3; l++) {
            JsonArray list = new JsonArray();
            int rank = 0;
            final String g = l == 1 ? "a" : "b";
            for (String email : ranked) {
                if (l > 0 && !group(email).equals(g)) continue;
                rank++;
                JsonObject o = new JsonObject();
                o.addProperty("ranknum", String.valueOf(rank));
                o.addProperty("username", name(email));
                o.addProperty("name", users.containsKey(email) ? users.get(email)[0] : name(email));
                o.addProperty("district", districtName(email));
                o.addProperty("sumscore", String.valueOf(totalScore(email)));
                list.add(o);
                if (l == 0 && email.equals(me)) myRanks[0] = String.valueOf(rank);
            }
            reply.add(lists[l], list);
            // In lists A and B: one more than the number of that group's players scoring above me.
            if (l > 0 && quizScores.containsKey(me)) myRanks[l] = String.valueOf(1 + ranked.stream()
                    .filter(e -> group(e).equals(g) && totalScore(e) > totalScore(me)).count());
        }
        JsonObject ranks = new JsonObject();
        ranks.addProperty("ra", myRanks[0]);
        ranks.addProperty("rb", myRanks[1]);
        ranks.addProperty("rc", myRanks[2]);
        JsonArray r = new JsonArray();
        r.add(ranks);
        reply.add("ranks", r);
        return reply.toString();
    }

    // ---- alerts

    private synchronized String alerts(Map<String, String> p) {
        List<String> notShown = List.of(p.getOrDefault("applink", "").split(","));
        JsonArray out = new JsonArray();
        for (JsonElement e : content.getAsJsonArray("alerts")) {
            JsonObject a = e.getAsJsonObject();
            if (a.get("type").getAsString().equals(p.get("apipin")) && !notShown.contains(a.get("_id").getAsString())) out.add(a);
        }
        return out.toString();
    }

    // ---- online tests: times are minutes from the server's start

    private JsonObject test(String tid) {
        for (JsonElement e : content.getAsJsonArray("tests")) {
            if (e.getAsJsonObject().get("tid").getAsString().equals(tid)) return e.getAsJsonObject();
        }
        return null;
    }

    private long startOf(JsonObject t) {
        return startedAt + t.get("startsInMinutes").getAsLong() * 60_000;
    }

    private long endOf(JsonObject t) {
        return startOf(t) + t.get("testperiod").getAsLong() * 60_000;
    }

    private JsonObject testHeader(JsonObject t, long remtime) {
        SimpleDateFormat day = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH), time = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        JsonObject o = new JsonObject();
        o.addProperty("tid", t.get("tid").getAsString());
        for (String k : new String[]{"title", "description", "testperiod", "author", "maxmarks", "right_marks", "wrong_marks"}) o.addProperty(k, b64(t.get(k).getAsString()));
        o.addProperty("qucount", b64(String.valueOf(t.getAsJsonArray("questions").size())));
        o.addProperty("startdate", b64(day.format(new Date(startOf(t)))));
        o.addProperty("startime", b64(time.format(new Date(startOf(t)))));
        o.addProperty("endtime", b64(time.format(new Date(endOf(t)))));
        o.addProperty("remtime", String.valueOf(Math.max(0, remtime / 1000)));
        return o;
    }

    private synchronized String tests(boolean live) {
        long now = System.currentTimeMillis();
        JsonArray out = new JsonArray();
        for (JsonElement e : content.getAsJsonArray("tests")) {
            JsonObject t = e.getAsJsonObject();
            if (live && startOf(t) <= now && now < endOf(t)) out.add(testHeader(t, endOf(t) - now));
            if (!live && now < startOf(t)) out.add(testHeader(t, startOf(t) - now));
        }
        return wrap("contacts", out);
    }

    private synchronized String testWithQuestions(String tid, String email) {
        JsonObject t = test(tid);
        JsonObject header = testHeader(t, endOf(t) - System.currentTimeMillis());
        if (email != null) {
            String[] taken = testScores.getOrDefault(tid, Map.of()).get(email);
            header.addProperty("answers", b64(taken == null ? "" : taken[1]));
            header.addProperty("firstscore", b64(taken == null ? "" : taken[0]));
        }
        JsonArray qs = new JsonArray();
        for (JsonElement e : t.getAsJsonArray("questions")) {
            JsonObject q = e.getAsJsonObject(), o = new JsonObject();
            o.addProperty("quid", q.get("quid").getAsString());
            for (String k : new String[]{"question", "opta", "optb", "optc", "optd", "ans", "img", "explanation"}) o.addProperty(k, b64(q.get(k).getAsString()));
            qs.add(o);
        }
        JsonObject reply = new JsonObject();
        JsonArray contacts = new JsonArray();
        contacts.add(header);
        reply.add("contacts", contacts);
        reply.add("questions", qs);
        return reply.toString();
    }

    /** Scores the answers (one entry per question: a-d, or 0 for skipped) against the test's own key. */
    private synchronized String saveTestScore(Map<String, String> p) {
        JsonObject t = test(p.get("testid"));
        String email = p.get("email");
        if (t == null || email == null || email.isEmpty()) return "err";
        String[] answers = p.get("answers").split(",");
        JsonArray qs = t.getAsJsonArray("questions");
        double score = 0;
        for (int i = 0; i < qs.size() && i < answers.length; i++) {
            if (answers[i].equals("0")) continue;
            score += answers[i].equals(qs.get(i).getAsJsonObject().get("ans").getAsString())
                    ? t.get("right_marks").getAsDouble() : -t.get("wrong_marks").getAsDouble();
        }
        // Whole scores print without a decimal point. For example, 3 right at 4 marks and 1 wrong
        // at 1 mark gives 11.0, shown as "11", while 2.5 stays "2.5".
        String scoreText = score == Math.floor(score) ? String.valueOf((long) score) : String.valueOf(score);
        // putIfAbsent keeps only the first submission for each email and test, yet the reply still
        // reports the score just computed.
        testScores.computeIfAbsent(t.get("tid").getAsString(), k -> new LinkedHashMap<>())
                .putIfAbsent(email, new String[]{scoreText, p.get("answers"), new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(new Date())});
        return "Score saved: " + scoreText;
    }

    private synchronized String reviewTests(Map<String, String> p) {
        JsonArray out = new JsonArray();
        testScores.forEach((tid, byEmail) -> {
            String[] taken = byEmail.get(p.get("email"));
            if (taken == null) return;
            JsonObject t = test(tid), o = new JsonObject();
            o.addProperty("tid", tid);
            o.addProperty("title", b64(t.get("title").getAsString()));
            o.addProperty("dated", b64(new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(new Date(startOf(t)))));
            o.addProperty("dtime", b64(taken[2]));
            o.addProperty("firstscore", b64(taken[0]));
            o.addProperty("maxmarks", b64(t.get("maxmarks").getAsString()));
            o.addProperty("percentage", b64(String.valueOf((int) Math.round(Double.parseDouble(taken[0]) * 100 / t.get("maxmarks").getAsDouble()))));
            out.add(o);
        });
        return wrap("contacts", out);
    }

    private synchronized String toppers(Map<String, String> p) {
        JsonObject t = test(p.get("testid"));
        List<Map.Entry<String, String[]>> taken = new ArrayList<>(testScores.getOrDefault(p.get("testid"), Map.of()).entrySet());
        taken.sort(Comparator.comparingDouble((Map.Entry<String, String[]> e) -> Double.parseDouble(e.getValue()[0])).reversed());
        JsonArray out = new JsonArray();
        for (int i = 0; i < taken.size(); i++) {
            String email = taken.get(i).getKey();
            JsonObject o = new JsonObject();
            o.addProperty("ranknum", String.valueOf(i + 1));
            o.addProperty("maxmarks", t.get("maxmarks").getAsString());
            o.addProperty("sumscore", taken.get(i).getValue()[0]);
            o.addProperty("district", districtName(email));
            o.addProperty("username", name(email));
            o.addProperty("name", users.containsKey(email) ? users.get(email)[0] : name(email));
            out.add(o);
        }
        return wrap("contacts", out);
    }
}
