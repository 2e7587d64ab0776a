/*
 * Draws one font glyph as a Drawable, sized to its bounds and centered in them. The glyph text and
 * the font asset name both come from string resources given by the Icon, and TypefaceManager
 * caches the font. A non-null icon must be set before draw is called.
 */
package com.telvofen.time.ui.icon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

public class IconicFontDrawable  extends Drawable {

    private final Paint paint;

    private final Context context;

    private Icon icon;


    public IconicFontDrawable(Context context) {
        this.context = context;
        paint = new TextPaint();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setUnderlineText(false);
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
        invalidateSelf();
    }


    public void setIconColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        // The text size follows the bounds height, so the glyph scales with the drawable.
        paint.setTextSize(getBounds().height());
        Rect rect = new Rect();
        String iconValue = context.getResources().getString(icon.getIconUtfValue());
        paint.setTypeface(TypefaceManager.getTypeface(context, icon.getIconTypeface()));
        // Only the first character of the resource string is measured.
        paint.getTextBounds(iconValue, 0, 1, rect);
        // Baseline for vertical centering. Example: height 100, glyph height 60, rect.bottom 5
        // gives (100-60)/2+60-5 = 75, so the glyph spans 20 to 80.
        float y = (getBounds().height() - rect.height()) / 2f + rect.height() - rect.bottom;
        canvas.drawText(iconValue, getBounds().width() / 2f, y, paint);

    }


    @Override
    public void setAlpha(int i) {
        paint.setAlpha(i);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
