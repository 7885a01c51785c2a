package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import camera.ShadowCameraView;

import com.obrarel.ekyc110.R;

import ekycserver.EkycServer;
import passportchip.PassportChip;
import passportchip.ShadowChipIsoDep;
import core.ResultStore;
import kyc.KycApi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import net.sf.scuba.data.Gender;

import org.jmrtd.lds.icao.MRZInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the host app and the user under Robolectric: it launches a screen, launches each screen
 * that one starts for a result, taps the capture or start button of the screen on show, hands
 * each result back to the screen that asked, and prints every screen reached.
 */
public final class Host {
    /** Buttons a user taps to go on, by view id name. */
    private static final String[] BUTTONS = {"captureButton", "startButton", "button_capture", "button_verify",
            "checkButton"};

    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private final Deque<Intent> requests = new ArrayDeque<>();
    private String lastToast;
    private final java.util.Map<View, CharSequence> shown = new java.util.WeakHashMap<>();
    /** A screen the user leaves with Back once it shows, by simple class name. */
    public String backOn;
    /**
     * The document number of the passport chip the user holds to the phone once a screen waits for
     * it ("page": the scanned page's; null: none).
     */
    public String chip;
    private static EkycServer server;
    private static String session;
    private final Set<Activity> tagged = new HashSet<>();
    /** Answered by drive when no screen finished in time. */
    public static final int NO_RESULT = Integer.MIN_VALUE;
    /** A bound on a screen's time far above what any screen needs to finish. */
    public static final long BOUND = 600_000;
    /** What the user tapped, as "button on Screen". */
    public final java.util.List<String> taps = new java.util.ArrayList<>();

