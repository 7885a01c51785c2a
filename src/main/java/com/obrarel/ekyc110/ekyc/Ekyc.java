/*
 * Runs an identity-verification flow as a chain of sub-activities. It reads its options from the
 * launching intent and obtains camera and audio permissions. It then starts a document scan
 * (request 1 for cards, 3 for passports), followed by a face liveness and matching step (request
 * 2). Each sub-activity leaves JSON in ResultStore, which onActivityResult reads, stopping with
 * showError on any error status and keeping the document JSON in resultJson. After the face step
 * the two JSON texts are merged and summary flags are derived; the result is then optionally
 * encrypted with ResultStore session values before finishWithResult.
 */
package com.obrarel.ekyc110.ekyc;

import base.BaseActivity;
import androidx.core.app.ActivityCompat;
import core.IdRes;
import core.LayoutRes;
import core.ResultStore;
import helper.Crypto;
import kyc.KycApi;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.obrarel.ekyc110.faceliveness.FaceLivenessMatchingAuto;
import com.obrarel.ekyc110.faceliveness.FaceLivenessMatchingHMS;
import com.obrarel.ekyc110.ocr.MyKadOcr;
import com.obrarel.ekyc110.ocr.PassportOcr;

import java.util.Objects;

public class Ekyc extends BaseActivity {
    /**
     * Gates only the raw result log for request 1.
     */
    public boolean debugLogging = false;

    public boolean mykadAuto;
    public boolean exportFace;
    public boolean faceAuto;
    public String countryCode;
    public String idType;
    /**
     * Overwritten in onCreate by getStringExtra, which yields null when the extra is absent; the
     * value is passed on to the face step unchanged.
     */
    public String cameraFacing = "FRONT";
    public boolean activeLiveness = false;
    public boolean ifEncryption = false;

    /**
     * Holds the document JSON between the scan and the face step; request 2 appends the face JSON
     * to it.
     */
    public String resultJson;
    ////////////////////////////////////// OVERRIDE //////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activityEkyc);
        contentView = findViewById(IdRes.ekycContainer);

        mykadAuto = getIntent().getBooleanExtra("MYKAD_AUTO", false);
        exportFace = getIntent().getBooleanExtra("EXPORT_FACE", false);
        faceAuto = getIntent().getBooleanExtra("FACE_AUTO", true);
        countryCode = getIntent().getStringExtra("COUNTRY_CODE");
        idType = getIntent().getStringExtra("ID_TYPE");
        cameraFacing = getIntent().getStringExtra("CAMERA_FACING");
        activeLiveness = getIntent().getBooleanExtra("ACTIVATE_ACTIVE_LIVENESS", false);
        ifEncryption = getIntent().getBooleanExtra("IF_ENCRYPTION", false);

