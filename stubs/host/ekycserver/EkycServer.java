/*
 * Stand-in for the eKYC server, which can't be had here: a small HTTP server on 127.0.0.1 that
 * answers each endpoint kyc.KycApi calls. It parses the multipart or JSON body it gets, keeps it for
 * inspection, and answers in the JSON shape the screens read, computed from what it received. The
 * verdicts are plain but come from the pictures sent: a passport page's number and dates are the
 * lines of digits the text recognizer stand-in reads on it, and a face is there when the face finder
 * of the vision stand-ins finds one (in a picture, or in a JPEG frame of a video).
 */
package ekycserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.text.FirebaseVisionText;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import visionstub.FaceFinder;

public final class EkycServer {
    /** One request as the server received it. */
    public static final class Received {
        public String path;
        public String contentType;
        public final Map<String, String> fields = new LinkedHashMap<>();
        public final Map<String, Part> files = new LinkedHashMap<>();
        public JsonObject json;
    }

    /** A file part of a multipart body. */
    public static final class Part {
        public String fileName;
        public String contentType;
        public byte[] bytes;
    }

    /** The document number and dates read from a passport page (null where none was read). */
    public static final class Page {
        public String number;
        public String birthDate;
        public String expiryDate;
    }

    private static EkycServer running;

    public final List<Received> received = new ArrayList<>();
    /** The passport page each session scanned last. */
    public final Map<String, Page> pages = new LinkedHashMap<>();
    /** Whether the ID or passport picture each session sent last shows a face. */
    private final Map<String, Boolean> idFaces = new LinkedHashMap<>();
    /** ekycAcceptanceStatus of face matches; 2 means pending review. */
    public int acceptanceStatus = 1;
    private int failNextStatus;
    private final HttpServer server;

    private EkycServer(int port) throws IOException {
        // One HTTP server per process: each Robolectric sandbox has its own copy of this class,
        // and the latest one answers.
        String key = "ekycserver.http." + port;
        HttpServer shared = (HttpServer) System.getProperties().get(key);
        if (shared == null) {
            shared = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            shared.start();
            System.getProperties().put(key, shared);
        } else {
            shared.removeContext("/");
        }
        server = shared;
        server.createContext("/", this::handle);
    }

    /**
     * Starts the server on the port of the given base URL, and clears what it kept and its
     * settings.
     */
    public static synchronized EkycServer start(String baseUrl) throws IOException {
        if (running == null) {
            running = new EkycServer(URI.create(baseUrl).getPort());
        }
        synchronized (running) {
            running.received.clear();
            running.pages.clear();
            running.idFaces.clear();
            running.failNextStatus = 0;
            running.acceptanceStatus = 1;
        }
        return running;
    }

    /** Answers the next request with this HTTP status and an error body. */
    public synchronized void failNext(int status) {
        failNextStatus = status;
    }

