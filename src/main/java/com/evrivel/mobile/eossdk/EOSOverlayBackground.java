/*
 * A dim full-screen layer that adds itself to the given root when constructed, stays GONE until
 * showBackground is called, and removes itself on destroy.
 */
package com.evrivel.mobile.eossdk;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Full-screen translucent dark view behind an overlay page, hidden until showBackground.
 */
public class EOSOverlayBackground extends View {
    public EOSOverlayBackground(Context context, ViewGroup root) {
        super(context);
        // Alpha 160 out of 255 covers what lies behind with black at about 63 % opacity.
        setBackgroundColor(Color.argb(160, 0, 0, 0));
        root.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setVisibility(GONE);
    }

    public void showBackground() {
        setVisibility(VISIBLE);
    }

    public void destroy() {
        // The guard makes a second destroy call, or a call after the view was removed elsewhere,
        // do nothing.
        if (getParent() != null) {
            ViewGroup parent = (ViewGroup)(this.getParent());
            parent.removeView(this);
        }
    }
}
