// Stand-in for the outside hosts that snack_server calls, so that it runs and is tested on this machine:
// the public data APIs (nutrition facts, product list), the product picture host, and Gemini's generateContent.
// It serves the rows of stubs/snacks.tsv. Start from the project's root: java stubs/ApiStub.java 8089
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class ApiStub {
    // prdlstReportNo, prdlstNm, foodNm, foodLv3Nm, enerc, prot, fatce, chocdf, nat; foodNm is empty for a product the nutrition API doesn't know
    static final String[] NUTRI = { "foodNm", "foodLv3Nm", "enerc", "prot", "fatce", "chocdf", "nat" };
    static List<String[]> rows = new ArrayList<>();
    static Map<String, byte[]> pictures = new HashMap<>(); // "<prdlstReportNo>_<1|2>" -> JPEG

    public static void main(String[] args) throws IOException {
        for (String line : Files.readAllLines(Path.of("stubs", "snacks.tsv"))) {
            if (line.startsWith("#") || line.isBlank()) continue;
            String[] row = Arrays.copyOf(line.split("\t", -1), 9);
            rows.add(row);
            for (int n = 1; n <= 2; n++) pictures.put(row[0] + "_" + n, picture(row[0] + "_" + n));
        }

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/openapi/tn_pubr_public_nutri_process_info_api", ApiStub::nutri);
        server.createContext("/B553748/CertImgListServiceV3/getCertImgListServiceV3", ApiStub::cert);
        server.createContext("/img/", ApiStub::img);
        server.createContext("/v1beta/models/", ApiStub::gemini);
        server.start();
        System.out.println("ApiStub on " + server.getAddress());
    }

    // nutrition facts: response.body.items[] of the rows whose foodNm is the one asked for, no body when none is
    static void nutri(HttpExchange ex) throws IOException {
        String foodNm = query(ex).getOrDefault("foodNm", "");
        List<String> items = new ArrayList<>();
        for (String[] row : rows) {
            if (foodNm.isEmpty() || !foodNm.equals(row[2])) continue;
            StringBuilder item = new StringBuilder("{\"itemMnftrRptNo\":" + quote(row[0]));
            for (int i = 0; i < NUTRI.length; i++) item.append(",\"" + NUTRI[i] + "\":" + quote(row[i + 2]));
            items.add(item + "}");
        }
        send(ex, 200, "application/json", items.isEmpty()
            ? "{\"response\":{\"header\":{\"resultCode\":\"03\",\"resultMsg\":\"NODATA_ERROR\"}}}"
            : "{\"response\":{\"header\":{\"resultCode\":\"00\",\"resultMsg\":\"NORMAL_SERVICE\"},\"body\":{\"items\":"
                + items + ",\"totalCount\":\"" + items.size() + "\"}}}");
    }

    // product list: body.items[].item of the products with that prdlstReportNo, else that prdlstNm
    static void cert(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        boolean byNo = q.containsKey("prdlstReportNo");
        String wanted = byNo ? q.get("prdlstReportNo") : q.getOrDefault("prdlstNm", "");
        String host = "http://" + ex.getRequestHeaders().getFirst("Host") + "/img/";
        List<String> items = new ArrayList<>();
        for (String[] row : rows) {
            if (!wanted.equals(byNo ? row[0] : row[1])) continue;
            items.add("{\"item\":{\"prdlstReportNo\":" + quote(row[0]) + ",\"prdlstNm\":" + quote(row[1])
                + ",\"imgurl1\":" + quote(host + row[0] + "_1.jpg") + ",\"imgurl2\":" + quote(host + row[0] + "_2.jpg") + "}}");
        }
        send(ex, 200, "application/json", "{\"header\":{\"resultCode\":\"OK\"},\"body\":{\"items\":" + items
            + ",\"totalCount\":" + items.size() + "}}");
    }

    static void img(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/img/".length()).replace(".jpg", "");
        byte[] picture = pictures.get(name);
        if (picture == null) { send(ex, 404, "text/plain", "no picture"); return; }
        ex.getResponseHeaders().add("Content-Type", "image/jpeg");
        ex.sendResponseHeaders(200, picture.length);
        ex.getResponseBody().write(picture);
        ex.close();
    }

    // plain stand-in for generateContent: names the product whose served picture has exactly the posted bytes
    static void gemini(HttpExchange ex) throws IOException {
        // The x-goog-api-key header is never checked here, while Gemini refuses a request without
        // a valid key.
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("\"data\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
        byte[] posted = m.find() ? Base64.getDecoder().decode(unescape(m.group(1))) : new byte[0];
        String name = "no";
        for (String[] row : rows) {
            if (Arrays.equals(posted, pictures.get(row[0] + "_1")) || Arrays.equals(posted, pictures.get(row[0] + "_2"))) name = row[1];
        }
        String text = "```json\n{\"name\": " + quote(name) + "}\n```";
        send(ex, 200, "application/json", "{\"candidates\":[{\"content\":{\"parts\":[{\"text\":" + quote(text)
            + "}],\"role\":\"model\"},\"finishReason\":\"STOP\"}]}");
    }

    // a placeholder JPEG of its own colour, with a stripe that tells picture 1 from 2
    static byte[] picture(String key) throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(key.hashCode() & 0xFFFFFF));
        g.fillRect(0, 0, 48, 48);
        g.setColor(key.endsWith("_1") ? Color.WHITE : Color.BLACK);
        g.fillRect(0, 20, 48, 8);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    // JSON writers may send '=' and the like as \\uXXXX
    static String unescape(String s) {
        Matcher m = Pattern.compile("\\\\u([0-9a-fA-F]{4})").matcher(s);
        StringBuilder out = new StringBuilder();
        while (m.find()) m.appendReplacement(out, String.valueOf((char) Integer.parseInt(m.group(1), 16)));
        return m.appendTail(out).toString().replace("\\/", "/");
    }

    static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", type + "; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
