package base;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.controls.Mode;
import com.otaliastudios.cameraview.frame.Frame;
import com.otaliastudios.cameraview.frame.FrameProcessor;

import core.IdRes;
import kyc.BitmapProcessor;
import kyc.KycApi;

/**
 * Base of the ID scan screens: hosts the camera, with a guide image, an instruction and a capture
 * button. The subclass sets cameraView and overlay from its layout before startCamera.
 */
public abstract class OcrActivity extends BaseActivity {
    public TextView instructionText;
    public ImageView frameGuide;
    public View captureButton;
    public View overlay;
    public CameraView cameraView;
    public boolean passportMode;

    /**
     * Binds the screen's views and starts the camera.
     */
    public void startCamera() {
        instructionText = findViewById(IdRes.instructionText);
        frameGuide = findViewById(IdRes.frameGuide);
        captureButton = findViewById(IdRes.captureButton);
        captureButton.setOnClickListener(v -> takePicture());

        cameraView.setLifecycleOwner(this);
        cameraView.setMode(Mode.PICTURE);
        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onPictureTaken(PictureResult result) {
                onCameraImage(result);
            }
        });
        FrameProcessor frameListener = createFrameListener();
        if (frameListener != null) {
            cameraView.addFrameProcessor(frameListener);
        }
    }

    /**
     * Shows the front side's state; subclasses set their own guide and instruction.
     */
    public void updateUi() {
        KycApi.side = "FRONT";
        captureButton.setVisibility(View.VISIBLE);
    }

    /**
     * Called with each picture the camera takes.
     */
    public abstract void onCameraImage(PictureResult result);

    /**
     * The processor of preview frames, or null when the screen needs none.
     */
    public FrameProcessor createFrameListener() {
        return null;
    }

    public void takePicture() {
        cameraView.takePicture();
    }

    /**
     * The frame as an upright bitmap.
     */
    public Bitmap frameToBitmap(Frame frame) {
        return new BitmapProcessor().frameToUprightBitmap(frame);
    }
}
