package kyc;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

import androidx.core.content.ContextCompat;

import app.upload.MultipartRequest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obrarel.ekyc110.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The eKYC server's client: SDK-wide state shared by the screens, and one request builder for each
 * upload they make. Each builder returns a request that answers its callback with the response
 * text.
 */
public class KycApi {
    /**
     * The one client.
     */
    public static final KycApi client = new KycApi();

    /**
     * Part of the camera picture that holds the card, as fractions of its width and height.
     */
    public static RectF cropArea = new RectF(0.05f, 0.3f, 0.95f, 0.7f);
    /**
     * Card side being scanned, "FRONT" or "BACK".
     */
    public static String side = "FRONT";
    public static boolean frontProcessing;
    public static boolean backProcessing;
    public static boolean showFrontHint = true;
    public static float scale = 1f;
    public static Bitmap capturedImage;

    /**
     * Remote settings per ID type, such as {"mykad": {"autoRun": true}}; null when none were given.
     */
    public JsonObject config;
    private String baseUrl;
    private String sessionId;

    /**
     * Opens a session: the server's address comes from the kyc_base_url setting.
     */
    public static void init(Context context, String sessionId) {
        client.baseUrl = context.getString(R.string.kyc_base_url);
        client.sessionId = sessionId;
    }

    public boolean isReady() {
        return baseUrl != null && !baseUrl.isEmpty();
    }

    public boolean hasSession() {
        return isReady() && sessionId != null && !sessionId.isEmpty();
    }

    /**
     * The fields every request carries.
     */
    public Map<String, String> getRequestParams() {
        Map<String, String> params = new HashMap<>();
        if (sessionId != null) {
            params.put("sessionId", sessionId);
        }
        return params;
    }

    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Returns the JSON object text with one string field added.
     */
    public static String putJsonField(String json, String key, String value) {
        JsonObject object = JsonParser.parseString(json).getAsJsonObject();
        object.addProperty(key, value);
        return object.toString();
    }

    private MultipartRequest request(String path) {
        return new MultipartRequest().setUrl(baseUrl + path).expectStringResponse();
    }

    private Map<String, String> fields(Map<String, String> params) {
        Map<String, String> fields = getRequestParams();
        if (params != null) {
            fields.putAll(params);
        }
        return fields;
    }

    private static byte[] jpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * One side of an ID card or a passport page, read by the server's OCR.
     */
    public MultipartRequest uploadSingleSide(Bitmap image, String side, boolean exportFace, String idType,
            Map<String, String> params) {
        Map<String, String> fields = fields(params);
        fields.put("side", side);
        fields.put("idType", idType);
        fields.put("exportFace", String.valueOf(exportFace));
        return request("ocr/single").withFormFields(fields).withFrontImage(jpeg(image));
    }

    /**
     * Both sides of an ID card in one request.
     */
    public MultipartRequest uploadBothSides(Bitmap front, Bitmap back, String isDemo, boolean exportFace,
            String idType, Map<String, String> params) {
        Map<String, String> fields = fields(params);
        fields.put("isDemo", isDemo);
        fields.put("idType", idType);
        fields.put("exportFace", String.valueOf(exportFace));
        return request("ocr/both").withFormFields(fields).withFrontAndBackImages(jpeg(front), jpeg(back));
    }

    /**
     * A liveness video, matched against the face of the scanned ID.
     */
    public MultipartRequest verifyVideo(File video, boolean exportFace, boolean convertedVideo,
            Map<String, String> params) {
        Map<String, String> fields = fields(params);
        fields.put("exportFace", String.valueOf(exportFace));
        fields.put("convertedVideo", String.valueOf(convertedVideo));
        return request("liveness/match").withFormFieldsAndVideo(fields, video);
    }

    /**
     * Three frames of a liveness recording, matched against the face of the scanned ID.
     */
    public MultipartRequest verifyFrames(List<Bitmap> frames, File video) {
        return request("liveness/frames").withFormFields(getRequestParams()).withImagesAndVideo(frames, video);
    }

    /**
     * A liveness video on its own.
     */
    public MultipartRequest upload(File video, Map<String, String> params) {
        return request("liveness").withFormFieldsAndVideo(fields(params), video);
    }

    /**
     * A selfie, matched against the face of the scanned ID.
     */
    public MultipartRequest submit(Bitmap face, Map<String, String> params) {
        return request("facematch").withFormFields(fields(params)).withFrontImage(jpeg(face));
    }

    /**
     * The data read from a passport chip.
     */
    public MultipartRequest verifyPassport(String documentNumber, String firstName, String lastName, String gender,
            String birthDate, String expiryDate, String nationality, String issuingState, String faceImageBase64) {
        JsonObject body = new JsonObject();
        body.addProperty("sessionId", sessionId);
        body.addProperty("documentNumber", documentNumber);
        body.addProperty("firstName", firstName);
        body.addProperty("lastName", lastName);
        body.addProperty("gender", gender);
        body.addProperty("birthDate", birthDate);
        body.addProperty("expiryDate", expiryDate);
        body.addProperty("nationality", nationality);
        body.addProperty("issuingState", issuingState);
        body.addProperty("faceImage", faceImageBase64);
        return request("passport/nfc").setJsonBody(body);
    }
}