    public synchronized Received last() {
        return received.isEmpty() ? null : received.get(received.size() - 1);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Received request = new Received();
        request.path = exchange.getRequestURI().getPath().replaceFirst("^/", "");
        request.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status = 200;
        JsonObject answer;
        synchronized (this) {
            try {
                parse(request, body);
                received.add(request);
                if (failNextStatus != 0) {
                    status = failNextStatus;
                    failNextStatus = 0;
                    answer = error(String.valueOf(status), "Request failed");
                } else {
                    String session = request.json != null && request.json.has("sessionId")
                            && !request.json.get("sessionId").isJsonNull()
                            ? request.json.get("sessionId").getAsString() : request.fields.get("sessionId");
                    if (session == null || session.isEmpty()) {
                        status = 401;
                        answer = error("401", "Invalid session");
                    } else {
                        answer = answer(request, session);
                        if (answer == null) {
                            status = 404;
                            answer = error("404", "No such endpoint: " + request.path);
                        } else {
                            answer.addProperty("sessionId", session);
                        }
                    }
                }
            } catch (RuntimeException e) {
                status = 400;
                answer = error("400", "Bad request: " + e.getMessage());
            }
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private JsonObject answer(Received request, String session) {
        JsonObject data = new JsonObject();
        switch (request.path) {
            case "ocr/single": {
                String idType = request.fields.get("idType");
                Bitmap image = decode(request.files.get("imageFile"));
                if ("passport".equalsIgnoreCase(idType)) {
                    data = passportPage(image, session);
                } else {
                    data = card(image, request.fields.get("side"));
                }
                if ("FRONT".equals(request.fields.get("side"))) {
                    idFaces.put(session, hasFace(image));
                }
                data.addProperty("idType", idType);
                break;
            }
            case "ocr/both": {
                Bitmap front = decode(request.files.get("frontIDImage"));
                idFaces.put(session, hasFace(front));
                data.add("frontID", card(front, "FRONT"));
                data.add("backID", card(decode(request.files.get("backIDImage")), "BACK"));
                data.addProperty("idType", request.fields.get("idType"));
                break;
            }
            case "liveness":
            case "liveness/match": {
                Part video = request.files.get("videoFile");
                boolean live = videoHasFace(video);
                data.addProperty("livenessDetected", live);
                data.addProperty("videoBytes", video == null ? 0 : video.bytes.length);
                if (request.path.equals("liveness/match")) {
                    data.addProperty("faceIsMatch", faceIsMatch(live, session));
                    data.addProperty("ekycAcceptanceStatus", acceptanceStatus);
                }
                break;
            }
            case "liveness/frames": {
                int faces = 0;
                for (int i = 1; i <= 3; i++) {
                    faces += hasFace(decode(request.files.get("faceImage" + i))) ? 1 : 0;
                }
                data.addProperty("livenessDetected", faces == 3);
                data.addProperty("faceIsMatch", faceIsMatch(faces == 3, session));
                data.addProperty("ekycAcceptanceStatus", acceptanceStatus);
                break;
            }
            case "facematch":
                data.addProperty("faceIsMatch", faceIsMatch(hasFace(decode(request.files.get("imageFile"))), session));
                break;
            case "passport/nfc": {
                JsonObject json = request.json;
                Page page = pages.get(session);
                boolean match = page != null && page.number != null && page.number.equals(string(json, "documentNumber"));
                data = json.deepCopy();
                data.remove("faceImage");
                data.addProperty("documentMatchesPage", match);
                JsonObject answer = success(data);
                answer.addProperty("response_message", "success");
                return answer;
            }
            default:
                return null;
        }
        return success(data);
    }

    private static JsonObject card(Bitmap decoded, String side) {
        JsonObject card = new JsonObject();
        card.addProperty("side", side);
        card.addProperty("isValid", decoded != null);
        if (decoded != null) {
            card.addProperty("imageWidth", decoded.getWidth());
            card.addProperty("imageHeight", decoded.getHeight());
        }
        return card;
    }

    /**
     * Reads a passport page: its lines of digits, top to bottom, are the document number, the date
     * of birth and the date of expiry. The check digits hold when all three were read in their form.
     */
    private JsonObject passportPage(Bitmap image, String session) {
        List<String> lines = new ArrayList<>();
        if (image != null) {
            try {
                FirebaseVisionText text = Tasks.await(FirebaseVision.getInstance().getOnDeviceTextRecognizer()
                        .processImage(FirebaseVisionImage.fromBitmap(image)));
                for (FirebaseVisionText.TextBlock block : text.getTextBlocks()) {
                    if (block.getText().matches("\\d+")) {
                        lines.add(block.getText());
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("text recognition failed", e);
            }
        }
        Page page = new Page();
        page.number = lines.size() > 0 ? lines.get(0) : null;
        page.birthDate = lines.size() > 1 ? lines.get(1) : null;
        page.expiryDate = lines.size() > 2 ? lines.get(2) : null;
        pages.put(session, page);
        JsonObject data = card(image, "FRONT");
        data.addProperty("isValid", !lines.isEmpty());
        data.addProperty("validCheckDigits", page.number != null && page.number.matches("\\d{8,9}")
                && isDate(page.birthDate) && isDate(page.expiryDate));
        if (page.number != null) {
            data.addProperty("passportNumber", page.number);
        }
        if (page.birthDate != null) {
            data.add("birthDate", dateField(page.birthDate));
        }
        if (page.expiryDate != null) {
            data.add("expiryDate", dateField(page.expiryDate));
        }
        return data;
    }

    /** A YYMMDD date. */
    private static boolean isDate(String text) {
        if (text == null || !text.matches("\\d{6}")) {
            return false;
        }
        int month = Integer.parseInt(text.substring(2, 4));
        int day = Integer.parseInt(text.substring(4, 6));
        return month >= 1 && month <= 12 && day >= 1 && day <= 31;
    }

    private static JsonObject dateField(String yymmdd) {
        JsonObject date = new JsonObject();
        date.addProperty("originalString", yymmdd);
        return date;
    }

    private static String string(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : null;
    }

    private static Bitmap decode(Part part) {
        return part == null || part.bytes.length == 0 ? null
                : BitmapFactory.decodeByteArray(part.bytes, 0, part.bytes.length);
    }

    /**
     * A face matches when the upload shows one and, if the session sent an ID or passport
     * picture, that picture shows one too.
     */
    private boolean faceIsMatch(boolean uploadShowsFace, String session) {
        return uploadShowsFace && idFaces.getOrDefault(session, true);
    }

    private static boolean hasFace(Bitmap image) {
        return image != null && !FaceFinder.find(image).isEmpty();
    }

    /**
     * Whether a frame of the recording shows a face: its JPEG frames (back to back, or as the
     * samples of an MP4) are found by their start marker; up to ten of them, evenly spread, are looked at.
     */
    private static boolean videoHasFace(Part video) {
        if (video == null) {
            return false;
        }
        List<Integer> starts = new ArrayList<>();
        byte[] marker = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF};
        for (int at = indexOf(video.bytes, marker, 0); at >= 0; at = indexOf(video.bytes, marker, at + 3)) {
            starts.add(at);
        }
        int step = Math.max(1, starts.size() / 10);
        for (int i = 0; i < starts.size(); i += step) {
            int end = i + 1 < starts.size() ? starts.get(i + 1) : video.bytes.length;
            if (hasFace(BitmapFactory.decodeByteArray(video.bytes, starts.get(i), end - starts.get(i)))) {
                return true;
            }
        }
        return false;
    }

    private static JsonObject success(JsonObject data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "success");
        answer.addProperty("code", "0");
        answer.addProperty("message", "Success");
        answer.add("data", data);
        return answer;
    }

    private static JsonObject error(String code, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "error");
        answer.addProperty("code", code);
        answer.addProperty("message", message);
        return answer;
    }

    private static void parse(Received request, byte[] body) {
        String type = request.contentType == null ? "" : request.contentType;
        if (type.startsWith("application/json")) {
            request.json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            return;
        }
        int at = type.indexOf("boundary=");
        if (!type.startsWith("multipart/form-data") || at < 0) {
            throw new IllegalArgumentException("unsupported body " + type);
        }
        byte[] delimiter = ("--" + type.substring(at + 9)).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length;
            if (headersStart + 1 < body.length && body[headersStart] == '-' && body[headersStart + 1] == '-') {
                return;
            }
            headersStart += 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, delimiter, headersEnd);
            if (headersEnd < 0 || next < 0) {
                throw new IllegalArgumentException("unterminated part");
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
            int contentEnd = next - 2;
            byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, Math.max(contentEnd, headersEnd + 4));
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            if (fileName != null) {
                Part part = new Part();
                part.fileName = fileName;
                part.bytes = content;
                for (String line : headers.split("\r\n")) {
                    if (line.toLowerCase().startsWith("content-type:")) {
                        part.contentType = line.substring(13).trim();
                    }
                }
                request.files.put(name, part);
            } else {
                request.fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            start = next;
        }
    }

    private static String attribute(String headers, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
