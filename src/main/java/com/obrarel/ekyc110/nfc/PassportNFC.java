/*
 * Runs a passport identity flow: it gets camera permission, launches the PassportOcr screen, then
 * takes the document number, birth date and expiry date from the OCR JSON in ResultStore and waits
 * for an NFC tag. When an IsoDep tag reaches the activity in the foreground, NfcReadTask
 * authenticates with those three values (PACE, else BAC), reads the chip's data groups into a
 * PassportData and passes it to submitResultAsync, which calls the KYC client on its own thread. A
 * success reply becomes NfcResponse JSON, encrypted with ResultStore session values when enabled,
 * and is returned through finishWithResult. A countdown started after OCR offers a retry if no
 * read has succeeded.
 */
package com.obrarel.ekyc110.nfc;

import core.IdRes;
import core.LayoutRes;
import core.RawRes;
import core.ResultStore;
import core.StringRes;

import kyc.KycApi;
import api.ResultEncryptor;

import nfc.DateUtil;
import nfc.ImageResult;
import nfc.ImageUtil;
import nfc.NfcResponse;
import nfc.PassportData;

import base.BaseActivity;

import app.upload.OcrCallback;

import androidx.core.app.ActivityCompat;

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

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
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
import com.obrarel.ekyc110.ocr.PassportOcr;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class PassportNFC extends BaseActivity {

  public Activity activity;
  public Context context;
  public NfcAdapter nfcAdapter;
  public Dialog dialog;
  public View anchorView;
  public CountDownTimer timeoutTimer;
  /**
   * Seconds before the retry dialog appears; onCreate replaces this default with the
   * TIMEOUT_PERIOD extra, which also falls back to 15.
   */
  public int timeoutSeconds = 15;
  public VideoView videoView;

  /**
   * Set only by a successful NfcReadTask and never cleared, so after one good read an expiring
   * timer shows no dialog.
   */
  public boolean authSucceeded = false;
  /**
   * When true and ResultStore reports an active session, the returned JSON is an envelope holding
   * a session id and the encrypted result.
   */
  public boolean encryptionEnabled = false; // set from intent extra

  // Reads the passport data groups over NFC in the background.
  public class NfcReadTask extends AsyncTask<Void, Void, Exception> {

    public IsoDep isoDep;
    public BACKeySpec accessKey;
    /**
     * Filled step by step in doInBackground on the worker thread; onPostExecute reads it only
     * after the read returned without an exception.
     */
    public PassportData result;


    public NfcReadTask(IsoDep isoDep, BACKeySpec accessKey) {
      this.result = new PassportData();
      this.isoDep = isoDep;
      this.accessKey = accessKey;
    }

    /**
     * Returns null on success or the exception that aborted the read; AsyncTask hands that value
     * to onPostExecute on the main thread. The PACE, BAC, DG1 and DG2 steps are not wrapped on
     * their own, so a failure there ends the whole read, while DG3, DG5, DG7, DG11 and DG15 each
     * have their own catch and only log when absent or unreadable.
     */
    @Override
    protected Exception doInBackground(Void... params) {
      try {
        // IsoDep timeouts are in milliseconds, so each exchange with the chip may take up to 20
        // seconds.
        isoDep.setTimeout(20000);
        CardService cardService = CardService
                .getInstance(isoDep);
        cardService.open();

        PassportService passportService = new PassportService(cardService,
                256,
                224,
                false,
                false);

        passportService.open();

        // Try PACE with every PACE entry listed in EF.CardAccess
        boolean success = false;
        try {
          // The stream is parsed as a CardAccessFile; if it is missing or unreadable, the catch
          // below leaves success false so the BAC path runs.
          Iterator iterator = new CardAccessFile(passportService.getInputStream((short) 284)).getSecurityInfos().iterator();
          while (iterator.hasNext()) {
            SecurityInfo securityInfo = (SecurityInfo) iterator.next();
            if (securityInfo instanceof PACEInfo) {
              // The access key built from the OCR fields is the password for PACE, and the
              // parameter spec comes from the PACE entry's parameter id.
              passportService.doPACE(accessKey, securityInfo.getObjectIdentifier(), PACEInfo.toParameterSpec(((PACEInfo) securityInfo).getParameterId()), null);
              success = true;
            }
          }
        } catch (Exception e) {
          Log.w(logTag, e);
        }

        // Passes on whether PACE succeeded, so applet selection matches the channel that was set
        // up.
        passportService.sendSelectApplet(success);

        // Without PACE, fall back to BAC when EF.COM cannot be read
        if (!success) {
          try {
            passportService.getInputStream((short) 286).read();
          } catch (Exception e) {
            // If BAC itself throws, the exception leaves through the outer catch and onPostExecute
            // reports the failure.
            passportService.doBAC(accessKey);
          }
        }


        // DG1 就是证件上面的信息，比如说证件号，生日，国籍等等。DG1包括MRZ信息，MRZ信息就
        // 是通行证正面机读区域（就是有三行字符的那个区），MRZ是记载护照持有者的身份信息，
        // 典型的MRZ由护照号、姓名、国籍、生日、位置、有效期等数据组成。
        CardFileInputStream dg1In = passportService.getInputStream((short) 257);

        // Primary and secondary identifiers use '<' as filler; replacing it with spaces and
        // trimming turns, say, "JOHN<PAUL<<" into "JOHN PAUL".
        MRZInfo mrzInfo = new DG1File(dg1In).getMRZInfo();
        result.setLastName(mrzInfo.getPrimaryIdentifier().replace("<", " ").trim());
        result.setFirstName(mrzInfo.getSecondaryIdentifier().replace("<", " ").trim());
        result.setNationality(mrzInfo.getNationality());
        result.setIssuingState(mrzInfo.getIssuingState());
        result.setGender(mrzInfo.getGender().toString());
        result.setBirthDate(DateUtil.formatDate(mrzInfo.getDateOfBirth()));
        result.setExpiryDate(DateUtil.formatDate(mrzInfo.getDateOfExpiry()));
        result.setDocumentNumber(mrzInfo.getDocumentNumber());
        result.setPersonalNumber(mrzInfo.getPersonalNumber());
        result.setDocumentType(mrzInfo.getDocumentCode());

        //DG2 为防伪图，就是证件上面的人脸图,DG2则包含证件上面的人脸信息
        CardFileInputStream dg2In = passportService.getInputStream((short) 258);
        // Only the first face image found across all face records is decoded; the decoded image is
        // stored as both a Bitmap and a Base64 string.
        DG2File dg2File = new DG2File(dg2In);

        List<FaceImageInfo> allFaceImageInfos = new ArrayList<>();
        for (FaceInfo faceInfo : dg2File.getFaceInfos()) {
          allFaceImageInfos.addAll(faceInfo.getFaceImageInfos());
        }

        // With no face image the Base64 field stays unset, and submitResultAsync later reads it to
        // build the request.
        if (!allFaceImageInfos.isEmpty()) {
          FaceImageInfo faceImageInfo = allFaceImageInfos.get(0);

          ImageResult decoded = ImageUtil.decodeImage(PassportNFC.this, faceImageInfo);

          result.setFaceImage(decoded.getBitmap());
          result.setFaceImageBase64(decoded.getBase64());
        }


        // DG3
        try {
          CardFileInputStream dg3In = passportService.getInputStream((short) 259);
          // Every fingerprint image from every finger record is decoded, and the list is stored
          // only when at least one image exists.
          List<FingerInfo> fingerprintInfos = new DG3File(dg3In).getFingerInfos();
          List<FingerImageInfo> fingerprintImages = new ArrayList<>();
          for (FingerInfo fingerprintInfo : fingerprintInfos) {
            fingerprintImages.addAll(fingerprintInfo.getFingerImageInfos());
          }
          List<Bitmap> allMisc = new ArrayList<>();

          if (!fingerprintImages.isEmpty()) {
            for (FingerImageInfo fingerprintImage : fingerprintImages) {
              ImageResult decoded = ImageUtil.decodeImage(PassportNFC.this, fingerprintImage);
              allMisc.add(decoded.getBitmap());
            }
            result.setFingerprints(allMisc);
          }
        } catch (Exception e) {
          Log.w(logTag, e);
        }


        // DG5
        try {
          CardFileInputStream dg5In = passportService.getInputStream((short) 261);
          // Only the first displayed image of this group is kept, as the displayed image.
          List<DisplayedImageInfo> displayedImages = new DG5File(dg5In).getImages();
          if (!displayedImages.isEmpty()) {
            DisplayedImageInfo displayedImage = displayedImages.iterator().next();
            ImageResult decoded = ImageUtil.decodeImage(PassportNFC.this, displayedImage);
            result.setDisplayedImage(decoded.getBitmap());
            result.setDisplayedImageBase64(decoded.getBase64());
          }
        } catch (Exception e) {
          Log.w(logTag, e);
        }

        // DG7
        try {
          CardFileInputStream dg7In = passportService.getInputStream((short) 263);
          // Same handling as the previous group, but the first image goes into the signature
          // fields.
          List<DisplayedImageInfo> displayedImages = new DG7File(dg7In).getImages();
          if (!displayedImages.isEmpty()) {
            DisplayedImageInfo displayedImage = displayedImages.iterator().next();
            ImageResult decoded = ImageUtil.decodeImage(PassportNFC.this, displayedImage);
            result.setSignatureImage(decoded.getBitmap());
            result.setSignatureImageBase64(decoded.getBase64());
          }
        } catch (Exception e) {
          Log.w(logTag, e);
        }

        //其他[个人号码]
        try {
          CardFileInputStream dg11In = passportService.getInputStream((short) 267);
          DG11File dg11File = new DG11File(dg11In);

          // The holder fields are copied only when the parsed group reports a positive length.
          if (dg11File.getLength() > 0) {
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
          }
        } catch (Exception e) {
          Log.w(logTag, e);
        }

        // DG15
        try {
          CardFileInputStream dg15In = passportService.getInputStream((short) 271);
          // The public key is stored as parsed; it is not used elsewhere in this class.
          PublicKey publicKey = new DG15File(dg15In).getPublicKey();
          result.setPublicKey(publicKey);
        } catch (Exception e) {
          Log.w(logTag, e);
        }
      } catch (Exception e) {
        return e;
      } finally {
        // The chip's connection is closed after every read, so a retry opens it anew.
        try {
          isoDep.close();
        } catch (Exception e) {
          Log.w(logTag, e);
        }
      }
      return null;
    }

    /**
     * Signature matches a dialog button listener; it only restarts the countdown so the user can
     * hold the passport to the phone again.
     */
    public final void restartTimeout(DialogInterface dialogInterface, int i) {
      startTimeout();
    }

    @Override
    protected void onPostExecute(Exception result) {
      if (result == null) {
        authSucceeded = true;
        cancelTimeout();
        submitResultAsync(this.result);
      } else {
        cancelTimeout();
        if (result instanceof CardServiceProtocolException) {
          showAuthFailure(PassportNFC.this, "Fail to authenticate, please retry.");
        } else {
          AlertDialog.Builder builder = new AlertDialog.Builder(PassportNFC.this);
          builder.setTitle(PassportNFC.this.getString(StringRes.scanFailedTitle));
          builder.setMessage(PassportNFC.this.getString(StringRes.scanFailedMessage));
          builder.setNegativeButton(PassportNFC.this.getString(StringRes.retry), (dialogInterface, i) -> restartTimeout(dialogInterface, i));
          builder.setCancelable(false);
          builder.show();
        }
      }
    }
  }

  /**
   * Only the camera is required, for the OCR step; NFC access is handled through the adapter
   * checks in onResume.
   */
  public final String[] requiredPermissions = new String[]{
          Manifest.permission.CAMERA
  };

  public String logTag = PassportNFC.class.getName();
  /**
   * Set from the OCR result in onActivityResult; onNewIntent needs all three fields non-empty to
   * build the BAC key.
   */
  public String passportNumber;
  public String birthDate;
  public String expiryDate;

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    setContentView(LayoutRes.activityPassportNfc);

    this.activity = this;
    this.context = this;
    this.timeoutSeconds = getIntent().getIntExtra("TIMEOUT_PERIOD", 15);
    this.encryptionEnabled = getIntent().getBooleanExtra("IF_ENCRYPTION", false);

    this.nfcAdapter = NfcAdapter.getDefaultAdapter(this);

    this.anchorView = this.findViewById(IdRes.nfcLayout);
    this.contentView = this.anchorView;
    this.anchorView.setVisibility(View.GONE);

    // Handle video playback
    videoView = (VideoView) findViewById(IdRes.videoView);
    Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + RawRes.passportVideo);

    videoView.setVideoURI(uri);
    // A completed video is started again from resumeVideo, which makes it loop.
    videoView.setOnCompletionListener(mp -> resumeVideo(mp));

    this.dialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);

    if (KycApi.hasPermissions(context, requiredPermissions)) {
      final Dialog dialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
      dialog.setContentView(LayoutRes.dialogInstruction);
      final Button button = (Button) dialog.findViewById(IdRes.startButton);
      dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog,
                             int keyCode,
                             KeyEvent event) {
          // Acting only on ACTION_UP finishes the activity once per back press; returning false
          // still lets the dialog handle the key itself.
          if (keyCode == KeyEvent.KEYCODE_BACK
                  && event.getAction() == KeyEvent.ACTION_UP) {
            dismissOnBack(PassportNFC.this);
          }
          return false;
        }
      });
      dialog.show();

      button.setOnClickListener(view -> {
        // call dialog ok button function
        onPermissionDialogOk(dialog, view);
      });
    } else {
      ActivityCompat.requestPermissions(this, requiredPermissions, 100);
    }
  }


  /**
   * Ends the activity as cancelled through BaseActivity.finishCancelled.
   */
  public static void dismissOnBack(PassportNFC nfc) {
    nfc.finishCancelled();
  }

  public void cancelTimeout() {
    if (timeoutTimer != null) {
      timeoutTimer.cancel();
    }
  }

  /**
   * The seconds are widened to long before multiplying, so a large timeout cannot overflow int;
   * with the default 15 the timer runs 15000 ms in 1000 ms ticks. onTick does nothing, and the new
   * timer replaces the field so cancelTimeout stops the latest one.
   */
  public void startTimeout() {
    long millis = 1000L * (long) timeoutSeconds;
    long interval = 1000L;

    timeoutTimer = new CountDownTimer(millis, interval) {
      public void onTick(long millisUntilFinished) {

      }

      public void onFinish() {
        // A read that finished during the countdown suppresses the dialog; otherwise Retry starts
        // a fresh countdown.
        if (!authSucceeded) {
          final AlertDialog.Builder builder = new AlertDialog.Builder(PassportNFC.this);

          builder.setTitle(getString(StringRes.scanFailedTitle));
          builder.setMessage(getString(StringRes.scanFailedMessage));
          builder.setNegativeButton(getString(StringRes.retry), (dialog, which) -> {
            startTimeout();
          });
          builder.setCancelable(false);
          builder.show();
        }
      }
    };

    timeoutTimer.start();
  }

  private void onPermissionDialogOk(Dialog dialog, View view) {
    dialog.dismiss();
    launchOcrScanner();
  }

  /**
   * Request code 3 ties the OCR result to the branch in onActivityResult; the extras ask the OCR
   * screen for a passport without a face export.
   */
  private void launchOcrScanner() {
    Intent intent = new Intent(this, PassportOcr.class);
    intent.putExtra("EXPORT_FACE", false);
    intent.putExtra("ID_TYPE", "passport");
    startActivityForResult(intent, 3);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 3 && resultCode == RESULT_OK) {
      try {
        String result = ResultStore.getResult();
        JsonObject jsonObject = JsonParser.parseString(result).getAsJsonObject();

        String status = jsonObject.get("status").getAsString();

        if (status.equals("error")) {
          String code = extractJsonString(jsonObject, "code");
          String message = extractJsonString(jsonObject, "message");

          showError(message);

        } else {
          String passportRaw = String.format("{\"passport\": %s}", result);
          this.birthDate = jsonObject.get("data").getAsJsonObject().get("birthDate").getAsJsonObject().get("originalString").getAsString();
          this.expiryDate = jsonObject.get("data").getAsJsonObject().get("expiryDate").getAsJsonObject().get("originalString").getAsString();
          this.passportNumber = jsonObject.get("data").getAsJsonObject().get("passportNumber").getAsString();

          // Showing the NFC layout and starting the countdown happen only after the BAC inputs are
          // stored, so a tag read can build its key.
          anchorView.setVisibility(View.VISIBLE);
          startTimeout();
        }
      } catch (Exception e) {
        e.printStackTrace();
        showError("Failed parsing result, please try again");
      }
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    if (nfcAdapter != null) {
      // Foreground dispatch must be disabled before the activity leaves the foreground; onResume
      // enables it again.
      nfcAdapter.disableForegroundDispatch(this);
    }

    videoView.pause();
  }

  @Override
  public void onResume() {
    // With NFC on, tags with IsoDep tech are routed to this activity. FLAG_ACTIVITY_SINGLE_TOP
    // delivers them to onNewIntent of the running instance, and FLAG_MUTABLE lets the system add
    // the tag extras to the PendingIntent. With NFC off, a dialog offers the settings screen; with
    // no adapter, only cancel is offered, and both cancel paths go to showError.
    super.onResume();
    AlertDialog.Builder builder = null;
    if (nfcAdapter != null) {
      if (nfcAdapter.isEnabled()) {
        Intent targetIntent = new Intent(getApplicationContext(), this.getClass());
        targetIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, targetIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, new String[][]{
                new String[]{
                        IsoDep.class.getName()
                }
        });
        // Resume the video
        videoView.start();
      } else {
        builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(StringRes.nfcTitle));
        builder.setMessage(getString(StringRes.nfcDisabled));
        builder.setPositiveButton(getString(StringRes.openSettings), (dialog, which) -> openNfcSettings(dialog, which));
        builder.setNegativeButton(getString(StringRes.cancel), (dialog, which) -> onNfcOffClicked(dialog, which));
        builder.show();
      }
    } else {
      builder = new AlertDialog.Builder(this);
      builder.setTitle(getString(StringRes.nfcTitle));
      builder.setMessage(getString(StringRes.nfcNotSupported));
      builder.setNegativeButton(getString(StringRes.cancel), (dialog, which) -> onNoNfcSupportClicked(dialog, which));
      builder.show();
    }
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
      Tag tag = (Tag) intent.getExtras().getParcelable(NfcAdapter.EXTRA_TAG);
      if (tag != null) {
        String[] techList = tag.getTechList();
        if (Arrays.asList(techList).contains(IsoDep.class.getName())) {
          Snackbar snackbar;
          if (passportNumber != null && !passportNumber.isEmpty() && expiryDate != null && !expiryDate.isEmpty() && birthDate != null && !birthDate.isEmpty()) {
            BACKey accessKey = new BACKey(passportNumber, birthDate, expiryDate);
            NfcReadTask readTask = new NfcReadTask(IsoDep.get(tag), accessKey);
            readTask.execute();

            snackbar = Snackbar.make(anchorView, getString(StringRes.readingPassport), Snackbar.LENGTH_SHORT);
          } else {
            snackbar = Snackbar.make(anchorView, StringRes.passportDataMissing, Snackbar.LENGTH_SHORT);
          }

          snackbar.show();
        }
      }
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Stops a pending countdown so its dialog is not built for a destroyed activity.
    this.cancelTimeout();
  }


  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    switch (requestCode) {
      case 100:
        //If camera  permissions are granted
        try {
          // Permissions are checked again instead of reading grantResults, so the OCR screen opens
          // only if the camera permission is now held.
          if (KycApi.hasPermissions(context, requiredPermissions)) {
            launchOcrScanner();
          } else {
            showError("Missing Camera Permissions");
          }
        } catch (Exception e) {
          e.printStackTrace();
          showError("Failed getting permissions, please try again");
        }
        break;

      default:
        break;
    }
  }

  private void openNfcSettings(DialogInterface dialog, int which) {
    startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
  }

  private void onNfcOffClicked(DialogInterface dialog, int which) {
    showError("NFC Turned Off");
  }

  private void onNoNfcSupportClicked(DialogInterface dialog, int which) {
    showError("This device does not have NFC support");
  }

  private void resumeVideo (MediaPlayer mp) {
    videoView.start();
  }

  /**
   * Stops early with an error when the KYC client is not ready. The callback reads "status" and
   * "response_message": "error" status shows the message, a "success" message produces the result
   * JSON, and anything else shows the message as an error. A null response message reaches the
   * final error branch.
   */
  public void submitResultAsync(final PassportData data) {
    if (!KycApi.client.isReady()) {
      showError(getResources().getString(StringRes.apiNotReady));
      return;
    }

    final OcrCallback callback = new OcrCallback() {
      @Override
      public void onSuccess(Object responseObj) {
        String responseString = (String) responseObj;
        JsonObject responseBody = JsonParser.parseString(responseString).getAsJsonObject();
        String status          = jsonStringOf(PassportNFC.this, responseBody, "status");
        String responseMessage = jsonStringOf(PassportNFC.this, responseBody, "response_message");

        if (status != null && status.equals("error")) {
          showResultError(PassportNFC.this, responseMessage);

        } else if (responseMessage != null && responseMessage.equals("success")) {
          Gson gson = new Gson();
          NfcResponse authResult = new NfcResponse();
          authResult.setStatus("success");
          authResult.setMessage("SUCCESS");
          authResult.setCode("0");
          authResult.setData(data);
          try {
            String outputJson;
            if (encryptionEnabled && ResultStore.isActive()) {
              // The serialized NfcResponse is encrypted with the modulus, exponent, session key,
              // IV and salt held in ResultStore, and wrapped with the session id.
              String encryptedJson = ResultEncryptor.encrypt(
                  gson.toJson(authResult),
                  ResultStore.getModulus(),
                  ResultStore.getExponent(),
                  ResultStore.getSessionKey(),
                  ResultStore.getSessionIv(),
                  ResultStore.getSessionSalt()
              );
              JsonObject envelope = new JsonObject();
              envelope.addProperty("sessionId",       ResultStore.getSessionId());
              envelope.addProperty("encryptedResult",  encryptedJson);
              outputJson = envelope.toString();
            } else {
              outputJson = gson.toJson(authResult);
            }
            returnResult(PassportNFC.this, outputJson);
          } catch (Exception e) {
            showParseError(PassportNFC.this, "Failed parsing result, please try again");
          }
        } else {
          showResultError(PassportNFC.this, responseMessage);
        }
      }

      @Override
      public void onError(Exception error) {
        showError(PassportNFC.this, error.getMessage());
      }
    };

    // Build request payload and post on a background thread
    String dateOfBirthStr = data.getFaceImageBase64().replace("\n", "");
    Runnable networkTask = () -> postAuthRequest(data, dateOfBirthStr, callback);
    Thread thread = new Thread(networkTask);
    thread.start();
  }

  /**
   * Runs on the thread started by submitResultAsync and sends the MRZ fields from DG1 and the
   * stripped image string; the reply arrives through the callback, and a thrown exception is shown
   * with its message.
   */
  public final void postAuthRequest(PassportData data, String dateOfBirthRaw, OcrCallback callback) {
    try {
      KycApi.client
              .verifyPassport(
                      data.getDocumentNumber(),
                      data.getFirstName(),
                      data.getLastName(),
                      data.getGender(),
                      data.getBirthDate(),
                      data.getExpiryDate(),
                      data.getNationality(),
                      data.getIssuingState(),
                      dateOfBirthRaw
              )
              .setCallback(callback)
              .execute();
    } catch (Exception e) {
      showError(e.getMessage());
    }
  }

  /**
   * Returns null instead of throwing for a null object, a missing key, or a value getAsString
   * rejects, such as a nested object or JSON null; {"code":5} with key "code" yields "5".
   */
  private String extractJsonString(JsonObject object, String key) {
    if (object == null) {
      return null;
    }

    if (!object.has(key)) {
      return null;
    }

    try {
      return object.get(key).getAsString();
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * These static helpers forward to instance methods; the error variants all end in showError, and
   * returnResult ends in finishWithResult.
   */
  public static void showError(PassportNFC i, String s) {
    i.showError(s);
  }

  public static void returnResult(PassportNFC i, String s) {
    i.finishWithResult(s);
  }

  public static void showAuthFailure(PassportNFC i, String s) {
    i.showError(s);
  }

  public static void showParseError(PassportNFC i, String s) {
    i.showError(s);
  }

  public static String jsonStringOf(PassportNFC i, JsonObject j, String k) {
    return i.extractJsonString(j, k);
  }

  public static void showResultError(PassportNFC i, String s) {
    i.showError(s);
  }

}