        // Both the country code and the ID type are required; on the error path no scan or
        // permission request is started.
        if (countryCode == null || idType == null) {
            showError("Missing Parameter");
        } else {
            if (KycApi.hasPermissions(context, permissions)) {
                startIdScan();
            } else {
                // Request code 10 must match the check in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, permissions, 10);
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The parameter named permissions shadows the field, so the check uses this.permissions.
        // It re-queries the granted state through KycApi rather than reading grantResults.
        if (requestCode == 10) {
            try {
                if (KycApi.hasPermissions(context, this.permissions)) {
                    startIdScan();
                } else {
                    showError("Missing Camera & Record Audio Permissions");
                }
            } catch (Exception e) {
                e.printStackTrace();
                showError("Failed getting permissions, please try again");
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            String jsonResult;
            // A card scan that is not RESULT_OK returns silently, and no face step is started.
            if (requestCode == 1) {
                if (resultCode != RESULT_OK) {
                    return;
                }

                jsonResult = ResultStore.getResult();

                if(debugLogging){
                    Log.e(logTag, "RESULT: " + jsonResult);
                }

                // A result that is not a JSON object throws here and lands in the outer catch with
                // the generic parsing error.
                JsonObject jObj = JsonParser.parseString(jsonResult).getAsJsonObject();

                if (jObj.has("status") && jObj.get("status").getAsString().equals("error")) {
                    String code = getJsonString(jObj, "code");
                    String msg = getJsonString(jObj, "message");
                    showError(msg);
                } else {

                    // A missing idFront or status makes frontStatus null, so the equals below
                    // throws into the outer catch.
                    JsonObject frontRes = getJsonObject(jObj, "idFront");
                    String frontStatus = getJsonString(frontRes, "status");

                    String backStatus = "";
                    JsonObject backRes = null;
                    // The back side is optional, and its errors are checked only when idBack is
                    // present.
                    if(jObj.has("idBack")) {
                        backRes = getJsonObject(jObj, "idBack");
                        backStatus = getJsonString(backRes, "status");
                    }

                    if (frontStatus.equals("error")) {
                        String code = getJsonString(frontRes, "code");
                        String msg = getJsonString(frontRes, "message");
                        showError(msg);

                    } else {

                        if(backRes != null && backStatus.equals("error")) {
                            String code = getJsonString(backRes, "code");
                            String msg = getJsonString(backRes, "message");
                            showError(msg);

                        } else {

                            // Map result
                            JsonObject frontData = frontRes.get("data").getAsJsonObject();

                            // When the front data wraps its fields under frontID, that inner
                            // object replaces data and jsonResult is re-serialised from jObj. For
                            // example, {"idFront":{"data":{"frontID":{...}}}} becomes
                            // {"idFront":{"data":{...}}}. A missing data member makes the get
                            // above throw.
                            String frontToBeReplaced =  "frontID";
                            if(frontData.has(frontToBeReplaced)){
                                JsonObject replacedData = frontData.get(frontToBeReplaced).getAsJsonObject().deepCopy();
                                frontRes.remove("data");
                                frontRes.add("data", replacedData);
                                jsonResult = jObj.toString();
                            }
                            // Map result end

                            resultJson = jsonResult.trim();

                            // The document result waits in resultJson until request 2 completes.
                            startFaceLiveness();

                        }
                    }
                }
            }else if(requestCode == 2){
                // Only a CANCELLED status ends the flow as cancelled; any other failure is just
                // logged and nothing further runs.
                if (resultCode != RESULT_OK) {
                    String errorStatus = null;
                    if(data != null){
                        errorStatus = data.getStringExtra("STATUS");
                    }

                    if (Objects.equals(errorStatus, "CANCELLED")) {
                        finishCancelled();
                        return;
                    }

                    Log.e(logTag, "Something is wrong here.");
                    return;
                }

                jsonResult = ResultStore.getResult();

                JsonObject jObj = JsonParser.parseString(jsonResult).getAsJsonObject();

                if(jObj.has("status") && jObj.get("status").getAsString().equals("error")){
                    String code = getJsonString(jObj, "code");
                    String msg = getJsonString(jObj, "message");
                    showError(msg);

                }else{
                    // A missing matchingResult, livenessResult or status leaves a null status, so
                    // the equals checks throw into the outer catch; matching errors are reported
                    // before liveness errors.
                    JsonObject matchingRes = getJsonObject(jObj, "matchingResult");
                    JsonObject livenessRes = getJsonObject(jObj, "livenessResult");
                    String matchingStatus = getJsonString(matchingRes, "status");
                    String livenessStatus = getJsonString(livenessRes, "status");

                    if(matchingStatus.equals("error")){
                        String code = getJsonString(matchingRes, "code");
                        String msg = getJsonString(matchingRes, "message");
                        showError(msg);

                    }else if(livenessStatus.equals("error")){
                        String code = getJsonString(livenessRes, "code");
                        String msg = getJsonString(livenessRes, "message");
                        showError(msg);

                    }else{
                        resultJson += jsonResult.trim();

                        // resultJson now holds two objects back to back. These replacements splice
                        // them into one, turning {"idFront":{...}}{"matchingResult":{...}} into
                        // {"idFront":{...},"matchingResult":{...}}.
                        resultJson = resultJson.replace("}{",",");
                        resultJson = resultJson.replace("} {",",");

                        // Any failure from here on ends with the generic error, never with the
                        // merged but unprocessed resultJson.
                        try {
                            JsonObject resultJObj = JsonParser.parseString(resultJson).getAsJsonObject();

                            // For passports, ekycSuccess requires valid check digits, a face match
                            // and detected liveness. isPending also needs ekycAcceptanceStatus
                            // equal to 2, and here a missing status throws into the inner catch.
                            if(idType.equalsIgnoreCase("PASSPORT")){
                                JsonObject faceIdJObj = getJsonObject(matchingRes, "data");
                                resultJObj.addProperty("livenessDetected", faceIdJObj.get("livenessDetected").getAsBoolean());
                                resultJObj.addProperty("faceIsMatch", faceIdJObj.get("faceIsMatch").getAsBoolean());

                                // The passport key exists because request 3 wrapped the scan
                                // result under it.
                                JsonObject passportRes = getJsonObject(resultJObj,"passport");
                                JsonObject passportJObj = getJsonObject(passportRes, "data");
                                resultJObj.addProperty("passportIsValid", passportJObj.get("validCheckDigits").getAsBoolean());

                                resultJObj.addProperty("ekycSuccess",(
                                        passportJObj.get("validCheckDigits").getAsBoolean()
                                                && faceIdJObj.get("faceIsMatch").getAsBoolean()
                                                && faceIdJObj.get("livenessDetected").getAsBoolean())
                                );

                                resultJObj.addProperty("isPending", (resultJObj.get("ekycSuccess").getAsBoolean() && faceIdJObj.get("ekycAcceptanceStatus").getAsInt() == 2));

                            }else if(countryCode.equalsIgnoreCase("MYS") && idType.equalsIgnoreCase("ID")){
                                // This branch requires idBack; without it getJsonObject returns
                                // null and the read throws into the error below.
                                JsonObject faceIdJObj = getJsonObject(matchingRes, "data");
                                resultJObj.addProperty("livenessDetected", faceIdJObj.get("livenessDetected").getAsBoolean());
                                resultJObj.addProperty("faceIsMatch", faceIdJObj.get("faceIsMatch").getAsBoolean());

                                JsonObject idFrontRes = getJsonObject(resultJObj,"idFront");
                                JsonObject idFrontJObj = getJsonObject(idFrontRes, "data");
                                resultJObj.addProperty("idFrontIsValid", idFrontJObj.get("isValid").getAsBoolean());


                                JsonObject idBackRes = getJsonObject(resultJObj,"idBack");
                                JsonObject idBackJObj = getJsonObject(idBackRes, "data");
                                resultJObj.addProperty("idBackIsValid", idBackJObj.get("isValid").getAsBoolean());

                                // For a Malaysian ID card, both sides must report isValid true,
                                // together with a face match and liveness.
                                resultJObj.addProperty("ekycSuccess",(
                                        idFrontJObj.get("isValid").getAsBoolean()
                                                && idBackJObj.get("isValid").getAsBoolean()
                                                && faceIdJObj.get("faceIsMatch").getAsBoolean()
                                                && faceIdJObj.get("livenessDetected").getAsBoolean())
                                );

                                resultJObj.addProperty("isPending", (resultJObj.get("ekycSuccess").getAsBoolean() && faceIdJObj.get("ekycAcceptanceStatus").getAsInt() == 2));

                            }else{
                                // For other card types the back is optional: a missing or errored
                                // back counts as valid and is written as JSON null.
                                JsonObject faceIdJObj = getJsonObject(matchingRes, "data");
                                resultJObj.addProperty("livenessDetected", faceIdJObj.get("livenessDetected").getAsBoolean());
                                resultJObj.addProperty("faceIsMatch", faceIdJObj.get("faceIsMatch").getAsBoolean());

                                JsonObject idFrontRes = getJsonObject(resultJObj,"idFront");
                                JsonObject idFrontJObj = getJsonObject(idFrontRes, "data");
                                resultJObj.addProperty("idFrontIsValid", idFrontJObj.get("isValid").getAsBoolean());

                                boolean idFrontIsValid = idFrontJObj.get("isValid").getAsBoolean();
                                boolean idBackIsValid = false;

                                JsonObject idBackRes = null;
                                String idBackStatus = "";
                                if(resultJObj.has("idBack")){
                                    idBackRes = getJsonObject(resultJObj,"idBack");
                                    idBackStatus = getJsonString(idBackRes, "status");
                                }

                                if(idBackRes != null && !idBackStatus.equals("error")){
                                    JsonObject idBackJObj = getJsonObject(idBackRes, "data");
                                    resultJObj.addProperty("idBackIsValid", idBackJObj.get("isValid").getAsBoolean());

                                    idBackIsValid = idBackJObj.get("isValid").getAsBoolean();
                                }else{
                                    // Gson's JsonObject.add stores a null value as JsonNull, so
                                    // the key is present with a null value.
                                    resultJObj.add("idBackIsValid", null);
                                    idBackIsValid = true;
                                }

                                Boolean ekycResult = (
                                        idFrontIsValid
                                                && idBackIsValid
                                                && faceIdJObj.get("faceIsMatch").getAsBoolean()
                                                && faceIdJObj.get("livenessDetected").getAsBoolean());

                                // Whenever this condition holds, idBackIsValid is already true, so
                                // the recomputed value equals the one above. Net effect: only a
                                // present, non-error back with isValid false fails the check.
                                if(idBackRes == null || idBackIsValid){
                                    ekycResult = (
                                            idFrontIsValid
                                                    && faceIdJObj.get("faceIsMatch").getAsBoolean()
                                                    && faceIdJObj.get("livenessDetected").getAsBoolean());

                                }

                                resultJObj.addProperty("ekycSuccess", ekycResult);

                                // Unlike the other branches, a missing ekycAcceptanceStatus here
                                // just leaves isPending false instead of throwing.
                                Boolean isPending = false;
                                if(resultJObj.get("ekycSuccess").getAsBoolean()){
                                    if(faceIdJObj.has("ekycAcceptanceStatus")){
                                        if(faceIdJObj.get("ekycAcceptanceStatus").getAsInt() == 2){
                                            isPending = true;
                                        }
                                    }
                                }

                                resultJObj.addProperty("isPending", isPending);

                            }

                            // Remove ekycAcceptanceStatus from result
                            JsonObject matchingResJObj = getJsonObject(resultJObj,"matchingResult");
                            // Must run after isPending has been computed from this field.
                            // resultJObj was parsed separately, so removing the field here leaves
                            // matchingRes untouched. A missing matchingResult or data throws into
                            // the error.
                            JsonObject matchingDataJObj = getJsonObject(matchingResJObj,"data");
                            if(matchingDataJObj.has("ekycAcceptanceStatus")){
                                matchingDataJObj.remove("ekycAcceptanceStatus");
                            }

                            // A missing livenessResult or data makes getJsonObject return null,
                            // and the has call throws into the inner catch.
                            JsonObject livenessResJObj = getJsonObject(resultJObj,"livenessResult");
                            JsonObject livenessDataJObj = getJsonObject(livenessResJObj,"data");
                            if(livenessDataJObj.has("ekycAcceptanceStatus")){
                                livenessDataJObj.remove("ekycAcceptanceStatus");
                            }

                            JsonObject finalResult;
                            // Encryption applies only when it was requested and ResultStore holds
                            // a session key; otherwise the plain result is returned. The encrypted
                            // envelope carries only sessionId and encryptedResult.
                            if(ifEncryption && ResultStore.hasSessionKey()){
                                String sessionEncryptionKey = ResultStore.getSessionKey();
                                String sessionEncryptionIv = ResultStore.getSessionIv();
                                String ekycFinalResult = Crypto.encrypt(resultJObj.toString(),sessionEncryptionKey,sessionEncryptionIv, ResultStore.getSessionSalt(), ResultStore.getSessionTag(), ResultStore.getSessionAlgorithm());
                                finalResult = new JsonObject();
                                finalResult.addProperty("sessionId", getJsonString(matchingRes, "sessionId"));
                                finalResult.addProperty("encryptedResult",ekycFinalResult);
                            }else{
                                // The sessionId comes from the matching result; if it is absent,
                                // getJsonString returns null and addProperty stores JSON null.
                                resultJObj.addProperty("sessionId", getJsonString(matchingRes, "sessionId"));
                                finalResult = resultJObj;
                            }

                            finishWithResult(finalResult.toString());

                        } catch (Exception e) {
                            e.printStackTrace();
                            showError("Failed parsing result, please try again");
                        }
                    }
                }
            }else if(requestCode == 3){
                // Unlike request 1, a missing status here makes get return null and throws into
                // the outer catch.
                if (resultCode != RESULT_OK) {
                    return;
                }

                jsonResult = ResultStore.getResult();

                JsonObject jObj = JsonParser.parseString(jsonResult).getAsJsonObject();

                if (jObj.get("status").getAsString().equals("error")) {
                    String code = getJsonString(jObj, "code");
                    String msg = getJsonString(jObj, "message");
                    showError(msg);
                } else {
                    // The passport scan is nested under a passport key so that the passport branch
                    // of request 2 can find it. For example, {"data":{...}} becomes {"passport":
                    // {"data":{...}}}.
                    jsonResult = String.format("{\"passport\": %s}", jsonResult).trim();
                    resultJson = jsonResult.trim();
                    startFaceLiveness();
                }
            }


        } catch (Exception e) {
            // Any parse or null failure in any request branch ends here with the same generic
            // message.
            e.printStackTrace();
            showError("Failed parsing result, please try again");
        }
    }

    ////////////////////////////////////// CUSTOM FUNCTIONS //////////////////////////////////////

    public final String[] permissions = new String[]{
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA
    };

    /**
     * Google Play services are preferred, then HMS. If neither is available, the Auto activity is
     * still used.
     */
    public final void startFaceLiveness(){
        Intent intent;

        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        if (googleAPI.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            intent = new Intent(Ekyc.this, FaceLivenessMatchingAuto.class);

        } else {
            HuaweiApiAvailability hApiAvail = HuaweiApiAvailability.getInstance();
            int resultCode = hApiAvail.isHuaweiMobileServicesAvailable(this);

            if (resultCode == com.huawei.hms.api.ConnectionResult.SUCCESS) {
                intent = new Intent(Ekyc.this, FaceLivenessMatchingHMS.class);

            }else{
                intent = new Intent(Ekyc.this, FaceLivenessMatchingAuto.class);

            }
        }

        // The face step receives only these three options; the country code and ID type are not
        // passed on.
        intent.putExtra("EXPORT_FACE", exportFace);
        intent.putExtra("CAMERA_FACING", cameraFacing);
        intent.putExtra("ACTIVATE_ACTIVE_LIVENESS", activeLiveness);

        // Request code 2 routes the face result to the merge branch of onActivityResult.
        startActivityForResult(intent, 2);
    }

    public final void startIdScan() {
        Intent intent;
        String id;

        // A Malaysian ID card uses the scan ID mykad, and AUTO_CAPTURE is added only when
        // mykadAuto is set.
        if (countryCode.equalsIgnoreCase("MYS") && idType.equalsIgnoreCase("ID")) {
            intent = new Intent(this, MyKadOcr.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            if (mykadAuto) {
                intent.putExtra("AUTO_CAPTURE", true);
            }
            id = "mykad";

            intent.putExtra("EXPORT_FACE", exportFace);
        }else if (idType.equalsIgnoreCase("PASSPORT")) {
            // The passport path builds its own intent with request code 3 and returns early,
            // skipping the shared ID_TYPE and request-1 launch below.
            Intent passportIntent = new Intent(this, PassportOcr.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            passportIntent.putExtra("EXPORT_FACE", exportFace);

            id = "passport";
            passportIntent.putExtra("ID_TYPE", id);
            startActivityForResult(passportIntent, 3);
            return;
        } else {
            intent = new Intent(this, MyKadOcr.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // Other cards reuse the same scan activity with a derived ID; for example, country SGP
            // and type ID give sgp_id.
            id = countryCode.toLowerCase() + "_" + idType.toLowerCase();

            intent.putExtra("EXPORT_FACE", exportFace);
        }

        intent.putExtra("ID_TYPE", id);
        startActivityForResult(intent, 1);
    }

    ////////////////////////////////////// CUSTOM FUNCTION END //////////////////////////////////////

    ////////////////////////////////////// HELPER FUNCTIONS //////////////////////////////////////
    public final JsonObject getJsonObject(JsonObject jObj, String key) {
        // Returns null for a null object, a missing key or a non-object value (getAsJsonObject
        // throws), so callers can chain calls; the null surfaces later as an exception that the
        // catch blocks handle.
        if (jObj == null || !jObj.has(key)) return null;
        try {
            return jObj.get(key).getAsJsonObject();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Follows the same null rules as getJsonObject. A primitive such as 5 or true comes back as
     * the text "5" or "true", while an object, array or JsonNull throws inside getAsString and
     * yields null.
     */
    public final String getJsonString(JsonObject jObj, String key) {
        if (jObj == null || !jObj.has(key)) return null;
        try {
            return jObj.get(key).getAsString();
        } catch (Exception e) {
            return null;
        }
    }
}
