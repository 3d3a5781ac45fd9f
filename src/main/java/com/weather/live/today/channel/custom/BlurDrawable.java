package com.weather.live.today.channel.custom;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws a blurred copy of a bitmap, used as the transparent widgets' background. The blur is a
 * box blur of the given radius, run twice in each direction.
 */
public class BlurDrawable extends Drawable {

    // Size used for drawables with no size of their own, such as a GradientDrawable fill
    private static final int DEFAULT_SIZE = 200;

    private final Bitmap source;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * A radius that rounds to 0 draws the source as it is, with no blur.
     */
    private float radius = 0f;

    public BlurDrawable(Bitmap bitmap) {
        source = bitmap;
        // The blurred pixels replace what is under them instead of blending, so drawing back onto
        // the source keeps its alpha (a half-transparent fill stays half-transparent).
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    }

    /**
     * Renders a drawable into a new mutable bitmap of its own size.
     */
    public static Bitmap toBitmap(Drawable drawable) {
        // A drawable with no size of its own reports -1, so a plain colour fill becomes a 200x200
        // bitmap.
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : DEFAULT_SIZE;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : DEFAULT_SIZE;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    public void setRadius(float radius) {
        this.radius = radius;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        int width = source.getWidth();
        int height = source.getHeight();
        // The whole bitmap is copied on every draw, for example 200x200 = 40,000 ints.
        int[] pixels = new int[width * height];
        // The pixels are read before anything is drawn, so drawing onto the source's own canvas
        // is safe.
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        // Rounded, so any radius below 0.5 skips the blur.
        int r = Math.round(radius);
        if (r > 0) {
            int[] buffer = new int[pixels.length];
            // The horizontal step writes into buffer and the vertical step writes back into
            // pixels, so each round ends in pixels. Two rounds per axis make the weights fall off
            // from the centre instead of being flat.
            for (int pass = 0; pass < 2; pass++) {
                boxBlur(pixels, buffer, width, height, r, true);
                boxBlur(buffer, pixels, width, height, r, false);
            }
        }
        Bitmap blurred = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        Rect bounds = getBounds();
        // With empty bounds the blur fills the canvas. If the canvas reports no size either, it is
        // drawn at the source's own size.
        Rect dst = bounds.isEmpty() ? new Rect(0, 0, canvas.getWidth(), canvas.getHeight()) : bounds;
        if (dst.isEmpty()) {
            dst = new Rect(0, 0, width, height);
        }
        // A null source rect means the whole blurred bitmap, scaled to dst with filtering.
        canvas.drawBitmap(blurred, null, dst, paint);
        // A new bitmap is made on every draw and freed straight after it is drawn.
        blurred.recycle();
    }

    /**
     * One box-blur pass along rows (horizontal) or columns, with edge pixels repeated. Each channel
     * of the output is the mean of the 2r+1 input pixels around it.
     */
    private static void boxBlur(int[] in, int[] out, int width, int height, int r, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        // For example, r = 2 gives a window of 5 pixels.
        int window = 2 * r + 1;
        for (int line = 0; line < lines; line++) {
            // The sums start over positions -r..r. Positions below 0 clamp to pixel 0, so with r =
            // 2 the first sum counts pixel 0 three times. Long sums cannot overflow.
            long a = 0, red = 0, green = 0, blue = 0;
            for (int i = -r; i <= r; i++) {
                int c = in[index(line, clamp(i, length), width, horizontal)];
                // The unsigned shift reads alpha 0xFF as 255, not as a negative number.
                a += c >>> 24;
                red += (c >> 16) & 0xFF;
                green += (c >> 8) & 0xFF;
                blue += c & 0xFF;
            }
            for (int i = 0; i < length; i++) {
                // Integer division rounds down: a channel sum of 10 over a window of 3 gives 3.
                out[index(line, i, width, horizontal)] = (int) (a / window) << 24 | (int) (red / window) << 16
                        | (int) (green / window) << 8 | (int) (blue / window);
                // The window slides one step: drop the pixel at i-r and add the one at i+r+1, both
                // clamped. The sums then cover i+1-r..i+1+r for the next pixel.
                int cOut = in[index(line, clamp(i - r, length), width, horizontal)];
                int cIn = in[index(line, clamp(i + r + 1, length), width, horizontal)];
                a += (cIn >>> 24) - (cOut >>> 24);
                red += ((cIn >> 16) & 0xFF) - ((cOut >> 16) & 0xFF);
                green += ((cIn >> 8) & 0xFF) - ((cOut >> 8) & 0xFF);
                blue += (cIn & 0xFF) - (cOut & 0xFF);
            }
        }
    }

    private static int clamp(int i, int length) {
        // Edge pixels repeat: indices outside 0..length-1 map to the nearest end.
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }

    private static int index(int line, int i, int width, boolean horizontal) {
        // A row is contiguous, while a column steps by width.
        return horizontal ? line * width + i : i * width + line;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Always translucent, because the alpha comes from the source pixels.
        return PixelFormat.TRANSLUCENT;
    }
}
