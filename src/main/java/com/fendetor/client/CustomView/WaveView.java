/*
 * Draws two stacked wave shapes filling the lower part of the view. The front wave uses a
 * horizontal gradient and the back wave is white. Both paths are rebuilt in onSizeChanged from the
 * new size, so onDraw only paints them in order.
 */
package com.fendetor.client.CustomView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class WaveView extends View {

    public Paint basePaint;
    public Paint frontPaint;
    public Paint backPaint;
    public Paint accentPaint;
    public Path frontPath;
    public Path backPath;

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        basePaint = new Paint();
        basePaint.setStyle(Paint.Style.FILL);
        basePaint.setAntiAlias(true);

        frontPaint = new Paint();
        frontPaint.setStyle(Paint.Style.FILL);
        frontPaint.setAntiAlias(true);

        backPaint = new Paint();
        backPaint.setStyle(Paint.Style.FILL);
        backPaint.setAntiAlias(true);
        // Color.parseColor accepts a few colour names as well as hex strings, and "white" is one
        // of them.
        backPaint.setColor(Color.parseColor("white"));

        accentPaint = new Paint();
        accentPaint.setStyle(Paint.Style.FILL);
        accentPaint.setAntiAlias(true);
        accentPaint.setColor(Color.BLUE);

        frontPath = new Path();
        backPath = new Path();
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Resetting first stops the new outline from being appended to the one built for the old
        // size.
        frontPath.reset();
        backPath.reset();
        float width = getWidth();
        float height = getHeight();
        // Example with height 900: height/3 is 300 and waveHeight is 81. The front wave's controls
        // then sit at y=219 and y=81, and its ends sit at y=300, y=200 and y=225.
        float waveHeight = height * 0.09f;

        // front

        LinearGradient gradient = new LinearGradient(0, 0, width, 0, Color.parseColor("#49a4fc"), Color.parseColor("#ADD8E6"), Shader.TileMode.CLAMP);
        frontPaint.setShader(gradient);
        // The front wave starts 50 px in from the left and ends higher, at a quarter of the height
        // on the right. The closing lines run down the right edge and along the bottom, so
        // everything below the curve is filled.
        frontPath.moveTo(50, height / 3);
        frontPath.quadTo(width / 4, height / 3 - waveHeight, width / 2, height / 3 - 100);
        frontPath.quadTo(3 * width / 4, height / 3 + waveHeight - 150, width, height / 4);
        frontPath.lineTo(width, height);
        frontPath.lineTo(0, height);
        frontPath.close();

        // back
        backPath.moveTo(0, height / 3);
        backPath.quadTo(width / 4, height / 3 - waveHeight, width / 2, height / 3);
        backPath.quadTo(3 * width / 4, height / 3 + waveHeight, width, height / 3);
        backPath.lineTo(width, height);
        backPath.lineTo(0, height);
        backPath.close();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawPath(frontPath, frontPaint);
        // The back path is drawn second and covers the front wave wherever they overlap. The front
        // gradient shows only where its curve rises above the back curve.
        canvas.drawPath(backPath, backPaint);
    }

    public void setWaveColor(int color) {
        // The front paint already has a shader from onSizeChanged, and this call only changes its
        // colour before redrawing.
        frontPaint.setColor(color);
        invalidate();
    }
}
