/*
 * Part of the camera device stand-in: builds CameraView preview frames (NV21 bytes), whose
 * constructor only CameraView's frame package may call.
 */
package com.otaliastudios.cameraview.frame;

import android.graphics.ImageFormat;

import com.otaliastudios.cameraview.size.Size;

public final class StandInFrames {
    private static final ByteBufferFrameManager MANAGER = new ByteBufferFrameManager(1, null);

    private StandInFrames() {
    }

    public static Frame frame(byte[] nv21, int width, int height, int rotation, long time) {
        Frame frame = new Frame(MANAGER);
        frame.setContent(nv21, time, rotation, rotation, new Size(width, height), ImageFormat.NV21);
        return frame;
    }
}
