package preview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A view drawn over the camera preview: it draws its graphics, scaled from preview to view size.
 */
public class GraphicOverlay extends View {
    protected final Object lock = new Object();
    protected int previewWidth;
    protected int previewHeight;
    protected float widthScale = 1.0f;
    protected float heightScale = 1.0f;
    protected final List<Graphic> graphics = new ArrayList<>();

    /**
     * One item drawn on the overlay.
     */
    public abstract static class Graphic {
        public abstract void draw(Canvas canvas);
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void add(Graphic graphic) {
        synchronized (lock) {
            graphics.add(graphic);
        }
        postInvalidate();
    }

    public void clear() {
        synchronized (lock) {
            graphics.clear();
        }
        postInvalidate();
    }

    /**
     * Sets the size of the camera preview the graphics' coordinates refer to.
     */
    public void setPreviewSize(int width, int height) {
        synchronized (lock) {
            previewWidth = width;
            previewHeight = height;
        }
        postInvalidate();
    }
}
