/*
 * Adds no behaviour to CameraSourcePreview; its one constructor hands the inflation context and
 * attributes to the parent.
 */
package com.obrarel.ekyc110.camera;

import preview.CameraSourcePreview;

import android.content.Context;
import android.util.AttributeSet;

public class CameraSourcePreviewOCR extends CameraSourcePreview{

    public CameraSourcePreviewOCR(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
