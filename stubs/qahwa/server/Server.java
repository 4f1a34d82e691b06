// Replacement for the app's backend server: the JSON API under /api/data, /api/menu and /api/orders that the
// app calls, on the JDK's HTTP server, with its state in memory, seeded from seed.json beside this class.
package qahwa.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Server {
    private final HttpServer http;
    private final JsonObject db;
    private int seq = 1000;

    /** Seed: the classpath resource qahwa/server/seed.json, else the file named by -Dqahwa.seed. */
    public static void main(String[] args) throws IOException {
        Server server = start(Integer.parseInt(args[0]));
        System.out.println("Qahwa server on port " + server.getPort());
    }

    public static Server start(int port) throws IOException {
        return new Server(port);
    }

    private Server(int port) throws IOException {
        InputStream in = Server.class.getResourceAsStream("seed.json");
        if (in == null) in = new FileInputStream(System.getProperty("qahwa.seed", "stubs/qahwa/server/seed.json"));
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            db = new JsonParser().parse(r).getAsJsonObject();
        }
        for (JsonElement o : db.getAsJsonArray("orders")) price(o.getAsJsonObject());
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** An answer other than 200: 204 without body, else {"Message": message}. */
    static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        JsonElement out;
        try {
            Map<String, String> q = fields(ex.getRequestURI().getRawQuery());
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean form = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).startsWith("application/x-www-form-urlencoded");
            JsonElement body = text.trim().isEmpty() ? JsonNull.INSTANCE
                    : form ? new Gson().toJsonTree(fields(text)) : new JsonParser().parse(text);
            String path = ex.getRequestURI().getPath();
            out = route(path.substring(path.lastIndexOf('/') + 1), q, body.isJsonObject() ? body.getAsJsonObject() : null);
        } catch (Fail f) {
            code = f.code;
            out = f.code == 204 ? null : message(f.getMessage());
        } catch (RuntimeException e) {
            code = 400;
            out = message("Bad request: " + e);
        }
        byte[] bytes = out == null ? null : out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes == null ? -1 : bytes.length);
        if (bytes != null) ex.getResponseBody().write(bytes);
        ex.close();
    }

    /** The fields of a query string or of a form body. */
    private static Map<String, String> fields(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String p : raw.split("&")) {
            int eq = p.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(p.substring(0, eq), "UTF-8"), URLDecoder.decode(p.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    private JsonElement route(String name, Map<String, String> q, JsonObject body) {
        switch (name) {
            case "GetAllCountries": return db.get("countries");
            case "getallbrands": return db.get("brands");
            case "GetCars": return db.get("cars");
            case "GetAllNotifications": return db.get("notifications");
            case "GetCarmodels": {
                JsonObject car = find("cars", "id", q.get("carId"));
                return car == null ? new JsonArray() : car.get("models");
            }
            case "login": {
                JsonObject c = find("customers", "email", s(body, "email"));
                return c != null && !blank(s(c, "password")) && s(c, "password").equals(s(body, "password"))
                        ? customer(c) : JsonNull.INSTANCE;
            }
            case "checkCustomerBySocial": {
                String fb = q.get("facebook_id");
                JsonObject c = fb == null || fb.isEmpty() ? null : find("customers", "facebook_id", fb);
                return c != null ? customer(c) : idZero();
            }
            case "Register": return register(body);
            case "updateCar":
                return update(body, "car_brand", "car_model", "car_model_year", "car_number", "car_note");
            case "updatePayment": return update(body, "credit_card_number", "credit_card_type",
                    "credit_card_month", "credit_card_year", "credit_card_cvv");
            case "GetFreeCoffeeCount": {
                JsonObject f = free(q.get("customer_id"));
                f.addProperty("count", i(f, "newregistration") + i(f, "referral"));
                return f;
            }
            case "ValidateRedeemCode": return redeem(find("customers", "id", q.get("customer_id")), q.get("redeem_code"));
            case "UserFeedback": {
                if (blank(q.get("subject")) || blank(q.get("body"))) return new JsonPrimitive(0);
                JsonObject f = new JsonObject();
                f.addProperty("id", ++seq);
                for (String k : new String[]{"type", "subject", "body", "customer_id"}) f.addProperty(k, q.get(k));
                f.addProperty("date", now());
                db.getAsJsonArray("feedback").add(f);
                return new JsonPrimitive(seq);
            }
            case "RemoveNotification": return new JsonPrimitive(remove("notifications", q.get("id")));
            case "UpdateCustomerPosition": {
                double lat = Double.parseDouble(q.get("lat")), lon = Double.parseDouble(q.get("lon"));
                JsonObject pos = new JsonObject();
                for (String k : new String[]{"lat", "lon", "eta", "olat", "olon"}) pos.addProperty(k, q.get(k));
                db.getAsJsonObject("positions").add(q.get("customer_id"), pos);
                double d = meters(lat, lon, Double.parseDouble(q.get("olat")), Double.parseDouble(q.get("olon")));
                JsonObject r = new JsonObject();
                r.addProperty("status_code", d <= 100 ? 0 : 1);
                return r;
            }
            case "getallproducts": {
                if (closed(q.get("outlet_id"))) throw new Fail(204, null);
                JsonArray out = new JsonArray();
                for (JsonElement c : menu(q.get("brand_id"))) {
                    JsonObject cat = new JsonObject(), src = c.getAsJsonObject();
                    JsonArray products = new JsonArray();
                    for (JsonElement p : src.getAsJsonArray("products")) products.add(product(p.getAsJsonObject()));
                    cat.add("name", src.get("name"));
                    cat.add("products", products);
                    out.add(cat);
                }
                return out;
            }
            case "getproduct": {
                for (Map.Entry<String, JsonElement> m : db.getAsJsonObject("menus").entrySet()) {
                    JsonObject p = findProduct(m.getKey(), i(q, "product_id"));
                    if (p == null) continue;
                    JsonObject d = new JsonObject();
                    JsonArray cats = new JsonArray();
                    for (JsonElement id : p.getAsJsonArray("add_ons")) cats.add(find("add_ons_categories", "id", id.getAsString()));
                    d.add("product", product(p));
                    d.add("sizes", p.get("sizes"));
                    d.add("addOnsCategories", cats);
                    return d;
                }
                return JsonNull.INSTANCE;
            }
            case "GetAllOrders": return orders(q.get("customer_id"), false);
            case "getAllFavouriteProduct": return orders(q.get("customer_id"), true);
            case "getFavouriteProduct": {
                for (JsonElement o : orders(q.get("customer_id"), true))
                    for (JsonElement p : o.getAsJsonObject().getAsJsonArray("order_products"))
                        if (q.get("product_id").equals(s(p.getAsJsonObject(), "product_id"))) return o;
                return JsonNull.INSTANCE;
            }
            case "addOrder": return addOrder(body);
            case "cancelOrder": {
                JsonObject o = order(q.get("order_id"));
                if (!s(o, "customer_id").equals(q.get("customer_id")) || i(o, "status") > 1)
                    throw new Fail(400, "This order can't be cancelled any more");
                o.addProperty("status", 3);
                return o.get("id");
            }
            case "rateOrder": {
                JsonObject o = order(q.get("order_id"));
                int rate = i(q, "rate");
                if (i(o, "status") != 2 || rate < 0 || rate > 5) throw new Fail(400, "Only a delivered order can be rated");
                JsonObject review = new JsonObject();
                review.addProperty("rate", rate);
                review.addProperty("comment", q.get("comment"));
                o.add("order_review", review);
                return new JsonPrimitive(rate);
            }
            case "addFavourite": {
                JsonObject o = order(q.get("order_id"));
                o.addProperty("is_favorite", 1);
                return o;
            }
            case "removeFavorite": {
                JsonObject o = order(q.get("order_id"));
                o.addProperty("is_favorite", 0);
                return o.get("id");
            }
            default: throw new Fail(404, "No such call: " + name);
        }
    }

    private JsonObject register(JsonObject body) {
        JsonObject old = i(body, "id") > 0 ? find("customers", "id", s(body, "id")) : null;
        JsonObject sameMail = find("customers", "email", s(body, "email"));
        if (blank(s(body, "email")) || sameMail != null && sameMail != old) return idZero();
        JsonObject c = old;
        if (c == null) {
            c = new JsonObject();
            c.addProperty("id", ++seq);
            String letters = s(body, "first_name").replaceAll("[^A-Za-z]", "").toUpperCase();
            c.addProperty("referral_code", letters.substring(0, Math.min(4, letters.length())) + seq);
            c.addProperty("redeem_code", "");
            JsonObject f = free(s(c, "id"));
            f.addProperty("newregistration", 1);
            f.addProperty("newRegistrationFreeCoffeeID", ++seq);
            db.getAsJsonObject("free_coffee").add(s(c, "id"), f);
            db.getAsJsonArray("customers").add(c);
        }
        for (Map.Entry<String, JsonElement> e : body.entrySet()) {
            String k = e.getKey();
            if (!k.equals("id") && !k.equals("referral_code") && !k.equals("redeem_code") && !k.equals("upload")
                    && !(k.equals("password") && blank(s(body, k)))) c.add(k, e.getValue());
        }
        String birth = s(c, "birth_date");
        if (birth.matches("\\d\\d-\\d\\d-\\d{4}"))
            c.addProperty("birth_date", birth.substring(6) + "/" + birth.substring(3, 5) + "/" + birth.substring(0, 2));
        String upload = s(body, "upload");
        if (!blank(upload)) c.addProperty("photo", upload.startsWith("http") ? upload : "uploads/customers/" + s(c, "id") + ".jpg");
        return customer(c);
    }

    private JsonElement update(JsonObject body, String... keys) {
        JsonObject c = find("customers", "id", s(body, "id"));
        if (c == null) return idZero();
        for (String k : keys) if (body.has(k)) c.add(k, body.get(k));
        return customer(c);
    }

    private JsonObject redeem(JsonObject c, String code) {
        JsonObject owner = blank(code) ? null : find("customers", "referral_code", code.trim());
        String message;
        if (c == null) message = "Please sign in first";
        else if (!blank(s(c, "redeem_code"))) message = "You have already redeemed a code";
        else if (owner == null) message = "This code is not valid";
        else if (owner == c) message = "You can't redeem your own code";
        else {
            c.addProperty("redeem_code", s(owner, "referral_code"));
            for (JsonObject who : new JsonObject[]{c, owner}) {
                JsonObject f = free(s(who, "id"));
                f.addProperty("referral", i(f, "referral") + 1);
                f.addProperty("referralFreeCoffeeID", s(owner, "referral_code"));
                db.getAsJsonObject("free_coffee").add(s(who, "id"), f);
            }
            message = "Code accepted, a free coffee is waiting for you";
        }
        JsonObject r = new JsonObject();
        r.addProperty("status_code", message.startsWith("Code accepted") ? 1 : 0);
        r.addProperty("message", message);
        return r;
    }

    private JsonObject addOrder(JsonObject body) {
        if (body == null) throw new Fail(400, "No order was sent");
        if (find("customers", "id", s(body, "customer_id")) == null) throw new Fail(400, "Please sign in again");
        if (closed(s(body, "outlet_id"))) throw new Fail(204, null);
        JsonObject o = new JsonObject();
        o.addProperty("id", ++seq);
        for (String k : new String[]{"customer_id", "outlet_id", "notes", "order_products"}) if (body.has(k)) o.add(k, body.get(k));
        o.addProperty("status", 0);
        o.addProperty("is_favorite", 0);
        o.addProperty("date", now());
        o.add("order_review", new JsonParser().parse("{\"rate\":0}"));
        price(o);
        db.getAsJsonArray("orders").add(o);
        return o;
    }

    /** Fills in an order's outlet, brand, items and cost from the menu; a wrong order is a 400. */
    private void price(JsonObject o) {
        JsonObject brand = null, outlet = null;
        for (JsonElement b : db.getAsJsonArray("brands"))
            for (JsonElement t : b.getAsJsonObject().getAsJsonArray("outlets"))
                if (s(t.getAsJsonObject(), "id").equals(s(o, "outlet_id"))) {
                    brand = b.getAsJsonObject();
                    outlet = t.getAsJsonObject();
                }
        if (outlet == null) throw new Fail(400, "Please choose an outlet");
        JsonArray items = o.has("order_products") ? o.getAsJsonArray("order_products") : new JsonArray();
        if (items.size() == 0) throw new Fail(400, "Your order has no items");
        int cost = 0;
        for (JsonElement e : items) {
            JsonObject item = e.getAsJsonObject();
            JsonObject p = findProduct(s(brand, "id"), i(item, "product_id"));
            if (p == null) throw new Fail(400, "This product is not sold at " + s(outlet, "name"));
            JsonObject size = null;
            for (JsonElement z : p.getAsJsonArray("sizes")) if (i(z.getAsJsonObject(), "id") == i(item, "size_id")) size = z.getAsJsonObject();
            if (size == null) throw new Fail(400, "Please choose a size of " + s(p, "name"));
            if (i(item, "count") < 1) throw new Fail(400, "Please order at least one " + s(p, "name"));
            int price = i(size, "price");
            JsonArray addons = item.has("order_product_addons") ? item.getAsJsonArray("order_product_addons") : new JsonArray();
            for (JsonElement a : addons) {
                JsonObject addon = a.getAsJsonObject(), found = null, cat = null;
                for (JsonElement id : p.getAsJsonArray("add_ons")) {
                    JsonObject c = find("add_ons_categories", "id", id.getAsString());
                    for (JsonElement x : c.getAsJsonArray("addOns"))
                        if (i(x.getAsJsonObject(), "id") == i(addon, "addons_id")) {
                            found = x.getAsJsonObject();
                            cat = c;
                        }
                }
                if (found == null) throw new Fail(400, "An add-on can't be had with " + s(p, "name"));
                addon.add("add_ons_category_id", cat.get("id"));
                addon.add("name", found.get("name"));
                addon.add("category_name", cat.get("name"));
                addon.addProperty("quantity", i(addon, "quantity"));
                addon.addProperty("price", i(found, "price"));
                price += i(found, "price");
            }
            item.addProperty("id", ++seq);
            item.add("name", p.get("name"));
            item.add("image", p.get("image"));
            item.add("size", size);
            item.add("outlet_id", outlet.get("id"));
            item.add("order_product_addons", addons);
            item.addProperty("price", i(size, "price"));
            cost += price * i(item, "count");
        }
        o.add("outlet", pick(outlet, "id", "name", "address", "lat", "lon"));
        o.add("brand", pick(brand, "id", "name", "logo", "primary_color", "country_id"));
        o.addProperty("final_cost", cost);
    }

    private JsonArray orders(String customerId, boolean favourites) {
        JsonArray out = new JsonArray();
        for (JsonElement e : db.getAsJsonArray("orders")) {
            JsonObject o = e.getAsJsonObject();
            if (s(o, "customer_id").equals(customerId) && (favourites ? i(o, "is_favorite") == 1 : i(o, "status") != 3)) out.add(o);
        }
        JsonArray newestFirst = new JsonArray();
        for (int k = out.size() - 1; k >= 0; k--) newestFirst.add(out.get(k));
        return newestFirst;
    }

    private JsonObject order(String id) {
        JsonObject o = find("orders", "id", id);
        if (o == null) throw new Fail(400, "No such order");
        return o;
    }

    private JsonArray menu(String brandId) {
        JsonElement m = db.getAsJsonObject("menus").get(brandId);
        return m == null ? new JsonArray() : m.getAsJsonArray();
    }

    private JsonObject findProduct(String brandId, int id) {
        for (JsonElement c : menu(brandId))
            for (JsonElement p : c.getAsJsonObject().getAsJsonArray("products"))
                if (i(p.getAsJsonObject(), "id") == id) return p.getAsJsonObject();
        return null;
    }

    private static JsonObject product(JsonObject p) {
        return pick(p, "id", "name", "brief", "price", "image");
    }

    private boolean closed(String outletId) {
        for (JsonElement e : db.getAsJsonArray("closed_outlets")) if (e.getAsString().equals(outletId)) return true;
        return false;
    }

    private JsonObject free(String customerId) {
        JsonElement f = db.getAsJsonObject("free_coffee").get(String.valueOf(customerId));
        return f != null ? f.getAsJsonObject()
                : new JsonParser().parse("{\"newregistration\":0,\"referral\":0,\"newRegistrationFreeCoffeeID\":0,\"referralFreeCoffeeID\":\"\"}").getAsJsonObject();
    }

    private JsonObject find(String array, String key, String value) {
        if (value == null) return null;
        for (JsonElement e : db.getAsJsonArray(array))
            if (value.equalsIgnoreCase(s(e.getAsJsonObject(), key))) return e.getAsJsonObject();
        return null;
    }

    private int remove(String array, String id) {
        for (Iterator<JsonElement> it = db.getAsJsonArray(array).iterator(); it.hasNext(); ) {
            JsonObject e = it.next().getAsJsonObject();
            if (s(e, "id").equals(id)) {
                it.remove();
                return i(e, "id");
            }
        }
        return 0;
    }

    /** A customer as answered: everything but the password. */
    private static JsonObject customer(JsonObject c) {
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> e : c.entrySet()) if (!e.getKey().equals("password")) out.add(e.getKey(), e.getValue());
        return out;
    }

    private static JsonObject idZero() {
        JsonObject c = new JsonObject();
        c.addProperty("id", 0);
        return c;
    }

    private static JsonObject message(String text) {
        JsonObject m = new JsonObject();
        m.addProperty("Message", text);
        return m;
    }

    private static JsonObject pick(JsonObject o, String... keys) {
        JsonObject out = new JsonObject();
        for (String k : keys) if (o.has(k)) out.add(k, o.get(k));
        return out;
    }

    private static String s(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static int i(JsonObject o, String key) {
        String v = s(o, key);
        return v.isEmpty() ? 0 : (int) Double.parseDouble(v);
    }

    private static int i(Map<String, String> q, String key) {
        return Integer.parseInt(q.get(key));
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
    }

    /** Distance in metres between two points (haversine). */
    private static double meters(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
