/*
 * Adds no behaviour to GraphicOverlay; its one constructor hands the inflation context and
 * attributes to the parent.
 */
package com.obrarel.ekyc110.camera;

import preview.GraphicOverlay;

import android.content.Context;
import android.util.AttributeSet;

public class GraphicOverlayFace extends GraphicOverlay{

    public GraphicOverlayFace(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
