/*
 * Runs a passport identity check in three stages. It opens a passport OCR screen, uses the number
 * and dates from that result as the access key to read the passport chip over NFC, sends the chip
 * data to a server through KycApi, and then opens a face liveness and matching screen. Each
 * screen's result returns through onActivityResult, with request code 3 for OCR and 2 for
 * liveness, and is read from ResultStore as JSON text. The resultJson field collects each stage's
 * JSON object as text placed back to back; the last stage merges them into one object, adds
 * summary flags, can encrypt it, and passes it to finishWithResult. A countdown runs while the app
 * waits for the chip, and the chip is read on an AsyncTask whose outcome is handled on the main
 * thread.
 */
package com.obrarel.ekyc110.ekyc;

import core.IdRes;
import core.LayoutRes;
import core.RawRes;
import core.ResultStore;
import core.StringRes;

import nfc.DateUtil;
import nfc.ImageResult;
import nfc.ImageUtil;
import nfc.NfcResponse;
import nfc.PassportData;

import helper.Crypto;
import kyc.KycApi;

import base.BaseActivity;

import app.upload.OcrCallback;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.VideoView;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.obrarel.ekyc110.faceliveness.FaceLivenessMatchingAuto;
import com.obrarel.ekyc110.faceliveness.FaceLivenessMatchingHMS;
import com.obrarel.ekyc110.ocr.PassportOcr;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import net.sf.scuba.smartcards.CardFileInputStream;
import net.sf.scuba.smartcards.CardService;

import org.jmrtd.BACKey;
import org.jmrtd.BACKeySpec;
import org.jmrtd.CardServiceProtocolException;
import org.jmrtd.PassportService;
import org.jmrtd.lds.CardAccessFile;
import org.jmrtd.lds.DisplayedImageInfo;
import org.jmrtd.lds.PACEInfo;
import org.jmrtd.lds.SecurityInfo;
import org.jmrtd.lds.icao.DG11File;
import org.jmrtd.lds.icao.DG12File;
import org.jmrtd.lds.icao.DG15File;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.DG3File;
import org.jmrtd.lds.icao.DG5File;
import org.jmrtd.lds.icao.DG7File;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;
import org.jmrtd.lds.iso19794.FingerImageInfo;
import org.jmrtd.lds.iso19794.FingerInfo;

public class PassportNFCEkyc extends BaseActivity
{
    /**
     * Log tag used by the activity and by NfcReadTask when they log warnings and errors.
     */
    public String logTag = PassportNFCEkyc.class.getName();

    /**
     * onCreate sets both this field and context to the activity itself; context is the value given
     * to the permission checks.
     */
    public Activity activity;

    public Context context;
    /**
     * Null when the device has no NFC adapter. onResume then shows the not-supported dialog, and
     * onPause skips disabling foreground dispatch.
     */
    public NfcAdapter nfcAdapter;

    /**
     * Requested with request code 100, which onRequestPermissionsResult matches.
     */
    public final String[] cameraPermissions = new String[]
    { Manifest.permission.CAMERA };

    // NFC related variables
    public Dialog dialog;

    /**
     * The NFC waiting screen. It stays hidden until an OCR result succeeds, it anchors the
     * Snackbars, and it is also assigned to the base class's contentView.
     */
    public View rootView;

    /**
     * onActivityResult fills birthDate, expiryDate and passportNumber from the OCR result. A tag
     * scanned before all three are non-empty only shows a Snackbar.
     */
    public String birthDate;

    public String expiryDate;

    public String passportNumber;

    // Accumulated JSON result
    public String resultJson;

    /**
     * Plays the bundled instruction video in a loop. onResume starts it when NFC is on, and
     * onPause pauses it.
     */
    public VideoView videoView;

    // Intent configuration
    public boolean exportFace;

    /**
     * activeLiveness, exportFace and cameraFacing are forwarded unchanged to the face liveness
     * screen and do not affect the passport stages.
     */
    public boolean activeLiveness;

    public String cameraFacing;

    /**
     * Seconds the countdown waits for a chip read. The TIMEOUT_PERIOD extra replaces this value
     * and also defaults to 15.
     */
    public int timeoutSeconds = 15;

    /**
     * Holds the timer started last, which is the one cancelCountdown cancels.
     */
    public CountDownTimer countDownTimer;

    /**
     * Set only after a successful chip read, so a countdown that finishes later shows no retry
     * dialog.
     */
    public boolean readComplete = false;

    /**
     * Taken from IF_ENCRYPTION. The final result is encrypted only when this is true and
     * ResultStore also reports a session key.
     */
    public boolean encryptionEnabled = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below can find the NFC screen and
        // the video view.
        setContentView(LayoutRes.activityPassportNfc);

        activity = this;
        context = this;

