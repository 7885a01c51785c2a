package host;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import core.BackgroundResult;
import core.ResultStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: plays the host app and the user for one of the project's screens (see Host). It
 * launches the screen named by start.activity with the extras in start.extras (KEY=VALUE per
 * line), with the eKYC server stand-in up and the camera seeing start.image (one file per line, the
 * next one after each picture taken), and prints the final result code and JSON.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostRunner {
    private static final String[] PACKAGES = {"", "com.obrarel.ekyc110.ocr.", "com.obrarel.ekyc110.ekyc.",
            "com.obrarel.ekyc110.faceliveness.", "com.obrarel.ekyc110.facetrack.", "com.obrarel.ekyc110.nfc.",
            "com.obrarel.ekyc110.hologram."};

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String images = System.getProperty("start.image", "");
        Host.setUp(System.getProperty("start.session", "session-" + System.currentTimeMillis()),
                images.isEmpty() ? new String[0] : images.split("\n"));
        Intent intent = new Intent(app, screenClass(System.getProperty("start.activity")));
        for (String extra : System.getProperty("start.extras", "").split("\n")) {
            Host.putExtra(intent, extra.trim());
        }
        Host host = new Host();
        host.launch(intent);
        int resultCode = host.drive(Long.getLong("start.timeout", 60) * 1000);
        if (resultCode == Host.NO_RESULT) {
            return;
        }
        System.out.println("RESULT_CODE " + resultCode + (resultCode == Activity.RESULT_OK ? " (OK)" : " (CANCELED)"));
        System.out.println("RESULT_JSON " + ResultStore.getResult());
        if ("RUNNING_IN_BACKGROUND".equals(ResultStore.getResult())) {
            for (int i = 0; i < 600 && BackgroundResult.getFront() == null && BackgroundResult.getBack() == null; i++) {
                host.idle();
            }
            System.out.println("BACKGROUND_FRONT " + BackgroundResult.getFront());
            System.out.println("BACKGROUND_BACK " + BackgroundResult.getBack());
        }
    }

    private static Class<?> screenClass(String name) throws ClassNotFoundException {
        for (String pkg : PACKAGES) {
            try {
                return Class.forName(pkg + name);
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        throw new ClassNotFoundException(name);
    }

}
