/*
 * Stand-in for the app's account server (http://api.example/...) and pay server
 * (http://api.pay.example/...), which can't be had here. One small HTTP server in this JVM: it keeps
 * users, "sends" SMS codes (read them with sentCode), signs in by phone, device and third-party
 * openid, binds phones, refreshes and removes users, lists the plans in vip_plans.json and takes
 * orders. No account is ever paid unless a caller of markPaid (a test) says so. It also serves the
 * config server (http://api.config.example/...): the ad config in ad_config.json, the "my" tab's
 * recommended entries in tuijian_list.json and the clean catalogue in clear_catalog.json.
 * start() binds 127.0.0.1 on a free port and points the JVM's http.proxyHost/http.proxyPort at it,
 * so the app's own URLs reach it. Routes are keyed by path; route() adds one.
 */
package com.elmemex.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

public class AppServer {
    /** Answers a request's form and query fields with a JSON body. */
    public interface Route {
        Object answer(Map<String, String> params);
    }

    static class User {
        int user_id;
        String user_mobile = "", user_openid = "", user_avatar = "", user_nick = "", user_vip = "0", vip_close_time = "";
        transient String unique;
    }

    static class Plan {
        int id, expire;
        String name, now_price;
    }

    private static final String SIGN = "/manysmall/mobilemanager/";
    private final Gson gson = new Gson();
    private final HttpServer server;
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private final Map<Integer, User> users = new ConcurrentHashMap<>();
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> orders = new LinkedHashMap<>();
    private final List<Plan> plans;
    private final Random random = new Random();
    private int nextUserId = 1000;

