/*
 * Part of the camera device stand-in: there is no camera hardware, so CameraView's engine never
 * starts; ShadowCameraView plays the camera instead.
 */
package camera;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.otaliastudios.cameraview.engine.CameraEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CameraEngine.class)
public class ShadowCameraEngine {
    @Implementation
    protected Task<Void> start() {
        return Tasks.forResult(null);
    }

    @Implementation
    protected void restart() {
    }
}