    /**
     * Grants the camera permissions, gives the phone NFC, starts the eKYC server stand-in, opens a session and lets
     * the camera see the given pictures, the next one after each picture taken.
     */
    public static EkycServer setUp(String session, String... images) throws IOException {
        ShadowCameraView.reset();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        server = EkycServer.start(app.getString(R.string.kyc_base_url));
        Host.session = session;
        KycApi.init(app, session);
        Bitmap[] scenes = new Bitmap[images.length];
        for (int i = 0; i < images.length; i++) {
            byte[] bytes = Files.readAllBytes(Paths.get(images[i]));
            scenes[i] = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        if (scenes.length > 0) {
            ShadowCameraView.setScene(scenes[0], java.util.Arrays.copyOfRange(scenes, 1, scenes.length));
        }
        return server;
    }

    public static void putExtra(Intent intent, String extra) {
        int eq = extra.indexOf('=');
        if (eq <= 0) {
            return;
        }
        String key = extra.substring(0, eq);
        String value = extra.substring(eq + 1);
        if (value.equals("true") || value.equals("false")) {
            intent.putExtra(key, Boolean.parseBoolean(value));
        } else if (value.matches("-?\\d{1,9}")) {
            intent.putExtra(key, Integer.parseInt(value));
        } else {
            intent.putExtra(key, value);
        }
    }

    /**
     * Launches the screen with the extras (KEY=VALUE) and drives it: answers its result code, or
     * NO_RESULT.
     */
    public int run(Class<?> screen, long timeoutMillis, String... extras) throws Exception {
        ResultStore.setResult(null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        for (String extra : extras) {
            putExtra(intent, extra.trim());
        }
        launch(intent);
        return drive(timeoutMillis);
    }

    @SuppressWarnings("unchecked")
    public void launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        System.out.println("SCREEN " + type.getSimpleName());
        requests.push(intent);
        screens.push(Robolectric.buildActivity(type, intent).setup());
    }

    public void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Thread.sleep(50);
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) {
            lastToast = toast;
            System.out.println("TOAST " + toast);
        }
    }

    /**
     * Runs the screens until the first one finishes, and answers its result code. The time is the
     * main looper's, which moves on only as the driver idles it (a loaded machine slows it down
     * with the screens).
     */
    public int drive(long timeoutMillis) throws Exception {
        long deadline = SystemClock.uptimeMillis() + timeoutMillis;
        long nextTap = SystemClock.uptimeMillis() + 1000;
        while (SystemClock.uptimeMillis() < deadline) {
            idle();
            Activity top = screens.peek().get();
            ShadowActivity shadow = shadowOf(top);
            ShadowActivity.IntentForResult child = shadow.getNextStartedActivityForResult();
            if (child != null && child.intent.getComponent() == null) {
                // A permission request: the user answers with the grants the host app holds.
                String[] names = child.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
                int[] grants = new int[names.length];
                for (int i = 0; i < names.length; i++) {
                    grants[i] = top.checkSelfPermission(names[i]);
                }
                System.out.println("PERMISSIONS " + java.util.Arrays.toString(names) + " " + java.util.Arrays.toString(grants));
                top.onRequestPermissionsResult(child.requestCode, names, grants);
                continue;
            }
            if (child != null) {
                launch(child.intent);
                nextTap = SystemClock.uptimeMillis() + 1000;
                continue;
            }
            if (top.isFinishing()) {
                ActivityController<? extends Activity> done = screens.pop();
                Intent request = requests.pop();
                int code = shadow.getResultCode();
                Intent data = shadow.getResultIntent();
                String status = data == null ? null : data.getStringExtra("STATUS");
                System.out.println("FINISHED " + top.getClass().getSimpleName() + " code=" + code
                        + (status == null ? "" : " STATUS=" + status));
                done.pause().stop().destroy();
                if (screens.isEmpty()) {
                    return code;
                }
                shadowOf(screens.peek().get()).receiveResult(request, code, data);
                nextTap = SystemClock.uptimeMillis() + 1000;
                continue;
            }
            printTexts(top.getWindow().getDecorView());
            if (holdChip(top)) {
                continue;
            }
            if (top.getClass().getSimpleName().equals(backOn) && SystemClock.uptimeMillis() >= nextTap) {
                backOn = null;
                System.out.println("BACK on " + top.getClass().getSimpleName());
                top.onBackPressed();
                continue;
            }
            Dialog dialog = null;
            for (Dialog shownDialog : ShadowDialog.getShownDialogs()) {
                if (shownDialog.isShowing() && ownerOf(shownDialog) == top) {
                    dialog = shownDialog;
                }
            }
            boolean busy = dialog != null;
            if (busy && SystemClock.uptimeMillis() >= nextTap && answer(dialog)) {
                nextTap = SystemClock.uptimeMillis() + 1500;
            } else if (!busy && SystemClock.uptimeMillis() >= nextTap && tap(top)) {
                nextTap = SystemClock.uptimeMillis() + 1500;
            }
        }
        System.out.println("NO_RESULT within " + timeoutMillis + " ms, still on "
                + screens.peek().get().getClass().getSimpleName());
        // The user gives up: every open screen goes away.
        while (!screens.isEmpty()) {
            requests.pop();
            ActivityController<? extends Activity> screen = screens.pop();
            screen.get().finish();
            screen.pause().stop().destroy();
        }
        return NO_RESULT;
    }

    /**
     * A passport chip with the given document number ("page": the page's) and the dates of the page
     * the session scanned (so another number gives a wrong access key), a drawn face and an RSA key.
     */
    private static PassportChip chip(String documentNumber) throws Exception {
        EkycServer.Page page = server.pages.get(session);
        MRZInfo mrz = new MRZInfo("P<", "MYS", "TAN", "AH KOW", documentNumber.equals("page") ? page.number
                : documentNumber, "MYS", page.birthDate, Gender.MALE, page.expiryDate, "900115105432");
        Bitmap face = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        face.eraseColor(Color.rgb(224, 172, 105));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        face.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        java.security.KeyPairGenerator keys = java.security.KeyPairGenerator.getInstance("RSA");
        keys.initialize(1024);
        return new PassportChip(mrz, jpeg.toByteArray(), 60, 80, keys.generateKeyPair().getPublic(),
                "TAN AH KOW", "KUALA LUMPUR");
    }

    /**
     * Holds the chip to the phone once the screen on top shows that it waits for one and has NFC
     * foreground dispatch on: the tag discovery reaches the screen as a new intent.
     */
    private boolean holdChip(Activity top) throws Exception {
        int id = top.getResources().getIdentifier("nfcLayout", "id", top.getPackageName());
        View waiting = id == 0 ? null : top.findViewById(id);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(top);
        if (chip == null || waiting == null || !waiting.isShown() || adapter == null
                || shadowOf(adapter).getEnabledActivity() != top || !tagged.add(top)) {
            return false;
        }
        ShadowChipIsoDep.hold(chip(chip));
        Tag tag = Tag.createMockTag(new byte[] {4, 1, 2, 3}, new int[] {3 /* ISO_DEP */}, new Bundle[] {new Bundle()}, 0L);
        System.out.println("CHIP held to " + top.getClass().getSimpleName());
        screens.peek().newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        return true;
    }

    /** Prints each text a screen shows when it changes. */
    private void printTexts(View view) {
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        } else if (view instanceof android.widget.TextView && !(view instanceof android.widget.Button) && view.isShown()) {
            CharSequence text = ((android.widget.TextView) view).getText();
            if (text.length() > 0 && !text.toString().equals(String.valueOf(shown.get(view)))) {
                System.out.println("SHOWS " + text);
            }
            shown.put(view, text.toString());
        }
    }

    /**
     * Answers a dialog on show: an alert is printed and answered with its negative button (Cancel
     * or Retry); another dialog gets its go-on button tapped.
     */
    private boolean answer(Dialog dialog) {
        if (dialog instanceof android.app.AlertDialog) {
            android.app.AlertDialog alert = (android.app.AlertDialog) dialog;
            android.widget.Button button = alert.getButton(android.app.AlertDialog.BUTTON_NEGATIVE);
            if (!shown.containsKey(alert.getWindow().getDecorView())) {
                shown.put(alert.getWindow().getDecorView(), "");
                System.out.println("DIALOG " + shadowOf(alert).getTitle() + ": " + shadowOf(alert).getMessage());
            }
            if (button == null || !button.isShown()) {
                return false;
            }
            System.out.println("TAP " + button.getText());
            button.performClick();
            return true;
        }
        for (String name : BUTTONS) {
            int id = dialog.getContext().getResources().getIdentifier(name, "id", dialog.getContext().getPackageName());
            View button = id == 0 ? null : dialog.findViewById(id);
            if (button != null && button.isShown() && button.hasOnClickListeners()) {
                System.out.println("TAP " + name + " in a dialog");
                button.performClick();
                return true;
            }
        }
        return false;
    }

    private static Activity ownerOf(Dialog dialog) {
        android.content.Context context = dialog.getContext();
        while (!(context instanceof Activity) && context instanceof android.content.ContextWrapper) {
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    private boolean tap(Activity screen) {
        for (String name : BUTTONS) {
            int id = screen.getResources().getIdentifier(name, "id", screen.getPackageName());
            View button = id == 0 ? null : screen.findViewById(id);
            if (button != null && button.isShown() && button.isEnabled() && button.hasOnClickListeners()) {
                System.out.println("TAP " + name + " on " + screen.getClass().getSimpleName());
                taps.add(name + " on " + screen.getClass().getSimpleName());
                button.performClick();
                return true;
            }
        }
        return false;
    }
}
