/*
 * A stand-in for the shop's REST server, used by the app's tests and its start command. It serves
 * the API that ServerHelper.ServiceApi calls under /api/ and, for every other GET path, the files
 * in its data directory (the images that products, categories and stocks name). The catalogue,
 * the sample account and its past orders come from dataDir/data.json; accounts, tokens,
 * addresses, orders and feedback then live in memory, fresh for each started instance.
 */
package shopserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class ShopServer {
    /** Records per page of every paged answer. */
    public static final int PAGE_SIZE = 6;

    private final Gson mGson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final File mDataDir;
    private HttpServer mHttp;
    private ExecutorService mExecutor;

    // Catalogue, read from data.json.
    private final List<JsonObject> mCategories = new ArrayList<>();
    private final List<JsonObject> mProducts = new ArrayList<>();
    private final List<JsonObject> mStocks = new ArrayList<>();
    private JsonObject mDeliveryPrice;
    private JsonObject mContacts;

    // State, seeded from data.json and changed by requests.
    private final List<JsonObject> mUsers = new ArrayList<>();
    private final List<JsonObject> mAddresses = new ArrayList<>();
    private final List<JsonObject> mOrders = new ArrayList<>();
    private final List<JsonObject> mFeedback = new ArrayList<>();
    private final Map<String, Integer> mTokens = new HashMap<>();

    /**
     * A refused request: its HTTP status and the message a person reads. A form that the server
     * can't take is answered 200 with error true; an unknown thing or a missing sign-in with 4xx.
     */
    private static final class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private ShopServer(File dataDir) throws IOException {
        mDataDir = dataDir;
        JsonObject data;
        try (Reader r = new InputStreamReader(new FileInputStream(new File(dataDir, "data.json")), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(r).getAsJsonObject();
        }
        addAll(mCategories, data.getAsJsonArray("categories"));
        addAll(mProducts, data.getAsJsonArray("products"));
        addAll(mStocks, data.getAsJsonArray("stocks"));
        addAll(mUsers, data.getAsJsonArray("users"));
        addAll(mAddresses, data.getAsJsonArray("addresses"));
        mDeliveryPrice = data.getAsJsonObject("delivery_price");
        mContacts = data.getAsJsonObject("contacts");
        // Seeded orders name only product ids and counts; their lines and sums are computed here.
        for (JsonElement e : data.getAsJsonArray("orders")) {
            JsonObject o = e.getAsJsonObject();
            priceOrder(o, o.getAsJsonArray("products"));
            mOrders.add(o);
        }
    }

    public static ShopServer start(int port, File dataDir) throws IOException {
        final ShopServer server = new ShopServer(dataDir);
        // Binds to the loopback address only, so only clients on the same machine can reach it. A
        // port of 0 lets the system pick a free port, which getPort then reports.
        server.mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.mExecutor = Executors.newFixedThreadPool(4, new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "shop-server");
                // Daemon threads let a test JVM exit even when stop is never called.
                t.setDaemon(true);
                return t;
            }
        });
        server.mHttp.setExecutor(server.mExecutor);
        server.mHttp.createContext("/", server::serve);
        server.mHttp.start();
        return server;
    }

    public int getPort() {
        return mHttp.getAddress().getPort();
    }

    public void stop() {
        mHttp.stop(0);
        mExecutor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dir = new File(args.length > 1 ? args[1] : "stubs/shop");
        ShopServer server = start(port, dir);
        System.out.println("Shop server stand-in on http://127.0.0.1:" + server.getPort() + "/ (data: " + dir + ")");
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/api/")) {
                api(ex, path.substring(5));
            } else {
                file(ex, path);
            }
        } catch (RuntimeException e) {
            reply(ex, 500, true, "Server error: " + e, null);
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String path) throws IOException {
        try {
            String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            String[] seg = path.split("/");
            Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> form = type != null && type.startsWith("application/x-www-form-urlencoded")
                    ? parseForm(body) : new HashMap<String, String>();
            String token = ex.getRequestHeaders().getFirst("user-token");
            Object[] answer;
            synchronized (this) {
                answer = route(method, seg, query, form, body, token);
            }
            reply(ex, 200, false, (String) answer[0], (JsonElement) answer[1]);
        } catch (Refusal r) {
            reply(ex, r.code, true, r.getMessage(), null);
        }
    }

    private void reply(HttpExchange ex, int code, boolean error, String message, JsonElement data) throws IOException {
        JsonObject env = new JsonObject();
        env.add("data", data);
        env.addProperty("error", error);
        env.addProperty("message", message);
        byte[] bytes = mGson.toJson(env).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void file(HttpExchange ex, String path) throws IOException {
        File f = new File(mDataDir, path).getCanonicalFile();
        boolean inside = f.getPath().startsWith(mDataDir.getCanonicalPath() + File.separator);
        if (!"GET".equals(ex.getRequestMethod()) || !inside || !f.isFile() || f.getName().equals("data.json")) {
            byte[] msg = "Not found".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(404, msg.length);
            ex.getResponseBody().write(msg);
            return;
        }
        String name = f.getName().toLowerCase(Locale.ROOT);
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") || name.endsWith(".jpeg")
                ? "image/jpeg" : name.endsWith(".gif") ? "image/gif" : "application/octet-stream";
        byte[] bytes;
        try (InputStream in = new FileInputStream(f)) {
            bytes = readAll(in);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Parses "a=1&b=x%20y" (query strings and url-encoded form bodies) into a map. */
    private static Map<String, String> parseForm(String raw) throws UnsupportedEncodingException {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    // ---------------------------------------------------------------- routes

    /** Answers {message, data} for one API call, or throws a Refusal. */
    private Object[] route(String m, String[] s, Map<String, String> q, Map<String, String> form,
                           String body, String token) {
        String p0 = s[0], p1 = s.length > 1 ? s[1] : null;
        int n = s.length;
        int page = Math.max(1, toInt(q.get("page"), 1));
        if (m.equals("GET") && n == 1 && p0.equals("categories")) {
            JsonArray roots = new JsonArray();
            for (JsonObject c : mCategories) if (i(c, "parent_id") == 0) roots.add(tree(c));
            return ok("categories", roots);
        }
        if (m.equals("GET") && n == 3 && p0.equals("categories") && s[2].equals("childs")) {
            JsonObject parent = category(toInt(p1, -1));
            JsonArray childs = new JsonArray();
            for (JsonObject c : mCategories) if (i(c, "parent_id") == i(parent, "id")) childs.add(tree(c));
            return ok("categories", childs);
        }
        if (m.equals("GET") && n == 3 && p0.equals("categories") && s[2].equals("products")) {
            Set<Integer> ids = new HashSet<>();
            collect(i(category(toInt(p1, -1)), "id"), ids);
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject p : mProducts) if (ids.contains(i(p, "category_id"))) list.add(p);
            sort(list, q.get("sort"), q.get("order"));
            return ok("products", page(list, page));
        }
        if (m.equals("GET") && n == 1 && p0.equals("stocks")) {
            JsonArray out = new JsonArray();
            String fields = q.containsKey("fields") ? q.get("fields") : "id,name,image";
            for (JsonObject st : mStocks) {
                JsonObject o = new JsonObject();
                for (String f : fields.split(",")) if (st.has(f.trim())) o.add(f.trim(), st.get(f.trim()));
                out.add(o);
            }
            return ok("promotions", out);
        }
        if (m.equals("GET") && n == 3 && p0.equals("stocks") && s[2].equals("products")) {
            JsonObject stock = null;
            for (JsonObject st : mStocks) if (i(st, "id") == toInt(p1, -1)) stock = st;
            if (stock == null) throw new Refusal(404, "No such promotion");
            List<JsonObject> list = new ArrayList<>();
            for (JsonElement id : stock.getAsJsonArray("products")) list.add(product(id.getAsInt()));
            return ok("products", page(list, page));
        }
        if (m.equals("GET") && n == 3 && p0.equals("brands") && s[2].equals("products")) {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject p : mProducts) if (i(p, "brand_id") == toInt(p1, -1)) list.add(p);
            sort(list, "name", "asc");
            return ok("products", page(list, page));
        }
        if (m.equals("GET") && n == 2 && p0.equals("products") && p1.equals("search")) {
            String text = str(q.get("search")).trim().toLowerCase(Locale.ROOT);
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject p : mProducts) if (s(p, "name").toLowerCase(Locale.ROOT).contains(text)) list.add(p);
            sort(list, "name", "asc");
            return ok("products", page(list, page));
        }
        if (m.equals("GET") && n == 2 && p0.equals("products")) return ok("product", product(toInt(p1, -1)));
        if (m.equals("GET") && n == 2 && p0.equals("cart") && p1.equals("delivery-price"))
            return new Object[]{"OK", mDeliveryPrice};
        if (m.equals("GET") && n == 1 && p0.equals("contacts")) return ok("contacts", mContacts);
        if (m.equals("POST") && n == 1 && p0.equals("feedback")) {
            String email = str(form.get("email")).trim(), text = str(form.get("text")).trim();
            if (email.isEmpty() || text.isEmpty()) throw new Refusal(200, "Please give your e-mail and a message");
            JsonObject f = new JsonObject();
            f.addProperty("email", email);
            f.addProperty("text", text);
            // Feedback only goes into an in-memory list that no route reads back. Nothing is
            // forwarded anywhere, although the reply says the message was sent.
            mFeedback.add(f);
            return message("Thank you, your message has been sent");
        }
        if (p0.equals("auth") && m.equals("POST") && n == 2) return auth(p1, form, token);
        if (p0.equals("user")) return user(m, s, form, body, userOf(token));
        if (p0.equals("cart") && m.equals("POST") && n == 2 && p1.equals("send")) return send(body, token);
        if (p0.equals("cart") && m.equals("GET") && n >= 2 && p1.equals("orders")) {
            JsonObject u = userOf(token);
            if (n == 2) {
                int status = toInt(q.get("status"), 0);
                List<JsonObject> list = new ArrayList<>();
                for (int k = mOrders.size() - 1; k >= 0; k--) {
                    JsonObject o = mOrders.get(k);
                    if (i(o, "user_id") == i(u, "id") && i(o, "status") == status)
                        list.add(without(o, "user_id", "email", "latitude", "longitude", "payment_type", "products"));
                }
                return ok("orders", page(list, page));
            }
            for (JsonObject o : mOrders)
                if (n == 3 && i(o, "id") == toInt(s[2], -1) && i(o, "user_id") == i(u, "id"))
                    return ok("order", without(o, "user_id"));
            throw new Refusal(404, "No such order");
        }
        throw new Refusal(404, "Unknown request " + m + " /api/" + String.join("/", s));
    }

    private Object[] auth(String what, Map<String, String> form, String headerToken) {
        String email = str(form.get("email")).trim(), password = str(form.get("password"));
        if (what.equals("register")) {
            if (email.isEmpty()) throw new Refusal(200, "Please enter your e-mail");
            checkPassword(password, form.get("password_confirmation"));
            if (userByEmail(email) != null) throw new Refusal(200, "This e-mail is already registered");
            JsonObject u = new JsonObject();
            int id = 0;
            for (JsonObject o : mUsers) id = Math.max(id, i(o, "id"));
            u.addProperty("id", id + 1);
            u.addProperty("email", email);
            u.addProperty("password", password);
            u.addProperty("first_name", "");
            u.addProperty("last_name", "");
            u.addProperty("phone", "");
            mUsers.add(u);
            return ok("token", new JsonPrimitive(newToken(u)));
        }
        if (what.equals("login")) {
            JsonObject u = userByEmail(email);
            if (u == null || !s(u, "password").equals(password)) throw new Refusal(401, "Wrong e-mail or password");
            return ok("token", new JsonPrimitive(newToken(u)));
        }
        if (what.equals("logout")) {
            String token = form.containsKey("user-token") ? form.get("user-token") : headerToken;
            userOf(token);
            mTokens.remove(token);
            return message("You have signed out");
        }
        if (what.equals("reminder")) {
            if (email.isEmpty() || userByEmail(email) == null) throw new Refusal(404, "No account uses this e-mail");
            // Nothing is mailed here. The reply only confirms that some account uses this e-mail,
            // compared without regard to case.
            return message("A password reminder has been sent to " + email);
        }
        throw new Refusal(404, "Unknown request auth/" + what);
    }

    private Object[] user(String m, String[] s, Map<String, String> form, String body, JsonObject u) {
        int n = s.length;
        if (n == 1 && m.equals("GET")) return ok("user", publicUser(u));
        if (n == 1 && m.equals("PUT")) {
            JsonObject in = json(body);
            String email = s(in, "email").trim();
            if (in.has("email") && email.isEmpty()) throw new Refusal(200, "Please enter your e-mail");
            JsonObject other = email.isEmpty() ? null : userByEmail(email);
            if (other != null && other != u) throw new Refusal(200, "This e-mail is already registered");
            for (String k : new String[]{"first_name", "last_name", "phone", "email"})
                if (in.has(k) && !in.get(k).isJsonNull()) u.addProperty(k, in.get(k).getAsString().trim());
            return ok("user", publicUser(u));
        }
        if (n == 2 && s[1].equals("password") && m.equals("PUT")) {
            if (!s(u, "password").equals(str(form.get("old_password"))))
                throw new Refusal(200, "The current password is wrong");
            checkPassword(str(form.get("password")), form.get("password_confirmation"));
            u.addProperty("password", form.get("password"));
            return message("The password has been changed");
        }
        if (n >= 2 && s[1].equals("addresses")) {
            if (n == 2 && m.equals("GET")) {
                JsonArray out = new JsonArray();
                for (JsonObject a : mAddresses) if (i(a, "user_id") == i(u, "id")) out.add(without(a, "user_id"));
                return ok("addresses", out);
            }
            if (n == 2 && m.equals("POST")) {
                JsonObject a = checkAddress(json(body));
                int id = 0;
                for (JsonObject o : mAddresses) id = Math.max(id, i(o, "id"));
                a.addProperty("id", id + 1);
                a.addProperty("user_id", i(u, "id"));
                mAddresses.add(a);
                return ok("address", without(a, "user_id"));
            }
            if (n == 3) {
                JsonObject found = null;
                for (JsonObject a : mAddresses)
                    if (i(a, "id") == toInt(s[2], -1) && i(a, "user_id") == i(u, "id")) found = a;
                if (found == null) throw new Refusal(404, "No such address");
                if (m.equals("DELETE")) {
                    mAddresses.remove(found);
                    return message("The address has been deleted");
                }
                if (m.equals("PUT")) {
                    JsonObject a = checkAddress(json(body));
                    a.addProperty("id", i(found, "id"));
                    a.addProperty("user_id", i(u, "id"));
                    mAddresses.set(mAddresses.indexOf(found), a);
                    return ok("address", without(a, "user_id"));
                }
            }
        }
        throw new Refusal(404, "Unknown request " + m + " /api/" + String.join("/", s));
    }

    /** cart/send: stores an order for the token's user, or for a guest when no token is sent. */
    private Object[] send(String body, String token) {
        JsonObject u = token == null || token.isEmpty() ? null : userOf(token);
        JsonObject in = json(body);
        if (!in.has("address") || !in.get("address").isJsonObject())
            throw new Refusal(200, "Please give a delivery address");
        JsonObject address = checkAddress(in.getAsJsonObject("address"));
        JsonArray items = in.has("products") && in.get("products").isJsonArray() ? in.getAsJsonArray("products") : new JsonArray();
        if (items.size() == 0) throw new Refusal(200, "The cart is empty");
        int id = 0, number = 1000;
        for (JsonObject o : mOrders) {
            id = Math.max(id, i(o, "id"));
            number = Math.max(number, i(o, "order_number"));
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", id + 1);
        o.addProperty("order_number", number + 1);
        o.addProperty("created_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        o.addProperty("status", 0);
        o.addProperty("descriptions", s(in, "descriptions"));
        o.add("address", address);
        o.addProperty("user_id", u == null ? 0 : i(u, "id"));
        o.addProperty("email", in.has("email") && !in.get("email").isJsonNull() ? s(in, "email") : s(u, "email"));
        // Any payment_type other than 1 is stored as 0, and no payment step follows.
        o.addProperty("payment_type", i(in, "payment_type") == 1 ? 1 : 0);
        o.add("latitude", in.get("latitude"));
        o.add("longitude", in.get("longitude"));
        priceOrder(o, items);
        mOrders.add(o);
        return message("Thank you! Your order No. " + (number + 1) + " has been accepted");
    }

    // ---------------------------------------------------------------- rules

    /** Puts the priced lines, the delivery price and the total into an order. */
    private void priceOrder(JsonObject order, JsonArray items) {
        JsonArray lines = new JsonArray();
        double subtotal = 0;
        for (JsonElement e : items) {
            JsonObject item = e.getAsJsonObject();
            int count = i(item, "count");
            if (count < 1) throw new Refusal(200, "Every product needs a count of at least 1");
            JsonObject p = product(i(item, "id"));
            double increment = d(p, "increment"), price = d(p, "price");
            double total = round(count * (increment == 0 ? 1 : increment) * price);
            JsonObject line = new JsonObject();
            line.addProperty("id", i(p, "id"));
            line.addProperty("count", count);
            line.addProperty("image", s(p, "image"));
            line.addProperty("name", s(p, "name"));
            line.addProperty("short_description", s(p, "short_descriptions"));
            line.addProperty("price", price);
            line.addProperty("increment", increment);
            line.addProperty("unit", s(p, "unit"));
            line.addProperty("total", total);
            lines.add(line);
            subtotal += total;
        }
        double delivery = deliveryFor(subtotal);
        order.add("products", lines);
        order.addProperty("delivery_price", delivery);
        order.addProperty("total", round(subtotal + delivery));
    }

    /** EndMenuFragment's rule: charged when max <= 0, or when 0 < subtotal < max; else free. */
    private double deliveryFor(double subtotal) {
        double price = d(mDeliveryPrice, "delivery_price"), max = d(mDeliveryPrice, "delivery_price_max");
        return max <= 0 || (subtotal > 0 && subtotal < max) ? price : 0;
    }

    private static void checkPassword(String password, String confirmation) {
        if (password.length() < 6) throw new Refusal(200, "The password must be at least 6 characters long");
        if (!password.equals(confirmation)) throw new Refusal(200, "The password confirmation does not match");
    }

    private static JsonObject checkAddress(JsonObject a) {
        if (s(a, "fio").trim().isEmpty() || s(a, "phone").trim().isEmpty() || s(a, "address").trim().isEmpty())
            throw new Refusal(200, "Please give a name, a phone and an address");
        JsonObject out = new JsonObject();
        out.addProperty("id", i(a, "id"));
        for (String k : new String[]{"fio", "phone", "address", "region", "postal_code"}) out.addProperty(k, s(a, k));
        out.addProperty("city_id", i(a, "city_id"));
        return out;
    }

    private static void sort(List<JsonObject> list, String sort, String order) {
        Comparator<JsonObject> c = "price".equals(sort)
                ? Comparator.comparingDouble((JsonObject p) -> d(p, "price"))
                : Comparator.comparing((JsonObject p) -> s(p, "name").toLowerCase(Locale.ROOT));
        c = c.thenComparingInt(p -> i(p, "id"));
        Collections.sort(list, "desc".equals(order) ? c.reversed() : c);
    }

    /** One page of a list as a Pagination: current_page, total, to (last record's 1-based index), data. */
    private static JsonObject page(List<JsonObject> list, int page) {
        int from = (page - 1) * PAGE_SIZE, to = Math.min(list.size(), from + PAGE_SIZE);
        JsonArray data = new JsonArray();
        for (int k = from; k < to; k++) data.add(list.get(k));
        JsonObject o = new JsonObject();
        o.addProperty("current_page", page);
        o.addProperty("total", list.size());
        o.addProperty("to", data.size() == 0 ? 0 : to);
        o.add("data", data);
        return o;
    }

    private JsonObject tree(JsonObject c) {
        JsonObject o = c.deepCopy();
        JsonArray childs = new JsonArray();
        for (JsonObject k : mCategories) if (i(k, "parent_id") == i(c, "id")) childs.add(tree(k));
        o.add("childs", childs);
        return o;
    }

    private void collect(int id, Set<Integer> ids) {
        ids.add(id);
        for (JsonObject c : mCategories) if (i(c, "parent_id") == id) collect(i(c, "id"), ids);
    }

    // ---------------------------------------------------------------- look-ups and helpers

    private JsonObject category(int id) {
        for (JsonObject c : mCategories) if (i(c, "id") == id) return c;
        throw new Refusal(404, "No such category");
    }

    private JsonObject product(int id) {
        for (JsonObject p : mProducts) if (i(p, "id") == id) return p;
        throw new Refusal(404, "No such product: " + id);
    }

    private JsonObject userByEmail(String email) {
        for (JsonObject u : mUsers) if (s(u, "email").equalsIgnoreCase(email)) return u;
        return null;
    }

    private JsonObject userOf(String token) {
        Integer id = token == null ? null : mTokens.get(token);
        if (id != null) for (JsonObject u : mUsers) if (i(u, "id") == id) return u;
        throw new Refusal(401, "Please sign in");
    }

    private String newToken(JsonObject u) {
        // Tokens live only in mTokens. They never expire, and logout is the only thing that
        // removes one, so a restarted server refuses every token issued before with 401.
        String token = UUID.randomUUID().toString().replace("-", "");
        mTokens.put(token, i(u, "id"));
        return token;
    }

    private static JsonObject publicUser(JsonObject u) {
        return without(u, "password");
    }

    private static JsonObject without(JsonObject o, String... keys) {
        JsonObject c = o.deepCopy();
        for (String k : keys) c.remove(k);
        return c;
    }

    private static JsonObject json(String body) {
        try {
            return JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Refusal(400, "The request body is not a JSON object");
        }
    }

    private static Object[] ok(String key, JsonElement value) {
        JsonObject data = new JsonObject();
        data.add(key, value);
        return new Object[]{"OK", data};
    }

    private static Object[] message(String text) {
        JsonObject data = new JsonObject();
        data.addProperty("message", text);
        return new Object[]{text, data};
    }

    private static void addAll(List<JsonObject> to, JsonArray from) {
        if (from != null) for (JsonElement e : from) to.add(e.getAsJsonObject());
    }

    private static int i(JsonObject o, String k) {
        return o == null || !o.has(k) || o.get(k).isJsonNull() ? 0 : o.get(k).getAsInt();
    }

    private static double d(JsonObject o, String k) {
        return o == null || !o.has(k) || o.get(k).isJsonNull() ? 0 : o.get(k).getAsDouble();
    }

    private static String s(JsonObject o, String k) {
        return o == null || !o.has(k) || o.get(k).isJsonNull() ? "" : o.get(k).getAsString();
    }

    private static String str(String v) {
        return v == null ? "" : v;
    }

    private static int toInt(String v, int fallback) {
        try {
            return Integer.parseInt(v.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }
}
