package base;

import android.content.Context;
import android.os.Bundle;

import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.controls.Mode;

/**
 * Base of the screens that take a picture with the camera. The subclass sets cameraView from its
 * layout, then calls configureCamera; each picture taken goes to setupCamera.
 */
public abstract class BaseCameraActivity extends BaseActivity {
    public CameraView cameraView;
    public Context appContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
    }

    public void configureCamera() {
        cameraView.setLifecycleOwner(this);
        cameraView.setMode(Mode.PICTURE);
        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onPictureTaken(PictureResult result) {
                setupCamera(result);
            }
        });
    }

    /**
     * Called with each picture taken.
     */
    public abstract void setupCamera(PictureResult result);

    public void startCapture() {
        showProgress("", "");
        cameraView.takePicture();
    }
}
