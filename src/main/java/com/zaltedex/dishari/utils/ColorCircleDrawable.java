/*
 * Draws one anti-aliased circle across the shorter side of its bounds; alpha and colour filter go
 * to the same paint, so they apply from the next draw on.
 */
package com.zaltedex.dishari.utils;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A filled circle of one colour, centred in its bounds: the badge behind a new-question count.
 */
public class ColorCircleDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorCircleDrawable(int color) {
        paint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The radius is half the smaller side: bounds 0,0 to 40,30 give centre (20, 15) and radius
        // 15, a circle 30 across.
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), Math.min(bounds.width(), bounds.height()) / 2f, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Always reported translucent, as the corners outside the circle are left undrawn.
        return PixelFormat.TRANSLUCENT;
    }
}
