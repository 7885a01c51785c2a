package base;

import android.graphics.Bitmap;

import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.controls.Mode;
import com.otaliastudios.cameraview.frame.Frame;
import com.otaliastudios.cameraview.frame.FrameProcessor;

import kyc.BitmapProcessor;

/**
 * Base of the screens that take a picture with the camera. The subclass sets cameraView from its
 * layout, then calls configureCamera; each picture taken goes to setupCamera.
 */
public abstract class BaseCameraActivity extends BaseActivity {
    public CameraView cameraView;

    public void configureCamera() {
        cameraView.setLifecycleOwner(this);
        cameraView.setMode(Mode.PICTURE);
        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onPictureTaken(PictureResult result) {
                setupCamera(result);
            }
        });
        FrameProcessor frameListener = createFrameListener();
        if (frameListener != null) {
            cameraView.addFrameProcessor(frameListener);
        }
    }

    /**
     * The processor of preview frames, or null when the screen needs none.
     */
    public FrameProcessor createFrameListener() {
        return null;
    }

    /**
     * The frame as an upright bitmap; called on the frame thread.
     */
    public Bitmap toBitmap(Frame frame) {
        return new BitmapProcessor().frameToUprightBitmap(frame);
    }

    /**
     * Called with each picture taken.
     */
    public void setupCamera(PictureResult result) {
    }

    public void startCapture() {
        showLoading("", "");
        cameraView.takePicture();
    }
}
