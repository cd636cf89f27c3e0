/*
 * Wraps android.util.Log in four named categories; the category name becomes the tag, and each
 * level method maps to one Android level.
 */
package com.evrivel.mobile.eossdk;

/**
 * Log categories of the library, each writing to android.util.Log under its own tag. Tokens,
 * cookies, URLs and scripts go through Redact before they reach a message.
 */
public final class EOSLog {
  public static final Category Eos = new Category("Eos");
  public static final Category EosInternal = new Category("EosInternal");
  public static final Category Overlay = new Category("Overlay");
  public static final Category OverlayInternal = new Category("OverlayInternal");

  private EOSLog() {}

  /** Hides the given text: only whether there was any is kept. */
  public static String Redact(String text) {
    // An empty string also becomes "<redacted>", so null is the only value that can be told apart.
    return text == null ? "null" : "<redacted>";
  }

  public static final class Category {
    private final String tag;

    Category(String tag) {
      this.tag = tag;
    }

    /**
     * Android's verbose level, the lowest one; the overlay classes use it for per-page traffic.
     */
    public void VeryVerbose(String message) {
      android.util.Log.v(tag, message);
    }

    public void Log(String message) {
      android.util.Log.i(tag, message);
    }

    public void Warning(String message) {
      android.util.Log.w(tag, message);
    }

    public void Error(String message) {
      android.util.Log.e(tag, message);
    }
  }
}
