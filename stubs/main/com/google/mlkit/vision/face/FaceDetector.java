/*
 * Stand-in for ML Kit's face detector (ML Kit is not served here): it finds faces with the shared
 * visionstub.FaceFinder, computed from the image it is given.
 */
package com.google.mlkit.vision.face;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import visionstub.FaceFinder;

public class FaceDetector {
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "face-detector");
        thread.setDaemon(true);
        return thread;
    });
    public Task<List<Face>> process(InputImage image) {
        return Tasks.call(EXECUTOR, () -> {
            List<Face> faces = new ArrayList<>();
            for (FaceFinder.Found found : FaceFinder.find(image.getBitmapInternal())) {
                faces.add(new Face(found));
            }
            return faces;
        });
    }

    /**
     * The stand-in holds no native resources, so closing releases nothing.
     */
    public void close() {
    }
}
