/*
 * Plain mutable settings from the game. Per OverlayTest, ZIndex becomes the WebView's Z, and the
 * hit box limits which touches reach the page.
 */
package com.evrivel.mobile.eossdk;

/**
 * How an overlay page is shown; filled in by the game. The hit box is in dp. A new object has
 * everything off.
 */
public class EOSOverlayWebviewDisplaySettings {
    public boolean bIsVisible;
    public float ZIndex;
    public boolean bHasCloseButton;
    public boolean bHasDarkenedBackground;
    public boolean bHitBox;
    public float HitBoxX;
    public float HitBoxY;
    public float HitBoxWidth;
    public float HitBoxHeight;
}
