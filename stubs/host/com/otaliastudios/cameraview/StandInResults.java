/*
 * Part of the camera device stand-in: builds CameraView's picture and video results, whose
 * constructors only CameraView's own package may call.
 */
package com.otaliastudios.cameraview;

import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.PictureFormat;
import com.otaliastudios.cameraview.size.Size;

import java.io.File;

/**
 * Builds CameraView picture and video results straight from the given values; any Stub field not
 * set here keeps its default.
 */
public final class StandInResults {
    private StandInResults() {
    }

    public static PictureResult picture(byte[] jpeg, int width, int height, Facing facing, boolean snapshot) {
        PictureResult.Stub stub = new PictureResult.Stub();
        stub.data = jpeg;
        stub.size = new Size(width, height);
        stub.facing = facing;
        stub.isSnapshot = snapshot;
        stub.format = PictureFormat.JPEG;
        return new PictureResult(stub);
    }

    public static VideoResult video(File file, int width, int height, Facing facing, boolean snapshot, int maxDuration) {
        VideoResult.Stub stub = new VideoResult.Stub();
        stub.file = file;
        stub.size = new Size(width, height);
        stub.facing = facing;
        stub.isSnapshot = snapshot;
        stub.maxDuration = maxDuration;
        return new VideoResult(stub);
    }
}
