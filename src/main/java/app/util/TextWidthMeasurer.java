/*
 * Caches the width of a string drawn with an anti-aliased TextPaint, holding the view only through
 * a weak reference. dirty starts true, so the first measureWidth call measures and then clears it.
 * Later calls return the cached width, whatever text they pass, until the font callback sets dirty
 * again after a font arrives asynchronously or fails to load.
 */
package app.util;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.google.android.material.resources.TextAppearance;
import com.google.android.material.resources.TextAppearanceFontCallback;

import java.lang.ref.WeakReference;

public final class TextWidthMeasurer {

  public float measuredWidth;

  public TextAppearance textAppearance;

  public final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

  /** A font that arrives later than the measurement makes the cached width stale. */
  public final TextAppearanceFontCallback callback = new TextAppearanceFontCallback() {
    @Override
    public void onFontRetrieved(Typeface typeface, boolean fontResolvedSynchronously) {
      if (!fontResolvedSynchronously) {
        dirty = true;
      }
    }

    @Override
    public void onFontRetrievalFailed(int reason) {
      dirty = true;
    }
  };

  public boolean dirty = true;

  public WeakReference<StatefulView> viewRef = new WeakReference<>(null);

  public TextWidthMeasurer(StatefulView textView) {
    viewRef = new WeakReference<>(textView);
  }

  /** Returns the width of the text, measuring it again only when marked dirty. */
  public final float measureWidth(String text) {
    // While clean, the text argument is ignored.
    if (!dirty) {
      return measuredWidth;
    }

    Paint textPaint = paint;
    // Null text measures as 0.
    measuredWidth = text == null ? 0.0F : textPaint.measureText((CharSequence) text, 0, text.length());
    if (text != null) {
      Math.abs(textPaint.getFontMetrics().ascent);
    }
    dirty = false;
    return measuredWidth;
  }
}
