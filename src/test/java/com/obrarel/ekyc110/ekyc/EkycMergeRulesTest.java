package com.obrarel.ekyc110.ekyc;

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
    private static final String SIDE = "{\"status\":\"success\",\"data\":{\"isValid\":%s}}";

    private static JsonObject merge(String country, String idType, String idResult, String matchingData) {
        kyc.KycApi.init(RuntimeEnvironment.getApplication(), "s1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Ekyc.class)
                .putExtra("COUNTRY_CODE", country).putExtra("ID_TYPE", idType);
        Ekyc ekyc = Robolectric.buildActivity(Ekyc.class, intent).setup().get();
        ekyc.resultJson = idResult;
        String matching = "{\"status\":\"success\",\"sessionId\":\"s1\",\"data\":" + matchingData + "}";
        ResultStore.setResult("{\"matchingResult\": " + matching + ", \"livenessResult\": " + matching + "}");
        ekyc.onActivityResult(2, Activity.RESULT_OK, null);
        return JsonParser.parseString(ResultStore.getResult()).getAsJsonObject();
    }

    private static final String MATCH = "{\"livenessDetected\":true,\"faceIsMatch\":true";

    @Test
    public void acceptanceStatusTwoIsPendingAndIsRemoved() {
        JsonObject merged = merge("MYS", "ID", "{\"idFront\":" + String.format(SIDE, true) + ",\"idBack\":"
                + String.format(SIDE, true) + "}", MATCH + ",\"ekycAcceptanceStatus\":2}");
        assertTrue(merged.get("isPending").getAsBoolean());
        assertFalse(merged.getAsJsonObject("livenessResult").getAsJsonObject("data").has("ekycAcceptanceStatus"));
    }

    @Test
    public void theBackSideIsOptionalForOtherIds() {
        JsonObject merged = merge("IDN", "ID", "{\"idFront\":" + String.format(SIDE, true) + "}", MATCH + "}");
        assertTrue(merged.has("idBackIsValid"));
        assertFalse(merged.has("isBackIsValid"));
        assertTrue(merged.get("ekycSuccess").getAsBoolean());

        merged = merge("IDN", "ID", "{\"idFront\":" + String.format(SIDE, false) + "}", MATCH + "}");
        assertFalse(merged.get("ekycSuccess").getAsBoolean());
    }

    @Test
    public void anInvalidPassportFailsTheEkyc() {
        JsonObject merged = merge("MYS", "PASSPORT",
                "{\"passport\":{\"status\":\"success\",\"data\":{\"validCheckDigits\":false}}}", MATCH + "}");
        assertFalse(merged.get("passportIsValid").getAsBoolean());
        assertFalse(merged.get("ekycSuccess").getAsBoolean());
    }
}
