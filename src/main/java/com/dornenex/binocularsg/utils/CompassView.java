/*
 * Draws a horizontal heading tape. The width spans rangeDegrees of heading with the current
 * degrees at the centre. Ticks are drawn every 15 degrees, with longer ticks and letter labels at
 * multiples of 45 and number labels at the other multiples of 30. Each setter stores its value and
 * invalidates, so the next draw uses it. The centre marker line is drawn with the text paint, so
 * it follows the text colour.
 */
package com.dornenex.binocularsg.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A horizontal compass strip: rangeDegrees of heading across the width, centred on the degrees.
 */
public class CompassView extends View {

    private static final String[] DIRECTIONS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float degrees;
    private float rangeDegrees = 180;
    private boolean showMarker = true;

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(2);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(12 * getResources().getDisplayMetrics().density);
    }

    public void setDegrees(float degrees) {
        this.degrees = degrees;
        invalidate();
    }

    public void setRangeDegrees(float rangeDegrees) {
        this.rangeDegrees = rangeDegrees;
        invalidate();
    }

    public void setLineColor(int color) {
        linePaint.setColor(color);
        invalidate();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    public void setShowMarker(boolean showMarker) {
        this.showMarker = showMarker;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        // A 360 px wide view with the default range of 180 gives 2 px per degree.
        float pixelsPerDegree = width / rangeDegrees;
        // A tick every 15 degrees; letters every 45, numbers at the other multiples of 30.
        int first = (int) Math.ceil((degrees - rangeDegrees / 2) / 15) * 15;
        // first is the left edge rounded up to a multiple of 15. With degrees 10 and range 180,
        // (10 - 90) / 15 = -5.33, which ceils to -5, so first is -75. d is not wrapped, so
        // positions stay continuous across north.
        for (int d = first; d <= degrees + rangeDegrees / 2; d += 15) {
            // Offset from the centre in pixels: with 2 px per degree, d = -75 at degrees 10 lands
            // 170 px left of centre.
            float x = width / 2 + (d - degrees) * pixelsPerDegree;
            // The double modulo maps negative values into 0..359, so -75 becomes 285.
            int heading = (d % 360 + 360) % 360;
            // Multiples of 45 such as 90 take the letter branch even when they are also multiples
            // of 30. A heading of 285 is neither, so it gets only a short tick.
            if (heading % 45 == 0) {
                canvas.drawLine(x, height * 0.6f, x, height, linePaint);
                canvas.drawText(DIRECTIONS[heading / 45], x, height * 0.45f, textPaint);
            } else {
                canvas.drawLine(x, height * 0.85f, x, height, linePaint);
                if (heading % 30 == 0) {
                    canvas.drawText(String.valueOf(heading), x, height * 0.8f, textPaint);
                }
            }
        }
        if (showMarker) {
            // The marker uses textPaint, so setTextColor changes its colour and setLineColor does
            // not.
            canvas.drawLine(width / 2, 0, width / 2, height, textPaint);
        }
    }
}
