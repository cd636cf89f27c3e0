/*
 * A strip 4 dp tall at the top of the root that sweeps a blue segment from left to right while
 * visible. Each frame's movement is scaled by the time since the previous frame, and it repaints
 * every frame. showLoadingBar restarts the sweep from the left edge, and the browser hides the
 * strip when the page finishes.
 */
package com.evrivel.mobile.eossdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class EOSOverlayLoadingBar extends View {
	/**
	 * Growth speed of the bar's end in pixels per second. In the second phase, the start moves 1.5
	 * times as fast.
	 */
	private static float pointsPerSecond = 612;
	private long lastFrameTime = 0;
	private final RectF bounds = new RectF();
	/**
	 * Both ends are pixel offsets from the left edge, and the bar is drawn between them.
	 */
	private float barStart = 0;
	private float barEnd = 0;
	private final Paint paint = new Paint();

	@Override
	public void draw(Canvas c) {
		super.draw(c);
		long curFrameTime = SystemClock.uptimeMillis();
		// resetAnimation sets lastFrameTime, so the first frame after showing or resizing does not
		// jump by the time the bar spent hidden.
		float frameTimeDeltaInSeconds = (float)(curFrameTime - this.lastFrameTime) / 1000.0F;
		this.lastFrameTime = curFrameTime;
		
		this.advanceAnimation(frameTimeDeltaInSeconds);
		c.drawRect(this.barStart, 0, this.barEnd, bounds.height(), this.paint);
		// keep redrawing every frame
		invalidate();
	}
	
	@Override
	public void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
		this.bounds.set(0, 0, xNew, yNew);
		this.resetAnimation();
	}
	
	private void resetAnimation()
	{
		this.lastFrameTime = SystemClock.uptimeMillis();
		this.barStart = 0;
		this.barEnd = 0;
	}
	
	/**
	 * With width 1000 and 0.1 s frames, the end grows 61.2 px per frame: 489.6 after eight frames
	 * and 550.8 after nine. The 50.8 px overshoot moves the start to 76.2, after which the start
	 * gains 91.8 px per frame until it passes 999.5.
	 */
	private void advanceAnimation(float timeDelta)
	{
		// The bar end grows to half the width, then both ends move right (the start faster)
		// until the bar has left the view, after which it restarts from 0.
		if (this.barEnd < (this.bounds.width() / 2))
		{
			this.barEnd += (pointsPerSecond * timeDelta);
			
			if (this.barEnd > this.bounds.width() / 2)
			{
				// Carries the overshoot past the midpoint into the start, so a long frame does not
				// leave the start behind.
				this.barStart += (this.barEnd - this.bounds.width() / 2) * 1.5f;
			}
		}
		else
		{
			this.barEnd = Float.min(this.bounds.width(), this.barEnd + (pointsPerSecond * timeDelta));
			this.barStart = Float.min(this.bounds.width(), this.barStart + ((timeDelta * pointsPerSecond) * 1.5f));
			
			// The 0.5 tolerance lets the float-clamped start count as having reached the right
			// edge.
			if (this.barStart >= this.bounds.width() - 0.5)
			{
				this.barStart = 0;
				this.barEnd = 0;
			}
		}

	}
	
	/**
	 * Height is 4 dp rounded up to whole pixels, for example 11 px at density 2.75. The strip
	 * spans the root's width and starts hidden.
	 */
	public EOSOverlayLoadingBar(Context context, ViewGroup root) {
        super(context);
        
        this.paint.setARGB(255, 0, 140, 255);
        
        final float scale = context.getResources().getDisplayMetrics().density;
        int height = (int)Math.ceil(4 * scale);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
        root.addView(this, params);
        
        hideLoadingBar();
        
        invalidate();
    }

	/**
	 * Resets first, so each load starts the sweep from the left edge.
	 */
	public void showLoadingBar() {
		this.resetAnimation();
		setVisibility(VISIBLE);
	}
	
	public void hideLoadingBar() {
		setVisibility(GONE);
	}
	public void destroy() {
		if (getParent() != null) {
			ViewGroup parent = (ViewGroup)(this.getParent());
			parent.removeView(this);
		}
	}
}
