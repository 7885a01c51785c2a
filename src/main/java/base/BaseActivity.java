package base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.otaliastudios.cameraview.controls.Facing;

import core.ResultStore;
import kyc.KycApi;

import java.util.Map;

/**
 * Base of the eKYC screens. A screen that finishes with a result puts its JSON in ResultStore
 * and returns RESULT_OK; an error does the same with {"status":"error","code","message"}; a
 * cancel returns RESULT_CANCELED with the extra STATUS = "CANCELLED".
 */
public abstract class BaseActivity extends AppCompatActivity {
    public String logTag = getClass().getSimpleName();
    public Context context;
    public Context appContext;
    public Activity activity;
    public View rootView;
    public View contentView;
    public View placeholderView;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        appContext = getApplicationContext();
        activity = this;
    }

    /**
     * Shows a progress dialog; may be called from any thread.
     */
    public void showLoading(String title, String message) {
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setCancelable(false);
            }
            progressDialog.setTitle(title);
            progressDialog.setMessage(message);
            progressDialog.show();
        });
    }

    public void hideLoading() {
        runOnUiThread(() -> {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Ends the screen with its JSON result; may be called from any thread.
     */
    public void finishWithResult(String json) {
        runOnUiThread(() -> {
            hideLoading();
            ResultStore.setResult(json);
            setResult(RESULT_OK);
            finish();
        });
    }

    /**
     * Shows the message and ends the screen with an error result.
     */
    public void showError(String message) {
        Log.e(logTag, "Error: " + message);
        JsonObject error = new JsonObject();
        error.addProperty("status", "error");
        error.addProperty("code", "ERROR");
        error.addProperty("message", message);
        runOnUiThread(() -> Toast.makeText(this, String.valueOf(message), Toast.LENGTH_LONG).show());
        finishWithResult(error.toString());
    }

    /**
     * Ends the screen without a result: RESULT_CANCELED with STATUS = "CANCELLED".
     */
    public void finishCancelled() {
        runOnUiThread(() -> {
            hideLoading();
            setResult(RESULT_CANCELED, new Intent().putExtra("STATUS", "CANCELLED"));
            finish();
        });
    }

    /**
     * Back leaves the screen as cancelled.
     */
    @Override
    public void onBackPressed() {
        finishCancelled();
    }

    /**
     * Ends the screen as failed: RESULT_CANCELED with STATUS = "ERROR" and the MESSAGE.
     */
    public void showFailure(String message) {
        runOnUiThread(() -> {
            hideLoading();
            setResult(RESULT_CANCELED, new Intent().putExtra("STATUS", "ERROR").putExtra("MESSAGE", message));
            finish();
        });
    }

    /**
     * The session fields that uploads carry.
     */
    public Map<String, String> getRequestParams() {
        return KycApi.client.getRequestParams();
    }

    public AlertDialog.Builder createAlertDialog(String title, String message) {
        return new AlertDialog.Builder(this).setTitle(title).setMessage(message);
    }

    /**
     * The camera named by CAMERA_FACING, "FRONT" or "BACK"; the front one when none is named.
     */
    public Facing toFacing(String facing) {
        return "BACK".equalsIgnoreCase(facing) ? Facing.BACK : Facing.FRONT;
    }

    @Override
    protected void onDestroy() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }
}
