/*
 * Draws a soft circular glow: a radial gradient from a theme colour at the centre to transparent
 * at the rim. The theme is chosen by name ("green", "orange" or "red") from layout attributes or
 * setShadow. The glow's overall opacity comes from an attribute or setGlowOpacity, and each setter
 * triggers a redraw.
 */
package com.fendetor.client.CustomView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class GlowingEffectView extends View {

    /**
     * Each theme has two stops, matching the {0, 1} positions in onDraw: an opaque colour at the
     * centre fading to transparent white at the radius.
     */
    public final int[] greenColors = new int[]{
            Color.parseColor("#00A093"),
            Color.argb(0, 255, 255, 255)
    };


    public final int[] orangeColors = new int[]{
            Color.parseColor("#F57F17"),
            Color.argb(0, 255, 255, 255)
    };

    public final int[] redColors = new int[]{
            Color.parseColor("#944747"),
            Color.argb(0, 255, 255, 255)
    };

    public int[] shadowColors;
    public Paint paint;
    public float glowOpacity = 1.0f;

    public GlowingEffectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Red is set first, so a missing or unrecognised glowColor attribute still leaves a valid
        // gradient.
        setShadow("red");

        if (attrs != null) {
            String glowOpacityValue = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "glowOpacity");
            if (glowOpacityValue != null) {
                glowOpacity = Float.parseFloat(glowOpacityValue);
            }

            String glowBackgroundValue = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "glowColor");
            if (glowBackgroundValue != null) {
                setShadow(glowBackgroundValue);
            }
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();
        // The radius is larger than half the shorter side, so the circle reaches past the view's
        // edges. With 360 px it is 200, against a half-size of 180.
        float radius = Math.min(width, height) / 1.8f;

        RadialGradient radialGradient = new RadialGradient(width / 2f, height / 2f, radius,
                shadowColors, new float[]{0f, 1f}, Shader.TileMode.CLAMP);
        paint.setShader(radialGradient);
        // The alpha scales the whole gradient; for example 0.4 gives 102.
        paint.setAlpha((int) (255 * glowOpacity));

        canvas.drawCircle(width / 2f, height / 2f, radius, paint);
    }

    public void setGlowOpacity(float opacity) {
        // Values outside 0 to 1 are ignored, and no redraw happens for them.
        if (opacity >= 0.0f && opacity <= 1.0f) {
            this.glowOpacity = opacity;
            invalidate();
        }
    }

    public void setShadow(String shadowTheme) {
        // An unrecognised name keeps the current colours but still redraws. A null name throws a
        // NullPointerException at equals.
        if (shadowTheme.equals("green")) {
            shadowColors = greenColors;
        } else if (shadowTheme.equals("orange")) {
            shadowColors = orangeColors;
        } else if (shadowTheme.equals("red")) {
            shadowColors = redColors;
        }

        invalidate();
    }


}
