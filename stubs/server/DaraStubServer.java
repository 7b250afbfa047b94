// A local stand-in for the Dara API and the currency-rate service, which can't be reached here.
// It serves the Dara paths (/external.php, /v2/...) and GET /v2/currency/rate on one port,
// bound to 127.0.0.1, with state taken from a small data file and then kept in memory.
//
//   java stubs/server/DaraStubServer.java <port> [dataFile]   (dataFile: stubs/server/data.properties)
//   DaraStubServer s = DaraStubServer.start(0, path); s.port(); s.stop();   (from tests)
//
// SMS codes are "sent" by printing "SMS to <ident>: code NNNN" on System.out.
// Plain JDK 17 only (com.sun.net.httpserver), so single-file launch works.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DaraStubServer {

    static final int CODE_VALID_SECONDS = 60;

    /** A shop: credentials, its currency and the two account states served by /v2/balanceState. */
    static final class Merchant {
        String id, key, currency;
        double state1, state5;
        String state1Currency, state5Currency;
        final Map<Buyer, String> codes = new HashMap<>();           // SMS codes issued by /v2/code
        final Map<String, String> transactions = new LinkedHashMap<>(); // merchant_transaction_id -> record
        final List<String> cashouts = new ArrayList<>();
    }

    /** A buyer; the balance is kept in EUR and converted with the rate table. */
    static final class Buyer {
        String card = "", phone = "", nickname = "", firstName = "", lastName = "", middleName = "";
        double balanceEur;
        String registrationCode; // set while a phone registration awaits /v2/confirm
    }

    /** A business error: always HTTP 200 with {"status":"error","message":..,"code":..}. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        ApiError(int code, String message) { super(message); this.code = code; }
    }

    static final int VALIDATION = 100, AUTH = 104, WRONG_CODE = 114, NO_BUYER = 115, NO_FUNDS = 119,
            BAD_DISCOUNT = 120, DUPLICATE_TX = 122, REGISTRATION = 125, BAD_CARD = 126;

    private final Map<String, Merchant> merchants = new LinkedHashMap<>(); // by id
    private final List<Buyer> buyers = new ArrayList<>();                  // registered buyers
    private final Map<String, Buyer> pendingByPhone = new HashMap<>();     // awaiting /v2/confirm
    private final Map<String, Double> rates = new LinkedHashMap<>();       // units per 1 EUR
    private final Map<String, String> smsOutbox = new HashMap<>();        // last code sent to each ident
    private int latestVersionCode;
    private final SecureRandom random = new SecureRandom();
    private HttpServer http;
    private ExecutorService pool;

    // ------------------------------------------------------------------ lifecycle

    /** Starts a server on 127.0.0.1:port (0 = any free port) with the state read from data. */
    public static DaraStubServer start(int port, Path data) throws IOException {
        DaraStubServer s = new DaraStubServer();
        s.load(data);
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.pool = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "dara-stub"); t.setDaemon(true); return t; });
        s.http.setExecutor(s.pool);
        s.http.createContext("/", s::handle);
        s.http.start();
        return s;
    }

    public int port() { return http.getAddress().getPort(); }

    /** The last SMS code "sent" to an ident, as the buyer's phone would show it. */
    public synchronized String lastSms(String to) { return smsOutbox.get(to.trim()); }

    public void stop() { http.stop(0); pool.shutdownNow(); }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        Path data = args.length > 1 ? Path.of(args[1]) : Path.of("stubs/server/data.properties");
        if (args.length < 2 && !Files.exists(data)) data = Path.of("data.properties"); // started from stubs/server
        DaraStubServer s = start(port, data);
        System.out.println("Dara stub server on http://127.0.0.1:" + s.port() + " (data: " + data + ")");
    }

    // ------------------------------------------------------------------ data file

    private void load(Path file) throws IOException {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) { p.load(r); }
        latestVersionCode = Integer.parseInt(p.getProperty("app.latestVersionCode", "1").trim());
        for (String name : new TreeSet<>(p.stringPropertyNames())) {
            if (name.startsWith("rate.")) rates.put(name.substring(5).trim(), Double.parseDouble(p.getProperty(name).trim()));
        }
        for (String n : groups(p, "merchant.")) {
            Merchant m = new Merchant();
            m.id = p.getProperty("merchant." + n + ".id").trim();
            m.key = p.getProperty("merchant." + n + ".key").trim();
            m.currency = p.getProperty("merchant." + n + ".currency", "EUR").trim();
            String[] a5 = p.getProperty("merchant." + n + ".account5", "0 " + m.currency).trim().split("\\s+");
            String[] a1 = p.getProperty("merchant." + n + ".account1", "0 " + m.currency).trim().split("\\s+");
            m.state5 = Double.parseDouble(a5[0]);
            m.state5Currency = a5.length > 1 ? a5[1] : m.currency;
            m.state1 = Double.parseDouble(a1[0]);
            m.state1Currency = a1.length > 1 ? a1[1] : m.currency;
            merchants.put(m.id, m);
        }
        for (String n : groups(p, "buyer.")) {
            Buyer b = new Buyer();
            String k = "buyer." + n + ".";
            b.card = p.getProperty(k + "card", "").trim();
            b.phone = p.getProperty(k + "phone", "").trim();
            b.nickname = p.getProperty(k + "nickname", "").trim();
            b.firstName = p.getProperty(k + "firstName", "").trim();
            b.lastName = p.getProperty(k + "lastName", "").trim();
            b.middleName = p.getProperty(k + "middleName", "").trim();
            b.balanceEur = Double.parseDouble(p.getProperty(k + "balance", "0").trim());
            buyers.add(b);
        }
    }

    /** The distinct middle parts of "prefix.NAME.field" keys, sorted. */
    private static TreeSet<String> groups(Properties p, String prefix) {
        TreeSet<String> names = new TreeSet<>();
        for (String key : p.stringPropertyNames()) {
            if (key.startsWith(prefix) && key.indexOf('.', prefix.length()) > 0)
                names.add(key.substring(prefix.length(), key.indexOf('.', prefix.length())));
        }
        return names;
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8", body;
        try {
            String path = ex.getRequestURI().getPath();
            try {
                Map<String, String> p = params(ex);
                if (path.equals("/external.php")) { type = "text/xml; charset=utf-8"; body = ping(p); }
                else body = dispatch(path, p);
                if (body == null) { status = 404; type = "text/plain; charset=utf-8"; body = "not found: " + path; }
            } catch (ApiError e) {
                body = "{\"status\":\"error\",\"message\":" + q(e.getMessage()) + ",\"code\":" + e.code + "}";
            } catch (RuntimeException e) {
                e.printStackTrace();
                status = 500; type = "text/plain; charset=utf-8"; body = "internal error: " + e;
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
        } finally {
            ex.close();
        }
    }

    /** Query string and form body (application/x-www-form-urlencoded, UTF-8) merged; the body wins. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        try (InputStream in = ex.getRequestBody()) {
            parseForm(ex.getRequestURI().getRawQuery(), p);
            parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8), p);
        } catch (IllegalArgumentException e) {
            throw new ApiError(VALIDATION, "validation error");
        }
        return p;
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** All JSON endpoints; null = unknown path. One lock for the whole in-memory state. */
    private synchronized String dispatch(String path, Map<String, String> p) {
        switch (path) {
            case "/v2/currency/rate": return rateTable();
            case "/v2/app/updates": return ok("[{\"code\":" + latestVersionCode + "}]");
            case "/v2/balanceState": return balanceState(auth(p));
            case "/v2/code": return code(auth(p), p);
            case "/v2/canPayOnline": return canPayOnline(auth(p), p);
            case "/v2/sale": { Merchant m = auth(p); return p.containsKey("pin") ? payment(m, p) : discountSale(m, p); }
            case "/v2/cash": return cash(auth(p), p);
            case "/v2/register": return register(auth(p), p);
            case "/v2/confirm": return confirm(auth(p), p);
            default: return null;
        }
    }

    // ------------------------------------------------------------------ endpoints

    private synchronized String ping(Map<String, String> p) {
        Merchant m = merchants.get(p.getOrDefault("merchant_id", "").trim());
        String token = p.getOrDefault("token", "").trim().toLowerCase();
        String head = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
        if (m != null && token.equals(md5("imapi" + "ping" + m.id + m.key)))
            return head + "<response><status>ok</status></response>";
        return head + "<response><status code=\"" + AUTH + "\">error</status>"
                + "<message>Authorization failed - wrong credentials</message></response>";
    }

    private String rateTable() {
        StringBuilder sb = new StringBuilder("{\"data\":[");
        rates.forEach((name, rate) -> sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",")
                .append("{\"name\":").append(q(name)).append(",\"rate\":").append(num(rate)).append('}'));
        return sb.append("]}").toString();
    }

    private String balanceState(Merchant m) {
        return ok("[{\"accountId\":5,\"state\":" + num(m.state5) + ",\"currency\":" + q(m.state5Currency) + "},"
                + "{\"accountId\":1,\"state\":" + num(m.state1) + ",\"currency\":" + q(m.state1Currency) + "}]");
    }

    private String code(Merchant m, Map<String, String> p) {
        String ident = required(p, "buyer_ident");
        Buyer b = knownBuyer(ident);
        String code = sendSms(ident);
        m.codes.put(b, code);
        return ok("{\"valid\":" + CODE_VALID_SECONDS + "}");
    }

    private String canPayOnline(Merchant m, Map<String, String> p) {
        Buyer b = knownBuyer(required(p, "buyer_ident"));
        checkPin(m, b, p.get("pin"), "wrong code");
        double sum = sum(p);
        String currency = required(p, "currency");
        double balance = money(b.balanceEur * rate(currency));
        if (balance <= 0) throw new ApiError(NO_FUNDS, "not enough funds to pay online");
        double charged = Math.min(balance, sum), surcharge = money(sum - charged);
        return ok("{\"charged\":" + num(charged) + ",\"surcharge_amount\":" + num(surcharge)
                + ",\"partial_pay\":" + (surcharge > 0) + ",\"currency\":" + q(currency) + "}");
    }

    /** /v2/sale with a pin: debit the buyer by min(balance, sum). */
    private String payment(Merchant m, Map<String, String> p) {
        String ident = p.containsKey("buyer_login") ? p.get("buyer_login") : required(p, "buyer_ident");
        Buyer b = knownBuyer(ident);
        checkPin(m, b, p.get("pin"), "wrong code");
        double sum = sum(p);
        String currency = required(p, "currency");
        double rate = rate(currency);
        int discount = discount(p);
        String tx = newTransactionId(m, p);
        double balance = money(b.balanceEur * rate), charged = Math.min(balance, sum);
        b.balanceEur = charged >= balance ? 0 : Math.max(0, b.balanceEur - charged / rate);
        m.transactions.put(tx, "payment " + ident + " " + num(sum) + " " + currency + " charged " + num(charged)
                + " discount " + discount + "%");
        return ok("{\"transaction\":{\"charged\":{\"amount\":" + num(charged) + ",\"currency\":" + q(currency)
                + "}},\"balanceState\":" + num(m.state1) + "}");
    }

    /** /v2/sale without a pin: a discount sale, recorded under its merchant_transaction_id. */
    private String discountSale(Merchant m, Map<String, String> p) {
        String ident = required(p, "buyer_ident");
        double sum = sum(p);
        String currency = required(p, "currency");
        rate(currency);
        int discount = discount(p);
        String tx = newTransactionId(m, p);
        boolean unregistered = findBuyer(ident) == null;
        m.transactions.put(tx, "discount " + ident + " " + num(sum) + " " + currency + " discount " + discount + "%"
                + (unregistered ? " (unregistered)" : ""));
        return ok("{\"unregistered\":" + unregistered + ",\"balanceState\":" + num(m.state1) + "}");
    }

    /** /v2/cash: the pin must be the code /v2/code issued; the payout is recorded. */
    private String cash(Merchant m, Map<String, String> p) {
        String ident = required(p, "buyer_ident");
        Buyer b = knownBuyer(ident);
        checkPin(m, b, p.get("pin"), "wrong pin number");
        double sum = sum(p);
        String currency = required(p, "currency");
        rate(currency);
        m.cashouts.add(ident + " " + num(sum) + " " + currency);
        return ok("{}");
    }

    private String register(Merchant m, Map<String, String> p) {
        String phone = p.getOrDefault("phone", "").trim(), card = p.getOrDefault("card", "").replace(" ", "").trim();
        if (!phone.isEmpty() && !phone.matches("\\+\\d{9,12}"))
            throw new ApiError(VALIDATION, "value of var phone do not match pattern");
        if (!card.isEmpty() && !card.matches("\\d{16}")) throw new ApiError(BAD_CARD, "wrong card number");
        if (phone.isEmpty() && card.isEmpty()) throw new ApiError(VALIDATION, "validation error");
        if (!phone.isEmpty() && findBuyer(phone) != null)
            throw new ApiError(REGISTRATION, "number is already registered");
        if (!phone.isEmpty() && pendingByPhone.containsKey(phone))
            throw new ApiError(REGISTRATION, "sms with code was already sent to this number");
        if (!card.isEmpty() && findBuyer(card) != null)
            throw new ApiError(REGISTRATION, "this card had been activated");
        Buyer b = new Buyer();
        b.phone = phone;
        b.card = card;
        b.firstName = p.getOrDefault("first_name", "").trim();
        b.lastName = p.getOrDefault("last_name", "").trim();
        b.middleName = p.getOrDefault("middle_name", "").trim();
        if (!phone.isEmpty()) {
            b.registrationCode = sendSms(phone);
            pendingByPhone.put(phone, b);
            return ok("{\"new_registration\":true}");
        }
        buyers.add(b);
        return ok("{\"new_registration\":false}");
    }

    private String confirm(Merchant m, Map<String, String> p) {
        String phone = required(p, "phone"), code = p.getOrDefault("code", "").trim();
        Buyer b = pendingByPhone.get(phone);
        if (b == null || !b.registrationCode.equals(code)) throw new ApiError(WRONG_CODE, "wrong code");
        pendingByPhone.remove(phone);
        b.registrationCode = null;
        buyers.add(b);
        return "{\"status\":\"ok\"}";
    }

    // ------------------------------------------------------------------ helpers

    private Merchant auth(Map<String, String> p) {
        String token = p.getOrDefault("token", "").trim();
        for (Merchant m : merchants.values()) if (!token.isEmpty() && m.key.equals(token)) return m;
        throw new ApiError(AUTH, "not authed");
    }

    /** A registered buyer by phone ("+digits"), 16-digit card or nickname; null if none. */
    private Buyer findBuyer(String ident) {
        String id = ident.trim();
        if (id.matches("[\\d ]+")) id = id.replace(" ", "");
        if (id.isEmpty()) return null;
        for (Buyer b : buyers)
            if (id.equals(b.phone) || id.equals(b.card) || id.equalsIgnoreCase(b.nickname)) return b;
        return null;
    }

    private Buyer knownBuyer(String ident) {
        Buyer b = findBuyer(ident);
        if (b == null) throw new ApiError(NO_BUYER, "no user with specified buyer ident found");
        return b;
    }

    private String sendSms(String to) {
        String code = String.format("%04d", random.nextInt(10_000));
        smsOutbox.put(to.trim(), code);
        System.out.println("SMS to " + to.trim() + ": code " + code);
        System.out.flush();
        return code;
    }

    private static void checkPin(Merchant m, Buyer b, String pin, String wrongMessage) {
        String expected = m.codes.get(b);
        if (expected == null || pin == null || !expected.equals(pin.trim())) throw new ApiError(WRONG_CODE, wrongMessage);
    }

    private static String required(Map<String, String> p, String name) {
        String v = p.get(name);
        if (v == null || v.trim().isEmpty()) throw new ApiError(VALIDATION, "validation error");
        return v.trim();
    }

    /** Units of the currency per 1 EUR; an unknown tag is a validation error. */
    private double rate(String currency) {
        if (currency.equals("EUR")) return 1.0;
        Double r = rates.get(currency);
        if (r == null || r <= 0) throw new ApiError(VALIDATION, "validation error");
        return r;
    }

    /** "sum" as a positive number ("12.300000190734863", "1.0E7"), rounded to cents. */
    private static double sum(Map<String, String> p) {
        double v = number(required(p, "sum"));
        if (!(v > 0) || Double.isInfinite(v)) throw new ApiError(VALIDATION, "validation error");
        return money(v);
    }

    /** "discount" must be a whole number 0..100. */
    private static int discount(Map<String, String> p) {
        String s = p.get("discount");
        double d = s == null ? -1 : number(s);
        if (Double.isNaN(d) || d < 0 || d > 100 || d != Math.rint(d))
            throw new ApiError(BAD_DISCOUNT, "discount out of range");
        return (int) d;
    }

    private static double number(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            throw new ApiError(VALIDATION, "validation error");
        }
    }

    private static String newTransactionId(Merchant m, Map<String, String> p) {
        String tx = required(p, "merchant_transaction_id");
        if (m.transactions.containsKey(tx)) throw new ApiError(DUPLICATE_TX, "non-unique transaction id");
        return tx;
    }

    private static double money(double v) { return BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).doubleValue(); }

    private static String num(double v) { return BigDecimal.valueOf(v).toPlainString(); }

    private static String ok(String data) { return "{\"status\":\"ok\",\"data\":" + data + "}"; }

    private static String q(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    private static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
