/*
 * STAND-IN for the maker's warranty server, which can't be had here: a small working server on
 * this machine (the JDK's com.sun.net.httpserver) for the four endpoints WarrantyApp names. It
 * keeps per IMEI what it is sent and computes every answer from that. Bodies are the app's own
 * protocol: form field or query parameter "data" holding AESUtil-encrypted JSON, and replies
 * {"data": AESUtil.encrypt(json)}. Run alone: WarrantyServerStub [port] (default 8089).
 */
package com.britetia.warrantyregapp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WarrantyServerStub {
    /** Warranty period added to the purchase date for ExpDate. */
    static final int WARRANTY_YEARS = 2;
    private static final String[] REQUIRED = {"FName", "LName", "Email", "PurchaseDate"};

    private static class Device {
        Long boot;
        JSONObject registration;
        byte[] proofOfPurchase;
        boolean blocked;
    }

    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    private final HttpServer server;

    public WarrantyServerStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(WarrantyApp.BOOTTIME_INFO_URL, exchange -> handle(exchange, this::bootInfo));
        server.createContext(WarrantyApp.WARRANTY_REG_URL, exchange -> handle(exchange, this::register));
        server.createContext(WarrantyApp.popUpFileUrl, exchange -> handle(exchange, this::upload));
        server.createContext(WarrantyApp.WARRANTY_INFO_FETCH_URL, exchange -> handle(exchange, this::warrantyInfo));
        server.start();
    }

    public static void main(String[] args) throws IOException {
        WarrantyServerStub stub = new WarrantyServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Warranty server stub at " + stub.baseUrl());
    }

    public String baseUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Marks an IMEI as blocked, so warranty info answers Status -2. */
    public void block(String imei) {
        device(imei).blocked = true;
    }

    public JSONObject registration(String imei) {
        return device(imei).registration;
    }

    public byte[] proofOfPurchase(String imei) {
        return device(imei).proofOfPurchase;
    }

    private Device device(String imei) {
        return devices.computeIfAbsent(imei, key -> new Device());
    }

    private interface Endpoint {
        JSONObject answer(HttpExchange exchange, byte[] body) throws Exception;
    }

    private void handle(HttpExchange exchange, Endpoint endpoint) throws IOException {
        byte[] reply;
        int code = 200;
        try {
            JSONObject answer = endpoint.answer(exchange, exchange.getRequestBody().readAllBytes());
            reply = new JSONObject().put("data", AESUtil.encrypt(answer.toString())).toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            code = 400;
            reply = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(code, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    /** Decrypts the "data" value of a form body or query string. */
    private static JSONObject data(String form) throws JSONException {
        for (String pair : form == null ? new String[0] : form.split("&")) {
            if (pair.startsWith("data=")) {
                String json = AESUtil.decrypt(URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8));
                if (!json.isEmpty()) {
                    return new JSONObject(json);
                }
            }
        }
        throw new JSONException("no decryptable data");
    }

    private int registered(Device device) {
        if (device.registration == null) {
            return 0;
        }
        // A proof of purchase is to be checked, so that registration awaits verification.
        return device.proofOfPurchase == null ? 1 : 2;
    }

    private JSONObject bootInfo(HttpExchange exchange, byte[] body) throws JSONException {
        JSONObject request = data(new String(body, StandardCharsets.UTF_8));
        Device device = device(request.getString("IMEI"));
        JSONObject answer = new JSONObject().put("Registered", registered(device));
        if (device.boot == null) {
            device.boot = request.optLong("Boot");
            return answer.put("Status", 1);
        }
        return answer.put("Status", -1).put("BootTime", String.valueOf(device.boot));
    }

    private JSONObject register(HttpExchange exchange, byte[] body) throws JSONException {
        JSONObject record = data(new String(body, StandardCharsets.UTF_8));
        for (String key : REQUIRED) {
            if (record.optString(key).trim().isEmpty()) {
                return new JSONObject().put("Status", 0).put("Message", key + " is required");
            }
        }
        try {
            purchaseDate(record);
        } catch (ParseException e) {
            return new JSONObject().put("Status", 0).put("Message", "PurchaseDate must be dd-MMM-yy");
        }
        device(record.optString("IMEI")).registration = record;
        return new JSONObject().put("Status", 1);
    }

    private static Date purchaseDate(JSONObject record) throws ParseException, JSONException {
        SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yy", Locale.ENGLISH);
        format.setLenient(false);
        return format.parse(record.getString("PurchaseDate"));
    }

    private JSONObject upload(HttpExchange exchange, byte[] body) throws JSONException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] delimiter = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        String imei = null;
        byte[] file = null;
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, start + delimiter.length);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
            // The part's content ends with the line break before the next delimiter.
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            if (headers.contains("name=\"imei\"")) {
                imei = new String(content, StandardCharsets.ISO_8859_1);
            } else if (headers.contains("name=\"popfile\"")) {
                file = content;
            }
            start = next;
        }
        if (imei == null || file == null) {
            throw new JSONException("parts imei and popfile are required");
        }
        device(imei).proofOfPurchase = file;
        return new JSONObject().put("Status", 1);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = from; i <= data.length - pattern.length; i++) {
            if (Arrays.equals(data, i, i + pattern.length, pattern, 0, pattern.length)) {
                return i;
            }
        }
        return -1;
    }

    private JSONObject warrantyInfo(HttpExchange exchange, byte[] body) throws Exception {
        String imei = data(exchange.getRequestURI().getRawQuery()).getString("IMEI");
        Device device = device(imei);
        if (device.blocked) {
            return new JSONObject().put("Status", -2);
        }
        int registered = registered(device);
        if (registered != 1) {
            return new JSONObject().put("Status", registered == 2 ? 2 : 0);
        }
        JSONObject answer = new JSONObject(device.registration.toString());
        answer.remove("Channel");
        Calendar expiry = Calendar.getInstance();
        expiry.setTime(purchaseDate(device.registration));
        answer.put("PurchaseDate", new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).format(expiry.getTime()));
        expiry.add(Calendar.YEAR, WARRANTY_YEARS);
        answer.put("ExpDate", new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(expiry.getTime()));
        if (device.boot != null) {
            answer.put("BootTime", String.valueOf(device.boot));
        }
        return answer.put("Status", 1);
    }
}
