package com.weather.live.today.channel.weather.kenburnsview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import java.util.Random;

/**
 * Background image that slowly zooms and pans while it is attached to a window. Each move goes to
 * a random zoom between 1.05 and 1.2 with a shift small enough that the image still covers the
 * whole view, then the next move starts.
 */
public class KenBurnsView extends ImageView {

    /**
     * Each move lasts 10 s; the next is started only from the end action of the last.
     */
    private static final long TRANSITION_DURATION = 10000;
    private static final float MIN_SCALE = 1.05f;
    private static final float MAX_SCALE = 1.2f;
    private final Random random = new Random();
    private boolean running = false;

    public KenBurnsView(Context context) {
        super(context);
    }

    public KenBurnsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KenBurnsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Set before nextMove, which returns at once while running is false.
        running = true;
        nextMove();
    }

    @Override
    protected void onDetachedFromWindow() {
        running = false;
        // A cancelled move does not run its end action, so no further move is started.
        animate().cancel();
        super.onDetachedFromWindow();
    }

    private void nextMove() {
        if (!running) {
            return;
        }
        // Uniform in [1.05, 1.2); a draw of 0.5 gives 1.125.
        float scale = MIN_SCALE + random.nextFloat() * (MAX_SCALE - MIN_SCALE);
        // Scaled about the centre, the image overhangs each side by (scale - 1) / 2 of the size.
        float maxDx = getWidth() * (scale - 1f) / 2f;
        float maxDy = getHeight() * (scale - 1f) / 2f;
        // The shift is a random fraction of the overhang either way, so the image still covers the
        // view. Width 1000 at scale 1.1 allows up to 50 px. With no size yet, maxDx and maxDy are
        // 0 and the move only zooms.
        animate().scaleX(scale).scaleY(scale)
                .translationX((random.nextFloat() * 2f - 1f) * maxDx)
                .translationY((random.nextFloat() * 2f - 1f) * maxDy)
                .setDuration(TRANSITION_DURATION)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .withEndAction(this::nextMove);
    }
}
