/*
 * Builds one HTTP POST through chained setters, sends it on an AsyncTask and reports the outcome
 * to an OcrCallback. The setters only store values in fields of the enclosing object. The last
 * body setter called decides bodyType, and UploadTask.doInBackground reads those fields off the
 * main thread to pick a Content-Type and write either a JSON body or a multipart/form-data body of
 * text fields, JPEG images and video files. If a response type was requested, the reply is read as
 * text and kept as a String or parsed by Gson into a JsonObject. A non-200 status or any exception
 * becomes the error, and onPostExecute calls onError or onSuccess unless canceled is set. Every
 * body setter has to run before execute, and withFormFields has to run before the image setters
 * because their branches also write formFields.
 */
package app.upload;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

/**
 * One instance holds one request's settings. UploadTask reads them from the enclosing instance
 * when it runs, not when execute is called, so changing a field between those two moments can
 * change what is sent.
 */
public class MultipartRequest {

    /**
     * Target address. Its prefix picks the branch in doInBackground: a URL starting with lowercase
     * "https" goes through HttpsURLConnection with the wrapped socket factory, and any other URL
     * goes through plain HttpURLConnection.
     */
    private String url;
    /**
     * No method in this class assigns it, so every request built here is a POST, paired with
     * setDoOutput(true) in doInBackground.
     */
    private String method = "POST";
    /**
     * Both limits are in milliseconds, so each is 30 seconds. connectTimeout bounds opening the
     * connection and readTimeout bounds each wait for response data. Exceeding either throws, and
     * doInBackground stores that exception as the error.
     */
    private int connectTimeout = 30000;
    private int readTimeout = 30000;

    /**
     * Chooses both the Content-Type header and the body-writing branch. Each body setter
     * overwrites it, so the last call wins. For example, withFormFields followed by withFrontImage
     * sends TYPE_MULTIPART_FORM_IMAGE and still uses the map stored by the first call.
     */
    private BodyType bodyType = null;
    /**
     * Reuses BodyType only for its TYPE_STRING and TYPE_JSONOBJECT values. When null, the reply
     * body is not read and result stays null. TYPE_JSONOBJECT also adds an Accept:
     * application/json header.
     */
    private BodyType responseType = null;

    /**
     * execute resets it to false. While it is true, onPostExecute returns without touching the
     * callback.
     */
    private boolean canceled = false;
    /**
     * A raw map that doInBackground reads back as String entries. addHeader only puts Strings, so
     * the unchecked cast there holds. A repeated key keeps its last value.
     */
    private HashMap headers = new HashMap<String, String>();
    /**
     * Iterated in the given map's own entry order, one text part per entry. Every multipart branch
     * except TYPE_MULTIPART_FORM_VIDEO reads it, and those branches need it to be non-null or the
     * NullPointerException becomes the error.
     */
    private Map formFields;
    /**
     * Streamed from disk in chunks of at most 1,048,576 bytes. Its name becomes the part's
     * filename and is also the only input to the guessed Content-Type.
     */
    private File videoFile;
    /**
     * Read only by the TYPE_MULTIPART_FORM_IMAGE_TWO_VIDEO branch, as the extractedFaceVideo part.
     */
    private File extractedVideoFile;
    private List images;
    /**
     * Written unchanged under an image/jpeg Content-Type, and nothing checks that the bytes really
     * are JPEG. frontImage fills the single image part of the image types, and backImage is read
     * only for the backIDImage part.
     */
    private byte[] frontImage,backImage;
    /**
     * Sent for TYPE_STRING, encoded by getBytes in the platform default charset.
     */
    private String body;
    /**
     * Serialized with toString for TYPE_JSONOBJECT.
     */
    private JsonObject jsonBody;
    /**
     * Receives the outcome in onPostExecute on the main thread. When it is null, the outcome is
     * discarded.
     */
    private OcrCallback callback;
    /**
     * Kept as a field but created anew by each TYPE_MULTIPART_FORM write and closed there. Closing
     * it also closes the connection's output stream.
     */
    private PrintWriter writer;

    /**
     * Names the request body layouts and, through TYPE_STRING and TYPE_JSONOBJECT, the expected
     * response form. Each multipart value matches a fixed list and order of part names written in
     * doInBackground, and the Content-Type checks there cover each multipart value.
     */
    public enum BodyType {
        TYPE_STRING,
        TYPE_JSONOBJECT,
        TYPE_MULTIPART_FORM,
        TYPE_X_WWW_FORM_URLENCODED,
        TYPE_MULTIPART_FORM_VIDEO,
        TYPE_MULTIPART_FORM_IMAGE,
        TYPE_MULTIPART_FORM_IMAGES,
        TYPE_MULTIPART_FORM_AND_VIDEO,
        TYPE_MULTIPART_THREE_IMAGES,
        TYPE_MULTIPART_THREE_IMAGES_BYTES,
        TYPE_MULTIPART_FORM_IMAGE_VIDEO,
        TYPE_MULTIPART_FORM_IMAGE_TWO_VIDEO
    }

    /**
     * Only the first three list elements are used, as faceImage1 to faceImage3, and each must be a
     * Bitmap. A shorter list or another element type throws inside doInBackground, and the
     * exception is reported as the error. The video follows as videoFile. This also sets the body
     * type, and its branch writes formFields too, so withFormFields has to be called before this
     * method, not after it.
     */
    public MultipartRequest withImagesAndVideo(List images, File videoFile) {
        this.bodyType = BodyType.TYPE_MULTIPART_THREE_IMAGES;
        this.images = images;
        this.videoFile = videoFile;

        return this;
    }

    /**
     * Stores the map reference, not a copy, so its entries are read only when the background task
     * iterates them. Later setters that pick an image type leave formFields as it is, which is
     * what lets those types send these fields too.
     */
    public MultipartRequest withFormFields(Map formFields) {
        this.bodyType = BodyType.TYPE_MULTIPART_FORM;
        this.formFields = formFields;

        return this;
    }

    /**
     * Sends every form field first and then the videoFile part, so this type needs no other
     * setter.
     */
    public MultipartRequest withFormFieldsAndVideo(Map formFields, File videoFile) {
        this.bodyType = BodyType.TYPE_MULTIPART_FORM_AND_VIDEO;
        this.formFields = formFields;
        this.videoFile = videoFile;

        return this;
    }

    /**
     * The image goes in a part named imageFile, followed by the form fields. The branch iterates
     * formFields, so a map must already be stored by an earlier withFormFields or
     * withFormFieldsAndVideo call.
     */
    public MultipartRequest withFrontImage(byte[] frontImage) {
        this.bodyType = BodyType.TYPE_MULTIPART_FORM_IMAGE;
        this.frontImage = frontImage;

        return this;
    }

