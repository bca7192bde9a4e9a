/*
 * Replacement of the site's server for tests and the start command (the real one cannot be reached):
 * a small HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver) answering every call the app makes
 * (see notes/server-api.md), computed from the data it keeps. It starts from stubs/server/data.json
 * (relative to the working directory, or the file named by the system property stubserver.data),
 * changes that copy in memory on register, login, check-in, posts and uploads, and serves the
 * images, apk, obb, zip and mp3 files its data names as small placeholders made by code, with HTTP
 * Range support for resumed downloads. Point the app at it with -Dpujia.host=<url()> and
 * -Dpujia.hosthttps=<url()>.
 *
 * Paging, as the app uses it: the app sends max_time / max_id = the largest key it holds and wants
 * what is NEWER (key > N); since_time / since_id = the smallest key it holds and wants what is OLDER
 * (key < N). Without either it gets the first page. A page holds PAGE items, the ones nearest the
 * bound, so repeated calls leave no gap. Keys: pub_mktime for games, ids for the rest.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class StubServer {

    /** Items per page of every paged list. */
    public static final int PAGE = 10;
    static final String DEFAULT_DATA = "stubs/server/data.json";

    // ---- the data, as data.json holds it (Gson maps the field names) ----

    static class Data {
        Update update;
        List<UserRec> users = new ArrayList<UserRec>();
        List<Game> games = new ArrayList<Game>();
        List<Comment> comments = new ArrayList<Comment>();
        List<Topic> topics = new ArrayList<Topic>();
        List<Comment> replies = new ArrayList<Comment>();
        List<Gallery> galleries = new ArrayList<Gallery>();
        List<Focus> focus = new ArrayList<Focus>();
        List<SleepItem> sleep = new ArrayList<SleepItem>();
    }

    static class Update { String version, message, apk; }

    static class UserRec {
        int user_id, user_check_in, user_pp, user_check_in_total;
        String username, password, email, avatar_url, last_check_in;
    }

    static class Game {
        int id, pub_mktime, views;
        boolean hot;
        String pack, title_cn, language, size, icon, content, apk, created_on;
        String review_content, gospel_content, obb, obb_path;
        List<String> tags = new ArrayList<String>(), images = new ArrayList<String>();
    }

    /** A game comment (game_id set) or a topic reply (topic_id set). */
    static class Comment {
        int comment_id, game_id, topic_id, user_id;
        boolean hot;
        String content, created_on;
    }

    static class Topic {
        int topic_id, forum_id, type_id, user_id, views;
        String subject, content, created_on;
    }

    static class Gallery {
        int gallery_id;
        String title, tags, add_time;
        List<String> images = new ArrayList<String>();
    }

    static class Focus { String image; int game_id; }

    static class SleepItem { String title, text, file, avatar_url; }

    /** Suffix of the thumbnail paths in gallery imgs; the app cuts exactly 21 characters. */
    static final String THUMB = ".200x200_q85_crop.jpg";
    static final Pattern INLINE = Pattern.compile("/static/uploads?/\\w+\\.(jpg|jpeg|gif|png|bmp)");
    static final int[] FORUMS = {1, 2, 3, 4, 5, 6, 8, 9};

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Data data;
    private final Map<String, Integer> tokens = new HashMap<String, Integer>();
    /** Servable files: path (no leading slash) to its bytes, or null until first made. */
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    /** obb zips: path to the name of the app's copy, "<name>.zip", whose data lies in Android/obb/<name>/. */
    private final Map<String, String> zipNames = new HashMap<String, String>();
    private final SecureRandom random = new SecureRandom();
    private int uploads, sleepTurn;

    private final HttpServer http;
    private final ExecutorService pool;

    private StubServer(Data data, int port) throws IOException {
        this.data = data;
        registerFiles();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newCachedThreadPool();
        http.setExecutor(pool);
        http.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (Exception e) {
                e.printStackTrace();
                try { send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8)); }
                catch (IOException ignored) { /* the client went away */ }
            } finally {
                ex.close();
            }
        });
        http.start();
    }

    /** Starts on 127.0.0.1:port (0 = any free port) with a fresh copy of the starting data. */
    public static StubServer start(int port) {
        System.setProperty("java.awt.headless", "true");
        try {
            return new StubServer(loadData(), port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() { return http.getAddress().getPort(); }

    public String url() { return "http://127.0.0.1:" + getPort() + "/"; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.url());
    }

    /** The file named by -Dstubserver.data if set, else stubs/server/data.json under the working directory. */
    static Data loadData() throws IOException {
        String path = System.getProperty("stubserver.data");
        File f = new File(path != null && !path.isEmpty() ? path : DEFAULT_DATA);
        if (!f.isFile()) {
            throw new IOException("stub server data not found: " + f.getAbsolutePath()
                    + " (run from the repo root or set -Dstubserver.data)");
        }
        Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8);
        try {
            return new Gson().fromJson(r, Data.class);
        } finally {
            r.close();
        }
    }

    /** Marks a path as one the server answers (made on first request). */
    private void serve(String path) {
        if (path != null && !path.isEmpty()) files.put(clean(path), null);
    }

    private void registerFiles() {
        serve("static/img/icon.png");
        serve("static/avatars/default.png");
        if (data.update != null) serve(data.update.apk);
        for (UserRec u : data.users) serve(u.avatar_url);
        for (Game g : data.games) {
            serve(g.icon);
            serve(g.apk);
            for (String s : g.images) serve(s);
            if (g.obb != null) {
                serve(g.obb);
                if (g.obb.endsWith(".zip")) zipNames.put(clean(g.obb), new File(g.obb_path).getName().replaceFirst("\\.zip$", ""));
            }
            inlineImages(g.review_content);
            inlineImages(g.gospel_content);
        }
        for (Comment c : data.comments) inlineImages(c.content);
        for (Comment c : data.replies) inlineImages(c.content);
        for (Topic t : data.topics) inlineImages(t.content);
        for (Gallery g : data.galleries) {
            for (String s : g.images) { serve(s); serve(s + THUMB); }
        }
        for (Focus f : data.focus) serve(f.image);
        for (SleepItem s : data.sleep) { serve(s.file); serve(s.avatar_url); }
    }

    private void inlineImages(String text) {
        if (text == null) return;
        Matcher m = INLINE.matcher(text);
        while (m.find()) serve(m.group());
    }

    // ---- requests ----

    static class Req {
        String method, base;
        List<String> segs = new ArrayList<String>();
        Map<String, String> params = new HashMap<String, String>();
        Map<String, byte[]> fileParts = new HashMap<String, byte[]>();
        Map<String, String> fileNames = new HashMap<String, String>();

        String p(String name) { String v = params.get(name); return v == null ? "" : v.trim(); }

        int i(String name) {
            try { return Integer.parseInt(p(name)); } catch (NumberFormatException e) { return 0; }
        }

        String seg(int n) { return segs.size() > n ? segs.get(n) : null; }
    }

    private void handle(HttpExchange ex) throws IOException {
        Req q = new Req();
        q.method = ex.getRequestMethod();
        String host = ex.getRequestHeaders().getFirst("Host");
        q.base = host != null && !host.isEmpty() ? "http://" + host + "/" : url();
        // the raw request-target: "//static/x" must stay a path (URI would read "static" as a host)
        String target = ex.getRequestURI().toString().replaceFirst("^[a-zA-Z]+://[^/]*", "");
        int hash = target.indexOf('#');
        if (hash >= 0) target = target.substring(0, hash);
        int mark = target.indexOf('?');
        for (String s : (mark < 0 ? target : target.substring(0, mark)).split("/")) {
            if (!s.isEmpty()) q.segs.add(decode(s));
        }
        if (mark >= 0) parseForm(q, target.substring(mark + 1));
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
            parseMultipart(q, type, body);
        } else if (body.length > 0) {
            parseForm(q, new String(body, StandardCharsets.UTF_8));
        }

        Object answer;
        synchronized (this) {
            answer = route(q);
        }
        if (answer instanceof Integer) {
            send(ex, (Integer) answer, "text/plain; charset=utf-8", "error".getBytes(StandardCharsets.UTF_8));
        } else if (answer != null) {
            ex.getResponseHeaders().set("Cache-Control", "no-cache, no-store");
            send(ex, 200, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
        } else {
            serveFile(ex, q);
        }
    }

    /** A JSON answer (a Map), an Integer HTTP error status, or null for "not an API call". */
    private Object route(Req q) {
        if ("upload".equals(q.seg(0)) && q.segs.size() == 1) return upload(q);
        if (!"api".equals(q.seg(0)) || q.segs.size() < 2) return null;
        String call = q.seg(1), arg = q.seg(2);
        int extra = q.segs.size() - 2; // segments after api/<call>
        if (extra == 0) {
            switch (call) {
                case "focus": return focus(q);
                case "get_games_list2": return games(q, filter(q, null, false));
                case "get_hot_games_list2": return games(q, filter(q, null, true));
                case "game_search": return search(q);
                case "get_topics_list": return topics(q);
                case "gallery": return galleries(q, null);
                case "user_info": return userInfo(q);
                case "register": return register(q);
                case "checkin": return checkin(q);
                case "post_comment": return postComment(q);
                case "post_reply": return postReply(q);
                case "post_topic": return postTopic(q);
                case "sleep": return sleep(q);
                case "check_update": return update(q);
                default: return 404;
            }
        }
        if (extra == 1) {
            switch (call) {
                case "get_games_tag": return games(q, filter(q, arg, false));
                case "gameinfo": return gameInfo(q, arg);
                case "game_timely_refresh": return gameCounts(arg);
                case "gamecomments": return gameComments(q, arg);
                case "topicinfo": return topicInfo(arg);
                case "topiccomments": return replies(q, arg);
                case "get_gallerys_tag": return galleries(q, arg);
                case "token": return "new.json".equals(arg) ? login(q) : 404;
                default: return 404;
            }
        }
        return 404;
    }

    // ---- games ----

    private List<Game> filter(Req q, String tag, boolean hotOnly) {
        String lang = q.p("language");
        List<Game> out = new ArrayList<Game>();
        for (Game g : data.games) {
            if (hotOnly && !g.hot) continue;
            if (tag != null && !g.tags.contains(tag)) continue;
            if (!lang.isEmpty() && !lang.equalsIgnoreCase(g.language) && !lang.equals(label(g.language))) continue;
            out.add(g);
        }
        return out;
    }

    private Map<String, Object> games(Req q, List<Game> list) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Game g : page(list, q.i("max_time"), q.i("since_time"), false)) out.add(game3(g));
        return answer("games_list", out);
    }

    private Map<String, Object> search(Req q) {
        String w = q.p("w").toLowerCase(Locale.ROOT);
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        if (!w.isEmpty()) {
            List<Game> hits = new ArrayList<Game>();
            for (Game g : data.games) {
                String hay = (g.title_cn + " " + join(g.tags) + " " + g.pack).toLowerCase(Locale.ROOT);
                if (hay.contains(w)) hits.add(g);
            }
            Collections.sort(hits, Collections.reverseOrder(BY_KEY));
            for (Game g : hits) out.add(game3(g));
        }
        return answer("games_list", out);
    }

    private Map<String, Object> focus(Req q) {
        List<Game> byTime = new ArrayList<Game>(data.games);
        Collections.sort(byTime, Collections.reverseOrder(BY_KEY));
        List<Map<String, Object>> hot = new ArrayList<Map<String, Object>>(), fresh = new ArrayList<Map<String, Object>>();
        for (Game g : byTime) {
            if (g.hot && hot.size() < 6) hot.add(game3(g));
            if (fresh.size() < 6) fresh.add(game3(g));
        }
        // most used tags first, ties in order of first appearance
        final Map<String, Integer> count = new LinkedHashMap<String, Integer>();
        for (Game g : data.games) for (String t : g.tags) count.put(t, count.containsKey(t) ? count.get(t) + 1 : 1);
        List<String> tags = new ArrayList<String>(count.keySet());
        Collections.sort(tags, (a, b) -> count.get(b) - count.get(a));
        List<Map<String, Object>> focus = new ArrayList<Map<String, Object>>();
        for (Focus f : data.focus) {
            Game g = gameById(f.game_id);
            if (g == null) continue;
            focus.add(map("image", f.image, "game_id", g.id, "pack", g.pack, "title_cn", g.title_cn));
        }
        Map<String, Object> m = answer("hot_games_list", hot);
        m.put("hot_tags_list", tags.subList(0, Math.min(8, tags.size())));
        m.put("new_games_list", fresh);
        m.put("foucs_list", focus);
        return m;
    }

    private Object gameInfo(Req q, String pack) {
        Game g = gameByPack(pack);
        if (g == null) return 404;
        g.views++;
        boolean obb = g.obb != null && !g.obb.isEmpty();
        Map<String, Object> d = map("id", g.id, "pack", g.pack, "title_cn", g.title_cn, "icon", g.icon,
                "size", g.size, "type", join(g.tags), "language", label(g.language), "num_views", g.views,
                "content", str(g.content), "images_list", g.images,
                "review", !str(g.review_content).isEmpty(), "review_content", str(g.review_content),
                "gospel", !str(g.gospel_content).isEmpty(), "gospel_content", str(g.gospel_content),
                "apk_link", q.base + g.apk, "obb", obb, "obb_link", obb ? q.base + g.obb : "",
                "obb_path", obb ? str(g.obb_path) : "", "created_on", str(g.created_on));
        Map<String, Object> m = answer("game", d);
        m.put("comments_list", commentsOut(page(commentsOf(g), 0, 0, false)));
        return m;
    }

    private Object gameCounts(String id) {
        Game g = gameById(toInt(id));
        if (g == null) return 404;
        Map<String, Object> m = answer("num_views", g.views);
        m.put("num_comments", commentsOf(g).size());
        return m;
    }

    private Object gameComments(Req q, String pack) {
        Game g = gameByPack(pack);
        if (g == null) return 404;
        return answer("comments_list", commentsOut(page(commentsOf(g), q.i("max_id"), q.i("since_id"), false)));
    }

    private Map<String, Object> postComment(Req q) {
        UserRec u = auth(q);
        if (u == null) return sent(2, "登录验证失败，请重新登录");
        Game g = gameById(q.i("game_id"));
        if (g == null) return sent(0, "游戏不存在");
        if (q.p("content").isEmpty()) return sent(0, "内容不能为空");
        Comment c = new Comment();
        c.game_id = g.id;
        return add(data.comments, c, u, q);
    }

    /** Stores a comment or reply by u with the posted content. */
    private Map<String, Object> add(List<Comment> list, Comment c, UserRec u, Req q) {
        c.comment_id = nextId(list);
        c.user_id = u.user_id;
        c.content = q.params.get("content");
        c.created_on = now();
        list.add(c);
        return sent(1, "");
    }

    // ---- forum ----

    private Map<String, Object> topics(Req q) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Topic t : page(data.topics, q.i("max_id"), q.i("since_id"), false)) out.add(topicOut(t, false));
        return answer("topics_list", out);
    }

    private Object topicInfo(String id) {
        Topic t = topicById(toInt(id));
        if (t == null) return 404;
        t.views++;
        return answer("topic", topicOut(t, true));
    }

    private Object replies(Req q, String id) {
        Topic t = topicById(toInt(id));
        if (t == null) return 404;
        // replies read top-down: the first page is the oldest
        return answer("posts_list", commentsOut(page(repliesOf(t.topic_id), q.i("max_id"), q.i("since_id"), true)));
    }

    private Map<String, Object> postReply(Req q) {
        UserRec u = auth(q);
        if (u == null) return sent(2, "登录验证失败，请重新登录");
        Topic t = topicById(q.i("topic_id"));
        if (t == null) return sent(0, "话题不存在");
        if (q.p("content").isEmpty()) return sent(0, "内容不能为空");
        Comment c = new Comment();
        c.topic_id = t.topic_id;
        return add(data.replies, c, u, q);
    }

    private Map<String, Object> postTopic(Req q) {
        UserRec u = auth(q);
        if (u == null) return sent(2, "登录验证失败，请重新登录");
        int forum = q.i("forum_id");
        boolean known = false;
        for (int f : FORUMS) known |= f == forum;
        if (!known) return sent(0, "版块不存在");
        if (q.p("subject").isEmpty() || q.p("content").isEmpty()) return sent(0, "标题和内容不能为空");
        Topic t = new Topic();
        int max = 0;
        for (Topic o : data.topics) max = Math.max(max, o.topic_id);
        t.topic_id = max + 1;
        t.forum_id = forum;
        t.type_id = Math.max(0, q.i("type_id"));
        t.user_id = u.user_id;
        t.subject = q.p("subject");
        t.content = q.params.get("content");
        t.created_on = now();
        data.topics.add(t);
        return sent(1, "");
    }

    private Map<String, Object> topicOut(Topic t, boolean withContent) {
        UserRec u = userById(t.user_id);
        Map<String, Object> m = map("topic_id", t.topic_id, "subject", str(t.subject), "user_name", name(u),
                "user_gravatar", avatar(u), "created_on", str(t.created_on),
                "num_replies", repliesOf(t.topic_id).size(), "num_views", t.views, "forum_id", t.forum_id);
        if (t.type_id > 0) m.put("type_id", t.type_id);
        if (withContent) m.put("content", str(t.content));
        return m;
    }

    // ---- galleries ----

    private Map<String, Object> galleries(Req q, String tag) {
        List<Gallery> list = new ArrayList<Gallery>();
        for (Gallery g : data.galleries) {
            if (tag == null || Arrays.asList(str(g.tags).split("[ ,]+")).contains(tag)) list.add(g);
        }
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Gallery g : page(list, q.i("max_id"), q.i("since_id"), false)) {
            List<String> imgs = new ArrayList<String>();
            for (String s : g.images) imgs.add(s + THUMB);
            out.add(map("gallery_id", g.gallery_id, "title", str(g.title), "add_time", str(g.add_time),
                    "tags", str(g.tags), "imgs", imgs));
        }
        return answer("data", out);
    }

    // ---- users ----

    private Map<String, Object> login(Req q) {
        for (UserRec u : data.users) {
            if (u.username.equals(q.p("username")) && u.password.equals(q.params.get("password"))) {
                byte[] b = new byte[16];
                random.nextBytes(b);
                StringBuilder token = new StringBuilder();
                for (byte x : b) token.append(String.format("%02x", x));
                tokens.put(token.toString(), u.user_id);
                return map("success", true, "errors", "", "token", token.toString(), "user", u.user_id);
            }
        }
        return map("success", false, "errors", "用户名或密码错误", "token", "", "user", 0);
    }

    private Map<String, Object> userInfo(Req q) {
        UserRec u = auth(q);
        if (u == null) return map("success", false, "state", 2, "errors", "登录验证失败，请重新登录", "version", 1);
        Map<String, Object> info = map("user_id", u.user_id, "user_name", u.username, "user_avatar_url", avatar(u),
                "user_check_in", u.user_check_in, "user_pp", u.user_pp, "user_check_in_total", u.user_check_in_total);
        return map("success", true, "state", 1, "errors", "", "version", 1, "user_info", info);
    }

    private Map<String, Object> register(Req q) {
        String name = q.p("username");
        if (name.isEmpty() || q.p("password").isEmpty()) return sent(0, "用户名和密码不能为空");
        for (UserRec u : data.users) if (u.username.equals(name)) return sent(0, "用户名已存在");
        UserRec u = new UserRec();
        for (UserRec o : data.users) u.user_id = Math.max(u.user_id, o.user_id);
        u.user_id++;
        u.username = name;
        u.password = q.params.get("password");
        u.email = q.p("email");
        u.avatar_url = q.p("avatar_url").isEmpty() ? "static/avatars/default.png" : clean(q.p("avatar_url"));
        u.last_check_in = "";
        data.users.add(u);
        return sent(1, "");
    }

    /** Once per calendar day: the streak grows if the last check-in was yesterday, else restarts at 1. */
    private Map<String, Object> checkin(Req q) {
        UserRec u = auth(q);
        if (u == null) return signed(2, false, "", "登录验证失败，请重新登录", null);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        String today = day.format(new Date());
        if (today.equals(u.last_check_in)) return signed(3, false, "今天已经签到过了", "今天已经签到过了", u);
        String yesterday = day.format(new Date(System.currentTimeMillis() - 24L * 3600 * 1000));
        u.user_check_in = yesterday.equals(u.last_check_in) ? u.user_check_in + 1 : 1;
        u.user_check_in_total++;
        u.user_pp += 5;
        u.last_check_in = today;
        return signed(1, true, "签到成功，已连续签到" + u.user_check_in + "天，获得5P", "", u);
    }

    private Map<String, Object> signed(int state, boolean ok, String msg, String errors, UserRec u) {
        return map("success", ok, "state", state, "msg", msg, "errors", errors,
                "user_check_in", u == null ? 0 : u.user_check_in, "user_pp", u == null ? 0 : u.user_pp,
                "user_check_in_total", u == null ? 0 : u.user_check_in_total);
    }

    private UserRec auth(Req q) {
        Integer id = tokens.get(q.p("token"));
        return id != null && id == q.i("user") ? userById(id) : null;
    }

    // ---- upload, sleep, update ----

    private Object upload(Req q) {
        byte[] bytes = q.fileParts.get("filetoupload");
        if (bytes == null || bytes.length == 0) return 400;
        String original = q.fileNames.get("filetoupload").toLowerCase(Locale.ROOT);
        String ext = original.contains(".") ? original.substring(original.lastIndexOf('.') + 1) : "";
        if (!Arrays.asList("jpg", "jpeg", "gif", "png", "bmp").contains(ext)) ext = "jpg";
        String name = "u" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "_" + (++uploads) + "." + ext;
        boolean avatar = "avatars".equals(q.p("upload_to"));
        String path = (avatar ? "static/avatars/" : "static/uploads/") + name;
        files.put(path, bytes);
        // inline images need the leading slash the app's IMAGEPATTERN looks for; avatars are HOST-relative
        return map("success", true, "state", 1, "msg", "", "errors", "", "url", avatar ? path : "/" + path);
    }

    private Map<String, Object> sleep(Req q) {
        String w = q.p("w");
        Map<String, Object> m = map("success", true, "title", "", "text", "", "file", "", "avatar_url", "", "errors", "");
        if (!w.contains("陪我睡") && !w.contains("跟你睡")) return m;
        Matcher named = Pattern.compile("#([^#]+)#").matcher(w);
        SleepItem pick = null;
        if (named.find()) {
            for (SleepItem s : data.sleep) if (s.title.equals(named.group(1).trim())) pick = s;
            if (pick == null) return map("success", false, "errors", "没有找到" + named.group(1));
        } else if (!data.sleep.isEmpty()) {
            pick = data.sleep.get(sleepTurn++ % data.sleep.size());
        }
        if (pick == null) return map("success", false, "errors", "暂时没有人陪睡");
        return map("success", true, "title", pick.title, "text", pick.text, "file", q.base + pick.file,
                "avatar_url", pick.avatar_url, "errors", "");
    }

    private Map<String, Object> update(Req q) {
        Update u = data.update;
        return map("version", u.version, "message", str(u.message), "down_link", q.base + u.apk, "code", 0);
    }

    // ---- shared helpers for answers ----

    /** Orders by the paging key: pub_mktime for games, the id for the rest. */
    static final Comparator<Object> BY_KEY = (a, b) -> Integer.compare(keyOf(a), keyOf(b));

    /**
     * One page of list, ordered by key. max &gt; 0: the PAGE items just newer than max (key &gt; max);
     * since &gt; 0: the PAGE items just older than since (key &lt; since); neither: the newest PAGE
     * (the oldest if ascending). The page comes out newest first, or oldest first if ascending.
     */
    static <T> List<T> page(List<T> list, int max, int since, boolean ascending) {
        List<T> sorted = new ArrayList<T>(list);
        Collections.sort(sorted, BY_KEY);
        List<T> above = new ArrayList<T>();
        List<T> below = new ArrayList<T>();
        for (T t : sorted) {
            if (max > 0 && keyOf(t) > max) above.add(t);
            if (since > 0 && keyOf(t) < since) below.add(t);
        }
        List<T> out;
        if (max > 0) out = above.subList(0, Math.min(PAGE, above.size()));
        else if (since > 0) out = below.subList(Math.max(0, below.size() - PAGE), below.size());
        else if (ascending) out = sorted.subList(0, Math.min(PAGE, sorted.size()));
        else out = sorted.subList(Math.max(0, sorted.size() - PAGE), sorted.size());
        out = new ArrayList<T>(out);
        if (!ascending) Collections.reverse(out);
        return out;
    }

    static int keyOf(Object o) {
        if (o instanceof Game) return ((Game) o).pub_mktime;
        if (o instanceof Comment) return ((Comment) o).comment_id;
        if (o instanceof Topic) return ((Topic) o).topic_id;
        return ((Gallery) o).gallery_id;
    }

    private Map<String, Object> game3(Game g) {
        return map("game_id", g.id, "title_cn", g.title_cn, "type", join(g.tags), "icon", str(g.icon),
                "pack", g.pack, "size", str(g.size), "language", label(g.language), "pub_mktime", g.pub_mktime,
                "hot", g.hot ? "1" : "0");
    }

    private List<Map<String, Object>> commentsOut(List<Comment> list) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Comment c : list) {
            UserRec u = userById(c.user_id);
            out.add(map("comment_id", c.comment_id, "user_name", name(u), "user_gravatar", avatar(u),
                    "created_on", str(c.created_on), "content", str(c.content), "hot", c.hot,
                    "link", c.game_id > 0 ? c.game_id : c.topic_id));
        }
        return out;
    }

    private List<Comment> commentsOf(Game g) {
        List<Comment> out = new ArrayList<Comment>();
        for (Comment c : data.comments) if (c.game_id == g.id) out.add(c);
        return out;
    }

    private List<Comment> repliesOf(int topic) {
        List<Comment> out = new ArrayList<Comment>();
        for (Comment c : data.replies) if (c.topic_id == topic) out.add(c);
        return out;
    }

    private Game gameById(int id) {
        for (Game g : data.games) if (g.id == id) return g;
        return null;
    }

    private Game gameByPack(String pack) {
        for (Game g : data.games) if (g.pack.equals(pack)) return g;
        return null;
    }

    private Topic topicById(int id) {
        for (Topic t : data.topics) if (t.topic_id == id) return t;
        return null;
    }

    private UserRec userById(int id) {
        for (UserRec u : data.users) if (u.user_id == id) return u;
        return null;
    }

    private static int nextId(List<Comment> list) {
        int max = 0;
        for (Comment c : list) max = Math.max(max, c.comment_id);
        return max + 1;
    }

    private static String name(UserRec u) { return u == null ? "" : u.username; }

    private static String avatar(UserRec u) { return u == null ? "" : str(u.avatar_url); }

    static String label(String code) {
        if ("cn".equals(code)) return "中文";
        if ("jp".equals(code)) return "日文";
        if ("en".equals(code)) return "英文";
        return str(code);
    }

    /** The list answer shape: version, code and one named value. */
    private static Map<String, Object> answer(String key, Object value) {
        return map("version", "1", "code", 0, key, value);
    }

    /** The answer to posts and register (User.UserSendingRequestData): state 1 ok, 2 bad user/token, 0 refused. */
    private static Map<String, Object> sent(int state, String errors) {
        return map("success", state == 1, "state", state, "errors", errors);
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String str(String s) { return s == null ? "" : s; }

    static String join(List<String> l) {
        StringBuilder b = new StringBuilder();
        for (String s : l) b.append(b.length() > 0 ? " " : "").append(s);
        return b.toString();
    }

    /** A stored path without leading slashes, the form files are keyed by. */
    static String clean(String path) { return path == null ? "" : path.replaceAll("^/+", ""); }

    static int toInt(String s) {
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { return 0; }
    }

    static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }

    static String decode(String s) {
        try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    // ---- HTTP plumbing ----

    static void parseForm(Req q, String raw) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            q.params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    /** multipart/form-data: text parts go to params, parts with a filename to fileParts. */
    static void parseMultipart(Req q, String type, byte[] body) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!bm.find()) return;
        byte[] delim = ("\r\n--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] all = new byte[body.length + 2];
        all[0] = '\r';
        all[1] = '\n';
        System.arraycopy(body, 0, all, 2, body.length);
        int at = indexOf(all, delim, 0);
        while (at >= 0) {
            int start = at + delim.length;
            if (start + 2 > all.length || (all[start] == '-' && all[start + 1] == '-')) break;
            start += 2; // CRLF after the boundary
            int next = indexOf(all, delim, start);
            if (next < 0) break;
            int headEnd = indexOf(all, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0 || headEnd > next) break;
            String head = new String(all, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(all, headEnd + 4, next);
            Matcher name = Pattern.compile("(?i)[; ]name=\"([^\"]*)\"").matcher(head);
            Matcher file = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(head);
            if (name.find()) {
                if (file.find()) {
                    q.fileParts.put(name.group(1), content);
                    q.fileNames.put(name.group(1), file.group(1));
                } else {
                    q.params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
            at = next;
        }
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            OutputStream os = ex.getResponseBody();
            os.write(body);
            os.close();
        }
    }

    /** A file its data names or an upload, with Range "bytes=N-" / "bytes=N-M" / "bytes=-N". */
    private void serveFile(HttpExchange ex, Req q) throws IOException {
        String path = String.join("/", q.segs);
        byte[] bytes;
        synchronized (this) {
            if (!files.containsKey(path)) {
                send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            bytes = files.get(path);
            if (bytes == null) {
                bytes = placeholder(path);
                files.put(path, bytes);
            }
        }
        Headers h = ex.getResponseHeaders();
        h.set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        int len = bytes.length;
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
        if (m == null || !m.matches() || (m.group(1).isEmpty() && m.group(2).isEmpty())) {
            send(ex, 200, contentType(path), bytes);
            return;
        }
        long from, to;
        if (m.group(1).isEmpty()) { // suffix: the last N bytes
            from = Math.max(0, len - Long.parseLong(m.group(2)));
            to = len - 1;
        } else {
            from = Long.parseLong(m.group(1));
            to = m.group(2).isEmpty() ? len - 1 : Math.min(len - 1, Long.parseLong(m.group(2)));
        }
        if (from >= len || from > to) {
            h.set("Content-Range", "bytes */" + len);
            send(ex, 416, "text/plain; charset=utf-8", new byte[0]);
            return;
        }
        h.set("Content-Range", "bytes " + from + "-" + to + "/" + len);
        send(ex, 206, contentType(path), Arrays.copyOfRange(bytes, (int) from, (int) to + 1));
    }

    static String contentType(String path) {
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            case "bmp": return "image/bmp";
            case "apk": return "application/vnd.android.package-archive";
            case "zip": return "application/zip";
            case "mp3": return "audio/mpeg";
            default: return "application/octet-stream";
        }
    }

    /** Small stand-in content for a path its data names, made from the path. */
    private byte[] placeholder(String path) {
        try {
            String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            Random seeded = new Random(path.hashCode());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            switch (ext) {
                case "png": case "jpg": case "jpeg": case "gif": case "bmp": {
                    BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
                    Graphics2D g = img.createGraphics();
                    g.setColor(new Color(seeded.nextInt(0xffffff)));
                    g.fillRect(0, 0, 16, 16);
                    g.dispose();
                    ImageIO.write(img, ext.equals("jpeg") ? "jpg" : ext, out);
                    return out.toByteArray();
                }
                case "zip": { // an obb zip: unzipped into the SD root by the app
                    String name = zipNames.containsKey(path) ? zipNames.get(path) : "placeholder";
                    ZipOutputStream zip = new ZipOutputStream(out);
                    zip.putNextEntry(new ZipEntry("Android/obb/" + name + "/main.1." + name + ".obb"));
                    zip.write(noise(seeded, 16 * 1024));
                    zip.closeEntry();
                    zip.close();
                    return out.toByteArray();
                }
                case "mp3": { // silent MPEG-1 layer III frames, 128 kbit/s, 44.1 kHz
                    for (int i = 0; i < 40; i++) {
                        byte[] frame = new byte[417];
                        frame[0] = (byte) 0xFF; frame[1] = (byte) 0xFB; frame[2] = (byte) 0x90; frame[3] = (byte) 0x64;
                        out.write(frame);
                    }
                    return out.toByteArray();
                }
                default: // apk, obb: some bytes, named by the path
                    out.write(("placeholder " + path + "\n").getBytes(StandardCharsets.UTF_8));
                    out.write(noise(seeded, 20 * 1024));
                    return out.toByteArray();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static byte[] noise(Random r, int n) {
        byte[] b = new byte[n];
        r.nextBytes(b);
        return b;
    }
}
