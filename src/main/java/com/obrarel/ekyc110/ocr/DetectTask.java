/*
 * Runs the owner's face detector on one captured passport image on a worker thread. If at least
 * one face is found, the bitmap goes through the owner's holder to recognizePassport for upload;
 * otherwise, or if detection throws, an error is shown through the owner.
 */
package com.obrarel.ekyc110.ocr;

import com.google.mlkit.vision.common.InputImage;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.List;

import com.google.android.gms.tasks.Tasks;

public class DetectTask implements Runnable {
    public final InputImage input;
    public final Bitmap bitmap;
    public final PassportOcr owner;


    public DetectTask(PassportOcr owner, InputImage input, Bitmap bitmap) {
        this.owner = owner;
        this.input = input;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        try {
            // Tasks.await blocks this worker thread until detection finishes, which is why the
            // task runs off the main thread.
            List passports = (List) Tasks.await(PassportOcr.getPassportRecognizer(owner).process(input));
            if (passports.size() > 0) {

                owner.bitmapHolder.set(bitmap);
                owner.recognizePassport(owner.bitmapHolder.get());
                Log.d("passport = ", String.valueOf(owner.bitmapHolder.get()));
            }

            else {
                PassportOcr.postDetectionError(owner, "Passport detection error");
            }
        } catch (Exception e) {
            Log.e(PassportOcr.getLogTag(owner), String.valueOf(e.getMessage()));
            PassportOcr.postTaskError(owner, e.getMessage());
        }
    }
}