    /**
     * Sends frontIDImage, then backIDImage, then the form fields. Like withFrontImage it relies on
     * formFields being set earlier, and it needs both arrays to be non-null.
     */
    public MultipartRequest withFrontAndBackImages(byte[] frontImage, byte[] backImage) {
        this.bodyType = BodyType.TYPE_MULTIPART_FORM_IMAGES;
        this.frontImage = frontImage;
        this.backImage = backImage;

        return this;
    }

    /**
     * Caller headers are applied before Content-Type and Accept are set. For any body type that
     * sets Content-Type, or for a JSON response type, those later values replace a header of the
     * same name added here.
     */
    public MultipartRequest addHeader(String key, String value) {
        headers.put(key, value);
        return this;
    }

    /**
     * Makes doInBackground parse the whole reply text as one JSON object. A reply that is not a
     * JSON object ends up as the error instead of a result. Calling expectStringResponse
     * afterwards replaces this choice.
     */
    public MultipartRequest expectJsonResponse() {
        responseType = BodyType.TYPE_JSONOBJECT;
        return this;
    }

    /**
     * Delivers the reply lines as one String, joined with nothing between them.
     */
    public MultipartRequest expectStringResponse() {
        responseType = BodyType.TYPE_STRING;
        return this;
    }

    /**
     * Returns at once. The work runs on an AsyncTask, which must be started from the main thread,
     * and the outcome arrives later through the callback. Each call starts a new task over the
     * same fields and resets canceled, so a fresh run is not suppressed.
     */
    public MultipartRequest execute() {
        canceled = false;
        UploadTask uploadTask = new UploadTask();
        uploadTask.execute();
        return this;
    }

    /**
     * The string is parsed by new URL only when the task runs, so a malformed address is reported
     * through onError rather than thrown here.
     */
    public MultipartRequest setUrl(String uri){
        this.url = uri;
        return this;
    }

