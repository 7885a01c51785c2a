/*
 * The camera device stand-in, as a Robolectric shadow of CameraView: the camera "sees" a still
 * scene (a bitmap the run or test sets; given several, each picture taken moves on to the next, as a
 * user turns the card over). Opening the camera feeds preview frames made from the
 * scene (NV21, in the sensor's landscape orientation, with the rotation that makes them upright)
 * to the frame processors on a background thread; takePicture answers with the scene
 * as a JPEG; a video records the frames seen while it runs (one JPEG each, back to back) and ends
 * after its duration or on stopVideo. Listeners are called on the main thread, as CameraView does.
 */
package camera;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;

import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraOptions;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.StandInResults;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.frame.FrameProcessor;
import com.otaliastudios.cameraview.frame.StandInFrames;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(CameraView.class)
public class ShadowCameraView extends ShadowViewGroup {
    /** Frames delivered per second. */
    public static final int FPS = 20;
    private static volatile Bitmap scene;
    private static final List<Bitmap> NEXT_SCENES = new CopyOnWriteArrayList<>();
    private static final List<ShadowCameraView> OPEN = new CopyOnWriteArrayList<>();

    private final List<CameraListener> listeners = new CopyOnWriteArrayList<>();
    private final List<FrameProcessor> processors = new CopyOnWriteArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile Thread frameThread;
    private volatile Facing facing = Facing.BACK;
    private volatile ByteArrayOutputStream recording;
    private volatile File videoFile;
    private volatile long videoEnd;

    /** Between tests: every camera still open from the last one is closed. */
    @Resetter
    public static void reset() {
        for (ShadowCameraView camera : OPEN) {
            camera.destroy();
        }
    }

    /** Sets what the camera sees, and what it sees after each picture taken. */
    public static void setScene(Bitmap bitmap, Bitmap... next) {
        scene = bitmap;
        NEXT_SCENES.clear();
        NEXT_SCENES.addAll(java.util.Arrays.asList(next));
    }

    @Implementation
    protected void setFacing(Facing facing) {
        this.facing = facing;
    }

    @Implementation
    protected void addCameraListener(CameraListener listener) {
        listeners.add(listener);
    }

    @Implementation
    protected void addFrameProcessor(FrameProcessor processor) {
        if (processor != null) {
            processors.add(processor);
        }
    }

    @Implementation
    protected void clearFrameProcessors() {
        processors.clear();
    }

    @Implementation
    protected synchronized void open() {
        if (frameThread != null) {
            return;
        }
        Thread thread = new Thread(this::deliverFrames, "camera-frames");
        thread.setDaemon(true);
        frameThread = thread;
        OPEN.add(this);
        thread.start();
        main.post(() -> {
            for (CameraListener listener : listeners) {
                listener.onCameraOpened(new CameraOptions() {});
            }
        });
    }

    @Implementation
    protected synchronized void close() {
        // The frame thread sees that it is no longer the camera's and stops after its frame.
        frameThread = null;
        OPEN.remove(this);
        if (recording != null) {
            finishVideo();
        }
    }

    @Implementation
    protected void destroy() {
        close();
        listeners.clear();
        processors.clear();
    }

    @Implementation
    protected void takePicture() {
        takePicture(false);
    }

    @Implementation
    protected void takePictureSnapshot() {
        takePicture(true);
    }

    private void takePicture(boolean snapshot) {
        Bitmap bitmap = scene;
        byte[] jpeg = jpeg(bitmap);
        if (!NEXT_SCENES.isEmpty()) {
            scene = NEXT_SCENES.remove(0);
        }
        main.post(() -> {
            for (CameraListener listener : listeners) {
                listener.onPictureShutter();
                listener.onPictureTaken(StandInResults.picture(jpeg, bitmap.getWidth(), bitmap.getHeight(), facing, snapshot));
            }
        });
    }

    @Implementation
    protected void takeVideoSnapshot(File file) {
        takeVideoSnapshot(file, 0);
    }

    @Implementation
    protected synchronized void takeVideoSnapshot(File file, int durationMillis) {
        if (recording != null) {
            throw new IllegalStateException("Already taking a video");
        }
        videoFile = file;
        videoEnd = durationMillis > 0 ? System.currentTimeMillis() + durationMillis : Long.MAX_VALUE;
        recording = new ByteArrayOutputStream();
        main.post(() -> {
            for (CameraListener listener : listeners) {
                listener.onVideoRecordingStart();
            }
        });
    }

    @Implementation
    protected boolean isTakingVideo() {
        return recording != null;
    }

    @Implementation
    protected void stopVideo() {
        finishVideo();
    }

    private synchronized void finishVideo() {
        ByteArrayOutputStream bytes = recording;
        if (bytes == null) {
            return;
        }
        recording = null;
        File file = videoFile;
        Bitmap bitmap = scene;
        try (FileOutputStream out = new FileOutputStream(file)) {
            bytes.writeTo(out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        main.post(() -> {
            for (CameraListener listener : listeners) {
                listener.onVideoRecordingEnd();
                listener.onVideoTaken(StandInResults.video(file, bitmap.getWidth(), bitmap.getHeight(), facing, true, 0));
            }
        });
    }

    private void deliverFrames() {
        Bitmap shown = null;
        Facing shownFacing = null;
        Bitmap sensor = null;
        byte[] nv21 = null;
        byte[] frameJpeg = null;
        while (frameThread == Thread.currentThread()) {
            Bitmap bitmap = scene;
            Facing facing = this.facing;
            // As a phone's sensor: frames come in landscape with the rotation that makes them
            // upright, 270 degrees for the front camera and 90 for the back one.
            int rotation = facing == Facing.FRONT ? 270 : 90;
            if (bitmap != null) {
                if (bitmap != shown || facing != shownFacing) {
                    shown = bitmap;
                    shownFacing = facing;
                    Matrix matrix = new Matrix();
                    matrix.postRotate(360 - rotation);
                    sensor = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    nv21 = nv21(sensor);
                    frameJpeg = jpeg(bitmap);
                }
                for (FrameProcessor processor : processors) {
                    processor.process(StandInFrames.frame(nv21.clone(), sensor.getWidth(), sensor.getHeight(), rotation,
                            System.currentTimeMillis()));
                }
                ByteArrayOutputStream video = recording;
                if (video != null) {
                    video.write(frameJpeg, 0, frameJpeg.length);
                    if (System.currentTimeMillis() >= videoEnd) {
                        finishVideo();
                    }
                }
            }
            try {
                Thread.sleep(1000 / FPS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static byte[] jpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The bitmap as NV21: full-size luma, then interleaved V and U at half resolution. */
    static byte[] nv21(Bitmap bitmap) {
        int width = bitmap.getWidth() & ~1;
        int height = bitmap.getHeight() & ~1;
        int[] argb = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(argb, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        byte[] out = new byte[bitmap.getWidth() * bitmap.getHeight() * 3 / 2 + 2];
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int p = argb[y * bitmap.getWidth() + x];
                int r = (p >> 16) & 0xff;
                int g = (p >> 8) & 0xff;
                int b = p & 0xff;
                out[y * bitmap.getWidth() + x] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if (y % 2 == 0 && x % 2 == 0 && x < width && y < height) {
                    int uv = bitmap.getWidth() * bitmap.getHeight() + (y / 2) * bitmap.getWidth() + x;
                    out[uv] = (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    out[uv + 1] = (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return out;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
