/*
 * Stand-in for the two servers the app calls and that can't be had here: the app server (DDPort.DD_LINK:
 * app/user/, app_forum/, app_model/, plus the static files it serves) and the chat server
 * (DDPort.DD_CHAT_LINK: <folder>/ddt_handler.ashx?cmd=...). One in-memory state, seeded from stubs/seed.json
 * (or the path in the system property "stub.seed"); static files come from "static/" next to the seed.
 * Tables are plain maps of strings in db (see seed.json for their names); handling is synchronized on this.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("unchecked")
public class StubServer {
    static final String DEF = "我的好友";
    public final Map<String, List<Map<String, Object>>> db = new LinkedHashMap<>();
    public final Map<String, Object> version = new LinkedHashMap<>();
    public final Map<String, String> vcodes = new HashMap<>();
    public final Map<String, byte[]> files = new HashMap<>();
    public volatile String lastVcode;
    public final String base;
    final HttpServer http;
    final Path dir;
    int seq = 100000;

    static class Fail extends RuntimeException {
        Fail(String m) { super(m); }
    }

    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void main(String[] a) {
        System.out.println("stub server on " + start(a.length > 0 ? Integer.parseInt(a[0]) : 8080).base);
    }

    StubServer(int port) throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + port() + "/";
        Path seed = Paths.get(System.getProperty("stub.seed", "stubs/seed.json")).toAbsolutePath();
        dir = seed.getParent();
        Map<String, Object> s = (Map<String, Object>) plain(new JSONObject(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8)));
        version.putAll((Map<String, Object>) s.remove("version"));
        for (Map.Entry<String, Object> e : s.entrySet()) db.put(e.getKey(), (List<Map<String, Object>>) e.getValue());
        List<Map<String, Object>> rs = new ArrayList<>();
        for (Map<String, Object> t : table("topics"))
            rs.add(row("reply_id", id(), "topic_id", t.get("topic_id"), "p_id", "", "ddid", t.get("ddid"), "content", t.get("content"), "create_time", t.get("create_time")));
        rs.addAll(table("replies"));
        db.put("replies", rs);
        for (Map<String, Object> r : table("records")) {
            r.put("Id", id());
            r.put("time", now());
            r.put("Msg", s(r.get("Msg")).replace("{base}", base));
        }
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    public List<Map<String, Object>> table(String name) { return db.computeIfAbsent(name, k -> new ArrayList<>()); }

    static Object plain(Object o) throws Exception {
        if (o instanceof JSONObject) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Iterator<String> i = ((JSONObject) o).keys(); i.hasNext(); ) {
                String k = i.next();
                m.put(k, plain(((JSONObject) o).get(k)));
            }
            return m;
        }
        if (o instanceof JSONArray) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) o).length(); i++) l.add(plain(((JSONArray) o).get(i)));
            return l;
        }
        return String.valueOf(o);
    }

    static String s(Object o) { return o == null ? "" : String.valueOf(o); }

    static boolean eq(Map<String, Object> m, String k, Object v) { return s(v).equals(s(m.get(k))); }

    static Map<String, Object> row(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static <T> List<Object> map(List<T> l, Function<T, Object> f) {
        List<Object> r = new ArrayList<>();
        for (T x : l) r.add(f.apply(x));
        return r;
    }

    static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }

    String id() { return String.valueOf(++seq); }

    String url(Object rel) { return base + s(rel); }

    List<Map<String, Object>> all(String n, Predicate<Map<String, Object>> f) {
        List<Map<String, Object>> r = new ArrayList<>();
        for (Map<String, Object> m : table(n)) if (f.test(m)) r.add(m);
        return r;
    }

    Map<String, Object> one(String n, String k, Object v) {
        for (Map<String, Object> m : table(n)) if (eq(m, k, v)) return m;
        return null;
    }

    Map<String, Object> get(String n, String k, Object v, String err) {
        Map<String, Object> m = one(n, k, v);
        if (m == null) throw new Fail(err);
        return m;
    }

    Map<String, Object> user(Object ddid) { return get("users", "ddid", ddid, "用户不存在"); }

    static String arg(Map<String, String> p, String k) {
        if (s(p.get(k)).trim().isEmpty()) throw new Fail("请填写完整信息");
        return p.get(k);
    }

    static List<Object> list(Object... a) { return new ArrayList<>(Arrays.asList(a)); }

    /** Chat records go out newest first, as the app's unread count reads them. */
    static List<Object> newest(List<Object> l) {
        Collections.reverse(l);
        return l;
    }

    static List<?> page(List<?> l, Map<String, String> p) {
        long n = num(p, "pageNum", "page", 1), z = num(p, "pageSize", "pagesize", 0);
        if (z <= 0) return l;
        int a = (int) Math.min(l.size(), Math.max(0, n - 1) * z);
        return l.subList(a, (int) Math.min(l.size(), a + z));
    }

    static long num(Map<String, String> p, String a, String b, long d) {
        try {
            return Long.parseLong(s(p.containsKey(a) ? p.get(a) : p.get(b)).trim());
        } catch (NumberFormatException e) {
            return d;
        }
    }

    static String ok(String msg, Object data) { return env("200", msg, data); }

    static String env(String code, String msg, Object data) {
        try {
            return new JSONObject().put("code", code).put("message", msg).put("data", JSONObject.wrap(data)).toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static List<Object> imgs(Map<String, Object> m) { return m.get("imgList") == null ? new ArrayList<>() : (List<Object>) m.get("imgList"); }

    static List<Object> members(Map<String, Object> m) { return (List<Object>) m.get("members"); }

    Map<String, Object> me(Map<String, Object> u) {
        return row("ddid", u.get("ddid"), "username", u.get("ddid"), "nickname", u.get("nickname"), "logourl", url(u.get("photo")),
                "score", u.get("score"), "sex", u.get("sex"), "birthday", u.get("birthday"), "phone", u.get("phone"));
    }

    Map<String, Object> chatUser(Object ddid) {
        Map<String, Object> u = user(ddid);
        return row("UIN", u.get("ddid"), "Nickname", u.get("nickname"), "IconUrl", url(u.get("photo")), "Sign", s(u.get("sign")));
    }

    Map<String, Object> groupInfo(Map<String, Object> c) {
        return row("Id", c.get("Id"), "Name", c.get("Name"), "IconUrl", url(c.get("IconUrl")), "Descr", c.get("Descr"), "CreaterUin", c.get("CreaterUin"), "Billboard", c.get("Billboard"));
    }

    Map<String, Object> rec(Map<String, Object> r) {
        return row("Id", r.get("Id"), "FromUin", r.get("FromUin"), "IconUrl", url(user(r.get("FromUin")).get("photo")), "Msg", r.get("Msg"));
    }

    Map<String, Object> sec(Map<String, Object> x) {
        Object id = x.get("section_id");
        return row("section_id", id, "section_name", x.get("section_name"), "imgpath", x.get("imgpath"), "level", x.get("level"),
                "subnum", s(all("subs", m -> eq(m, "section_id", id)).size()), "topic_count", s(all("topics", m -> eq(m, "section_id", id)).size()));
    }

    Map<String, Object> withAuthor(Map<String, Object> x) {
        Map<String, Object> r = new LinkedHashMap<>(x), u = user(x.get("ddid"));
        r.put("nickname", u.get("nickname"));
        r.put("imgpath", u.get("photo"));
        return r;
    }

    Map<String, Object> top(Map<String, Object> x) {
        Map<String, Object> r = withAuthor(x);
        r.put("imgList", map(imgs(x), this::url));
        return r;
    }

    Map<String, Object> rep(Map<String, Object> x, int floor) {
        Map<String, Object> r = withAuthor(x);
        if (floor > 0) {
            r.put("floor_no", s(floor));
            r.put("floorList", map(all("replies", m -> eq(m, "p_id", x.get("reply_id"))), m -> rep(m, 0)));
        }
        return r;
    }

    Map<String, Object> mod(Map<String, Object> x) {
        Object id = x.get("id");
        Map<String, Object> r = new LinkedHashMap<>(x), ty = one("modelTypes", "id", x.get("t_modelstore_type_id"));
        r.remove("imgList");
        r.remove("file");
        r.put("imgpath", imgs(x).isEmpty() ? "" : imgs(x).get(0));
        r.put("nickname", user(x.get("create_user")).get("nickname"));
        r.put("type_name", ty == null ? "" : ty.get("type_name"));
        r.put("typename", r.get("type_name"));
        r.put("keepnum", s(all("modelKeeps", m -> eq(m, "t_modelstore_id", id)).size()));
        r.put("size", s(dir.resolve(s(x.get("file"))).toFile().length()));
        return r;
    }

    void code(String phone, String code) {
        if (code == null || !code.equals(vcodes.get(phone))) throw new Fail("验证码错误");
        vcodes.remove(phone);
    }

    boolean friends(Object a, Object b) {
        for (Map<String, Object> g : all("friendGroups", m -> eq(m, "owner", a))) if (members(g).contains(s(b))) return true;
        return false;
    }

    Map<String, Object> friendGroup(Object owner, Object name, boolean make) {
        for (Map<String, Object> g : table("friendGroups")) if (eq(g, "owner", owner) && eq(g, "groupname", name)) return g;
        if (!make) throw new Fail("分组不存在");
        Map<String, Object> g = row("owner", s(owner), "groupname", s(name), "members", new ArrayList<>());
        table("friendGroups").add(g);
        return g;
    }

    boolean since(Map<String, Object> r, Map<String, String> p) { return s(r.get("time")).compareTo(s(p.get("time"))) >= 0; }

    synchronized void handle(HttpExchange x) throws IOException {
        int st = 200;
        String type = "application/json;charset=utf-8";
        byte[] out;
        try {
            String path = x.getRequestURI().getPath().substring(1);
            Map<String, String> p = new HashMap<>();
            Map<String, byte[]> f = new HashMap<>();
            form(x.getRequestURI().getRawQuery(), p);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            InputStream in = x.getRequestBody();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) bo.write(buf, 0, n);
            String ct = s(x.getRequestHeaders().getFirst("Content-Type"));
            if (ct.startsWith("multipart/")) multipart(bo.toByteArray(), ct, p, f);
            else form(bo.toString("UTF-8"), p);
            Object r = serve(path.endsWith("ddt_handler.ashx") ? "cmd=" + p.get("cmd") : path, p, f);
            if (r == null) {
                st = 404;
                r = "Not Found";
            }
            if (r instanceof byte[]) type = path.endsWith(".png") ? "image/png" : "application/octet-stream";
            out = r instanceof byte[] ? (byte[]) r : ((String) r).getBytes(StandardCharsets.UTF_8);
        } catch (Fail e) {
            out = env("400", e.getMessage(), new ArrayList<>()).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            st = 500;
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(st, out.length);
        x.getResponseBody().write(out);
        x.close();
    }

    static void form(String q, Map<String, String> p) {
        if (q == null) return;
        for (String kv : q.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            p.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
        }
    }

    static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static void multipart(byte[] b, String ct, Map<String, String> p, Map<String, byte[]> f) {
        String all = new String(b, StandardCharsets.ISO_8859_1), bd = "--" + ct.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        for (String part : all.split(Pattern.quote(bd))) {
            int h = part.indexOf("\r\n\r\n");
            Matcher m = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(h < 0 ? "" : part.substring(0, h));
            if (!m.find()) continue;
            String v = part.substring(h + 4);
            byte[] bytes = (v.endsWith("\r\n") ? v.substring(0, v.length() - 2) : v).getBytes(StandardCharsets.ISO_8859_1);
            if (part.substring(0, h).contains("filename=")) f.put(m.group(1), bytes);
            else p.put(m.group(1), new String(bytes, StandardCharsets.UTF_8));
        }
    }

    Object serve(String k, Map<String, String> p, Map<String, byte[]> f) throws IOException {
        String me = p.get("ddid"), un = p.get("username");
        switch (k) {
            // ---- app server: app/user/
            case "app/user/vcode": {
                String ph = arg(p, "phone");
                boolean known = one("users", "phone", ph) != null;
                if ("1".equals(p.get("type")) && known) throw new Fail("该手机号已注册");
                if ("2".equals(p.get("type")) && !known) throw new Fail("该手机号未注册");
                String c = String.valueOf(100000 + new Random().nextInt(900000));
                vcodes.put(ph, c);
                lastVcode = c;
                System.out.println("[SMS] " + ph + " 验证码: " + c);
                return ok("验证码已发送", list(row("valcode", c)));
            }
            case "app/user/reg": {
                String ph = arg(p, "phone");
                if (one("users", "phone", ph) != null) throw new Fail("该手机号已注册");
                Map<String, Object> u = row("ddid", id(), "phone", ph, "password", arg(p, "password"), "nickname", arg(p, "nickname"),
                        "sex", "1", "birthday", "", "score", "0", "sign", "", "photo", "static/user.png");
                code(ph, p.get("vcode"));
                table("users").add(u);
                friendGroup(u.get("ddid"), DEF, true);
                return ok("注册成功", list(row("ddid", u.get("ddid"))));
            }
            case "app/user/login": {
                String n = s(un);
                for (Map<String, Object> u : table("users"))
                    if (eq(u, "phone", n) || eq(u, "ddid", n)) {
                        if (!eq(u, "password", p.get("password"))) throw new Fail("密码错误");
                        return ok("登录成功", list(me(u)));
                    }
                throw new Fail("用户不存在");
            }
            case "app/user/password/reset": {
                Map<String, Object> u = get("users", "phone", arg(p, "phone"), "该手机号未注册");
                String pw = arg(p, "password");
                code(s(p.get("phone")), p.get("vcode"));
                u.put("password", pw);
                return ok("密码重置成功，请重新登录", list());
            }
            case "app/user/password/update": {
                Map<String, Object> u = user(me);
                if (!eq(u, "password", p.get("pwd"))) throw new Fail("原密码错误");
                u.put("password", arg(p, "newpwd"));
                return ok("密码修改成功", list());
            }
            case "app/user/info": {
                Map<String, Object> u = user(me), r = me(u);
                r.put("addresses", all("addresses", a -> eq(a, "ddid", u.get("ddid"))));
                return ok("获取成功", r);
            }
            case "app/user/edit": {
                Map<String, Object> u = user(me);
                for (String n : new String[]{"nickname", "sex", "birthday"}) if (p.containsKey(n)) u.put(n, p.get(n));
                return ok("修改成功", list());
            }
            case "app/user/edit/photo": {
                Map<String, Object> u = user(me);
                if (f.get("file") == null) throw new Fail("请选择图片");
                String path = "upload/" + me + "_" + id() + ".png";
                files.put(path, f.get("file"));
                u.put("photo", path);
                return ok("头像上传成功", list(row("logourl", url(path))));
            }
            case "app/user/addr/add":
                user(me);
                table("addresses").add(row("addrId", id(), "ddid", me, "phone", s(p.get("mobile")), "address", arg(p, "address"),
                        "consignee", s(p.get("consignee")), "postcode", s(p.get("postcode"))));
                return ok("添加成功", list());
            case "app/user/addr/update": {
                Map<String, Object> a = get("addresses", "addrId", p.get("id"), "地址不存在");
                for (String n : new String[]{"mobile", "address", "consignee", "postcode"})
                    if (p.containsKey(n)) a.put(n.equals("mobile") ? "phone" : n, p.get(n));
                return ok("修改成功", list());
            }
            case "app/user/addr/del":
                table("addresses").remove(get("addresses", "addrId", p.get("id"), "地址不存在"));
                return ok("删除成功", list());
            // ---- app server: app_forum/
            case "app_forum/index": {
                List<Map<String, Object>> hot = new ArrayList<>(table("topics"));
                hot.sort(Comparator.comparing(m -> -all("replies", r -> eq(r, "topic_id", m.get("topic_id"))).size()));
                return ok("获取成功", row("recommendList", map(table("sections"), this::sec),
                        "recommendTopicList", map(all("topics", m -> eq(m, "is_fine", "1")), this::top),
                        "hotTopicList", map(hot.subList(0, Math.min(10, hot.size())), this::top)));
            }
            case "app_forum/getTopicList": {
                Map<String, Object> x = get("sections", "section_id", p.get("section_id"), "版块不存在"), si = sec(x);
                Object sid = x.get("section_id"), day = now().substring(0, 10);
                si.put("topicnum", si.get("topic_count"));
                si.put("issub", all("subs", m -> eq(m, "section_id", sid) && eq(m, "ddid", me)).isEmpty() ? "0" : "1");
                si.put("issignin", all("signins", m -> eq(m, "section_id", sid) && eq(m, "ddid", me) && eq(m, "date", day)).isEmpty() ? "0" : "1");
                List<Map<String, Object>> l = all("topics", m -> eq(m, "section_id", sid) && (!"1".equals(p.get("is_fine")) || eq(m, "is_fine", "1"))
                        && (!"1".equals(p.get("ispic")) || !imgs(m).isEmpty()));
                return ok("获取成功", row("spaceInfo", si, "topicList", page(map(l, this::top), p)));
            }
            case "app_forum/getTopicDetail": {
                Map<String, Object> x = get("topics", "topic_id", p.get("topic_id"), "帖子不存在");
                List<Map<String, Object>> l = all("replies", m -> eq(m, "topic_id", x.get("topic_id")) && eq(m, "p_id", ""));
                List<Object> rl = new ArrayList<>();
                for (int i = 0; i < l.size(); i++) rl.add(rep(l.get(i), i + 1));
                return ok("获取成功", row("spaceInfo", sec(one("sections", "section_id", x.get("section_id"))), "topic", top(x), "replyList", page(rl, p)));
            }
            case "app_forum/replyTopic":
            case "app_forum/pubFloor": {
                user(me);
                Map<String, Object> x = get("topics", "topic_id", p.get("topic_id"), "帖子不存在");
                String pid = k.endsWith("pubFloor") ? s(get("replies", "reply_id", p.get("p_id"), "回复不存在").get("reply_id")) : "";
                table("replies").add(row("reply_id", id(), "topic_id", x.get("topic_id"), "p_id", pid, "ddid", me, "content", arg(p, "content"), "create_time", now()));
                return ok("回复成功", list());
            }
            case "app_forum/keep": {
                user(me);
                Object tid = get("topics", "topic_id", p.get("topic_id"), "帖子不存在").get("topic_id");
                if (!all("keeps", m -> eq(m, "ddid", me) && eq(m, "topic_id", tid)).isEmpty()) throw new Fail("您已收藏过该帖子");
                table("keeps").add(row("ddid", me, "topic_id", tid));
                return ok("收藏成功", list());
            }
            case "app_forum/myKeep":
                return ok("获取成功", page(map(all("keeps", m -> eq(m, "ddid", me)), m -> top(one("topics", "topic_id", m.get("topic_id")))), p));
            case "app_forum/myTopic":
                return ok("获取成功", page(map(all("topics", m -> eq(m, "ddid", me)), this::top), p));
            case "app_forum/signin":
            case "app_forum/subscription":
            case "app_forum/cancelSubscription": {
                user(me);
                Object sid = get("sections", "section_id", p.get("section_id"), "版块不存在").get("section_id"), day = now().substring(0, 10);
                boolean in = k.endsWith("signin");
                List<Map<String, Object>> l = all(in ? "signins" : "subs", m -> eq(m, "ddid", me) && eq(m, "section_id", sid) && (!in || eq(m, "date", day)));
                if (k.endsWith("cancelSubscription")) {
                    if (l.isEmpty()) throw new Fail("您还没有关注该版块");
                    table("subs").removeAll(l);
                    return ok("已取消关注", list());
                }
                if (!l.isEmpty()) throw new Fail(in ? "今天已经签到过了" : "您已关注该版块");
                table(in ? "signins" : "subs").add(in ? row("ddid", me, "section_id", sid, "date", day) : row("ddid", me, "section_id", sid));
                return ok(in ? "签到成功" : "关注成功", list());
            }
            case "app_forum/getSubscription":
                return ok("获取成功", map(all("subs", m -> eq(m, "ddid", me)), m -> sec(one("sections", "section_id", m.get("section_id")))));
            case "app_forum/spaceSearch":
                return ok("获取成功", map(all("sections", m -> s(m.get("section_name")).contains(s(p.get("section_name")))), this::sec));
            case "app_forum/getItemList":
                return ok("获取成功", map(table("items"), i -> row("item_id", i.get("item_id"), "item_name", i.get("item_name"),
                        "sectionList", map(all("sections", m -> eq(m, "item_id", i.get("item_id"))), this::sec))));
            case "app_forum/getVersionInfo": {
                Map<String, Object> v = new LinkedHashMap<>(version);
                v.put("path", url(v.get("path")));
                return ok("获取成功", list(v));
            }
            case "app_forum/addApperror":
                table("crashes").add(row("ddid", s(me), "content", s(p.get("content")), "time", now()));
                System.out.println("[crash] ddid=" + s(me) + "\n" + s(p.get("content")));
                return ok("错误报告已收到", list());
            // ---- app server: app_model/
            case "app_model/getItemList":
                return ok("获取成功", table("modelTypes"));
            case "app_model/getModelList": {
                String ty = s(p.get("t_modelstore_type_id")), kw = s(p.get("keyword"));
                return ok("获取成功", page(map(all("models", m -> (ty.isEmpty() || eq(m, "t_modelstore_type_id", ty)) && s(m.get("title")).contains(kw)), this::mod), p));
            }
            case "app_model/modelDetail": {
                Map<String, Object> m = get("models", "id", p.get("id"), "模型不存在");
                m.put("f2", s(Integer.parseInt(s(m.get("f2"))) + 1));
                return ok("获取成功", row("modelDetail", mod(m), "imgList", map(imgs(m), i -> row("imgpath", i)),
                        "reviewList", map(all("reviews", r -> eq(r, "t_modelstore_id", m.get("id"))), this::withAuthor)));
            }
            case "app_model/review":
                user(me);
                table("reviews").add(row("id", id(), "t_modelstore_id", get("models", "id", p.get("t_modelstore_id"), "模型不存在").get("id"),
                        "ddid", me, "content", arg(p, "content"), "create_time", now()));
                return ok("评论成功", list());
            case "app_model/keepModel":
            case "app_model/cancelKeepModel": {
                user(me);
                Object mid = get("models", "id", p.get("t_modelstore_id"), "模型不存在").get("id");
                List<Map<String, Object>> l = all("modelKeeps", m -> eq(m, "ddid", me) && eq(m, "t_modelstore_id", mid));
                if (k.endsWith("cancelKeepModel")) {
                    if (l.isEmpty()) throw new Fail("您还没有收藏该模型");
                    table("modelKeeps").removeAll(l);
                    return ok("已取消收藏", list());
                }
                if (!l.isEmpty()) throw new Fail("您已收藏过该模型");
                table("modelKeeps").add(row("ddid", me, "t_modelstore_id", mid));
                return ok("收藏成功", list());
            }
            case "app_model/myKeepModelist":
                return ok("获取成功", page(map(all("modelKeeps", m -> eq(m, "ddid", me)), m -> mod(one("models", "id", m.get("t_modelstore_id")))), p));
            case "app_model/myModelist":
                return ok("获取成功", page(map(all("models", m -> eq(m, "create_user", me)), this::mod), p));
            case "app_model/modelDownload": {
                Map<String, Object> m = get("models", "id", p.get("t_modelstore_id"), "模型不存在");
                m.put("f1", s(Integer.parseInt(s(m.get("f1"))) + 1));
                return Files.readAllBytes(dir.resolve(s(m.get("file"))));
            }
            // ---- chat server: <folder>/ddt_handler.ashx?cmd=
            case "cmd=getfriends": {
                Object u = user(un).get("ddid");
                return ok("获取成功", map(all("friendGroups", g -> eq(g, "owner", u)),
                        g -> row("groupname", g.get("groupname"), "friendinfo", map(members(g), this::chatUser))));
            }
            case "cmd=addgroup":
                if (!all("friendGroups", g -> eq(g, "owner", user(un).get("ddid")) && eq(g, "groupname", arg(p, "groupname"))).isEmpty())
                    throw new Fail("分组已存在");
                friendGroup(un, p.get("groupname"), true);
                return ok("添加分组成功", list());
            case "cmd=modifygroup": {
                Map<String, Object> g = friendGroup(user(un).get("ddid"), p.get("groupname"), false);
                if (!all("friendGroups", m -> eq(m, "owner", un) && eq(m, "groupname", arg(p, "newgroupname"))).isEmpty())
                    throw new Fail("分组已存在");
                g.put("groupname", p.get("newgroupname"));
                return ok("修改分组成功", list());
            }
            case "cmd=deletegroup": {
                Map<String, Object> g = friendGroup(user(un).get("ddid"), p.get("groupname"), false);
                if (DEF.equals(p.get("groupname"))) throw new Fail("默认分组不能删除");
                members(friendGroup(un, DEF, true)).addAll(members(g));
                table("friendGroups").remove(g);
                return ok("删除分组成功", list());
            }
            case "cmd=finduser": {
                String q = s(un);
                return ok("获取成功", map(all("users", u -> eq(u, "ddid", q) || eq(u, "phone", q) || s(u.get("nickname")).contains(q)), u -> chatUser(u.get("ddid"))));
            }
            case "cmd=requestfriend": {
                Object a = user(un).get("ddid"), b = user(p.get("friendusername")).get("ddid");
                if (a.equals(b)) throw new Fail("不能添加自己为好友");
                if (friends(a, b)) throw new Fail("你们已经是好友了");
                if (!all("friendRequests", r -> eq(r, "From", a) && eq(r, "To", b)).isEmpty()) throw new Fail("已发送过请求，请等待对方验证");
                table("friendRequests").add(row("From", a, "To", b, "Content", s(p.get("msg"))));
                return ok("好友请求已发送", list());
            }
            case "cmd=getrequestlist":
                return ok("获取成功", map(all("friendRequests", r -> eq(r, "To", user(un).get("ddid"))), r -> {
                    Map<String, Object> c = chatUser(r.get("From"));
                    return row("Nickname", c.get("Nickname"), "IconUrl", c.get("IconUrl"), "Msg", row("From", r.get("From"), "Content", r.get("Content")));
                }));
            case "cmd=responsefriend": {
                Object a = user(un).get("ddid"), b = user(p.get("friendusername")).get("ddid");
                List<Map<String, Object>> l = all("friendRequests", r -> eq(r, "From", b) && eq(r, "To", a));
                if (l.isEmpty()) throw new Fail("没有该好友请求");
                table("friendRequests").removeAll(l);
                if (!"1".equals(p.get("agree"))) return ok("已拒绝好友请求", list());
                if (!friends(a, b)) members(friendGroup(a, DEF, true)).add(b);
                if (!friends(b, a)) members(friendGroup(b, DEF, true)).add(a);
                return ok("已添加为好友", list());
            }
            case "cmd=getcommunities":
                return ok("获取成功", map(all("communities", c -> members(c).contains(s(user(un).get("ddid")))), this::groupInfo));
            case "cmd=findcommunity": {
                String q = s(p.get("match"));
                return ok("获取成功", map(all("communities", c -> eq(c, "Id", q) || s(c.get("Name")).contains(q)), this::groupInfo));
            }
            case "cmd=getcommunityinfo":
                return ok("获取成功", groupInfo(get("communities", "Id", p.get("communityid"), "群不存在")));
            case "cmd=getcommunitymember":
                return ok("获取成功", map(members(get("communities", "Id", p.get("communityid"), "群不存在")), this::chatUser));
            case "cmd=requestcommunity": {
                Map<String, Object> c = get("communities", "Id", p.get("communityid"), "群不存在");
                Object u = user(un).get("ddid");
                if (members(c).contains(u)) throw new Fail("你已经是群成员了");
                if (!all("communityRequests", r -> eq(r, "From", u) && eq(r, "CommunityId", c.get("Id"))).isEmpty()) throw new Fail("已申请，请等待群主审核");
                table("communityRequests").add(row("From", u, "CommunityId", c.get("Id")));
                return ok("入群申请已发送", list());
            }
            case "cmd=getcommunityrequestlist": {
                Object u = user(un).get("ddid");
                List<Object> r = new ArrayList<>();
                for (Map<String, Object> q : table("communityRequests")) {
                    Map<String, Object> c = one("communities", "Id", q.get("CommunityId")), w = chatUser(q.get("From"));
                    if (eq(c, "CreaterUin", u))
                        r.add(row("Nickname", w.get("Nickname"), "IconUrl", w.get("IconUrl"), "Name", c.get("Name"), "Msg", row("From", q.get("From"), "CommunityId", c.get("Id"))));
                }
                return ok("获取成功", r);
            }
            case "cmd=responsecommunity": {
                Map<String, Object> c = get("communities", "Id", p.get("communityid"), "群不存在");
                if (!eq(c, "CreaterUin", un)) throw new Fail("只有群主可以审核入群申请");
                Object b = user(p.get("friendusername")).get("ddid");
                List<Map<String, Object>> l = all("communityRequests", r -> eq(r, "From", b) && eq(r, "CommunityId", c.get("Id")));
                if (l.isEmpty()) throw new Fail("没有该入群申请");
                table("communityRequests").removeAll(l);
                if (!"1".equals(p.get("agree"))) return ok("已拒绝入群申请", list());
                if (!members(c).contains(b)) members(c).add(b);
                return ok("已同意入群申请", list());
            }
            case "cmd=appgetchatrecord2": {
                String a = s(p.get("fromuser")), b = s(p.get("touser"));
                return ok("获取成功", page(newest(map(all("records", r -> (eq(r, "FromUin", a) && eq(r, "ToUin", b) || eq(r, "FromUin", b) && eq(r, "ToUin", a)) && since(r, p)), this::rec)), p));
            }
            case "cmd=appgetcommunityrecord":
                return ok("获取成功", page(newest(map(all("records", r -> eq(r, "CommunityId", p.get("communityid")) && since(r, p)), this::rec)), p));
            case "cmd=appsendmsg": {
                Object a = user(p.get("fromuser")).get("ddid"), b = user(p.get("touser")).get("ddid");
                if (!friends(a, b)) throw new Fail("对方还不是你的好友");
                Map<String, Object> r = row("Id", id(), "FromUin", a, "ToUin", b, "Msg", arg(p, "msg"), "time", now());
                table("records").add(r);
                return ok("发送成功", rec(r));
            }
            case "cmd=appsendcommunitymsg": {
                Map<String, Object> c = get("communities", "Id", p.get("communityid"), "群不存在");
                Object a = user(un).get("ddid");
                if (!members(c).contains(a)) throw new Fail("你还不是群成员");
                Map<String, Object> r = row("Id", id(), "FromUin", a, "CommunityId", c.get("Id"), "Msg", arg(p, "msg"), "time", now());
                table("records").add(r);
                return ok("发送成功", rec(r));
            }
        }
        if (k.startsWith("upload/")) return files.get(k);
        if (k.startsWith("static/") && !k.contains("..") && Files.isRegularFile(dir.resolve(k))) return Files.readAllBytes(dir.resolve(k));
        return null;
    }
}