    /**
     * The callback is read only in onPostExecute, so setting it after execute still works as long
     * as that happens before the task finishes.
     */
    public MultipartRequest setCallback(OcrCallback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Sent with Content-Type application/json. The body is the object's toString text, encoded by
     * getBytes in the platform default charset.
     */
    public MultipartRequest setJsonBody(JsonObject jsonBody) {
        this.bodyType = BodyType.TYPE_JSONOBJECT;
        this.jsonBody = jsonBody;
        return this;
    }

    /**
     * An inner, non-static class, so it reads the enclosing request's fields directly. Each task
     * keeps its own error and result.
     */
    class UploadTask extends AsyncTask<Void, Void, Void> {

        /**
         * Set by the catch block or by the non-200 status check. When it is non-null,
         * onPostExecute reports it and never delivers result.
         */
        private Exception error = null;
        /**
         * Holds a String or a JsonObject depending on responseType, or stays null when no response
         * type was requested.
         */
        private Object result = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs off the main thread. It opens the connection, sets method, timeouts and headers,
         * writes the body for bodyType, reads the reply if responseType is set and checks the
         * status. Every exception is caught here and stored in error instead of being thrown. The
         * two outer branches repeat the same steps, and only the https one wraps the socket
         * factory.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Parsed first, so a malformed URL throws straight into the catch below before any
                // connection exists.
                URL myurl = new URL(url);
                HttpURLConnection conn;
                OutputStream os;
                BufferedReader br;
                StringBuilder sb;
                DataOutputStream request;
                // The prefix test is case-sensitive, so only a lowercase "https" URL gets the
                // socket factory wrapping below.
                if (url.startsWith("https")) {
                    HttpsURLConnection conntemp = null;
                    // The boundary is built from the current time. For millis 1000 it is
                    // "----1000", each part then opens with the line "------1000", and the body
                    // ends with "------1000--". The same string goes into the Content-Type header
                    // and the body, and the two must match.
                    String boundary = "----" + System.currentTimeMillis();
                    // openConnection only creates the connection object. Nothing is sent until
                    // getOutputStream is called.
                    conntemp = (HttpsURLConnection) myurl.openConnection();
                    conn = conntemp;
                    // add request method
                    conn.setRequestMethod(method);
                    // A connect or read that runs past these limits throws, and the catch below
                    // records it. The onPostExecute check reworks only a message that is exactly
                    // "timeout".
                    conn.setConnectTimeout(connectTimeout);
                    conn.setReadTimeout(readTimeout);
                    // add all request headers
                    for (Map.Entry<String,String> entry : ((Set<Map.Entry<String,String>>) headers.entrySet())) {
                        conn.setRequestProperty(entry.getKey(), entry.getValue());
                    }
                    // Content-Type is set after the caller's headers, so it overrides any they
                    // added. TYPE_STRING gets no Content-Type here and keeps the connection
                    // default.
                    if ((bodyType != null && bodyType.equals(BodyType.TYPE_JSONOBJECT)))
                        conn.setRequestProperty("Content-Type", "application/json");
                    // Each multipart type announces the same boundary string that its body branch
                    // writes between parts.
                    if ((bodyType != null && bodyType.equals(BodyType.TYPE_MULTIPART_FORM)))
                        conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                    if ((bodyType != null && bodyType.equals(BodyType.TYPE_MULTIPART_FORM_VIDEO)))
                        conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                    if ((bodyType != null && bodyType.equals(BodyType.TYPE_MULTIPART_FORM_IMAGE)))
                        conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                    if ((bodyType != null && bodyType.equals(BodyType.TYPE_MULTIPART_FORM_IMAGES)))
                        conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                    if ((bodyType != null && bodyType.equals(BodyType.TYPE_MULTIPART_THREE_IMAGES)))
                        conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                    if ((bodyType != null && bodyType.equals(BodyType.TYPE_MULTIPART_FORM_AND_VIDEO)))
                        conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                    if ((bodyType != null && bodyType.equals(BodyType.TYPE_MULTIPART_FORM_IMAGE_VIDEO)))
                        conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                    if ((bodyType != null && bodyType.equals(BodyType.TYPE_MULTIPART_FORM_IMAGE_TWO_VIDEO)))
                        conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                    // Only a JSON response type sends Accept. A string response type sends no
                    // Accept header of its own.
                    if (responseType != null && responseType.equals(BodyType.TYPE_JSONOBJECT))
                        conn.setRequestProperty("Accept", "application/json");
                    // Set before getOutputStream, because the socket is created when the
                    // connection opens. The wrapper receives the connection's current factory as
                    // its constructor argument.
                    conntemp.setSSLSocketFactory(new TlsSocketFactory(conntemp.getSSLSocketFactory()));
                    // write body if there is any to write
                    conn.setDoOutput(true);
                    // getOutputStream opens the connection and sends the headers, so every request
                    // property above must already be set. Setting one after this point throws
                    // IllegalStateException.
                    if (bodyType != null) os = conn.getOutputStream();
                    else os = null;
                    // Only one branch below writes the body for bodyType. Each multipart branch
                    // ends with the closing delimiter, the boundary followed by "--", which tells
                    // the server that no parts follow.
                    if (bodyType.equals(BodyType.TYPE_STRING)) {
                        os.write(body.getBytes());
                    }
                    else if (bodyType.equals(BodyType.TYPE_JSONOBJECT)) {
                        os.write(jsonBody.toString().getBytes());
                    }
                    else if (bodyType.equals(BodyType.TYPE_MULTIPART_FORM)) {
                        // The PrintWriter encodes field names and values as UTF-8. Autoflush is
                        // on, but it reacts only to println, printf and format, not append, so the
                        // explicit flush below is what sends the text.
                        writer = new PrintWriter(new OutputStreamWriter(os, "UTF-8"), true);
                        for (Map.Entry<String,String> entry : ((Set<Map.Entry<String,String>>) formFields.entrySet())) {
                            // Each field becomes one part: delimiter line, Content-Disposition
                            // header, blank line, value, CRLF. A field code=42 with boundary
                            // ----1000 gives the lines ------1000, Content-Disposition: form-data;
                            // name="code", an empty line, then 42.
                            writer.append("--" + boundary);
                            writer.append("\r\n");
                            writer.append("Content-Disposition: form-data; name=\"" + entry.getKey()
                                    + "\"");
                            writer.append("\r\n");
                            writer.append("\r\n");
                            writer.append(entry.getValue());
                            writer.append("\r\n");
                        }
                        // The closing delimiter. With an empty map, the body is only this line.
                        writer.append("--" + boundary + "--").append("\r\n");
                        writer.flush();
                        // Closing the writer closes os as well, so nothing may write to it after
                        // this. The reply is still readable from the connection.
                        writer.close();
                    }
                    else if (bodyType.equals(BodyType.TYPE_MULTIPART_FORM_AND_VIDEO)) {
                        // writeBytes writes one byte per char and drops the high byte. Names and
                        // values here arrive intact only when they fit in ISO-8859-1. Only the
                        // TYPE_MULTIPART_FORM branch encodes text as UTF-8.
                        request = new DataOutputStream(os);
                        for (Map.Entry<String,String> entry : ((Set<Map.Entry<String,String>>) formFields.entrySet())) {
                            request.writeBytes("--" + boundary + "\r\n");
                            request.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"");
                            request.writeBytes("\r\n");
                            request.writeBytes("\r\n");
                            request.writeBytes(entry.getValue());
                            request.writeBytes("\r\n");
                        }
                        // The file part follows the text fields and reuses the same delimiter.
                        request.writeBytes("--" + boundary + "\r\n");
                        // The filename is the file's own name. The Content-Type comes from
                        // guessContentTypeFromName, which looks only at the name's extension and
                        // never at the file's contents.
                        request.writeBytes("Content-Disposition: form-data;"
                                + "name=\"videoFile\";"
                                + String.format ("filename=\"%s\"", videoFile.getName()));
                        request.writeBytes("\r\n");
                        request.writeBytes("Content-Type: " + URLConnection.guessContentTypeFromName(videoFile.getName()));
                        request.writeBytes("\r\n");
                        request.writeBytes("\r\n");
                        // The file is closed however the write ends.
                        try (FileInputStream fStream = new FileInputStream(
                                MultipartRequest.this.videoFile)) {
                            // available() is capped at 1,048,576 bytes, and the buffer is sized
                            // once from this first result. Take a 2,500,000-byte file where
                            // available reports the remaining length. Reads return 1,048,576, then
                            // 1,048,576, then 402,848 bytes. After that available is 0, a read of
                            // length 0 returns 0, and the loop stops. An empty file gives a
                            // zero-length buffer and an empty part.
                            int bufferSize = Math.min(fStream.available(), 1048576);
                            byte[] buffer = new byte[bufferSize];
                            int bytesRead = fStream.read(buffer, 0, bufferSize);
                            while (bytesRead > 0) {
                                request.write(buffer, 0, bytesRead);
                                bufferSize = Math.min(fStream.available(), 1048576);
                                bytesRead = fStream.read(buffer, 0, bufferSize);
                            }
                        }

                        // send multipart form data necesssary after file
                        // data...
                        request.writeBytes("\r\n");
                        // The CRLF written just before this ends the file data, and this closing
                        // delimiter ends the body.
                        request.writeBytes("--" + boundary + "--");
                        request.writeBytes("\r\n");

                        // close streams
                        request.flush();
                        // Closing the DataOutputStream closes os as well. The reply is read
                        // afterwards from the same connection.
                        request.close();
                    }
                    else if (bodyType.equals(BodyType.TYPE_MULTIPART_FORM_IMAGE_VIDEO)) {
                        // Part order here is the imageFile part from frontImage, then each form
                        // field, then the videoFile part.
                        request = new DataOutputStream(os);
                        // write image file
                        request.writeBytes("--" + boundary + "\r\n");
                        request.writeBytes("Content-Disposition: form-data;"
                                + "name=\"imageFile\";"
                                + "filename=\"face.jpeg\"");
                        request.writeBytes("\r\n");
                        request.writeBytes("Content-Type: image/jpeg");
                        request.writeBytes("\r\n");
                        request.writeBytes("\r\n");
                        // frontImage is written as raw bytes. A null array throws
                        // NullPointerException, which the outer catch records as the error.
                        request.write(frontImage);
                        request.writeBytes("\r\n");
                        // write form fields
                        for (Map.Entry<String,String> entry : ((Set<Map.Entry<String,String>>) formFields.entrySet())) {
                            request.writeBytes("--" + boundary + "\r\n");
                            request.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"");
                            request.writeBytes("\r\n");
                            request.writeBytes("\r\n");
                            request.writeBytes(entry.getValue());
                            request.writeBytes("\r\n");
                        }
                        //write video
                        request.writeBytes("--" + boundary + "\r\n");
                        request.writeBytes("Content-Disposition: form-data;"
                                + "name=\"videoFile\";"
                                + String.format ("filename=\"%s\"", videoFile.getName()));
                        request.writeBytes("\r\n");
                        request.writeBytes("Content-Type: " + URLConnection.guessContentTypeFromName(videoFile.getName()));
                        request.writeBytes("\r\n");
                        request.writeBytes("\r\n");
                        // The same chunked copy as in the TYPE_MULTIPART_FORM_AND_VIDEO branch: at
                        // most 1,048,576 bytes per read, until available reports nothing left.
                        FileInputStream fStream = new FileInputStream(
                                MultipartRequest.this.videoFile);
                        int bufferSize = Math.min(fStream.available(), 1048576);
                        byte[] buffer = new byte[bufferSize];
                        int bytesRead = fStream.read(buffer, 0, bufferSize);
                        while (bytesRead > 0) {
                            request.write(buffer, 0, bytesRead);
                            bufferSize = Math.min(fStream.available(), 1048576);
                            bytesRead = fStream.read(buffer, 0, bufferSize);
                        }
                        // send multipart form data necesssary after file
                        request.writeBytes("\r\n");
                        fStream.close();
                        request.writeBytes("--" + boundary + "--");
                        request.writeBytes("\r\n");
                        // close streams
                        request.flush();
                        request.close();
                    }
                    else if (bodyType.equals(BodyType.TYPE_MULTIPART_FORM_IMAGE_TWO_VIDEO)) {
                        // Parts, in order: faceImage from frontImage, the form fields,
                        // originalFaceVideo from videoFile, then extractedFaceVideo from
                        // extractedVideoFile. Both file fields must be non-null and readable.
                        request = new DataOutputStream(os);
                        // write image file
                        request.writeBytes("--" + boundary + "\r\n");
                        request.writeBytes("Content-Disposition: form-data;"
                                + "name=\"faceImage\";"
                                + "filename=\"face.jpeg\"");
                        request.writeBytes("\r\n");
                        request.writeBytes("Content-Type: image/jpeg");
                        request.writeBytes("\r\n");
                        request.writeBytes("\r\n");
                        request.write(frontImage);
                        request.writeBytes("\r\n");
                        // write form fields
                        for (Map.Entry<String,String> entry : ((Set<Map.Entry<String,String>>) formFields.entrySet())) {
                            request.writeBytes("--" + boundary + "\r\n");
                            request.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"");
                            request.writeBytes("\r\n");
                            request.writeBytes("\r\n");
                            request.writeBytes(entry.getValue());
                            request.writeBytes("\r\n");
                        }
                        //write original video
                        request.writeBytes("--" + boundary + "\r\n");
                        request.writeBytes("Content-Disposition: form-data;"
                                + "name=\"originalFaceVideo\";"
                                + String.format ("filename=\"%s\"", videoFile.getName()));
                        request.writeBytes("\r\n");
                        request.writeBytes("Content-Type: " + URLConnection.guessContentTypeFromName(videoFile.getName()));
                        request.writeBytes("\r\n");
                        request.writeBytes("\r\n");
                        FileInputStream fStream = new FileInputStream(
                                MultipartRequest.this.videoFile);
                        int bufferSize = Math.min(fStream.available(), 1048576);
                        byte[] buffer = new byte[bufferSize];
                        int bytesRead = fStream.read(buffer, 0, bufferSize);
                        while (bytesRead > 0) {
                            request.write(buffer, 0, bytesRead);
                            bufferSize = Math.min(fStream.available(), 1048576);
                            bytesRead = fStream.read(buffer, 0, bufferSize);
                        }
                        // send multipart form data necesssary after file
                        request.writeBytes("\r\n");
                        fStream.close();
                        // This delimiter is not the closing one, because the second video part
                        // still follows.
                        request.writeBytes("--" + boundary + "\r\n");
                        request.writeBytes("Content-Disposition: form-data;"
                                + "name=\"extractedFaceVideo\";"
                                + String.format ("filename=\"%s\"", extractedVideoFile.getName()));
                        request.writeBytes("\r\n");
                        request.writeBytes("Content-Type: " + URLConnection.guessContentTypeFromName(extractedVideoFile.getName()));
                        request.writeBytes("\r\n");
                        request.writeBytes("\r\n");
                        FileInputStream fStream2 = new FileInputStream(
                                MultipartRequest.this.extractedVideoFile);
                        // The buffer is reallocated for the second file and sized from that file's
                        // own first available() result.
                        bufferSize = Math.min(fStream2.available(), 1048576);
                        buffer = new byte[bufferSize];
                        bytesRead = fStream2.read(buffer, 0, bufferSize);
                        while (bytesRead > 0) {
                            request.write(buffer, 0, bytesRead);
                            bufferSize = Math.min(fStream2.available(), 1048576);
                            bytesRead = fStream2.read(buffer, 0, bufferSize);
                        }
                        // send multipart form data necesssary after file
                        request.writeBytes("\r\n");
                        fStream2.close();
                        request.writeBytes("--" + boundary + "--");
                        request.writeBytes("\r\n");
                        // close streams
                        request.flush();
                        request.close();
                    }
                    else if (bodyType.equals(BodyType.TYPE_MULTIPART_FORM_VIDEO)) {
                        // A single videoFile part. formFields is not read, so this type needs no
                        // map.
                        request = new DataOutputStream(os);
                        //write video
                        request.writeBytes("--" + boundary + "\r\n");
                        request.writeBytes("Content-Disposition: form-data;"
                                + "name=\"videoFile\";"
                                + String.format ("filename=\"%s\"", videoFile.getName()));
                        request.writeBytes("\r\n");
                        request.writeBytes("Content-Type: " + URLConnection.guessContentTypeFromName(videoFile.getName()));
                        request.writeBytes("\r\n");
                        request.writeBytes("\r\n");
                        FileInputStream fStream = new FileInputStream(
                                MultipartRequest.this.videoFile);
                        int bufferSize = Math.min(fStream.available(), 1048576);
                        byte[] buffer = new byte[bufferSize];
                        int bytesRead = fStream.read(buffer, 0, bufferSize);
                        while (bytesRead > 0) {
                            request.write(buffer, 0, bytesRead);
                            bufferSize = Math.min(fStream.available(), 1048576);
                            bytesRead = fStream.read(buffer, 0, bufferSize);
                        }
                        // send multipart form data necesssary after file
                        request.writeBytes("\r\n");
                        fStream.close();
                        request.writeBytes("--" + boundary + "--");
                        request.writeBytes("\r\n");
                        // close streams
                        request.flush();
                        request.close();
                    }
                    else if (bodyType.equals(BodyType.TYPE_MULTIPART_FORM_IMAGE)) {
                        // The image goes in a part with a fixed name and filename, with the
                        // caller's bytes unchanged, followed by the form fields and the closing
                        // delimiter.
                        request = new DataOutputStream(os);
                        // write image file
                        request.writeBytes("--" + boundary + "\r\n");
                        request.writeBytes("Content-Disposition: form-data;"
                                + "name=\"imageFile\";"
                                + "filename=\"mykad.jpeg\"");
                        request.writeBytes("\r\n");
                        request.writeBytes("Content-Type: image/jpeg");
                        request.writeBytes("\r\n");
                        request.writeBytes("\r\n");
                        request.write(frontImage);
                        request.writeBytes("\r\n");
                        // write form fields
                        for (Map.Entry<String,String> entry : ((Set<Map.Entry<String,String>>) formFields.entrySet())) {
                            // The delimiter and its CRLF go out in two calls here, but the bytes
                            // are the same as in the branches above.
                            request.writeBytes("--" + boundary);
                            request.writeBytes("\r\n");
                            request.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey()
                                    + "\"");
                            request.writeBytes("\r\n");
                            request.writeBytes("\r\n");
                            request.writeBytes(entry.getValue());
                            request.writeBytes("\r\n");
                        }
                        request.writeBytes("--" + boundary + "--");
                        request.writeBytes("\r\n");
                        // close streams
                        request.flush();
                        request.close();
                    } else if (bodyType.equals(BodyType.TYPE_MULTIPART_FORM_IMAGES)) {
                        // Two fixed image parts, frontIDImage then backIDImage, are followed by
                        // the fields. Both arrays are written raw.
                        request = new DataOutputStream(os);
                        // write image file
                        request.writeBytes("--" + boundary + "\r\n");
                        request.writeBytes("Content-Disposition: form-data;"
                                + "name=\"frontIDImage\";"
                                + "filename=\"frontID.jpeg\"");
                        request.writeBytes("\r\n");
                        request.writeBytes("Content-Type: image/jpeg");
                        request.writeBytes("\r\n");
                        request.writeBytes("\r\n");
                        request.write(frontImage);
                        request.writeBytes("\r\n");
                        //write second image
                        request.writeBytes("--" + boundary + "\r\n");
                        request.writeBytes("Content-Disposition: form-data;"
                                + "name=\"backIDImage\";"
                                + "filename=\"backID.jpeg\"");
                        request.writeBytes("\r\n");
                        request.writeBytes("Content-Type: image/jpeg");
                        request.writeBytes("\r\n");
                        request.writeBytes("\r\n");
                        request.write(backImage);
                        request.writeBytes("\r\n");
                        // write form fields
                        for (Map.Entry<String,String> entry : ((Set<Map.Entry<String,String>>) formFields.entrySet())) {
                            request.writeBytes("--" + boundary);
                            request.writeBytes("\r\n");
                            request.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey()
                                    + "\"");
                            request.writeBytes("\r\n");
                            request.writeBytes("\r\n");
                            request.writeBytes(entry.getValue());
                            request.writeBytes("\r\n");
                        }
                        request.writeBytes("--" + boundary + "--");
                        request.writeBytes("\r\n");
                        // close streams
                        request.flush();
                        request.close();
                    }
                    else if (bodyType.equals(BodyType.TYPE_MULTIPART_THREE_IMAGES)) {
                        // The three face images come first, then the fields, then the video part
                        // written by writeVideoPart.
                        request = new DataOutputStream(os);
                        // The count is fixed, so indexes 0 to 2 become faceImage1 to faceImage3
                        // and any elements past index 2 are not sent.
                        for(int i = 0; i < 3; i++) {
                            request.writeBytes("--" + boundary + "\r\n");
                            // Built only for the debug log on the next line, and the same text is
                            // written again below. Its filename is the list element's toString
                            // text, not a file name read from disk.
                            String a = "Content-Disposition: form-data;"
                                    + "name=\"faceImage" + (i+1) + "\";"
                                    + "filename=\"" + images.get(i) + "\"";
                            Log.d("asdfgh", "a:" + a);
                            request.writeBytes("Content-Disposition: form-data;"
                                    + "name=\"faceImage" + (i+1) + "\";"
                                    + "filename=\"" + images.get(i) + "\"");
                            request.writeBytes("\r\n");
                            request.writeBytes("Content-Type: image/jpeg");
                            request.writeBytes("\r\n");
                            request.writeBytes("\r\n");
                            // Each Bitmap is re-encoded as JPEG at quality 90 before writing, so
                            // the bytes sent differ from any earlier encoding of that image.
                            request.write(compressBitmap((Bitmap)images.get(i)));
                            request.writeBytes("\r\n");
                        }
                        // write form fields
                        for (Map.Entry<String,String> entry : ((Set<Map.Entry<String,String>>) formFields.entrySet())) {
                            request.writeBytes("--" + boundary);
                            request.writeBytes("\r\n");
                            request.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey()
                                    + "\"");
                            request.writeBytes("\r\n");
                            request.writeBytes("\r\n");
                            request.writeBytes(entry.getValue());
                            request.writeBytes("\r\n");
                        }
                        // Writes the videoFile part with its trailing CRLF, so only the closing
                        // delimiter is left to write.
                        writeVideoPart(request, boundary);
                        request.writeBytes("--" + boundary + "--");
                        request.writeBytes("\r\n");
                        // close streams
                        request.flush();
                        request.close();
                    }
                    // read response from server
                    if (responseType != null) {
                        // getResponseCode waits for the server's reply. A 200 reply is read from
                        // getInputStream, and any other code, other 2xx codes included, from
                        // getErrorStream, so an error reply is read and parsed the same way.
                        InputStream in;
                        if(conn.getResponseCode() == 200) {
                            in = conn.getInputStream();
                        } else {
                            in = conn.getErrorStream();
                        }
                        // InputStreamReader without a charset decodes with the platform default.
                        br = new BufferedReader(new InputStreamReader(in));
                        sb = new StringBuilder();
                        String output;
                        // readLine strips line endings, so lines are joined with nothing between
                        // them. The three lines {, "a":1 and } become {"a":1}.
                        while ((output = br.readLine()) != null) {
                            sb.append(output);
                        }
                        String response = sb.toString();
                        br.close();
                        in.close();
                        if (responseType.equals(BodyType.TYPE_STRING)) {
                            result = response;
                        }
                        else if (responseType.equals(BodyType.TYPE_JSONOBJECT)) {
                            // A reply text that contains both 413 and Request Entity Too Large
                            // becomes HttpException(413) before any parse is tried. The throw
                            // lands in the catch below and is stored as the error.
                            if (response.contains("413") && response.contains("Request Entity Too Large")) {
                                throw new HttpException(413);
                            }
                            // trim drops surrounding whitespace. parseString throws on malformed
                            // text, and getAsJsonObject throws when the top level is not an
                            // object, for example an array. Either exception is recorded as the
                            // error.
                            result = JsonParser.parseString(response.trim()).getAsJsonObject();
                        }
                    }
                    // This runs even when no response type is expected, so the status is always
                    // awaited here. A non-200 status sets the error even when result already holds
                    // the parsed error body, so both can be set at once; the error is reported.
                    if (conn.getResponseCode() != 200) {
                        error = new HttpException(conn.getResponseCode());
                    }
                } else {
                    // Non-https branch. It runs the same steps as above, including an equally
                    // time-based boundary, but does not wrap the socket factory.
                    String boundary = "----" + System.currentTimeMillis();
                    // open connection
                    conn = (HttpURLConnection) myurl.openConnection();
                    // add request method
                    conn.setRequestMethod(method);
                    conn.setConnectTimeout(connectTimeout);
                    conn.setReadTimeout(readTimeout);
                    // add all request headers
                    for (Map.Entry<String,String> entry : ((Set<Map.Entry<String,String>>) headers.entrySet())) {
                        conn.setRequestProperty(entry.getKey(), entry.getValue());
                    }
                    // The same header rules as the https branch: caller headers first, then
                    // Content-Type for the JSON and multipart types.
                    if ((bodyType != null && bodyType.equals(BodyType.TYPE_JSONOBJECT)))
                        conn.setRequestProperty("Content-Type", "application/json");
                    if ((bodyType != null && bodyType.equals(BodyType.TYPE_MULTIPART_FORM)))
                        conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                    if ((bodyType != null && bodyType.equals(BodyType.TYPE_MULTIPART_FORM_VIDEO)))
                        conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                    if ((bodyType != null && bodyType.equals(BodyType.TYPE_MULTIPART_FORM_AND_VIDEO)))
                        conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                    if ((bodyType != null && bodyType.equals(BodyType.TYPE_MULTIPART_FORM_IMAGE_VIDEO)))
                        conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                    if ((bodyType != null && bodyType.equals(BodyType.TYPE_MULTIPART_FORM_IMAGE_TWO_VIDEO)))
                        conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                    if ((bodyType != null && bodyType.equals(BodyType.TYPE_MULTIPART_FORM_IMAGE)))
                        conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                    if ((bodyType != null && bodyType.equals(BodyType.TYPE_MULTIPART_FORM_IMAGES)))
                        conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                    if ((bodyType != null && bodyType.equals(BodyType.TYPE_MULTIPART_THREE_IMAGES)))
                        conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                    if (responseType != null && responseType.equals(BodyType.TYPE_JSONOBJECT))
                        conn.setRequestProperty("Accept", "application/json");
                    // write body if there is any to write
                    conn.setDoOutput(true);
                    // As in the https branch, this call opens the connection, so the headers above
                    // are final.
                    if (bodyType != null) os = conn.getOutputStream();
                    else os = null;
                    // Each type writes the same part names and order as its counterpart in the
                    // https branch. A change to one branch's layout needs the same change in the
                    // other, or servers will see different bodies depending on the URL scheme.
                    if (bodyType.equals(BodyType.TYPE_STRING))
                        os.write(body.getBytes());
                    else if (bodyType.equals(BodyType.TYPE_JSONOBJECT))
                        os.write(jsonBody.toString().getBytes());
                    else if (bodyType.equals(BodyType.TYPE_MULTIPART_FORM)) {
                        writer = new PrintWriter(new OutputStreamWriter(os, "UTF-8"), true);
                        for (Map.Entry<String,String> entry : ((Set<Map.Entry<String,String>>) formFields.entrySet())) {
                            writer.append("--" + boundary);
                            writer.append("\r\n");
                            writer.append("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"");
                            writer.append("\r\n");
                            writer.append("\r\n");
                            writer.append(entry.getValue());
                            writer.append("\r\n");
                        }
                        writer.append("--" + boundary + "--").append("\r\n");
                        writer.flush();
                        writer.close();
                    }
                    else if (bodyType.equals(BodyType.TYPE_MULTIPART_FORM_AND_VIDEO)) {
                        // Form fields first and then videoFile, with the file closed by
                        // try-with-resources as in the https branch.
                        request = new DataOutputStream(os);
                        for (Map.Entry<String,String> entry : ((Set<Map.Entry<String,String>>) formFields.entrySet())) {
                            request.writeBytes("--" + boundary + "\r\n");
                            request.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"");
                            request.writeBytes("\r\n");
                            request.writeBytes("\r\n");
                            request.writeBytes(entry.getValue());
                            request.writeBytes("\r\n");
                        }
                        request.writeBytes("--" + boundary + "\r\n");
                        request.writeBytes("Content-Disposition: form-data;"
                                + "name=\"videoFile\";"
                                + String.format ("filename=\"%s\"", videoFile.getName()));
                        request.writeBytes("\r\n");
                        request.writeBytes("Content-Type: " + URLConnection.guessContentTypeFromName(videoFile.getName()));
                        request.writeBytes("\r\n");
                        request.writeBytes("\r\n");
                        try (FileInputStream fStream = new FileInputStream(
                                MultipartRequest.this.videoFile)) {
                            int bufferSize = Math.min(fStream.available(), 1048576);
                            byte[] buffer = new byte[bufferSize];
                            int bytesRead = fStream.read(buffer, 0, bufferSize);
                            while (bytesRead > 0) {
                                request.write(buffer, 0, bytesRead);
                                bufferSize = Math.min(fStream.available(), 1048576);
                                bytesRead = fStream.read(buffer, 0, bufferSize);
                            }
                        }

                        // send multipart form data necesssary after file
                        // data...
                        request.writeBytes("\r\n");
                        request.writeBytes("--" + boundary + "--");
                        request.writeBytes("\r\n");

                        // close streams
                        request.flush();
                        request.close();
                    }
                    else if (bodyType.equals(BodyType.TYPE_MULTIPART_FORM_IMAGE_VIDEO)) {
                        // imageFile from frontImage, then the fields, then videoFile, matching the
                        // https branch.
                        request = new DataOutputStream(os);
                        // write image file
                        request.writeBytes("--" + boundary + "\r\n");
                        request.writeBytes("Content-Disposition: form-data;"
                                + "name=\"imageFile\";"
                                + "filename=\"face.jpeg\"");
                        request.writeBytes("\r\n");
                        request.writeBytes("Content-Type: image/jpeg");
                        request.writeBytes("\r\n");
                        request.writeBytes("\r\n");
                        request.write(frontImage);
                        request.writeBytes("\r\n");
                        // write form fields
                        for (Map.Entry<String,String> entry : ((Set<Map.Entry<String,String>>) formFields.entrySet())) {
                            request.writeBytes("--" + boundary + "\r\n");
                            request.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"");
                            request.writeBytes("\r\n");
                            request.writeBytes("\r\n");
                            request.writeBytes(entry.getValue());
                            request.writeBytes("\r\n");
                        }
                        //write video
                        request.writeBytes("--" + boundary + "\r\n");
                        request.writeBytes("Content-Disposition: form-data;"
                                + "name=\"videoFile\";"
                                + String.format ("filename=\"%s\"", videoFile.getName()));
                        request.writeBytes("\r\n");
                        request.writeBytes("Content-Type: " + URLConnection.guessContentTypeFromName(videoFile.getName()));
                        request.writeBytes("\r\n");
                        request.writeBytes("\r\n");
                        FileInputStream fStream = new FileInputStream(
                                MultipartRequest.this.videoFile);
                        int bufferSize = Math.min(fStream.available(), 1048576);
                        byte[] buffer = new byte[bufferSize];
                        int bytesRead = fStream.read(buffer, 0, bufferSize);
                        while (bytesRead > 0) {
                            request.write(buffer, 0, bytesRead);
                            bufferSize = Math.min(fStream.available(), 1048576);
                            bytesRead = fStream.read(buffer, 0, bufferSize);
                        }
                        // send multipart form data necesssary after file
                        request.writeBytes("\r\n");
                        fStream.close();
                        request.writeBytes("--" + boundary + "--");
                        request.writeBytes("\r\n");
                        // close streams
                        request.flush();
                        request.close();
                    }
                    else if (bodyType.equals(BodyType.TYPE_MULTIPART_FORM_IMAGE_TWO_VIDEO)) {
                        // faceImage, the fields, originalFaceVideo and extractedFaceVideo, in the
                        // same order as the https branch.
                        request = new DataOutputStream(os);
                        // write image file
                        request.writeBytes("--" + boundary + "\r\n");
                        request.writeBytes("Content-Disposition: form-data;"
                                + "name=\"faceImage\";"
                                + "filename=\"face.jpeg\"");
                        request.writeBytes("\r\n");
                        request.writeBytes("Content-Type: image/jpeg");
                        request.writeBytes("\r\n");
                        request.writeBytes("\r\n");
                        request.write(frontImage);
                        request.writeBytes("\r\n");
                        // write form fields
                        for (Map.Entry<String,String> entry : ((Set<Map.Entry<String,String>>) formFields.entrySet())) {
                            request.writeBytes("--" + boundary + "\r\n");
                            request.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"");
                            request.writeBytes("\r\n");
                            request.writeBytes("\r\n");
                            request.writeBytes(entry.getValue());
                            request.writeBytes("\r\n");
                        }
                        //write video
                        request.writeBytes("--" + boundary + "\r\n");
                        request.writeBytes("Content-Disposition: form-data;"
                                + "name=\"originalFaceVideo\";"
                                + String.format ("filename=\"%s\"", videoFile.getName()));
                        request.writeBytes("\r\n");
                        request.writeBytes("Content-Type: " + URLConnection.guessContentTypeFromName(videoFile.getName()));
                        request.writeBytes("\r\n");
                        request.writeBytes("\r\n");
                        FileInputStream fStream = new FileInputStream(
                                MultipartRequest.this.videoFile);
                        int bufferSize = Math.min(fStream.available(), 1048576);
                        byte[] buffer = new byte[bufferSize];
                        int bytesRead = fStream.read(buffer, 0, bufferSize);
                        while (bytesRead > 0) {
                            request.write(buffer, 0, bytesRead);
                            bufferSize = Math.min(fStream.available(), 1048576);
                            bytesRead = fStream.read(buffer, 0, bufferSize);
                        }
                        // send multipart form data necesssary after file
                        request.writeBytes("\r\n");
                        fStream.close();
                        request.writeBytes("--" + boundary + "\r\n");
                        request.writeBytes("Content-Disposition: form-data;"
                                + "name=\"extractedFaceVideo\";"
                                + String.format ("filename=\"%s\"", extractedVideoFile.getName()));
                        request.writeBytes("\r\n");
                        request.writeBytes("Content-Type: " + URLConnection.guessContentTypeFromName(extractedVideoFile.getName()));
                        request.writeBytes("\r\n");
                        request.writeBytes("\r\n");
                        FileInputStream fStream2 = new FileInputStream(
                                MultipartRequest.this.extractedVideoFile);
                        bufferSize = Math.min(fStream2.available(), 1048576);
                        buffer = new byte[bufferSize];
                        bytesRead = fStream2.read(buffer, 0, bufferSize);
                        while (bytesRead > 0) {
                            request.write(buffer, 0, bytesRead);
                            bufferSize = Math.min(fStream2.available(), 1048576);
                            bytesRead = fStream2.read(buffer, 0, bufferSize);
                        }
                        // send multipart form data necesssary after file
                        request.writeBytes("\r\n");
                        fStream2.close();
                        request.writeBytes("--" + boundary + "--");
                        request.writeBytes("\r\n");
                        // close streams
                        request.flush();
                        request.close();
                    }
                    else if (bodyType.equals(BodyType.TYPE_MULTIPART_FORM_VIDEO)) {
                        // A single videoFile part. formFields is not read.
                        request = new DataOutputStream(os);
                        //write video
                        request.writeBytes("--" + boundary + "\r\n");
                        request.writeBytes("Content-Disposition: form-data;"
                                + "name=\"videoFile\";"
                                + String.format ("filename=\"%s\"", videoFile.getName()));
                        request.writeBytes("\r\n");
                        request.writeBytes("Content-Type: " + URLConnection.guessContentTypeFromName(videoFile.getName()));
                        request.writeBytes("\r\n");
                        request.writeBytes("\r\n");
                        FileInputStream fStream = new FileInputStream(
                                MultipartRequest.this.videoFile);
                        int bufferSize = Math.min(fStream.available(), 1048576);
                        byte[] buffer = new byte[bufferSize];
                        int bytesRead = fStream.read(buffer, 0, bufferSize);
                        while (bytesRead > 0) {
                            request.write(buffer, 0, bytesRead);
                            bufferSize = Math.min(fStream.available(), 1048576);
                            bytesRead = fStream.read(buffer, 0, bufferSize);
                        }
                        // send multipart form data necesssary after file
                        request.writeBytes("\r\n");
                        fStream.close();
                        request.writeBytes("--" + boundary + "--");
                        request.writeBytes("\r\n");
                        // close streams
                        request.flush();
                        request.close();
                    }
                    else if (bodyType.equals(BodyType.TYPE_MULTIPART_FORM_IMAGE)) {
                        // One image part from frontImage, followed by the form fields.
                        request = new DataOutputStream(os);
                        // write image file
                        request.writeBytes("--" + boundary + "\r\n");
                        request.writeBytes("Content-Disposition: form-data;"
                                + "name=\"imageFile\";"
                                + "filename=\"mykad.jpeg\"");
                        request.writeBytes("\r\n");
                        request.writeBytes("Content-Type: image/jpeg");
                        request.writeBytes("\r\n");
                        request.writeBytes("\r\n");
                        request.write(frontImage);
                        request.writeBytes("\r\n");
                        // write form fields
                        for (Map.Entry<String,String> entry : ((Set<Map.Entry<String,String>>) formFields.entrySet())) {
                            request.writeBytes("--" + boundary);
                            request.writeBytes("\r\n");
                            request.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey()
                                    + "\"");
                            request.writeBytes("\r\n");
                            request.writeBytes("\r\n");
                            request.writeBytes(entry.getValue());
                            request.writeBytes("\r\n");
                        }
                        request.writeBytes("--" + boundary + "--");
                        request.writeBytes("\r\n");
                        // close streams
                        request.flush();
                        request.close();
                    } else if (bodyType.equals(BodyType.TYPE_MULTIPART_FORM_IMAGES)) {
                        // frontIDImage and backIDImage, then the fields.
                        request = new DataOutputStream(os);
                        // write image file
                        request.writeBytes("--" + boundary + "\r\n");
                        request.writeBytes("Content-Disposition: form-data;"
                                + "name=\"frontIDImage\";"
                                + "filename=\"frontID.jpeg\"");
                        request.writeBytes("\r\n");
                        request.writeBytes("Content-Type: image/jpeg");
                        request.writeBytes("\r\n");
                        request.writeBytes("\r\n");
                        request.write(frontImage);
                        request.writeBytes("\r\n");
                        //write second image
                        request.writeBytes("--" + boundary + "\r\n");
                        request.writeBytes("Content-Disposition: form-data;"
                                + "name=\"backIDImage\";"
                                + "filename=\"backID.jpeg\"");
                        request.writeBytes("\r\n");
                        request.writeBytes("Content-Type: image/jpeg");
                        request.writeBytes("\r\n");
                        request.writeBytes("\r\n");
                        request.write(backImage);
                        request.writeBytes("\r\n");
                        // write form fields
                        for (Map.Entry<String,String> entry : ((Set<Map.Entry<String,String>>) formFields.entrySet())) {
                            request.writeBytes("--" + boundary);
                            request.writeBytes("\r\n");
                            request.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey()
                                    + "\"");
                            request.writeBytes("\r\n");
                            request.writeBytes("\r\n");
                            request.writeBytes(entry.getValue());
                            request.writeBytes("\r\n");
                        }
                        request.writeBytes("--" + boundary + "--");
                        request.writeBytes("\r\n");
                        // close streams
                        request.flush();
                        request.close();
                    }
                    else if (bodyType.equals(BodyType.TYPE_MULTIPART_THREE_IMAGES)) {
                        // Three compressed face images, the fields, then the shared video part
                        // writer.
                        request = new DataOutputStream(os);
                        for(int i = 0; i < 3; i++) {
                            request.writeBytes("--" + boundary + "\r\n");
                            request.writeBytes("Content-Disposition: form-data;"
                                    + "name=\"faceImage" + (i+1) + "\";"
                                    + "filename=\"" + images.get(i) + "\"");
                            request.writeBytes("\r\n");
                            request.writeBytes("Content-Type: image/jpeg");
                            request.writeBytes("\r\n");
                            request.writeBytes("\r\n");
                            request.write(compressBitmap((Bitmap)images.get(i)));
                            request.writeBytes("\r\n");
                        }
                        // write form fields
                        for (Map.Entry<String,String> entry : ((Set<Map.Entry<String,String>>) formFields.entrySet())) {
                            request.writeBytes("--" + boundary);
                            request.writeBytes("\r\n");
                            request.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey()
                                    + "\"");
                            request.writeBytes("\r\n");
                            request.writeBytes("\r\n");
                            request.writeBytes(entry.getValue());
                            request.writeBytes("\r\n");
                        }
                        writeVideoPart(request, boundary);
                        request.writeBytes("--" + boundary + "--");
                        request.writeBytes("\r\n");
                        // close streams
                        request.flush();
                        request.close();
                    }
                    // read response from server
                    if (responseType != null) {
                        InputStream in;
                        // The same reply handling as the https branch, including the use of
                        // getErrorStream for any non-200 code.
                        if(conn.getResponseCode() == 200) {
                            in = conn.getInputStream();
                        } else {
                            in = conn.getErrorStream();
                        }
                        br = new BufferedReader(new InputStreamReader(in));
                        sb = new StringBuilder();
                        String output;
                        while ((output = br.readLine()) != null) {
                            sb.append(output);
                        }
                        String response = sb.toString();
                        br.close();
                        in.close();
                        if (responseType.equals(BodyType.TYPE_STRING)) {
                            result = response;
                        }
                        else if (responseType.equals(BodyType.TYPE_JSONOBJECT)) {
                            // The same 413 check as the https branch, done before parsing.
                            if (response.contains("413") && response.contains("Request Entity Too Large")) {
                                throw new HttpException(413);
                            }
                            result = JsonParser.parseString(response.trim()).getAsJsonObject();
                        }
                    }
                    // As in the https branch, a non-200 status sets error even after result was
                    // filled, and onPostExecute reports the error.
                    if (conn.getResponseCode() != 200) {
                        error = new HttpException(conn.getResponseCode());
                    }
                }
            } catch (Exception e) {
                // Any failure, from the URL parse to JSON parsing, ends here. result may already
                // hold a value, but error takes precedence when the task reports.
                error = e;
                e.printStackTrace();
                // Logged under the tag Exception with the exception's toString text, after the
                // stack trace is printed.
                Log.d("Exception", error.toString());
            }
            // The task returns Void. The outcome travels in error and result, not in the return
            // value.
            return null;
        }

        /**
         * Runs on the main thread after doInBackground. It checks canceled, then reports error if
         * it is set and result otherwise. An exception thrown by onSuccess is passed to onError,
         * so one task can call onSuccess and then onError.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (canceled) {
                return;
            }
            // Without a callback, the outcome of the task is dropped.
            if (callback != null) {
                try {
                    if (error != null) {
                        // getMessage can return null, for example for an exception built without a
                        // message, so it is checked before equals is called on it.
                        if (error.getMessage()!=null) {
                            // Only an exception whose message is exactly "timeout" is reworded.
                            // Other timeout messages are not matched.
                            if (error.getMessage().equals("timeout")) {
                                error = new Exception("Timeout occurred on EKYC process");
                            }
                        }
                        // The return keeps onSuccess from running after an error has been
                        // reported.
                        callback.onError(error);
                        return;
                    }
                    // result can be null here, when no response type was requested and the status
                    // was 200.
                    callback.onSuccess(result);
                }
                catch (Exception e) {
                    // Only exceptions thrown while calling the callbacks or rewording the error
                    // reach this handler.
                    callback.onError(e);
                }
            }
        }

        /**
         * Writes videoFile as the videoFile part; the file is closed however the write ends.
         */
        private void writeVideoPart(DataOutputStream request, String boundary) throws IOException {
            // The same part layout as the TYPE_MULTIPART_FORM_AND_VIDEO branch. videoFile must be
            // non-null and readable, or the exception ends the whole request as its error.
            request.writeBytes("--" + boundary + "\r\n");
            request.writeBytes("Content-Disposition: form-data;"
                    + "name=\"videoFile\";"
                    + String.format ("filename=\"%s\"", videoFile.getName()));
            request.writeBytes("\r\n");
            request.writeBytes("Content-Type: " + URLConnection.guessContentTypeFromName(videoFile.getName()));
            request.writeBytes("\r\n");
            request.writeBytes("\r\n");
            try (FileInputStream fStream = new FileInputStream(videoFile)) {
                // The same chunked copy: at most 1,048,576 bytes per read, stopping when available
                // reports nothing left and a zero-length read returns 0.
                int bufferSize = Math.min(fStream.available(), 1048576);
                byte[] buffer = new byte[bufferSize];
                int bytesRead = fStream.read(buffer, 0, bufferSize);
                while (bytesRead > 0) {
                    request.write(buffer, 0, bytesRead);
                    bufferSize = Math.min(fStream.available(), 1048576);
                    bytesRead = fStream.read(buffer, 0, bufferSize);
                }
            }
            // This CRLF ends the file data. The caller writes the next delimiter after it.
            request.writeBytes("\r\n");
        }

        /**
         * Encodes the whole bitmap in memory, so each image's full JPEG bytes are held at once
         * before being written to the request.
         */
        private byte[] compressBitmap(Bitmap bitmap) {
            // JPEG quality on the 0 to 100 scale of Bitmap.compress. Every face image is encoded
            // at this same fixed value.
            int quality = 90;
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
            // toByteArray returns a new array holding the compressed bytes.
            return outputStream.toByteArray();
        }
    }
}