    private AppServer() throws IOException {
        JsonArray planList = gson.fromJson(new InputStreamReader(AppServer.class.getResourceAsStream("vip_plans.json"), StandardCharsets.UTF_8),
                JsonArray.class);
        plans = gson.fromJson(planList, new TypeToken<List<Plan>>() { }.getType());
        route(SIGN + "sendCode", p -> {
            if (!p.getOrDefault("mobile", "").matches("1\\d{10}")) return fail("手机号格式不对");
            codes.put(p.get("mobile"), String.format(Locale.ROOT, "%06d", random.nextInt(1000000)));
            return ok(null);
        });
        route(SIGN + "smsLogin", p -> {
            if (!checkCode(p)) return fail("验证码错误");
            User user = find(u -> u.user_mobile.equals(p.get("mobile")));
            if (user == null) user = newUser(u -> u.user_mobile = p.get("mobile"));
            return ok(user);
        });
        route(SIGN + "touristLogin", p -> {
            String unique = p.getOrDefault("user_unique", "");
            if (unique.isEmpty()) return fail("缺少设备标识");
            User user = find(u -> unique.equals(u.unique));
            return ok(user != null ? user : newUser(u -> u.unique = unique));
        });
        route(SIGN + "loginTencet", p -> {
            String openid = p.getOrDefault("user_openid", "");
            if (openid.isEmpty()) return fail("缺少openid");
            User user = find(u -> u.user_openid.equals(openid));
            if (user == null) user = newUser(u -> u.user_openid = openid);
            user.user_nick = p.getOrDefault("user_nick", "");
            user.user_avatar = p.getOrDefault("user_avatar", "");
            return ok(user);
        });
        route(SIGN + "bindPhone", p -> {
            User user = user(p);
            if (user == null) return fail("用户不存在");
            if (!checkCode(p)) return fail("验证码错误");
            if (find(u -> u != user && u.user_mobile.equals(p.get("mobile"))) != null) return fail("该手机号已绑定其他账号");
            user.user_mobile = p.get("mobile");
            return ok(null);
        });
        route(SIGN + "refreshInfo", p -> user(p) == null ? fail("用户不存在") : ok(user(p)));
        route(SIGN + "logout", p -> users.remove(parseInt(p.get("user_id"))) == null ? fail("用户不存在") : ok(null));
        route(SIGN + "vipList", p -> ok(planList));
        // the config server (http://api.config.example/...): the ad config, the recommended entries, the clean catalogue
        route("/ytkapplicaton/anlajiqinglidashiMaster", p -> data("ad_config.json"));
        route("/ytkapplicaton/angetTuiJianList", p -> data("tuijian_list.json"));
        route("/ytkapplicaton/angetClearCatalog", p -> data("clear_catalog.json"));
        route(SIGN + "adrAliPayment", p -> {
            String error = takeOrder(p);
            if (error != null) return fail(error);
            Map<String, String> data = new HashMap<>();
            data.put("str", "out_trade_no=" + p.get("buy_order_number") + "&total_amount=" + p.get("fee")
                    + "&subject=" + p.get("body") + "&sign=" + md5(p.toString()));
            return ok(data);
        });
        route(SIGN + "sendWexinPay", p -> {
            Map<String, Object> answer = new HashMap<>();
            String error = takeOrder(p);
            answer.put("errorCode", error == null ? 0 : 1);
            answer.put("errorMsg", error == null ? "" : error);
            if (error != null) return answer;
            Map<String, String> data = new HashMap<>();
            data.put("appid", "wxstandin0000000");
            data.put("partnerid", "1900000000");
            data.put("prepayid", "wx" + md5(p.get("buy_order_number")));
            data.put("noncestr", Long.toHexString(random.nextLong()));
            data.put("timeStamp", String.valueOf(System.currentTimeMillis() / 1000));
            data.put("package", "Sign=WXPay");
            data.put("paySign", md5(data.toString()));
            answer.put("data", data);
            return answer;
        });
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    /** Starts a server and sends the JVM's plain-HTTP traffic to it. */
    public static AppServer start() throws IOException {
        AppServer appServer = new AppServer();
        appServer.server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(appServer.server.getAddress().getPort()));
        return appServer;
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    public void route(String path, Route route) {
        routes.put(path, route);
    }

    /** The last code "sent" to this number, or null. */
    public String sentCode(String mobile) {
        return codes.get(mobile);
    }

    public synchronized List<String> orderNumbers() {
        return new ArrayList<>(orders.keySet());
    }

    /** Marks an order paid: its user's membership runs the plan's days from now. */
    public synchronized boolean markPaid(String orderNumber) {
        Map<String, String> order = orders.get(orderNumber);
        if (order == null) return false;
        String[] parts = orderNumber.split("_");
        User user = users.get(parseInt(parts[2]));
        Plan plan = plan(parseInt(parts[1]));
        if (user == null || plan == null) return false;
        user.user_vip = "1";
        user.vip_close_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                .format(System.currentTimeMillis() + plan.expire * 86400000L);
        return true;
    }

    /** An order number is VIP_<plan>_<user>_...; the fee must be the plan's price. */
    private synchronized String takeOrder(Map<String, String> p) {
        String number = p.getOrDefault("buy_order_number", "");
        String[] parts = number.split("_");
        if (parts.length < 3 || !parts[0].equals("VIP")) return "订单号错误";
        Plan plan = plan(parseInt(parts[1]));
        if (plan == null) return "套餐不存在";
        if (users.get(parseInt(parts[2])) == null) return "用户不存在";
        if (!plan.now_price.equals(p.get("fee"))) return "金额错误";
        if (orders.containsKey(number)) return "订单已存在";
        orders.put(number, p);
        return null;
    }

    private JsonElement data(String file) {
        return gson.fromJson(new InputStreamReader(AppServer.class.getResourceAsStream(file), StandardCharsets.UTF_8), JsonElement.class);
    }

    private Plan plan(int id) {
        for (Plan plan : plans) if (plan.id == id) return plan;
        return null;
    }

    private boolean checkCode(Map<String, String> p) {
        String code = codes.get(p.getOrDefault("mobile", ""));
        return code != null && code.equals(p.get("code_key")) && codes.remove(p.get("mobile"), code);
    }

    private User user(Map<String, String> p) {
        return users.get(parseInt(p.get("user_id")));
    }

    private User find(java.util.function.Predicate<User> test) {
        for (User user : users.values()) if (test.test(user)) return user;
        return null;
    }

    private synchronized User newUser(java.util.function.Consumer<User> fill) {
        User user = new User();
        user.user_id = nextUserId++;
        fill.accept(user);
        users.put(user.user_id, user);
        return user;
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static Map<String, Object> ok(Object data) {
        Map<String, Object> answer = new HashMap<>();
        answer.put("code", 200);
        answer.put("msg", "ok");
        answer.put("data", data);
        return answer;
    }

    private static Map<String, Object> fail(String msg) {
        Map<String, Object> answer = new HashMap<>();
        answer.put("code", 400);
        answer.put("msg", msg);
        return answer;
    }

    private static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        Scanner scanner = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
        String form = scanner.hasNext() ? scanner.next() : "";
        String query = exchange.getRequestURI().getRawQuery();
        for (String fields : new String[]{form, query == null ? "" : query}) {
            for (String field : fields.split("&")) {
                if (field.isEmpty()) continue;
                String[] kv = field.split("=", 2);
                params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        Route route = routes.get(exchange.getRequestURI().getPath());
        byte[] body;
        synchronized (this) {
            body = route == null ? null : gson.toJson(route.answer(params)).getBytes(StandardCharsets.UTF_8);
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
