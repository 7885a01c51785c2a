/*
 * Draws a centred guide box and a status line over a camera preview. While the processing flag is
 * false it shows four corner brackets, and while it is true it shows a full rectangle. Each onDraw
 * also sets the per-side processing flag in KycApi. It counts idle draws to raise a reminder
 * toast, and stores the preview-to-canvas scale in KycApi.scale before drawing the graphics held
 * by the base overlay. guideRect is fixed on the first draw, so later size changes do not move it.
 */
package com.obrarel.ekyc110.camera;

import kyc.KycApi;
import preview.GraphicOverlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Toast;


public class GraphicOverlayOCR extends GraphicOverlay{
    public String tag = GraphicOverlayOCR.class.getName();

    /**
     * Set once, from the box computed in the first onDraw, and never recomputed. It keeps the
     * bounds of the first layout size even if the view is resized later.
     */
    public Rect guideRect = null;
    public boolean hasCaptured = false;

    public GraphicOverlayOCR(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Not changed within this class. When it is true, onDraw draws the full rectangle, raises the
     * side's processing flag and resets frameCount.
     */
    public boolean processing = false;
    /**
     * Counts idle draws in a row. It goes back to 0 on any processing draw and after each toast.
     */
    public int frameCount = 0;

    /**
     * Builds four separate L-shaped strokes, one per corner of the box from (centerX, centerY) to
     * (edgeX, edgeY), so centerX and centerY act as the top-left corner. Each arm is cornerLength
     * long, and every moveTo starts a new sub-path so the corners are not joined. If cornerLength
     * exceeds half of a side, the arms overlap.
     */
    public final Path createCornerPath(int centerX, int centerY, int edgeX, int edgeY, int cornerLength) {
        Path mPath = new Path();
        //draw left upper corner
        mPath.moveTo(centerX, centerY + cornerLength);
        mPath.lineTo(centerX, centerY);
        mPath.lineTo(centerX + cornerLength, centerY);
        //draw right upper corner
        mPath.moveTo(edgeX - cornerLength, centerY);
        mPath.lineTo(edgeX, centerY);
        mPath.lineTo(edgeX, centerY + cornerLength);
        //draw left lower corner
        mPath.moveTo(centerX, edgeY - cornerLength);
        mPath.lineTo(centerX, edgeY);
        mPath.lineTo(centerX + cornerLength, edgeY);
        //draw right lower corner
        mPath.moveTo(edgeX - cornerLength, edgeY);
        mPath.lineTo(edgeX, edgeY);
        mPath.lineTo(edgeX, edgeY - cornerLength);
        return mPath;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();

        Point center = new Point(width/2,height/2);

        int strokeWidth = 25;
        Paint rectPaint = new Paint();
        rectPaint.setStyle(Paint.Style.STROKE);
        rectPaint.setColor(Color.GREEN);
        rectPaint.setStrokeWidth(strokeWidth);

        // The box is 90% of the view's width and 40% of its height, centred. For example, a
        // 1080×1920 view gives 972×768, so left=54, top=576, right=1026 and bottom=1344.
        int boxWidth  = width * 90 / 100;
        int boxHeight = height * 40 / 100;
        int cornerLength = 150;

        int left = center.x - (boxWidth/2);
        int top = center.y - (boxHeight/2);
        int right = center.x + (boxWidth/2);
        int bottom = center.y + (boxHeight/2);

        String txtString;
        if(guideRect == null){
            guideRect = new Rect(left,top,right,bottom);
        }

        // Any side value other than FRONT is treated as the back. KycApi.side must be non-null or
        // equals throws.
        if(processing){
            // Processing
            if(KycApi.side.equals("FRONT")){
                KycApi.frontProcessing = true;
            }else{
                KycApi.backProcessing = true;
            }

            frameCount = 0;
            txtString = "Got it, processing...";
            canvas.drawRect(
                    left,
                    top,
                    right,
                    bottom,
                    rectPaint
            );

        }else{
            // Show Green Box

            if(KycApi.side.equals("FRONT")){
                KycApi.frontProcessing = false;
            }else{
                KycApi.backProcessing = false;
            }


            // The count grows once per onDraw, so its pace depends on how often the view is
            // redrawn, not on elapsed time.
            frameCount++;
            txtString = "Hold your Front IC here.";
            if(KycApi.side.equals("BACK")){
                txtString = "Hold your Back IC here.";
            }

            Paint p = new Paint(Paint.DITHER_FLAG);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(20);
            p.setColor(Color.GREEN);
            p.setStrokeJoin(Paint.Join.MITER);

            Path path = createCornerPath(
                    left,
                    top,
                    right,
                    bottom,
                    cornerLength
            );

            canvas.drawPath(
                    path,
                    p
            );

        }

        // After 11 idle draws in a row a toast is shown and the count restarts. Processing draws
        // reset the count, so no toast appears while processing.
        if(frameCount > 10){
            frameCount = 0;
            Toast.makeText(getContext(),"Please fit your IC to the green box.", Toast.LENGTH_SHORT).show();
        }

        // When the hint flag is set, it replaces the processing message with the hold-your-card
        // text, even during processing.
        if(KycApi.showFrontHint){
            txtString = "Hold your Front IC here.";
            if(KycApi.side.equals("BACK")){
                txtString = "Hold your Back IC here.";
            }

        }

        // Write some Text
        Paint textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(50);
        textPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        // Center the text vertically on the box center
        int _yPos = (int)(center.y - ((textPaint.descent() + textPaint.ascent()) / 2)) ;
        canvas.drawText(txtString, canvas.getWidth()/2, _yPos, textPaint);

        // Process Graphics
        synchronized (lock) {
            // The scale is refreshed only once the base class has a preview size; until then the
            // earlier scales and KycApi.scale stay as they were. KycApi.scale takes the smaller
            // ratio: a 1080×1920 canvas over a 480×640 preview gives 2.25 and 3.0, so 2.25.
            if ((previewWidth != 0) && (previewHeight != 0)) {
                widthScale = (float) canvas.getWidth() / (float) previewWidth;
                heightScale = (float) canvas.getHeight() / (float) previewHeight;
                KycApi.scale = Math.min(widthScale,heightScale);

            }

            // The graphics are drawn last, so they appear above the guide box and the text.
            for (Graphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }

    }

}
