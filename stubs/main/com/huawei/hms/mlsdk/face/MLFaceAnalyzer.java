/*
 * Stand-in for HMS ML Kit's face analyzer (not served here): it finds faces with the shared
 * visionstub.FaceFinder, computed from the frame it is given.
 */
package com.huawei.hms.mlsdk.face;

import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;
import com.huawei.hms.mlsdk.common.MLFrame;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import visionstub.FaceFinder;

public class MLFaceAnalyzer {
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "hms-face-analyzer");
        thread.setDaemon(true);
        return thread;
    });
    private final MLFaceAnalyzerSetting setting;

    public MLFaceAnalyzer(MLFaceAnalyzerSetting setting) {
        this.setting = setting;
    }

    public Task<List<MLFace>> asyncAnalyseFrame(MLFrame frame) {
        return Tasks.callInBackground(EXECUTOR, () -> {
            List<MLFace> faces = new ArrayList<>();
            for (FaceFinder.Found found : FaceFinder.find(frame.readBitmap())) {
                faces.add(new MLFace(found));
            }
            return faces;
        });
    }
}
