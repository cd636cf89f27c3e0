/*
 * A WebView that passes a touch on only if it falls inside the configured hit box and the view is
 * enabled and clickable. Otherwise it returns false, so the touch is not consumed. Touch points
 * are converted from pixels to density-independent units before testing. Before SetDisplaySettings
 * is first called, every touch is rejected. destroy also detaches the view from its parent.
 */
package com.evrivel.mobile.eossdk;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

public class EOSOverlayWebView extends WebView {
    final EOSOverlayId overlayId;
    private EOSOverlayWebviewDisplaySettings displaySettings;
    private final float density;
    
    public EOSOverlayWebView(Context context, EOSOverlayId overlayId) {
        super(context);
        this.overlayId = overlayId;
        this.density = context.getResources().getDisplayMetrics().density;
    }
    /**
     * With no settings, it rejects the touch. With bHitBox off, the whole view accepts touches.
     * Otherwise the edges are inclusive: HitBox 10, 20, 100, 50 accepts x from 10 to 110 and y
     * from 20 to 70.
     */
    private boolean isWithinHitBox(float x, float y) {
        if (this.displaySettings == null) {
            return false;
        }
        if (!this.displaySettings.bHitBox) {
            return true;
        }
        float left = this.displaySettings.HitBoxX;
        float top = this.displaySettings.HitBoxY;
        float right = left + this.displaySettings.HitBoxWidth;
        float bottom = top + this.displaySettings.HitBoxHeight;

        return x >= left &&
            x <= right &&
            y >= top &&
            y <= bottom;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Divides by density and rounds to the nearest integer for non-negative values, for
        // example x 302 px at density 2.75 gives 109.8 + 0.5 = 110.3, which becomes 110.
        float x = (int)((motionEvent.getX() / this.density) + 0.5F);
        float y = (int)((motionEvent.getY() / this.density) + 0.5F);
        boolean bIsWithinHitBox = isWithinHitBox(x, y);
        EOSLog.OverlayInternal.VeryVerbose(this.overlayId + " onTouchEvent, isWithinHitBox: " + bIsWithinHitBox + ", isEnabled: " + this.isEnabled() + ", isClickable: " + this.isClickable() + ", X: " + x + ", Y: " + y + ", Density: " + this.density);

        if (bIsWithinHitBox && this.isEnabled() && this.isClickable()) {
            return super.onTouchEvent(motionEvent);
        }

        // Not consuming the event lets the parent offer it to views behind the overlay.
        return false;
    }

    @Override
    public boolean performClick() {
        EOSLog.OverlayInternal.VeryVerbose(this.overlayId + " performClick, isEnabled: " + this.isEnabled() + ", isClickable: " + this.isClickable());
        if (this.isEnabled() && this.isClickable()) {
            return super.performClick();
        }

        return false;
    }
    /**
     * Keeps a reference to the settings object, not a copy, and always returns true. The browser
     * calls it from the UI thread.
     */
    public boolean SetDisplaySettings(EOSOverlayWebviewDisplaySettings displaySettingsObj) {
        this.displaySettings = displaySettingsObj;
        return true;
    }
    /**
     * After WebView's own destroy, the view also removes itself from its parent if it has one.
     */
    @Override
    public void destroy() {
        super.destroy();
        if (this.getParent() != null) {
            ViewGroup parent = (ViewGroup)(this.getParent());
            parent.removeView(this);
        }
    }
}
