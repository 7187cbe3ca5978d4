// Small working replacement for the compass strip view (not served on Maven Central): ticks every
// 15 degrees and N, E, S, W over the range of degrees set, centred on the degrees set.
package com.redinput.compassview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Setters store a value and invalidate; onDraw walks each multiple of 15 degrees in the range
 * centred on the heading, drawing taller ticks and N, E, S or W where the heading divides by 90.
 */
public class CompassView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float degrees;
    private float rangeDegrees = 180;
    private int lineColor = Color.WHITE;
    private int textColor = Color.WHITE;
    private boolean showMarker;

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setDegrees(float degrees) {
        this.degrees = degrees;
        invalidate();
    }

    public void setRangeDegrees(float rangeDegrees) {
        this.rangeDegrees = rangeDegrees;
        invalidate();
    }

    public void setLineColor(int lineColor) {
        this.lineColor = lineColor;
        invalidate();
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        invalidate();
    }

    public void setShowMarker(boolean showMarker) {
        this.showMarker = showMarker;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centre = getWidth() / 2f;
        float height = getHeight();
        float perDegree = getWidth() / rangeDegrees;
        paint.setTextSize(height / 2);
        for (int d = (int) Math.ceil((degrees - rangeDegrees / 2) / 15) * 15; d <= degrees + rangeDegrees / 2; d += 15) {
            float x = centre + (d - degrees) * perDegree;
            int heading = (d % 360 + 360) % 360;
            paint.setColor(lineColor);
            canvas.drawLine(x, 0, x, heading % 90 == 0 ? height / 3 : height / 6, paint);
            if (heading % 90 == 0) {
                paint.setColor(textColor);
                canvas.drawText("NESW".substring(heading / 90, heading / 90 + 1), x, height - 4, paint);
            }
        }
        if (showMarker) {
            paint.setColor(lineColor);
            canvas.drawLine(centre, 0, centre, height, paint);
        }
    }
}
