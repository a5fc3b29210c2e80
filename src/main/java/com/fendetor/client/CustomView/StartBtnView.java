/*
 * Draws a round start button: a filled circle whose colour setColors can change, and an open ring
 * arc over it. The arc's white gradient stroke fades with distance from the top centre. The fill
 * paint is the only state changed at runtime, and each change redraws the view.
 */
package com.fendetor.client.CustomView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.fendetor.client.R;

public class StartBtnView extends View {

    public Paint ringPaint;
    public Paint fillPaint;

    public StartBtnView(Context context, AttributeSet attrs) {
        super(context, attrs);

        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint = new Paint();
        fillPaint.setColor(getResources().getColor(R.color.start_btn_disconnected));
        fillPaint.setStyle(Paint.Style.FILL);

        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(10f);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float width = getWidth();
        float height = getHeight();
        float centerX = width / 2;
        float centerY = height / 2;
        // 0.49 of the shorter side leaves a small margin so the circle edge is not clipped.
        float radius = Math.min(width, height) * 0.49f;

        // draw fill circle
        RectF oval = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        canvas.drawOval(oval, fillPaint);

        // The gradient is centred on the top edge with a fixed 400 px radius. The ring is
        // brightest near the top middle and fades to transparent further down, whatever the view's
        // size.
        RadialGradient gradient = new RadialGradient(
                centerX, 0,
                400,
                Color.parseColor("#FFFFFFFF"),
                Color.argb(0, 0, 0, 0),
                Shader.TileMode.CLAMP
        );
        ringPaint.setShader(gradient);


        // The arc's bounds are inset a fixed 70 px from every edge, not scaled with the view.
        float left = 70;
        float top = 70;
        float right = width - 70;
        float bottom = height - 70;

        RectF arcOval = new RectF(left, top, right, bottom);
        float startAngle = 50;
        float sweepAngle = 280;

        Path path = new Path();
        // Angles are measured clockwise from 3 o'clock. A negative sweep goes counter-clockwise
        // from 50° around to 130°, leaving an 80° gap centred at the bottom.
        path.arcTo(arcOval, startAngle, -sweepAngle);

        canvas.drawPath(path, ringPaint);
    }

    /**
     * Only the fill changes; the ring's gradient stays the same.
     */
    public void setColors(int color) {
        Log.d("StartBtnView", "setColors: new color seted");
        fillPaint.setColor(color);
        invalidate();
    }

}