        // check device has nfc feature
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        rootView = findViewById(IdRes.nfcLayout);
        contentView = rootView;
        // Hidden at first so the instruction dialog and the OCR screen come before the NFC prompt.
        rootView.setVisibility(View.GONE);

        // Get call intent properties
        exportFace = getIntent().getBooleanExtra("EXPORT_FACE", false);
        // All launch options are read once here; missing extras give false, null, or the 15 second
        // default.
        activeLiveness = getIntent().getBooleanExtra("ACTIVATE_ACTIVE_LIVENESS", false);
        cameraFacing = getIntent().getStringExtra("CAMERA_FACING");
        timeoutSeconds = getIntent().getIntExtra("TIMEOUT_PERIOD", 15);
        encryptionEnabled = getIntent().getBooleanExtra("IF_ENCRYPTION", false);

        videoView = findViewById(IdRes.videoView);

        // Builds an android.resource URI from the package name and the raw resource id of the
        // instruction video.
        Uri video = Uri.parse("android.resource://" + getPackageName() + "/" + RawRes.passportVideo);
        videoView.setVideoURI(video);
        // replayVideo restarts playback each time the video completes, which makes it loop.
        videoView.setOnCompletionListener(this::replayVideo);

        // Init dialog
        dialog = new Dialog(PassportNFCEkyc.this, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);

