/*
 * Drives Ekyc's result merge directly. merge() builds the activity with a country and ID type,
 * sets its ID result JSON, puts a liveness answer in ResultStore, and calls onActivityResult with
 * request code 2 and RESULT_OK. It then parses what ResultStore holds afterwards. liveness() uses
 * the same matching data for both matchingResult and livenessResult, each with status success and
 * session s1.
 */
package com.obrarel.ekyc110.ekyc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import core.ResultStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How Ekyc merges the ID result with the liveness result it gets back. */
@RunWith(RobolectricTestRunner.class)
public class EkycMergeRulesTest {
    /**
     * A success answer for one ID side, with isValid filled in by String.format.
     */
    private static final String SIDE = "{\"status\":\"success\",\"data\":{\"isValid\":%s}}";

    private static JsonObject merge(String country, String idType, String idResult, String matchingData) {
        kyc.KycApi.init(RuntimeEnvironment.getApplication(), "s1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Ekyc.class)
                .putExtra("COUNTRY_CODE", country).putExtra("ID_TYPE", idType);
        Ekyc ekyc = Robolectric.buildActivity(Ekyc.class, intent).setup().get();
        ekyc.resultJson = idResult;
        ResultStore.setResult(liveness(matchingData));
        ekyc.onActivityResult(2, Activity.RESULT_OK, null);
        return JsonParser.parseString(ResultStore.getResult()).getAsJsonObject();
    }

    private static String liveness(String matchingData) {
        String matching = "{\"status\":\"success\",\"sessionId\":\"s1\",\"data\":" + matchingData + "}";
        return "{\"matchingResult\": " + matching + ", \"livenessResult\": " + matching + "}";
    }

    /**
     * The data object is left open so each test appends its own fields and the closing brace.
     */
    private static final String MATCH = "{\"livenessDetected\":true,\"faceIsMatch\":true";

    @Test
    public void acceptanceStatusTwoIsPendingAndIsRemoved() {
        // An acceptance status of 2 shows as isPending true, and the status field is removed from
        // the merged liveness data.
        JsonObject merged = merge("MYS", "ID", "{\"idFront\":" + String.format(SIDE, true) + ",\"idBack\":"
                + String.format(SIDE, true) + "}", MATCH + ",\"ekycAcceptanceStatus\":2}");
        assertTrue(merged.get("isPending").getAsBoolean());
        assertFalse(merged.getAsJsonObject("livenessResult").getAsJsonObject("data").has("ekycAcceptanceStatus"));
    }

    @Test
    public void theBackSideIsOptionalForOtherIds() {
        // For IDN a front side alone yields ekycSuccess true and an idBackIsValid field, and no
        // field spelled isBackIsValid. An invalid front turns ekycSuccess false.
        JsonObject merged = merge("IDN", "ID", "{\"idFront\":" + String.format(SIDE, true) + "}", MATCH + "}");
        assertTrue(merged.has("idBackIsValid"));
        assertFalse(merged.has("isBackIsValid"));
        assertTrue(merged.get("ekycSuccess").getAsBoolean());

        merged = merge("IDN", "ID", "{\"idFront\":" + String.format(SIDE, false) + "}", MATCH + "}");
        assertFalse(merged.get("ekycSuccess").getAsBoolean());
    }

    @Test
    public void aMissingFieldEndsInAnErrorNotInTheUnprocessedMerge() {
        // A Malaysian ID without its back side.
        JsonObject merged = merge("MYS", "ID", "{\"idFront\":" + String.format(SIDE, true) + "}", MATCH + "}");
        assertEquals("error", merged.get("status").getAsString());

        // A successful passport eKYC whose answer lacks the acceptance status.
        PassportNFCEkyc nfc = Robolectric.buildActivity(PassportNFCEkyc.class).setup().get();
        nfc.resultJson = "{\"passport\":{\"status\":\"success\",\"data\":{\"validCheckDigits\":true}}}";
        ResultStore.setResult(liveness(MATCH + "}"));
        nfc.onActivityResult(2, Activity.RESULT_OK, null);
        assertEquals("error", JsonParser.parseString(ResultStore.getResult()).getAsJsonObject().get("status").getAsString());
    }

    @Test
    public void anInvalidPassportFailsTheEkyc() {
        // validCheckDigits false gives passportIsValid false, and that alone turns ekycSuccess
        // false even though liveness and face match are true.
        JsonObject merged = merge("MYS", "PASSPORT",
                "{\"passport\":{\"status\":\"success\",\"data\":{\"validCheckDigits\":false}}}", MATCH + "}");
        assertFalse(merged.get("passportIsValid").getAsBoolean());
        assertFalse(merged.get("ekycSuccess").getAsBoolean());
    }
}
