/*
 * Draws a translucent card with rounded corners and a notch cut into the middle of its bottom
 * edge. A crescent in the status colour fills that notch. Two glowing corner lines run along the
 * left and bottom edges and the right and top edges. The opacity and background colour come from
 * layout attributes, and the status colour can be changed at runtime through setStatusColor.
 */
package com.fendetor.client.CustomView;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.fendetor.client.R;

public class CustomBoxView extends View {
    /**
     * Applies to both the crescent and the card; for example 0.5 gives each paint an alpha of 127.
     */
    public float opacity = 1.0f;
    /**
     * This must be a string that Color.parseColor accepts, because onDraw parses it on every draw.
     */
    public String background = "#ffffff";
    public int statusColor = getResources().getColor(R.color.shadow_disconnected);
    public Paint paint;

    public CustomBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.GRAY);
        paint.setStyle(Paint.Style.FILL);

        if (attrs != null) {
            String opacityValue = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "setOpacity");
            if (opacityValue != null) {
                // Float.parseFloat throws a NumberFormatException for non-numeric text, which
                // aborts view inflation.
                opacity = Float.parseFloat(opacityValue);
            }

            String backgroundValue = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "setBackground");
            if (backgroundValue != null) {
                background = backgroundValue;
            }

        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw Semicircle Shadow
        float width = getWidth();
        float height = getHeight();
        // The crescent and the notch both end 5% of the width plus 150 px in from each side; with
        // a width of 1000 the ends sit at x=800 and x=200.
        float controlPointOffsetX = 0.05f * width;
        Path path = new Path();
        path.moveTo(width - controlPointOffsetX - 150, height);
        // The upper curve bends toward height-200 and the return curve toward height-150. The area
        // between the two curves is filled, which makes a thin crescent.
        path.quadTo(width / 2, height - 200, controlPointOffsetX + 150, height);
        path.quadTo(width / 2, height - 150, width - controlPointOffsetX - 150, height);

        Paint paint = new Paint();
        paint.setColor(this.statusColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        // setAlpha runs after setColor, so it replaces any alpha carried by the status colour.
        paint.setAlpha((int) (255 * this.opacity));
        canvas.drawPath(path, paint);

        // The corners are quadratic curves with a 50 px reach, so they look rounded. The bottom
        // edge leaves the corner and follows the crescent's upper curve, which cuts the notch out
        // of the card.
        Path path2 = new Path();
        path2.moveTo(50, 0);
        path2.lineTo(width - 50, 0);
        path2.quadTo(width, 0, width, 50);
        path2.lineTo(width, height - 50);
        path2.quadTo(width, height, width - 50, height);

        path2.lineTo(width - controlPointOffsetX - 150, height);
        path2.quadTo(width / 2, height - 200, controlPointOffsetX + 150, height);

        path2.lineTo(50, height);
        path2.quadTo(0, height, 0, height - 50);
        path2.lineTo(0, 50);
        path2.quadTo(0, 0, 50, 0);
        path2.close();

        Paint paint2 = new Paint();
        // Color.parseColor throws an IllegalArgumentException for an unknown colour string.
        paint2.setColor(Color.parseColor(this.background));
        paint2.setStyle(Paint.Style.FILL);
        paint2.setAntiAlias(true);
        paint2.setAlpha((int) (255 * this.opacity));
        canvas.drawPath(path2, paint2);

        // Left Line
        float centerX = getWidth() * 0.03f;
        float centerY = getHeight() - 25;

        Path linePath = new Path();
        // The variable named centerX is used here as a y coordinate, 3% of the width. The line
        // runs down at x=40 to 40 px above height-25, turns through a rounded corner, and ends at
        // x=150.
        linePath.moveTo(40, centerX);
        linePath.lineTo(40, centerY - 40);
        linePath.quadTo(40, centerY, 80, centerY);
        linePath.lineTo(150, centerY);

        Paint linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(10);
        linePaint.setAntiAlias(true);
        linePaint.setColor(getResources().getColor(R.color.primary_start_bg));
        // With SOLID blur the stroke stays opaque and gains a 15 px glow outside it.
        linePaint.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.SOLID));

        canvas.drawPath(linePath, linePaint);

        // Right Line
        centerX = getWidth() * 0.03f;
        centerY = getHeight() - 25;
        // This mirrors the left line. It rises along x=width-40 from near the bottom to y=40, then
        // turns left along y=25 and ends 150 px from the right edge.
        float startX = getWidth() - 40;

        Path linePath2 = new Path();
        linePath2.moveTo(startX, centerY);
        linePath2.lineTo(startX, centerX);
        linePath2.lineTo(startX, 40);
        linePath2.quadTo(startX, 25, startX - 40, 25);
        linePath2.lineTo(getWidth() - 150, 25);

        Paint linePaint2 = new Paint();
        linePaint2.setStyle(Paint.Style.STROKE);
        linePaint2.setStrokeWidth(10);
        linePaint2.setAntiAlias(true);
        linePaint2.setColor(getResources().getColor(R.color.primary_start_bg));
        linePaint2.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.SOLID));

        canvas.drawPath(linePath2, linePaint2);


    }

    public void setStatusColor(int statusColor) {
        this.statusColor = statusColor;
        // invalidate schedules a redraw, so the crescent takes the new colour on the next frame.
        invalidate();
    }
}
