/*
 * Recolours a bitmap by copying it into a new ARGB_8888 bitmap and painting a colour over only the
 * pixels that are exactly opaque (1, 1, 1); the source bitmap is left unchanged.
 */
package org.caldato.android.pollux.util;

import android.graphics.AvoidXfermode;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class ColorUtil {
    public static Bitmap colorizeBitmap(String color, Bitmap bmp) {
        Bitmap result = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(bmp, 0, 0, new Paint());
        {
            Paint paint = new Paint();
            // TARGET mode with tolerance 0 draws only where the destination pixel equals the key
            // colour exactly.
            paint.setXfermode(new AvoidXfermode(Color.argb(0xff, 1, 1, 1), 0, AvoidXfermode.Mode.TARGET));
            // The colour may be given with or without a leading '#'.
            paint.setColor(Color.parseColor("#" + (color.charAt(0) == '#' ? color.substring(1) : color)));
            canvas.drawPaint(paint);
        }
        return result;
    }
}
