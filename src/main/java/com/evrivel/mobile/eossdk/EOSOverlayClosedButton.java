/*
 * A full-window transparent view that draws an X near its top-right corner and tells whether a
 * touch point falls inside the X's square. When the view is resized, it picks the distances from
 * the right and top edges in dp by orientation, and it repaints every frame. It starts hidden
 * (GONE), and destroy clears its touch listener and detaches it.
 */
package com.evrivel.mobile.eossdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class EOSOverlayClosedButton extends View {
    final float crossSize = 25;
    /**
     * Half the side of the X and of its hit square, in raw pixels, so the square is 30 px wide at
     * any screen density.
     */
    final float crossHalfSize = 15;
    /**
     * Margins in dp, converted to pixels by pixelsFromDp. The larger one goes on the longer screen
     * axis.
     */
    final float smallMargin = 27;
    final float largeMargin = 48;
    private final RectF bounds = new RectF();
    private final Paint fillPaint;
    private final Paint linePaint;
    /**
     * View width in pixels from the last onSizeChanged. The X's centre is at width - insetX,
     * insetY.
     */
    float width = 0;
    float insetX = 0;
    float insetY = 0;

    private void setLandscapeInsets(){
        insetX = pixelsFromDp(largeMargin);
        insetY = pixelsFromDp(smallMargin);
    }

    private void setPortraitInsets(){
        insetX = pixelsFromDp(smallMargin);
        insetY = pixelsFromDp(largeMargin);
    }

    /**
     * On the first layout, the aspect ratio picks the insets. Later, a view that becomes narrower
     * and taller switches to portrait, and an exact swap of width and height switches to
     * landscape. For example, 1080x2400 first gives portrait, and then 2400x1080 gives landscape.
     * Any other size change keeps the old insets.
     */
    @Override
    public void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
        bounds.set(0, 0, xNew, yNew);
        width = bounds.width();
        if(xOld == 0 && yOld == 0){
            if(xNew > yNew){
                setLandscapeInsets();
            } else {
                setPortraitInsets();
            }
        } else if (xNew < xOld && yNew > yOld){
            setPortraitInsets();
        } else if (xNew == yOld && yNew == xOld){
            setLandscapeInsets();
        }
    }
    /**
     * With width 1080 and density 2.75, portrait insets are 74.25 and 132 px. That centres the X
     * at (1005.75, 132), with its lines running between 990.75 and 1020.75 across and 117 and 147
     * down.
     */
    @Override
    public void draw(Canvas c) {
        super.draw(c);
        c.drawLine(width-insetX-crossHalfSize, insetY-crossHalfSize, width-insetX+crossHalfSize, insetY+crossHalfSize, linePaint);
        c.drawLine(width-insetX-crossHalfSize, insetY+crossHalfSize, width-insetX+crossHalfSize, insetY-crossHalfSize, linePaint);
        // keep redrawing every frame
        invalidate();
    }
    /**
     * Adds itself over the whole root and hides at once, so nothing shows until a load with
     * bHasCloseButton calls showCloseButton.
     */
    public EOSOverlayClosedButton(Context context, ViewGroup root) {
        super(context);

        fillPaint = new Paint();
        fillPaint.setColor(Color.argb(20, 20, 20, 20));
        linePaint = new Paint();
        linePaint.setColor(Color.BLACK);
        linePaint.setStrokeWidth(5);

        root.addView(this,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        hideCloseButton();

        this.setOutlineProvider(null);
        invalidate();
    }
    public void destroy() {
        setOnTouchListener(null);
        if (getParent() != null) {
            ViewGroup parent = (ViewGroup)(this.getParent());
            parent.removeView(this);
        }
    }
    public float pixelsFromDp(float dps){
        final float scale = getContext().getResources().getDisplayMetrics().density;
        return dps * scale;
    }
    /**
     * Tests the same square the X is drawn in, using view-local pixels. RectF.contains counts the
     * left and top edges but not the right and bottom ones.
     */
    public boolean shouldClose(float x, float y){
        RectF test = new RectF(width-insetX-crossHalfSize, insetY -crossHalfSize, width-insetX+crossHalfSize, insetY +crossHalfSize);
        return test.contains(x, y);
    }
    public void showCloseButton() {
        setVisibility(VISIBLE);
    }
    public void hideCloseButton() {
        setVisibility(GONE);
    }
}