        // Check camera permissions
        if (!KycApi.hasPermissions(context, cameraPermissions) || nfcAdapter == null)
        {
            // Request Permissions Camera
            ActivityCompat.requestPermissions(PassportNFCEkyc.this, cameraPermissions, 100);
        }
        else
        {
            // Reached only when camera permission is granted and an NFC adapter exists. Otherwise
            // permission is requested, and a grant goes straight to OCR without this dialog. This
            // local dialog, not the dialog field, is the one shown and dismissed.
            Dialog dialog = new Dialog(PassportNFCEkyc.this, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
            dialog.setContentView(LayoutRes.dialogInstruction);

            Button button = dialog.findViewById(IdRes.startButton);
            // Pressing back on the instruction dialog ends the whole flow as cancelled, not just
            // the dialog.
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
            {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                {

                    if ((keyCode == KeyEvent.KEYCODE_BACK))
                    {
                        // Acts only on key release, so a single back press calls finishCancelled
                        // once and not for both the down and up events.
                        if (event.getAction() == KeyEvent.ACTION_UP)
                        {
                            finishCancelled();
                        }
                    }
                    // Returning false leaves the key event unconsumed, so the dialog's own back
                    // handling still runs.
                    return false;
                }
            });

            dialog.show();

            // Start closes the dialog and opens the OCR screen through onDialogConfirmed.
            button.setOnClickListener((view) -> onDialogConfirmed(dialog, view));
        }
    }

    /**
     * Its signature matches MediaPlayer.OnCompletionListener so that it can be passed as a method
     * reference.
     */
    public final void replayVideo(MediaPlayer mediaPlayer) {
        videoView.start();
    }

    public final void onDialogConfirmed(Dialog dialog, View view) {
        dialog.dismiss();
        startPassportOcr();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Cancelling the timer stops its onFinish from building a retry dialog after the activity
        // is destroyed.
        cancelCountdown();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (nfcAdapter != null)
        {
            if (nfcAdapter.isEnabled())
            {
                // Points the pending intent at this same activity with SINGLE_TOP, so a detected
                // tag arrives in onNewIntent on the running instance instead of starting a new
                // one.
                Intent nfcIntent = new Intent(getApplicationContext(), getClass());
                nfcIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // The pending intent must be mutable because the system adds the tag extras to it
                // when it dispatches.
                PendingIntent pendingIntent = PendingIntent.getActivity(PassportNFCEkyc.this, 0, nfcIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                // Accepts only tags that offer IsoDep. The null intent filters argument means the
                // tech list alone decides which tags are delivered.
                String[][] techList = new String[][]{
                    new String[]{IsoDep.class.getName()}
                };
                nfcAdapter.enableForegroundDispatch(PassportNFCEkyc.this, pendingIntent, null, techList);

                videoView.start();
            }
            else
            {
                // NFC is present but switched off. The user can open the NFC settings, or cancel,
                // which ends the flow with an error.
                AlertDialog.Builder builder = new AlertDialog.Builder(PassportNFCEkyc.this);
                builder.setTitle(getString(StringRes.nfcTitle));
                builder.setMessage(getString(StringRes.nfcDisabled));

                builder.setPositiveButton(getString(StringRes.openSettings), (d, w) -> openNfcSettings(d, w));
                builder.setNegativeButton(getString(StringRes.cancel), (d, w) -> onNfcTurnedOff(d, w));
                builder.show();
            }
        }
        else
        {
            // With no adapter, the only choice is Cancel, which ends the flow with an error.
            AlertDialog.Builder builder = new AlertDialog.Builder(PassportNFCEkyc.this);
            builder.setTitle(getString(StringRes.nfcTitle));
            builder.setMessage(getString(StringRes.nfcNotSupported));

            builder.setNegativeButton(getString(StringRes.cancel), (d, w) -> onNoNfcSupport(d, w));

            builder.show();
        }
    }

    public final void openNfcSettings(DialogInterface dialogInterface, int i) {
        // When the user returns from settings, onResume runs again and enables dispatch if NFC is
        // now on.
        startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
    }

    public final void onNfcTurnedOff(DialogInterface dialogInterface, int i) {
        showError("NFC Turned Off");
    }

    public final void onNoNfcSupport(DialogInterface dialogInterface, int i) {
        showError("This device does not have NFC support");
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (nfcAdapter != null)
        {
            // Foreground dispatch is enabled in onResume and must be turned off here, before the
            // activity leaves the foreground.
            nfcAdapter.disableForegroundDispatch(this);
        }
        videoView.pause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 100 is the request code used for the camera permission request in onCreate.
        if (requestCode == 100)
        {
            try
            {
                // After a grant, OCR starts directly and skips the instruction dialog that
                // onCreate shows when permission is already held.
                if (KycApi.hasPermissions(context, cameraPermissions))
                {
                    startPassportOcr();
                } else
                {
                    showError("Missing Camera Permissions");
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                showError("Failed getting permissions, please try again");
            }
        }
    }

    public final void startPassportOcr()
    {
        Intent intent = new Intent(PassportNFCEkyc.this, PassportOcr.class);
        // The OCR screen is always asked not to export the face. The caller's EXPORT_FACE applies
        // only to the liveness screen.
        intent.putExtra("EXPORT_FACE", false);
        intent.putExtra("ID_TYPE", "passport");
        // Request code 3 sends the OCR result to the first case in onActivityResult.
        startActivityForResult(intent, 3);
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // Foreground dispatch was registered with a tech list, so tags arrive with the
        // tech-discovered action; other intents are ignored.
        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction()))
        {
            Tag tag = intent.getExtras().getParcelable(NfcAdapter.EXTRA_TAG);

            // check for isoDep availability
            if (tag != null && Arrays.asList(tag.getTechList()).contains(IsoDep.class.getName()))
            {
                Snackbar snackbar;

                // All three OCR fields are needed to build the access key. An empty or missing
                // field shows a message, and the tag is not read.
                if (passportNumber == null || passportNumber.isEmpty()
                    || expiryDate == null || expiryDate.isEmpty()
                    || birthDate == null || birthDate.isEmpty())
                {
                    snackbar = Snackbar.make(rootView, StringRes.passportDataMissing, Snackbar.LENGTH_SHORT);
                }
                else
                {
                    // The access key is built from the document number, date of birth and date of
                    // expiry, in that order, as read by OCR.
                    BACKeySpec passportAccessKey = new BACKey(passportNumber, birthDate, expiryDate);

                    // start read passport background process
                    NfcReadTask nfcReadTask = new NfcReadTask(IsoDep.get(tag), passportAccessKey);
                    // A new task is created for each detected tag, so every tap starts a separate
                    // read on a background thread.
                    nfcReadTask.execute();

                    // This message only reports that the read has started; the result comes later
                    // in NfcReadTask.onPostExecute.
                    snackbar = Snackbar.make(rootView, getString(StringRes.readingPassport), Snackbar.LENGTH_SHORT);
                }

                snackbar.show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        try{
            // The outer try catches failures in either case and shows the generic parse error
            // message.
            switch (requestCode)
            {
                // Passport OCR result
                case 3:

                    // A cancelled or failed OCR returns here, leaving the NFC screen hidden and no
                    // countdown running.
                    if (resultCode != RESULT_OK)
                    {
                        return;
                    }

                    try
                    {
                        // ResultStore holds the JSON text returned by the screen that just
                        // finished.
                        String result = ResultStore.getResult();
                        JsonObject resultJson = JsonParser.parseString(result).getAsJsonObject();
                        // Any status other than error is treated as success. An error shows the
                        // OCR's own message.
                        if (!resultJson.get("status").getAsString().equals("error"))
                        {
                            // Wrap the OCR result under the passport key
                            this.resultJson = String.format("{\"passport\": %s}", result).trim();
                            // The OCR text {...} is stored as {"passport": {...}}, the first
                            // object that later stages append to. The dates are taken from
                            // data.birthDate.originalString and data.expiryDate.originalString as
                            // written there.
                            this.birthDate = resultJson.get("data").getAsJsonObject().get("birthDate").getAsJsonObject().get("originalString").getAsString();
                            this.expiryDate = resultJson.get("data").getAsJsonObject().get("expiryDate").getAsJsonObject().get("originalString").getAsString();
                            this.passportNumber = resultJson.get("data").getAsJsonObject().get("passportNumber").getAsString();
                            // Shows the NFC prompt and starts the timeout. From now on, a tapped
                            // passport can be read.
                            rootView.setVisibility(View.VISIBLE);
                            startCountdown();
                        } else {
                            String errorCode = extractJsonString(resultJson, "code");
                            String errorMessage = extractJsonString(resultJson, "message");
                            showError(errorMessage);
                        }
                    }
                    catch (Exception e)
                    {
                        // A field missing from the OCR data makes the chained get calls throw,
                        // which is caught here.
                        e.printStackTrace();
                        showError("Failed parsing result, please try again");
                    }
                    break;

                // Face liveness result
                case 2:

                    if (resultCode != RESULT_OK)
                    {
                        // data may be null when the liveness screen finishes without returning an
                        // intent.
                        String status = data != null ? data.getStringExtra("STATUS") : null;

                        if (Objects.equals(status, "CANCELLED"))
                        {
                            // Only an explicit CANCELLED status ends the flow. Any other failure
                            // is only logged and leaves the activity waiting.
                            finishCancelled();
                        }
                        else
                        {
                            Log.e(logTag, "Something is wrong here.");
                        }
                    }
                    else
                    {
                        // Success path: the liveness result holds both a matchingResult and a
                        // livenessResult object.
                        String result = ResultStore.getResult();
                        JsonObject resultJson = JsonParser.parseString(result).getAsJsonObject();

                        // The extract helpers return null for a missing object or key. A null
                        // status makes the equals call below throw, and the outer catch shows the
                        // parse error.
                        JsonObject matchingResult = extractJsonObject(resultJson, "matchingResult");
                        JsonObject livenessResult = extractJsonObject(resultJson, "livenessResult");
                        String exceptionStatus = extractJsonString(matchingResult, "status");
                        String exceptionLiveness = extractJsonString(livenessResult, "status");

                        // A matching error is checked before a liveness error, so when both fail,
                        // only the matching message is shown.
                        if (exceptionStatus.equals("error"))
                        {
                            String errorCode = extractJsonString(matchingResult, "code");
                            String errorMessage = extractJsonString(matchingResult, "message");
                            showError(errorMessage);
                        }
                        else if (exceptionLiveness.equals("error"))
                        {
                            String errorCode = extractJsonString(livenessResult, "code");
                            String errorMessage = extractJsonString(livenessResult, "message");
                            showError(errorMessage);
                        }
                        else
                        {
                            // Concat results
                            this.resultJson = this.resultJson + result.trim();
                            // The text is now three objects back to back, for example
                            // {"passport":{...}}{"passport_nfc":{...}}{"matchingResult":{...},...}.
                            // Each "}{" becomes a comma, which joins them into one object:
                            // {"passport":{...},"passport_nfc":{...},"matchingResult":{...},...}.
                            this.resultJson = this.resultJson.replace("}{", ",");
                            // Handles the same join when one space separates the objects.
                            this.resultJson = this.resultJson.replace("} {", ",");

                            try
                            {
                                // The merged text is parsed back into the local resultJson, which
                                // hides the field of the same name from here on.
                                resultJson = JsonParser.parseString(this.resultJson).getAsJsonObject();

                                // add livenessDetected & faceIsMatch to parent resultJson
                                JsonObject matchingData = extractJsonObject(matchingResult, "data");
                                // Copies the two matching flags to the top level of the merged
                                // object.
                                resultJson.addProperty("livenessDetected", matchingData.get("livenessDetected").getAsBoolean());
                                resultJson.addProperty("faceIsMatch", matchingData.get("faceIsMatch").getAsBoolean());

                                // add passportIsValid & ekycSuccess to parent resultJson
                                JsonObject passport = extractJsonObject(resultJson, "passport");
                                JsonObject passportData = extractJsonObject(passport, "data");

                                // Passport validity is taken from the OCR check digits, not from
                                // the chip read.
                                resultJson.addProperty("passportIsValid", passportData.get("validCheckDigits").getAsBoolean());
                                // True only when all three are true. For example, valid digits and
                                // a face match with no liveness detected give false.
                                resultJson.addProperty("ekycSuccess", passportData.get("validCheckDigits").getAsBoolean()
                                        && matchingData.get("faceIsMatch").getAsBoolean()
                                        && matchingData.get("livenessDetected").getAsBoolean());

                                // True only when ekycSuccess is true and ekycAcceptanceStatus is
                                // 2. For example, success with status 1 gives false, and a failed
                                // check with status 2 also gives false.
                                resultJson.addProperty("isPending", resultJson.get("ekycSuccess").getAsBoolean() && matchingData.get("ekycAcceptanceStatus").getAsInt() == 2);

                                // After its value has been used for isPending,
                                // ekycAcceptanceStatus is removed from the nested matching and
                                // liveness data of the merged object, and only when present.
                                JsonObject statusMatchingResultData = extractJsonObject(resultJson, "matchingResult");
                                JsonObject statusData = extractJsonObject(statusMatchingResultData, "data");
                                if (statusData.has("ekycAcceptanceStatus"))
                                {
                                    statusData.remove("ekycAcceptanceStatus");
                                }

                                JsonObject statusLivenessResultData = extractJsonObject(resultJson, "livenessResult");
                                JsonObject statusLivenessData = extractJsonObject(statusLivenessResultData, "data");
                                if (statusLivenessData.has("ekycAcceptanceStatus"))
                                {
                                    statusLivenessData.remove("ekycAcceptanceStatus");
                                }

                                // Encrypt final result if encryption is enabled
                                if (encryptionEnabled && ResultStore.hasSessionKey()) {
                                    // Encrypts the whole merged object as JSON text using the
                                    // session key, IV, salt, tag and algorithm that ResultStore
                                    // holds.
                                    String encryptedString = Crypto.encrypt(resultJson.toString(), ResultStore.getSessionKey(),
                                                                                                   ResultStore.getSessionIv(),
                                                                                                   ResultStore.getSessionSalt(),
                                                                                                   ResultStore.getSessionTag(),
                                                                                                   ResultStore.getSessionAlgorithm());

                                    // When encrypted, the returned object contains only sessionId
                                    // and encryptedResult.
                                    resultJson = new JsonObject();
                                    resultJson.addProperty("sessionId", extractJsonString(matchingResult, "sessionId"));
                                    resultJson.addProperty("encryptedResult", encryptedString);
                                } else {
                                    // Add the session ID to the result
                                    resultJson.addProperty("sessionId", extractJsonString(matchingResult, "sessionId"));
                                }

                                // The final JSON text, plain or encrypted, goes to
                                // finishWithResult, which ends the flow.
                                finishWithResult(resultJson.toString());
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                showError("Failed parsing result, please try again");
                            }
                        }
                    }
                break;
            }
        } catch (Exception e) {
            // Catches failures from either case outside the inner handlers, such as a liveness
            // result that is not a JSON object.
            e.printStackTrace();
            showError("Failed parsing result, please try again");
        }
    }

    /* --- Helper functions for getting value from JSON objects ---  */

    private String extractJsonString(JsonObject json, String key)
    {
        // Returns null for a null object, a missing key, or a value that cannot be read as a
        // string, such as a nested object or JSON null, since getAsString throws for those.
        if (json == null) return null;
        if (!json.has(key)) return null;
        try {
            return json.get(key).getAsString();
        }
        catch (Exception ex) {
            return null;
        }
    }

    private JsonObject extractJsonObject(JsonObject json, String key)
    {
        // Returns null for a null object, a missing key, or a value that is not a JSON object.
        if (json == null) return null;
        if (!json.has(key)) return null;
        try {
            return json.get(key).getAsJsonObject();
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Reads the passport chip off the main thread. doInBackground fills result and returns null on
     * success or the failure it caught; onPostExecute then acts on the main thread.
     */
    public class NfcReadTask extends AsyncTask<Void, Void, Exception>
    {
        public IsoDep isoDep;
        public BACKeySpec passportAccess;
        /**
         * Filled only by doInBackground. onPostExecute reads it after the background work has
         * finished.
         */
        public PassportData result = new PassportData();

        public NfcReadTask(IsoDep isoDep, BACKeySpec passportAccess)
        {
            this.isoDep = isoDep;
            this.passportAccess = passportAccess;
        }

        @Override
        public Exception doInBackground(Void... voids)
        {
            try
            {
                // Allows each chip command 20000 ms before IsoDep times out.
                isoDep.setTimeout(20000);

                CardService service = CardService.getInstance(isoDep);

                service.open();

                // The two sizes limit each secure messaging exchange and each file read block. The
                // flags turn off short file identifiers and MAC checking.
                PassportService passportService = new PassportService(service, 256, 224, false, false);

                passportService.open();

                // Becomes true once PACE has completed, which decides how the applet is selected
                // and whether BAC is needed.
                boolean isChipAuthenticationSucceeded = false;

                try
                {
                    // Card security file (0x011D)
                    CardAccessFile securityInfos = new CardAccessFile(passportService.getInputStream((short) 285));

                    // Runs PACE for each PACEInfo listed in EF.CardAccess, using the same document
                    // number and dates as the key.
                    for (SecurityInfo securityInfo : securityInfos.getSecurityInfos())
                    {
                        if (securityInfo instanceof PACEInfo)
                        {
                            passportService.doPACE(passportAccess, securityInfo.getObjectIdentifier(), PACEInfo.toParameterSpec(((PACEInfo) securityInfo).getParameterId()), null);

                            isChipAuthenticationSucceeded = true;
                        }
                    }
                }
                catch (Exception ex)
                {
                    // A chip without EF.CardAccess, or a failed PACE, lands here; the read
                    // continues with the BAC path below.
                    Log.w(logTag, ex);
                }

                // Selects the passport applet, telling JMRTD whether PACE secure messaging is
                // already in place.
                passportService.sendSelectApplet(isChipAuthenticationSucceeded);

                // Without PACE, the code first tries to read one byte of the SOD without
                // authenticating. BAC runs only if that read fails.
                if (!isChipAuthenticationSucceeded)
                {
                    try
                    {
                        // SOD (0x011E)
                        passportService.getInputStream((short) 286).read();
                    }
                    catch (Exception ex)
                    {
                        // A wrong key makes BAC fail, and that exception reaches the outer catch
                        // and becomes the task's result.
                        passportService.doBAC(passportAccess);
                    }
                }

                // MRZ (DG1)
                CardFileInputStream dg1 = passportService.getInputStream((short) 257);

                // DG1 is required. Unlike the optional groups below, it is not in its own try, so
                // a failure aborts the whole read.
                DG1File dg1File = new DG1File(dg1);

                MRZInfo mrzInfo = dg1File.getMRZInfo();

                // The MRZ secondary identifier becomes the first name. Filler characters become
                // spaces, and trim removes the trailing ones, so A<B<< becomes A B.
                result.setFirstName(mrzInfo.getSecondaryIdentifier().replace("<", " ").trim());

                result.setLastName(mrzInfo.getPrimaryIdentifier().replace("<", " ").trim());

                result.setDocumentNumber(mrzInfo.getDocumentNumber());

                // The gender enum's string form is stored, not an MRZ letter.
                result.setGender(mrzInfo.getGender().toString());

                // The MRZ dates are converted by DateUtil.formatDate before they are stored and
                // later sent to the server.
                result.setBirthDate(DateUtil.formatDate(mrzInfo.getDateOfBirth()));

                result.setExpiryDate(DateUtil.formatDate(mrzInfo.getDateOfExpiry()));

                result.setPersonalNumber(mrzInfo.getPersonalNumber());

                result.setNationality(mrzInfo.getNationality());

                result.setIssuingState(mrzInfo.getIssuingState());


                // Face photo (DG2)
                CardFileInputStream dg2 = passportService.getInputStream((short) 258);

                // DG2 is also required. A failure to read or parse it aborts the read.
                DG2File face = new DG2File(dg2);

                List<FaceInfo> faceInfos = face.getFaceInfos();

                List<FaceImageInfo> allFaceImageInfos = new ArrayList<>();

                for (FaceInfo faceInfo : faceInfos)
                {
                    allFaceImageInfos.addAll(faceInfo.getFaceImageInfos());
                }

                // Only the first face image across all face infos is kept. With none, the face
                // fields stay unset.
                if (!allFaceImageInfos.isEmpty())
                {
                    FaceImageInfo faceImageInfo = allFaceImageInfos.get(0);

                    ImageResult faceImage = ImageUtil.decodeImage(PassportNFCEkyc.this, faceImageInfo);

                    result.setFaceImage(faceImage.getBitmap());

                    result.setFaceImageBase64(faceImage.getBase64());
                }

                // Images of DG3
                try
                {
                    CardFileInputStream dg3 = passportService.getInputStream((short) 259);
                    DG3File dg3File = new DG3File(dg3);
                    List<FingerInfo> allImageGroups = dg3File.getFingerInfos();
                    List<FingerImageInfo> allImageInfos = new ArrayList<>();
                    for (FingerInfo imageGroup : allImageGroups)
                    {
                        allImageInfos.addAll(imageGroup.getFingerImageInfos());
                    }

                    // Raw list holding one decoded bitmap per fingerprint image, in the order the
                    // chip lists them.
                    List images = new ArrayList<>();

                    // Fingerprints are set only when at least one image exists, so an empty DG3
                    // leaves them unset.
                    if (!allImageInfos.isEmpty())
                    {
                        for (FingerImageInfo imageInfo : allImageInfos)
                        {
                            ImageResult image = ImageUtil.decodeImage(PassportNFCEkyc.this, imageInfo);

                            images.add(image.getBitmap());
                        }

                        result.setFingerprints(images);
                    }
                }
                catch (Exception ex)
                {
                    Log.w(logTag, ex);
                }

                // Displayed image (DG5)
                try
                {
                    // Keeps only the first displayed portrait from DG5, as both a bitmap and
                    // Base64 text.
                    CardFileInputStream dg5 = passportService.getInputStream((short) 261);
                    DG5File dg5File = new DG5File(dg5);
                    List<DisplayedImageInfo> displayedImages = dg5File.getImages();

                    if (!displayedImages.isEmpty())
                    {
                        DisplayedImageInfo displayedImage = displayedImages.iterator().next();

                        ImageResult image = ImageUtil.decodeImage(PassportNFCEkyc.this, displayedImage);

                        result.setDisplayedImage(image.getBitmap());

                        result.setDisplayedImageBase64(image.getBase64());
                    }
                }
                catch (Exception ex)
                {
                    Log.w(logTag, ex);
                }

                // Displayed signature (DG7)
                try
                {
                    // Keeps only the first displayed signature image from DG7, in the same two
                    // forms.
                    CardFileInputStream dg7 = passportService.getInputStream((short) 263);
                    DG7File dg7File = new DG7File(dg7);
                    List<DisplayedImageInfo> displayedImages = dg7File.getImages();

                    if (!displayedImages.isEmpty())
                    {
                        DisplayedImageInfo displayedImage = displayedImages.iterator().next();

                        ImageResult image = ImageUtil.decodeImage(PassportNFCEkyc.this, displayedImage);

                        result.setSignatureImage(image.getBitmap());

                        result.setSignatureImageBase64(image.getBase64());
                    }
                }
                catch (Exception ex)
                {
                    Log.w(logTag, ex);
                }

                // Additional personal details (DG11)
                try
                {
                    CardFileInputStream dg11 = passportService.getInputStream((short) 267);
                    DG11File dg11File = new DG11File(dg11);

                    // Details are copied only when DG11 has content. DG12 is read inside this
                    // block, so its fields depend on DG11 reading successfully, and a DG12 failure
                    // leaves the DG11 fields already set.
                    if (dg11File.getLength() > 0)
                    {
                        result.setNameOfHolder(dg11File.getNameOfHolder());
                        result.setOtherNames(dg11File.getOtherNames());
                        result.setFullDateOfBirth(dg11File.getFullDateOfBirth());
                        result.setPlaceOfBirth(dg11File.getPlaceOfBirth());
                        result.setPermanentAddress(dg11File.getPermanentAddress());
                        result.setTelephone(dg11File.getTelephone());
                        result.setProfession(dg11File.getProfession());
                        result.setTitle(dg11File.getTitle());
                        result.setPersonalSummary(dg11File.getPersonalSummary());
                        result.setProofOfCitizenship(dg11File.getProofOfCitizenship());
                        result.setOtherValidTdNumbers(dg11File.getOtherValidTDNumbers());
                        result.setCustodyInformation(dg11File.getCustodyInformation());
                        // JMRTD's DG11 has no date of issue or issuing authority: they are DG12's.
                        DG12File dg12File = new DG12File(passportService.getInputStream((short) 268));
                        result.setDateOfIssue(dg12File.getDateOfIssue());
                        result.setIssuingAuthority(dg12File.getIssuingAuthority());
                    }
                }
                catch (Exception ex)
                {
                    Log.w(logTag, ex);
                }

                // Public Key Data (DG15)
                try
                {
                    // Stores the chip's DG15 public key when present.
                    CardFileInputStream dg15 = passportService.getInputStream((short) 271);
                    DG15File dg15File = new DG15File(dg15);

                    PublicKey publicKey = dg15File.getPublicKey();

                    result.setPublicKey(publicKey);
                }
                catch (Exception ex)
                {
                    Log.w(logTag, ex);
                }

                // Null tells onPostExecute that the mandatory groups were read.
                return null;
            }
            catch (Exception ex)
            {
                // Failures are returned, not thrown, so onPostExecute can handle them on the main
                // thread.
                return ex;
            }
            finally
            {
                // The chip's connection is closed after every read, so a retry opens it anew.
                try
                {
                    isoDep.close();
                }
                catch (Exception ex)
                {
                    Log.w(logTag, ex);
                }
            }
        }

        @Override
        public void onPostExecute(Exception ex)
        {
            if (ex == null)
            {
                // The flag is set before the timer is cancelled, so even a timer that has already
                // fired shows no retry dialog.
                readComplete = true;
                cancelCountdown();
                submitEkyc(result);
            }
            else
            {
                cancelCountdown();

                // An authentication protocol failure, usually from a wrong or misread key, ends
                // with an error. Other failures offer a retry.
                if (ex instanceof CardServiceProtocolException)
                {
                    showError("Fail to authenticate, please retry.");
                }
                else
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(PassportNFCEkyc.this);
                    builder.setTitle(getString(StringRes.scanFailedTitle));
                    builder.setMessage(getString(StringRes.scanFailedMessage));

                    // Retry only restarts the countdown; a new read starts when the passport is
                    // tapped again.
                    builder.setNegativeButton(getString(StringRes.retry), (d, w) -> {
                        startCountdown();
                    });

                    // The dialog cannot be dismissed by back or an outside tap, so Retry is the
                    // only way out.
                    builder.setCancelable(false);

                    builder.show();
                }
            }
        }
    }

    public void submitEkyc(PassportData result)
    {
        // When the client is not ready, the flow ends with an error before any request is built.
        if (!KycApi.client.isReady())
        {
            showError(getResources().getString(StringRes.apiNotReady));
            return;
        }

        OcrCallback callback = new OcrCallback()
        {
            @Override
            public void onSuccess(Object response)
            {
                // The response is expected as JSON text with status and response_message fields.
                String json = (String) response;
                JsonObject jsonObject = JsonParser.parseString(json).getAsJsonObject();
                String status = extractJsonString(jsonObject, "status");
                String errorMessage = extractJsonString(jsonObject, "response_message");

                // Show the error if the server returned one
                if (status != null && status.equals("error"))
                {
                    // A server error shows response_message as the error text.
                    showError(errorMessage);
                }
                else if (errorMessage != null && errorMessage.equals("success"))
                {
                    // Only a response_message equal to success moves the flow on to liveness.
                    Gson gson = new Gson();

                    // Wraps the chip data in a fixed success envelope, giving the passport_nfc
                    // entry the same status, message, code and data shape as the other stages.
                    NfcResponse passport = new NfcResponse();

                    passport.setStatus("success");
                    passport.setMessage("SUCCESS");
                    passport.setCode("0");
                    passport.setData(result);

                    String finalData = gson.toJson(passport);
                    appendPassportJsonField(finalData);

                    // Liveness starts only after the chip data has been appended, so the merge in
                    // onActivityResult sees all three objects.
                    startFaceLivenessActivity();
                }
                else
                {
                    // Any other response_message, including a missing one, ends the flow with that
                    // message.
                    showError(errorMessage);
                }
            }

            @Override
            public void onError(Exception e)
            {
                // Transport or client failures end the flow with the exception's message.
                showError(e.getMessage());
            }
        };

        // Removes line breaks that a Base64 encoder may insert, so the image is sent as one
        // unbroken string.
        String faceImage = result.getFaceImageBase64().replace("\n", "");

        try {
            // Sends the chip's identity fields and face image. The callback must be attached
            // before execute, and exceptions thrown while building or starting the call are caught
            // below.
            KycApi.client.verifyPassport(result.getDocumentNumber(), result.getFirstName(), result.getLastName(), result.getGender(), result.getBirthDate(),
                    result.getExpiryDate(), result.getNationality(), result.getIssuingState(), faceImage)
                    .setCallback(callback)
                    .execute();
        }
        catch (Exception ex) {
            showError(ex.getMessage());
        }
    }

    /**
     * For example, {"status":"success",...} becomes {"passport_nfc": {"status":"success",...}}. It
     * is appended directly after the OCR object, so the later "}{" replacement can join them.
     */
    public final void appendPassportJsonField(String json) {
        String formattedJson = String.format("{\"passport_nfc\": %s}", json);
        this.resultJson += formattedJson.trim();
    }

    /**
     * Uses the Google Play services liveness screen when it is available, the Huawei Mobile
     * Services screen when only that is available, and otherwise falls back to the first one.
     */
    private void startFaceLivenessActivity() {
        Intent intent;

        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            intent = new Intent(PassportNFCEkyc.this, FaceLivenessMatchingAuto.class);
        }
        else if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this) == com.huawei.hms.api.ConnectionResult.SUCCESS) {
            intent = new Intent(PassportNFCEkyc.this, FaceLivenessMatchingHMS.class);
        }
        else {
            intent = new Intent(PassportNFCEkyc.this, FaceLivenessMatchingAuto.class);
        }

        // Forwards the caller's options from onCreate, and uses request code 2 so the result
        // reaches the liveness case.
        intent.putExtra("EXPORT_FACE", exportFace);
        intent.putExtra("CAMERA_FACING", cameraFacing);
        intent.putExtra("ACTIVATE_ACTIVE_LIVENESS", activeLiveness);
        startActivityForResult(intent, 2);
    }

    public void cancelCountdown() {
        // Safe to call before any countdown has started, because the field is still null then.
        if (countDownTimer != null) countDownTimer.cancel();
    }

    public void startCountdown()
    {
        // timeoutSeconds is multiplied by 1000L in long arithmetic, so 15 becomes 15000 ms. Ticks
        // come every 1000 ms and are ignored.
        countDownTimer = new CountDownTimer(timeoutSeconds * 1000L, 1000)
        {
            @Override
            public void onTick(long millisUntilFinished) { }

            @Override
            public void onFinish()
            {
                // Fires only when no chip read has succeeded within the timeout. Retry starts a
                // fresh countdown, while the reader keeps waiting for the next tag.
                if (!readComplete)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(PassportNFCEkyc.this);
                    builder.setTitle(getString(StringRes.scanFailedTitle));
                    builder.setMessage(getString(StringRes.scanFailedMessage));

                    builder.setNegativeButton(getString(StringRes.retry), (d, w) -> {
                        startCountdown();
                    });

                    builder.setCancelable(false);

                    builder.show();
                }
            }
        }.start();
    }
}
