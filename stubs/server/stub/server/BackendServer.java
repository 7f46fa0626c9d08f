/*
 * Stand-in for the app's backend: the API hosts http://api.example (net.*Api, net.VerifyApi) and
 * https://api.repair-service.example/client (api.*Api), the object storage that net.api.ALiYunApi
 * uploads to (/oss/...), and the SMS gateway that sends verify codes (codes are printed to the log
 * and readable by tests). The app reaches it through the system property api.server, which keeps
 * path and query. State is in memory; rules are real (passwords, codes, tokens, order states).
 */
package stub.server;

import com.google.gson.Gson;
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
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class BackendServer {

    // ---------------------------------------------------------------- state

    static class Client {
        long clientId;
        boolean active = true;
        String mobileNumber, nickname, gender = "u", registerTime, avatar = "", signature = "";
        String address = "", provinceCode = "", cityCode = "", cityName = "";
        transient String password;
    }

    static class Engineer {
        long engineerId;
        String nickname, gender = "m", avatar = "", jobNumber, mobileNumber, signature = "";
        String provinceCode = "", cityCode = "", cityName = "", address = "";
        transient double lat, lng;
    }

    static class Repair {
        String itemId, categoryCode, classLabel, itemLabel, categoryLabel, brandLabel, modelLabel, content;
        double price;
        int count;
    }

    static class Payment {
        String orderId, orderAmount, couponAmount = "0.00", actualAmount, channel, transactionNo, body, subject, createTime;
    }

    static class Comment {
        String orderId, content, createTime;
        int star;
        long clientId, engineerId;
    }

    static class Progress {
        String description, updateTime;
    }

    static class Order {
        String orderId, state, scheduleTime = "", createTime, updateTime, address, cityCode;
        String requirement = "", summary = "";
        double lat, lng;
        List<Repair> repairItems = new ArrayList<>();
        Payment orderPayment;
        Comment orderComment;
        transient long clientId, engineerId;
        transient String mobileNumber;
        transient List<Progress> progresses = new ArrayList<>();
    }

    static class Address {
        long addressId;
        String label, address, cityCode;
        double lat, lng;
        transient long clientId;
    }

    static class Invoice {
        float amount;
        String category, title, address, mobileNumber, contactName, createTime;
        transient long clientId;
    }

    static class Code {
        String code, purpose;
        long expireAt;
    }

    static class Region {
        String code, name;
        transient List<Region> cities = new ArrayList<>();

        Region(String code, String name) {
            this.code = code;
            this.name = name;
        }
    }

    private static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxxx");
    private static final List<String> OPEN = list("cr", "wa", "og", "ea", "es", "ev", "ep", "rs", "rf");
    private static final List<String> CANCELABLE = list("cr", "wa", "og", "ea", "es");
    private static final List<String> CHANNELS = list("alipay", "wx", "unionPay", "cash");
    private static final Map<String, String> STATE_TEXT = new HashMap<>();

    static {
        STATE_TEXT.put("cr", "维修请求已提交，等待受理");
        STATE_TEXT.put("wa", "订单已生成，等待分配工程师");
        STATE_TEXT.put("og", "订单已受理");
        STATE_TEXT.put("ea", "已为您分配工程师");
        STATE_TEXT.put("es", "工程师已出发");
        STATE_TEXT.put("ev", "工程师已到达现场");
        STATE_TEXT.put("ep", "工程师正在维修");
        STATE_TEXT.put("rs", "工程师正在现场维修");
        STATE_TEXT.put("rf", "设备需要送往工厂维修");
        STATE_TEXT.put("wp", "维修完成，等待付款");
        STATE_TEXT.put("oc", "已付款，订单完成");
        STATE_TEXT.put("cc", "订单已取消");
    }

    private final Gson gson = new Gson();
    private final Random random = new Random();
    private final Map<String, Client> clients = new LinkedHashMap<>();       // by mobile number
    private final Map<String, Object[]> tokens = new HashMap<>();            // token -> {clientId, expire millis}
    private final Map<String, Code> codes = new HashMap<>();                 // by mobile number
    private final Map<Long, Engineer> engineers = new LinkedHashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Map<Long, Address> addresses = new LinkedHashMap<>();
    private final List<Invoice> invoices = new ArrayList<>();
    private final Map<String, byte[]> objects = new HashMap<>();            // object storage, by key
    private final List<String> feedbacks = new ArrayList<>();
    private final List<Region> provinces = new ArrayList<>();
    private JsonObject version;
    private long ids = 1000;
    private HttpServer server;

    public BackendServer() {
        Region sc = region("510000", "四川省", "028", "成都市", "0816", "绵阳市", "0838", "德阳市");
        Region bj = region("110000", "北京市", "010", "北京市");
        Region sh = region("310000", "上海市", "021", "上海市");
        Region gd = region("440000", "广东省", "020", "广州市", "0755", "深圳市");
        provinces.add(bj);
        provinces.add(sh);
        provinces.add(sc);
        provinces.add(gd);
        publishVersion(1, "1.0", "http://api.example/apk/client-1.0.apk");
        routes();
    }

    // ---------------------------------------------------------------- test-facing methods

    /** Starts on a free loopback port. */
    public BackendServer start() throws IOException {
        return start(0);
    }

    public BackendServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        server.start();
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The last verify code sent to that number, or null. */
    public synchronized String lastVerifyCode(String mobileNumber) {
        Code code = codes.get(mobileNumber);
        return code == null ? null : code.code;
    }

    public synchronized long seedAccount(String mobileNumber, String password) {
        return newClient(mobileNumber, password).clientId;
    }

    public synchronized long seedEngineer(String nickname, String jobNumber, String mobileNumber, double lat, double lng) {
        Engineer e = new Engineer();
        e.engineerId = ++ids;
        e.nickname = nickname;
        e.jobNumber = jobNumber;
        e.mobileNumber = mobileNumber;
        e.lat = lat;
        e.lng = lng;
        engineers.put(e.engineerId, e);
        return e.engineerId;
    }

    /**
     * An order of that account as the app would have created it: state "cr" (a repair request of
     * net.OrdersApi.requests) or "wa" (api.OrderApi.createOrder); scheduleTime "" or "yyyy-MM-dd HH:mm".
     */
    public synchronized String seedOrder(String mobileNumber, String state, String address, String scheduleTime) {
        Order o = newOrder(clients.get(mobileNumber), state, address, "028", 30.657401, 104.065827, mobileNumber);
        o.requirement = state.equals("cr") ? "电脑及IT设备维修" : "";
        try {
            o.scheduleTime = scheduleTime.isEmpty() ? "" : scheduleTime(scheduleTime);
        } catch (Fail e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        return o.orderId;
    }

    /**
     * The engineer's side: moves an order to a state, assigning an engineer when engineerId is not 0.
     * Closed orders (oc, cc) don't move; states past assignment need an engineer.
     */
    public synchronized void moveOrder(String orderId, String state, long engineerId) {
        Order o = orders.get(orderId);
        if (o == null || !STATE_TEXT.containsKey(state)) throw new IllegalArgumentException(orderId + " " + state);
        if (o.state.equals("oc") || o.state.equals("cc")) throw new IllegalStateException("order closed: " + o.state);
        if (engineerId != 0) {
            if (!engineers.containsKey(engineerId)) throw new IllegalArgumentException("engineer " + engineerId);
            o.engineerId = engineerId;
        }
        if (o.engineerId == 0 && !list("cr", "wa", "og", "cc").contains(state)) {
            throw new IllegalStateException("no engineer for " + state);
        }
        setState(o, state, state.equals("ea") ? STATE_TEXT.get("ea") + " " + engineers.get(o.engineerId).nickname : STATE_TEXT.get(state));
    }

    public synchronized void addRepairItem(String orderId, String classLabel, String itemLabel, String categoryLabel,
                                           String brandLabel, String modelLabel, double price, int count) {
        Order o = orders.get(orderId);
        Repair r = new Repair();
        r.itemId = String.valueOf(++ids);
        r.categoryCode = String.valueOf(Math.abs(categoryLabel.hashCode()));
        r.classLabel = classLabel;
        r.itemLabel = itemLabel;
        r.content = itemLabel;
        r.categoryLabel = categoryLabel;
        r.brandLabel = brandLabel;
        r.modelLabel = modelLabel;
        r.price = price;
        r.count = count;
        o.repairItems.add(r);
        o.updateTime = now();
    }

    public synchronized void publishVersion(int code, String label, String url) {
        version = obj("code", code, "label", label, "url", url);
    }

    /** The order as the API serves it. */
    public synchronized JsonObject order(String orderId) {
        return orderJson(orders.get(orderId));
    }

    public synchronized List<String> feedbacks() {
        return new ArrayList<>(feedbacks);
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = new BackendServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.url());
    }

    // ---------------------------------------------------------------- routes

    private interface Handler {
        Object handle(Call c) throws Fail;
    }

    private static class Route {
        String method;
        Pattern pattern;
        boolean auth;
        Handler handler;
    }

    private static class Call {
        Matcher path;
        JsonObject body;
        byte[] raw;
        Client client;

        String group(int i) {
            return path.group(i);
        }
    }

    /** status 200: {"error":{"code","message"}}; other status: that HTTP status. */
    private static class Fail extends Exception {
        final int status, code;

        Fail(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private final List<Route> routes = new ArrayList<>();

    private void on(String method, String regex, boolean auth, Handler handler) {
        Route r = new Route();
        r.method = method;
        r.pattern = Pattern.compile(regex);
        r.auth = auth;
        r.handler = handler;
        routes.add(r);
    }

    private static final String C = "(?:/client)?"; // old host's path prefix

    private void routes() {
        // verify codes (SMS)
        on("POST", "/verifyCode/(register|resetPassword|editMobileNumber)", false, c -> sendCode(c.group(1), mobile(c)));
        on("POST", "/client/verifyMobileNumber", false, c -> sendCode("any", mobile(c)));

        // accounts and profile
        on("POST", C + "/register", false, c -> {
            String mobile = mobile(c);
            if (clients.containsKey(mobile)) throw fail(10003, "该手机号码已注册");
            useCode(mobile, "register", str(c, "verifyCode"));
            return session(newClient(mobile, password(c)));
        });
        on("POST", C + "/login", false, c -> {
            Client client = clients.get(str(c, "mobileNumber"));
            if (client == null || !client.password.equals(str(c, "password"))) throw fail(10004, "手机号码或密码错误");
            return session(client);
        });
        on("POST", C + "/resetPassword", false, c -> {
            String mobile = mobile(c);
            Client client = clients.get(mobile);
            if (client == null) throw fail(10005, "该手机号码未注册");
            String password = password(c);
            useCode(mobile, "resetPassword", str(c, "verifyCode"));
            client.password = password;
            return new JsonObject();
        });
        on("GET", C + "/myProfile", true, c -> profile(c.client));
        on("POST", C + "/editNickname", true, c -> {
            if (str(c, "nickname").isEmpty()) throw fail(10011, "昵称不能为空");
            c.client.nickname = str(c, "nickname");
            return profile(c.client);
        });
        on("POST", C + "/editGender", true, c -> {
            if (!list("m", "f", "u").contains(str(c, "gender"))) throw fail(10012, "性别不正确");
            c.client.gender = str(c, "gender");
            return profile(c.client);
        });
        on("POST", C + "/editSignature", true, c -> {
            c.client.signature = str(c, "signature");
            return profile(c.client);
        });
        on("POST", C + "/editAvatar", true, c -> {
            String key = str(c, "avatar").replaceFirst("^https?://[^/]+/oss/", "");
            if (!objects.containsKey(key)) throw fail(10013, "头像文件不存在");
            c.client.avatar = url() + "/oss/" + key;
            return profile(c.client);
        });
        on("POST", C + "/editMobileNumber", true, c -> {
            String mobile = mobile(c);
            if (clients.containsKey(mobile)) throw fail(10003, "该手机号码已注册");
            useCode(mobile, "editMobileNumber", str(c, "verifyCode"));
            clients.remove(c.client.mobileNumber);
            c.client.mobileNumber = mobile;
            clients.put(mobile, c.client);
            return profile(c.client);
        });
        on("POST", "/client/editAddress", true, c -> {
            Region[] pc = city(str(c, "cityCode"));
            if (pc == null) throw fail(10021, "城市不存在");
            if (str(c, "address").isEmpty()) throw fail(10022, "地址不能为空");
            c.client.address = str(c, "address");
            c.client.provinceCode = pc[0].code;
            c.client.cityCode = pc[1].code;
            c.client.cityName = pc[1].name;
            return profile(c.client);
        });

        // provinces and cities
        on("GET", "/client/provinces", false, c -> obj("provinces", provinces));
        on("GET", "/client/provinces/([^/]+)/cities", false, c -> {
            for (Region p : provinces) if (p.code.equals(c.group(1))) return obj("cities", p.cities);
            throw new Fail(404, 404, "no province");
        });

        // saved addresses
        on("GET", "/addresses", true, c -> obj("clientAddresses",
                addresses.values().stream().filter(a -> a.clientId == c.client.clientId).collect(Collectors.toList())));
        on("POST", "/addresses", true, c -> {
            Address a = new Address();
            a.addressId = ++ids;
            a.clientId = c.client.clientId;
            fillAddress(a, c);
            addresses.put(a.addressId, a);
            return obj("clientAddress", a);
        });
        on("POST", "/addresses/(\\d+)/edit", true, c -> {
            Address a = address(c);
            fillAddress(a, c);
            return obj("clientAddress", a);
        });
        on("POST", "/addresses/(\\d+)/delete", true, c -> {
            addresses.remove(address(c).addressId);
            return new JsonObject();
        });

        // app
        on("GET", "/latestVersion/android", false, c -> obj("version", version));
        on("POST", "/feedback", false, c -> {
            if (str(c, "content").isEmpty()) throw fail(10031, "反馈内容不能为空");
            feedbacks.add((c.client == null ? "" : c.client.mobileNumber + ": ") + str(c, "content"));
            return new JsonObject();
        });

        // engineers
        on("GET", "/engineers/(\\d+)/profile", false, c -> obj("engineerProfile", engineer(c)));
        on("GET", "/engineers/(\\d+)/location", false, c -> obj("lat", engineer(c).lat, "lng", engineer(c).lng));
        on("GET", "/client/engineers/(\\d+)/position", false, c -> obj("engineerPosition", position(engineer(c))));

        // repair requests (new host)
        on("POST", "/requests", true, c -> {
            String mobile = mobile(c);
            if (str(c, "serviceType").isEmpty() || str(c, "cityCode").isEmpty() || str(c, "address").isEmpty()) {
                throw fail(10041, "请求信息不完整");
            }
            Order o = newOrder(c.client, "cr", str(c, "address"), str(c, "cityCode"), num(c, "lat"), num(c, "lng"), mobile);
            o.requirement = str(c, "serviceType").equals("it") ? "电脑及IT设备维修" : str(c, "serviceType");
            o.scheduleTime = str(c, "scheduleTime").isEmpty() ? "" : scheduleTime(str(c, "scheduleTime"));
            return obj("clientRequest", orderJson(o));
        });
        on("GET", "/requests/([^/]+)", true, c -> obj("clientRequest", orderJson(own(c))));
        on("POST", "/requests/([^/]+)/cancel", true, c -> {
            Order o = own(c);
            if (!o.state.equals("cr")) throw fail(10042, "请求已受理，请在订单中取消");
            setState(o, "cc", STATE_TEXT.get("cc"));
            return new JsonObject();
        });

        // order lists
        on("GET", "/orders/scheduled", true, c -> obj("orders", mine(c, o -> scheduled(o), false)));
        on("GET", "/orders/current", true, c -> obj("orders", mine(c, o -> OPEN.contains(o.state) && !scheduled(o), true)));
        on("GET", "/orders/waitPay", true, c -> obj("orders", mine(c, o -> o.state.equals("wp"), true)));
        on("GET", "/orders/history/page/(\\d+)", true, c -> obj("orders",
                page(mine(c, o -> o.state.equals("oc") || o.state.equals("cc"), true), c)));
        on("GET", "/client/orders/page/(\\d+)", true, c -> obj("orders", page(mine(c, o -> !o.repairItems.isEmpty(), true), c)));
        on("GET", "/client/orders/current", true, c -> {
            List<JsonObject> open = mine(c, o -> !o.state.equals("oc") && !o.state.equals("cc"), true);
            if (open.isEmpty()) throw new Fail(404, 404, "no current order");
            return withPosition(orders.get(open.get(0).get("orderId").getAsString()));
        });
        on("POST", "/client/orders/create", true, c -> {
            if (!mine(c, o -> !o.state.equals("oc") && !o.state.equals("cc"), true).isEmpty()) {
                throw fail(10051, "您还有未完成的订单");
            }
            if (str(c, "address").isEmpty() || str(c, "cityCode").isEmpty()) throw fail(10041, "请求信息不完整");
            return withPosition(newOrder(c.client, "wa", str(c, "address"), str(c, "cityCode"), num(c, "lat"), num(c, "lng"),
                    c.client.mobileNumber));
        });

        // one order (both hosts)
        on("GET", C + "/orders/([^/]+)", true, c -> obj("order", orderJson(own(c))));
        on("GET", "/orders/([^/]+)/progress", true, c -> obj("progresses", own(c).progresses));
        on("POST", C + "/orders/([^/]+)/cancel", true, c -> {
            Order o = own(c);
            if (!CANCELABLE.contains(o.state)) throw fail(10052, "订单当前状态无法取消");
            setState(o, "cc", STATE_TEXT.get("cc"));
            return new JsonObject();
        });
        on("POST", C + "/orders/([^/]+)/createCharge", true, c -> {
            Order o = own(c);
            String channel = str(c, "channel");
            if (!o.state.equals("wp")) throw fail(10061, "订单不是待付款状态");
            if (!CHANNELS.contains(channel)) throw fail(10062, "不支持的支付方式");
            JsonObject charge = obj("id", "ch_" + UUID.randomUUID().toString().replace("-", ""), "object", "charge",
                    "livemode", false, "paid", false, "channel", channel, "order_no", o.orderId,
                    "amount", Math.round(total(o) * 100), "currency", "cny", "subject", "维修服务",
                    "body", "订单" + o.orderId, "created", System.currentTimeMillis() / 1000);
            if (channel.equals("cash")) {
                pay(o, channel);
                charge.addProperty("paid", true);
            }
            return charge;
        });
        on("POST", C + "/order/([^/]+)/payment", true, c -> {
            Order o = own(c);
            if (!o.state.equals("wp")) throw fail(10061, "订单不是待付款状态");
            pay(o, str(c, "paymentMethod"));
            return obj("order", orderJson(o));
        });
        on("POST", C + "/orders/([^/]+)/comment", true, c -> {
            Order o = own(c);
            int star;
            try {
                star = Integer.parseInt(str(c, "star"));
            } catch (NumberFormatException e) {
                star = 0;
            }
            if (!o.state.equals("oc")) throw fail(10071, "订单完成后才能评价");
            if (o.orderComment != null) throw fail(10072, "订单已评价");
            if (star < 1 || star > 10) throw fail(10073, "请为本次服务评分");  // the app sends half stars doubled: 1-10
            Comment comment = new Comment();
            comment.orderId = o.orderId;
            comment.content = str(c, "content");
            comment.star = star;
            comment.clientId = o.clientId;
            comment.engineerId = o.engineerId;
            comment.createTime = now();
            o.orderComment = comment;
            return new JsonObject();
        });

        // invoices
        on("GET", "/invoices/limit", true, c -> obj("amount", limit(c.client)));
        on("POST", "/invoices", true, c -> {
            Invoice i = new Invoice();
            i.amount = (float) num(c, "amount");
            i.category = str(c, "category");
            i.title = str(c, "title");
            i.address = str(c, "address");
            i.mobileNumber = str(c, "mobileNumber");
            i.contactName = str(c, "contactName");
            if (i.amount <= 0) throw fail(10081, "申请发票的额度必须大于0");
            if (Math.round(i.amount * 100) > Math.round(limit(c.client) * 100)) throw fail(10082, "申请发票的额度不能大于最大可申请额度");
            if (i.category.isEmpty() || i.title.isEmpty() || i.address.isEmpty() || i.contactName.isEmpty()
                    || !i.mobileNumber.matches("1\\d{10}")) {
                throw fail(10083, "发票信息不完整");
            }
            i.clientId = c.client.clientId;
            i.createTime = now();
            invoices.add(0, i);
            return obj("invoices", i);
        });
        on("GET", "/invoices/history/page/(\\d+)", true, c -> obj("invoices",
                page(invoices.stream().filter(i -> i.clientId == c.client.clientId).collect(Collectors.toList()), c)));

        // object storage
        on("PUT", "/oss/(.+)", true, c -> {
            if (c.raw.length == 0) throw new Fail(400, 400, "empty object");
            objects.put(c.group(1), c.raw);
            return null;
        });
        on("GET", "/oss/(.+)", false, c -> {
            byte[] data = objects.get(c.group(1));
            if (data == null) throw new Fail(404, 404, "no object");
            return data;
        });
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] out = new byte[0];
        String type = "application/json; charset=utf-8";
        try {
            Object result;
            synchronized (this) {
                result = dispatch(exchange);
            }
            if (result instanceof byte[]) {
                out = (byte[]) result;
                type = "application/octet-stream";
            } else if (result != null) {
                out = gson.toJson(result).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Fail f) {
            status = f.status;
            if (status == 200) {
                out = gson.toJson(obj("error", obj("code", f.code, "message", f.getMessage()))).getBytes(StandardCharsets.UTF_8);
            }
            System.out.println("[backend] " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> "
                    + status + " " + f.code + " " + f.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        if (status == 200) {
            exchange.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        } else {
            exchange.sendResponseHeaders(status, -1);
        }
        exchange.close();
    }

    private Object dispatch(HttpExchange exchange) throws IOException, Fail {
        String path = exchange.getRequestURI().getRawPath();
        for (Route route : routes) {
            Matcher m = route.pattern.matcher(path);
            if (!route.method.equals(exchange.getRequestMethod()) || !m.matches()) continue;
            Call c = new Call();
            c.path = m;
            c.raw = read(exchange.getRequestBody());
            c.client = client(exchange.getRequestHeaders().getFirst("Token"));
            if (route.auth && c.client == null) throw new Fail(403, 403, "missing or invalid token");
            if (!route.method.equals("PUT")) {
                String text = new String(c.raw, StandardCharsets.UTF_8).trim();
                try {
                    c.body = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
                } catch (RuntimeException e) {
                    throw new Fail(400, 400, "body is not a JSON object");
                }
            }
            return route.handler.handle(c);
        }
        throw new Fail(404, 404, "no route");
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- rules

    private Client client(String token) {
        Object[] t = token == null ? null : tokens.get(token);
        if (t == null || (Long) t[1] < System.currentTimeMillis()) return null;
        for (Client client : clients.values()) if (client.clientId == (Long) t[0]) return client;
        return null;
    }

    private Client newClient(String mobileNumber, String password) {
        Client client = new Client();
        client.clientId = ++ids;
        client.mobileNumber = mobileNumber;
        client.password = password;
        client.nickname = "用户" + mobileNumber.substring(mobileNumber.length() - 4);
        client.registerTime = now();
        clients.put(mobileNumber, client);
        return client;
    }

    /** A new token valid for 30 days, with the profile. */
    private JsonObject session(Client client) {
        String token = UUID.randomUUID().toString().replace("-", "");
        ZonedDateTime expireAt = ZonedDateTime.now(ZONE).plusDays(30);
        tokens.put(token, new Object[]{client.clientId, expireAt.toInstant().toEpochMilli()});
        return obj("clientToken", obj("token", token, "expireAt", expireAt.format(ISO)), "clientProfile", client);
    }

    private JsonObject profile(Client client) {
        return obj("clientProfile", client);
    }

    private JsonObject sendCode(String purpose, String mobile) throws Fail {
        if (purpose.equals("register") && clients.containsKey(mobile)) throw fail(10003, "该手机号码已注册");
        if (purpose.equals("editMobileNumber") && clients.containsKey(mobile)) throw fail(10003, "该手机号码已注册");
        if (purpose.equals("resetPassword") && !clients.containsKey(mobile)) throw fail(10005, "该手机号码未注册");
        Code code = new Code();
        code.code = String.format(Locale.ENGLISH, "%06d", random.nextInt(1000000));
        code.purpose = purpose;
        code.expireAt = System.currentTimeMillis() + 10 * 60 * 1000;
        codes.put(mobile, code);
        System.out.println("[sms] " + mobile + ": 您的验证码是" + code.code + "，10分钟内有效。");
        return new JsonObject();
    }

    /** The code must be the last one sent to that number, for that purpose, unused and not expired. */
    private void useCode(String mobile, String purpose, String value) throws Fail {
        Code code = codes.get(mobile);
        if (code == null || !code.code.equals(value) || code.expireAt < System.currentTimeMillis()
                || !(code.purpose.equals(purpose) || code.purpose.equals("any"))) {
            throw fail(10002, "验证码错误或已过期");
        }
        codes.remove(mobile);
    }

    private String mobile(Call c) throws Fail {
        String mobile = str(c, "mobileNumber");
        if (!mobile.matches("1\\d{10}")) throw fail(10001, "手机号码格式不正确");
        return mobile;
    }

    private String password(Call c) throws Fail {
        String password = str(c, "password");
        if (password.length() < 6 || password.length() > 20) throw fail(10006, "密码长度为6-20位");
        return password;
    }

    private Region region(String code, String name, String... cities) {
        Region p = new Region(code, name);
        for (int i = 0; i < cities.length; i += 2) p.cities.add(new Region(cities[i], cities[i + 1]));
        return p;
    }

    /** {province, city} of a city code, or null. */
    private Region[] city(String cityCode) {
        for (Region p : provinces) for (Region city : p.cities) if (city.code.equals(cityCode)) return new Region[]{p, city};
        return null;
    }

    private void fillAddress(Address a, Call c) throws Fail {
        if (str(c, "label").isEmpty() || str(c, "address").isEmpty() || str(c, "cityCode").isEmpty()) {
            throw fail(10022, "地址信息不完整");
        }
        a.label = str(c, "label");
        a.address = str(c, "address");
        a.cityCode = str(c, "cityCode");
        a.lat = num(c, "lat");
        a.lng = num(c, "lng");
    }

    private Address address(Call c) throws Fail {
        Address a = addresses.get(Long.parseLong(c.group(1)));
        if (a == null || a.clientId != c.client.clientId) throw new Fail(404, 404, "no address");
        return a;
    }

    private Engineer engineer(Call c) throws Fail {
        Engineer e = engineers.get(Long.parseLong(c.group(1)));
        if (e == null) throw new Fail(404, 404, "no engineer");
        return e;
    }

    private JsonObject position(Engineer e) {
        return obj("lat", e.lat, "lng", e.lng);
    }

    private Order newOrder(Client client, String state, String address, String cityCode, double lat, double lng, String mobile) {
        Order o = new Order();
        String day = LocalDateTime.now(ZONE).format(DateTimeFormatter.BASIC_ISO_DATE);
        o.orderId = day + String.format(Locale.ENGLISH, "%04d", orders.size() + 1);
        o.clientId = client.clientId;
        o.mobileNumber = mobile;
        o.address = address;
        o.cityCode = cityCode;
        o.lat = lat;
        o.lng = lng;
        o.createTime = now();
        orders.put(o.orderId, o);
        setState(o, state, STATE_TEXT.get(state));
        return o;
    }

    private void setState(Order o, String state, String description) {
        o.state = state;
        o.updateTime = now();
        Progress p = new Progress();
        p.description = description;
        p.updateTime = o.updateTime;
        o.progresses.add(0, p);
    }

    private Order own(Call c) throws Fail {
        Order o = orders.get(c.group(1));
        if (o == null || o.clientId != c.client.clientId) throw new Fail(404, 404, "no order");
        return o;
    }

    private boolean scheduled(Order o) {
        return !o.scheduleTime.isEmpty() && list("cr", "wa", "og", "ea").contains(o.state);
    }

    private interface Filter {
        boolean test(Order o);
    }

    /** The caller's orders that pass, as JSON: newest first, or by schedule time. */
    private List<JsonObject> mine(Call c, Filter filter, boolean newestFirst) {
        List<Order> list = new ArrayList<>();
        for (Order o : orders.values()) if (o.clientId == c.client.clientId && filter.test(o)) list.add(0, o);
        if (!newestFirst) list.sort(Comparator.comparing(o -> o.scheduleTime));
        return list.stream().map(this::orderJson).collect(Collectors.toList());
    }

    /** Page n (from 1) of 10 rows. */
    private <T> List<T> page(List<T> rows, Call c) {
        int from = Math.max(0, (Integer.parseInt(c.group(1)) - 1) * 10);
        return from >= rows.size() ? new ArrayList<T>() : rows.subList(from, Math.min(rows.size(), from + 10));
    }

    private JsonObject orderJson(Order o) {
        JsonObject json = gson.toJsonTree(o).getAsJsonObject();
        Engineer e = engineers.get(o.engineerId);
        json.add("engineerProfile", e == null ? obj("engineerId", 0) : gson.toJsonTree(e));
        json.addProperty("hasCommented", o.orderComment != null);
        return json;
    }

    /** The old host's answer: the order and, once an engineer is assigned, the engineer's position. */
    private JsonObject withPosition(Order o) {
        JsonObject json = obj("order", orderJson(o));
        Engineer e = engineers.get(o.engineerId);
        if (e != null) json.add("engineerPosition", position(e));
        return json;
    }

    private double total(Order o) {
        double total = 0;
        for (Repair r : o.repairItems) total += r.price * r.count;
        return total;
    }

    private void pay(Order o, String channel) {
        Payment p = new Payment();
        p.orderId = o.orderId;
        p.orderAmount = String.format(Locale.ENGLISH, "%.2f", total(o));
        p.actualAmount = p.orderAmount;
        p.channel = channel;
        p.transactionNo = channel.equals("cash") ? "" : "tx_" + UUID.randomUUID().toString().replace("-", "");
        p.subject = "维修服务";
        p.body = "订单" + o.orderId;
        p.createTime = now();
        o.orderPayment = p;
        setState(o, "oc", STATE_TEXT.get("oc"));
    }

    /** Paid amounts of the client's orders less the amounts already invoiced. */
    private float limit(Client client) {
        double limit = 0;
        for (Order o : orders.values()) {
            if (o.clientId == client.clientId && o.orderPayment != null) limit += Double.parseDouble(o.orderPayment.actualAmount);
        }
        for (Invoice i : invoices) if (i.clientId == client.clientId) limit -= i.amount;
        return (float) (Math.round(limit * 100) / 100.0);
    }

    // ---------------------------------------------------------------- helpers

    private static Fail fail(int code, String message) {
        return new Fail(200, code, message);
    }

    private static String str(Call c, String key) {
        JsonElement e = c.body.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString().trim();
    }

    private static double num(Call c, String key) throws Fail {
        try {
            return Double.parseDouble(str(c, key));
        } catch (NumberFormatException e) {
            throw new Fail(400, 400, key + " is not a number");
        }
    }

    /** "yyyy-MM-dd HH:mm" (the app's form) as ISO date-time in the server's zone. */
    private static String scheduleTime(String value) throws Fail {
        try {
            return LocalDateTime.parse(value.replace(' ', 'T')).atZone(ZONE).format(ISO);
        } catch (RuntimeException e) {
            throw new Fail(400, 400, "scheduleTime is not yyyy-MM-dd HH:mm");
        }
    }

    private static String now() {
        return ZonedDateTime.now(ZONE).format(ISO);
    }

    private JsonObject obj(Object... keyValues) {
        JsonObject json = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) json.add((String) keyValues[i], gson.toJsonTree(keyValues[i + 1]));
        return json;
    }

    @SafeVarargs
    private static <T> List<T> list(T... values) {
        return java.util.Arrays.asList(values);
    }
}
