/*
 * A stand-in for the TOPS API server, for tests and for starting the app without the real server.
 * It serves the calls the app makes (POST /<Service>/<Method> with a JSON body
 * {"Username", "Password" (Base64), "Parameters"}) from the JSON data file /tops-data.json on the
 * class path, and keeps what it is sent (devices, signatures, Square payments) while it runs.
 * Each start begins again from the file's state.
 */
package tops;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.*;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.math.*;
import java.net.*;
import java.util.*;
import java.util.regex.*;
import javax.imageio.ImageIO;

import org.json.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public class TopsServer {
    static { System.setProperty("java.awt.headless", "true"); }

    private static final String[] VEHICLE_FIELDS =
            {"Year", "Make", "Model", "Color", "VIN", "TagNumber", "TagState", "LotName"};
    private static final Pattern NUMBER = Pattern.compile("-?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?");
    private static final Pattern PATH_TOKEN = Pattern.compile("[MmLlCc]|" + NUMBER.pattern());

    private final HttpServer http;
    private final JSONObject users, business, calls;
    private final Map<String, JSONObject> devices = new HashMap<>();
    private final Map<String, String> signatures = new HashMap<>();
    private final Map<String, JSONObject> lastParams = new HashMap<>();

    /** An error answered to the client as {"Errors": {"Error": [{"Message": ...}]}}. */
    private static class Fail extends Exception {
        Fail(String message) { super(message); }
    }

    private TopsServer(int port) throws IOException {
        try (InputStream in = TopsServer.class.getResourceAsStream("/tops-data.json")) {
            if (in == null) throw new IOException("tops-data.json is not on the class path");
            JSONObject data = new JSONObject(new String(in.readAllBytes(), UTF_8));
            users = data.getJSONObject("Users");
            business = data.getJSONObject("Business");
            calls = data.getJSONObject("Calls");
        } catch (JSONException e) {
            throw new IOException("Bad tops-data.json: " + e.getMessage(), e);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    public static TopsServer start(int port) throws IOException {
        TopsServer server = new TopsServer(port);
        server.http.start();
        return server;
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    /** The Parameters of the last request received for that method (e.g. "FindVehicles"), or null. */
    public synchronized JSONObject lastParameters(String method) { return lastParams.get(method); }

    public static void main(String[] args) throws IOException {
        TopsServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("TOPS stand-in server running at http://127.0.0.1:" + server.port() + "/");
    }

    // ---- HTTP ----

    private synchronized void handle(HttpExchange exchange) throws IOException {
        JSONObject reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            JSONObject data = answer(exchange.getRequestURI().getPath(), body);
            reply = obj("Data", data);
            if (data.has("ResultMessage")) reply.put("ResultMessage", data.get("ResultMessage"));
        } catch (Fail f) {
            reply = errors(f.getMessage());
        } catch (Exception e) {
            reply = errors("Server error: " + e);
        }
        byte[] out = reply.toString().getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static JSONObject errors(String message) {
        return obj("Errors", obj("Error", new JSONArray().put(obj("Message", message))));
    }

    private JSONObject answer(String path, String body) throws Exception {
        String[] parts = path.split("/");
        String call = parts.length == 3 ? parts[1] + "/" + parts[2] : path.replaceFirst("^/", "");
        JSONObject request;
        try {
            request = new JSONObject(body);
        } catch (JSONException e) {
            throw new Fail("The request body is not JSON");
        }
        JSONObject params = request.optJSONObject("Parameters");
        if (params == null) params = new JSONObject();
        lastParams.put(parts.length > 0 ? parts[parts.length - 1] : "", params);

        String password = users.optString(request.optString("Username"), null);
        if (password == null || !Base64.getEncoder().encodeToString(password.getBytes(UTF_8))
                .equals(request.optString("Password"))) {
            throw new Fail("Invalid user name or password");
        }

        switch (call) {
            case "Session/Login": return obj("ResultMessage", "Login successful");
            case "Session/UpdateDeviceInfo": return updateDeviceInfo(params);
            case "Business/GetDetails": return new JSONObject(business.toString());
            case "Inventory/FindVehicles": return findVehicles(params);
            case "Call/GetReceiptDetails": return receipt(callKey(params));
            case "Call/StoreSignature": return storeSignature(params);
            case "Call/GetSignature": return getSignature(params);
            case "Call/AddSquarePayment": return addSquarePayment(params);
            default: throw new Fail("Unknown call " + call);
        }
    }

    // ---- Calls ----

    private JSONObject updateDeviceInfo(JSONObject params) throws Fail {
        String id = params.optString("DeviceID").trim();
        if (id.isEmpty()) throw new Fail("DeviceID is required");
        devices.put(id, params);
        return obj("ResultMessage", "Device info updated");
    }

    private JSONObject findVehicles(JSONObject params) throws Exception {
        String key = params.optString("TagNumber").trim();
        if (key.isEmpty()) key = params.optString("VIN").trim();
        key = key.toLowerCase(Locale.ROOT);
        String callNum = params.optString("CallNum").trim(), barcode = params.optString("Barcode").trim();
        JSONArray found = new JSONArray();
        for (Iterator<String> it = calls.keys(); it.hasNext(); ) {
            String callKey = it.next();
            JSONObject call = calls.getJSONObject(callKey), vehicle = call.getJSONObject("Vehicle");
            String tagAndVin = vehicle.optString("TagNumber") + "\n" + vehicle.optString("VIN");
            boolean hit = !key.isEmpty() && tagAndVin.toLowerCase(Locale.ROOT).contains(key)
                    || !callNum.isEmpty() && callNum.equals(callKey)
                    || !barcode.isEmpty() && barcode.equals(call.optString("Barcode"));
            if (!hit) continue;
            JSONObject v = obj("CallKey", callKey);
            for (String field : VEHICLE_FIELDS) v.put(field, vehicle.optString(field));
            found.put(v);
        }
        if (found.length() == 0) throw new Fail("No Vehicles Found");
        return obj("Vehicles", obj("Vehicle", found));
    }

    private JSONObject receipt(String key) throws Exception {
        JSONObject call = calls.getJSONObject(key), vehicle = call.getJSONObject("Vehicle");
        BigDecimal[] t = totals(call);
        JSONArray payments = items(call, "Payments", "Type");
        return obj("Remit_Name", business.optString("Name"),
                "Customer_Name", call.optString("Customer"),
                "Vehicle_Year", vehicle.optString("Year"),
                "Vehicle_Make", vehicle.optString("Make"),
                "Vehicle_Model", vehicle.optString("Model"),
                "Vehicle_Color", vehicle.optString("Color"),
                "Call_Invoice_Num", call.optString("Invoice"),
                "PO_Num", call.optString("PO"),
                "Pricing", obj("LineItem", items(call, "Lines", "Description")),
                "Price_Subtotal", text(t[0]),
                "Price_Discount", t[1].signum() == 0 ? "0" : text(t[1]),
                "Price_Tax", text(t[2]),
                "Price_Total", text(t[3]),
                "Payments", payments.length() == 0 ? "" : obj("Payment", payments),
                "Payment_Total", text(t[4]),
                "Balance", text(t[5]),
                "Call_Call_Num", key,
                "Square_LocationID", call.optString("SquareLocationID"),
                "Square_Balance", t[5].movePointRight(2).setScale(0, RoundingMode.HALF_UP).toPlainString());
    }

    /** The call's lines or payments as {name: ..., "Amount": "0.00"} objects. */
    private static JSONArray items(JSONObject call, String list, String name) throws JSONException {
        JSONArray items = new JSONArray(), data = call.getJSONArray(list);
        for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.getJSONObject(i);
            items.put(obj(name, item.optString(name), "Amount", text(money(item.optString("Amount")))));
        }
        return items;
    }

    private JSONObject storeSignature(JSONObject params) throws Fail {
        String key = callKey(params), svg;
        try {
            svg = new String(Base64.getMimeDecoder().decode(params.optString("SignatureData")), UTF_8);
        } catch (IllegalArgumentException e) {
            throw new Fail("SignatureData is not Base64");
        }
        if (!svg.contains("<svg")) throw new Fail("SignatureData is not an SVG image");
        signatures.put(key, svg);
        return obj("ResultMessage", "Signature stored");
    }

    private JSONObject getSignature(JSONObject params) throws Exception {
        String svg = signatures.get(callKey(params));
        if (svg == null) throw new Fail("No signature on file");
        return obj("SignatureData", Base64.getEncoder().encodeToString(jpeg(svg)));
    }

    private JSONObject addSquarePayment(JSONObject params) throws Exception {
        String key = callKey(params);
        JSONObject call = calls.getJSONObject(key);
        BigDecimal balance = totals(call)[5];
        if (balance.signum() <= 0) throw new Fail("Call " + key + " has no balance due");
        call.getJSONArray("Payments").put(obj("Type", "Square Card", "Amount", text(balance),
                "TransactionID", params.optString("TransactionID"),
                "ClientTransactionID", params.optString("ClientTransactionID")));
        return obj("ResultMessage", "Payment recorded",
                "value", "Payment of $" + text(balance) + " recorded for call " + key);
    }

    private String callKey(JSONObject params) throws Fail {
        String key = params.optString("CallKey").trim();
        if (!calls.has(key)) throw new Fail("Call not found: " + key);
        return key;
    }

    // ---- Money ----

    /** subtotal, discount, tax, total, payment total, balance. */
    private static BigDecimal[] totals(JSONObject call) throws JSONException {
        BigDecimal subtotal = sum(call.getJSONArray("Lines")), paid = sum(call.getJSONArray("Payments"));
        BigDecimal discount = money(call.optString("Discount")), tax = money(call.optString("Tax"));
        BigDecimal total = subtotal.subtract(discount).add(tax);
        return new BigDecimal[] {subtotal, discount, tax, total, paid, total.subtract(paid)};
    }

    private static BigDecimal sum(JSONArray items) throws JSONException {
        BigDecimal sum = BigDecimal.ZERO.setScale(2);
        for (int i = 0; i < items.length(); i++) sum = sum.add(money(items.getJSONObject(i).optString("Amount")));
        return sum;
    }

    private static BigDecimal money(String text) {
        text = text.trim();
        return new BigDecimal(text.isEmpty() ? "0" : text).setScale(2, RoundingMode.HALF_UP);
    }

    private static String text(BigDecimal amount) { return amount.setScale(2, RoundingMode.HALF_UP).toPlainString(); }

    // ---- Signature drawing ----

    /**
     * Draws the SVG's paths in black as a JPEG, following their M/m (moveto), L/l (lineto) and
     * C/c (cubic curve) commands: capitals are absolute, small letters relative to the current
     * point, and a command repeats for each further group of coordinates.
     */
    private static byte[] jpeg(String svg) throws IOException {
        Matcher svgTag = Pattern.compile("<svg\\b[^>]*>").matcher(svg);
        String head = svgTag.find() ? svgTag.group() : "";
        int width = (int) Math.round(number(attr(head, "width"), 400));
        int height = (int) Math.round(number(attr(head, "height"), 200));
        if (width <= 0) width = 400;
        if (height <= 0) height = 200;

        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.BLACK);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Matcher pathTag = Pattern.compile("<path\\b[^>]*>").matcher(svg);
        while (pathTag.find()) {
            String tag = pathTag.group(), d = attr(tag, "d");
            if (d == null) continue;
            float stroke = (float) number(attr(tag, "stroke-width"), 2);
            g.setStroke(new BasicStroke(stroke, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            Path2D line = new Path2D.Double();
            Matcher token = PATH_TOKEN.matcher(d);
            char command = 0;
            double[] v = new double[6];
            int count = 0;
            double x = 0, y = 0;
            while (token.find()) {
                String t = token.group();
                if (Character.isLetter(t.charAt(0))) { command = t.charAt(0); count = 0; continue; }
                if (command == 0) continue;
                v[count++] = Double.parseDouble(t);
                boolean relative = Character.isLowerCase(command);
                double ox = relative ? x : 0, oy = relative ? y : 0;
                char kind = Character.toUpperCase(command);
                if (kind == 'C') {
                    if (count < 6) continue;
                    x = ox + v[4];
                    y = oy + v[5];
                    line.curveTo(ox + v[0], oy + v[1], ox + v[2], oy + v[3], x, y);
                } else {
                    if (count < 2) continue;
                    x = ox + v[0];
                    y = oy + v[1];
                    if (kind == 'M') {
                        line.moveTo(x, y);
                        command = relative ? 'l' : 'L'; // further pairs after a moveto are linetos
                    } else {
                        line.lineTo(x, y);
                    }
                }
                count = 0;
            }
            g.draw(line);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** The value of a tag's attribute (not matching e.g. "width" inside "stroke-width"), or null. */
    private static String attr(String tag, String name) {
        Matcher m = Pattern.compile("(?<![\\w-])" + Pattern.quote(name) + "\\s*=\\s*[\"']([^\"']*)[\"']").matcher(tag);
        return m.find() ? m.group(1) : null;
    }

    /** The leading number of a text such as "400" or "400px", or the fallback. */
    private static double number(String text, double fallback) {
        if (text == null) return fallback;
        Matcher m = NUMBER.matcher(text.trim());
        return m.lookingAt() ? Double.parseDouble(m.group()) : fallback;
    }

    // ---- JSON ----

    /** A JSON object from name, value pairs. */
    private static JSONObject obj(Object... pairs) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) o.put((String) pairs[i], pairs[i + 1]);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }
}
