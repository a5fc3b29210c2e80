/*
 * Draws a ring of 80 thin rounded bars, each placed by rotating the canvas around the centre, and
 * spins the whole ring through a rotationAngle property. An ObjectAnimator drives that property,
 * and every change triggers a redraw. onMeasure forces a square size, and all bar dimensions are
 * fractions of that size. setColors recolours every bar at once.
 */
package com.fendetor.client.CustomView;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.fendetor.client.R;

public class LoadingSpinnerView extends View {

    /**
     * The four geometry constants are fractions of the square size, not pixels.
     */
    public final int segmentCount = 80;
    public final float segmentHeight = 0.035f;
    public final float segmentWidth = 0.01f;
    public final float cornerRadius = 0.02f;
    public Paint paint;
    public Path path;
    public int[] colors;
    public ObjectAnimator spinAnimator;
    public float rotationAngle = 0.0f;
    public int size;

    public LoadingSpinnerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // paints
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        // default colors
        colors = new int[segmentCount];
        for (int i = 0; i < segmentCount; i++) {
            // Every bar gets its own entry, so onDraw can colour bars one by one, even though
            // setColors fills them all alike.
            colors[i] = getResources().getColor(R.color.start_btn_disconnected);
        }

        // animator
        spinAnimator = ObjectAnimator.ofFloat(this, "rotationAngle", 0, -360);
        spinAnimator.setDuration(5000);
        spinAnimator.setRepeatCount(ObjectAnimator.INFINITE);
    }

    public float getRotationAngle() {
        return rotationAngle;
    }

    public void setRotationAngle(float angle) {
        this.rotationAngle = angle;
        // Each animator frame arrives here, and invalidate turns it into a redraw.
        invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // constants
        int centerX = size / 2;
        int centerY = size / 2;
        int segmentHeight = (int) (size * this.segmentHeight);
        int segmentWidth = (int) (size * this.segmentWidth);
        int segmentPosition = size / 3;
        float cornerRadius = size * this.cornerRadius;

        // rotation
        canvas.save();
        // The outer save and restore wrap the spin. The inner pair around each bar undoes that
        // bar's own offset, so the offsets do not add up.
        canvas.rotate(rotationAngle, centerX, centerY);

        for (int i = 0; i < segmentCount; i++) {
            canvas.save();
            // 360 / 80 places bars 4.5 degrees apart.
            float currentAngle = (360.0f / segmentCount) * i;
            canvas.rotate(currentAngle, centerX, centerY);
            paint.setColor(colors[i]);
            path = new Path();
            float left = centerX - segmentWidth / 2f;
            // Before rotation, each bar stands straight above the centre, between segmentPosition
            // and segmentPosition plus segmentHeight away from it.
            float top = centerY - segmentPosition - segmentHeight;
            float right = centerX + segmentWidth / 2f;
            float bottom = centerY - segmentPosition;
            path.addRoundRect(left, top, right, bottom, cornerRadius, cornerRadius, Path.Direction.CW);
            canvas.drawPath(path, paint);
            canvas.restore();
        }

        canvas.restore();
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // The measure spec mode is ignored, and the smaller side sets both dimensions so the ring
        // stays circular.
        size = Math.min(widthSize, heightSize);
        setMeasuredDimension(size, size);
    }

    public void setColors(int color) {
        for (int i = 0; i < segmentCount; i++) {
            this.colors[i] = color;
        }
        invalidate();
    }
}
