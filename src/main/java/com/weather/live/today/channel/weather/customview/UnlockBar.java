/*
 * Draws a pill-shaped track, a label and a round thumb whose place is the one field thumbOffset,
 * kept between 0 and getMaxOffset. onTouchEvent writes it during a drag that began on the thumb.
 * On release it either pins the thumb at the far end and calls the listener, or hands it to
 * slideBack's animator. reset and a new touch cancel that animator. onDraw only reads the offset,
 * so every writer calls invalidate.
 */
package com.weather.live.today.channel.weather.customview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.weather.live.today.channel.R;

/**
 * Slide-to-unlock bar of the lock screen. The round thumb is dragged from the left end of the
 * track; letting it go at 90% of the way or more unlocks, otherwise it slides back to the start.
 */
public class UnlockBar extends View {

    /**
     * Called once per release that reaches the unlock point; the thumb then stays at the far end
     * until reset or another drag moves it.
     */
    public interface OnUnlockListener {
        void onUnlock();
    }

    /**
     * Share of getMaxOffset the thumb must reach on release: with 240 px of travel, 216 px or more
     * unlocks.
     */
    private static final float UNLOCK_FRACTION = 0.9f;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF trackRect = new RectF();
    private final String label;
    private OnUnlockListener onUnlockListener;
    /**
     * The running slide-back, if any; kept so a new touch or reset can cancel it before it
     * overwrites thumbOffset.
     */
    private ValueAnimator returnAnimator;
    // Thumb offset from the left end, in pixels
    private float thumbOffset = 0f;
    /**
     * Finger x and thumb offset at ACTION_DOWN; each move sets the offset to the start offset plus
     * the finger's travel, so the thumb keeps its distance from the finger.
     */
    private float touchStartX;
    private float offsetAtTouchStart;
    private boolean dragging = false;

    public UnlockBar(Context context) {
        this(context, null);
    }

    public UnlockBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(0x55FFFFFF);
        thumbPaint.setColor(0xFFFFFFFF);
        textPaint.setColor(0xCCFFFFFF);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // 14 sp turned into pixels, so the label follows the user's font scale; the alpha set
        // above is overwritten in every onDraw.
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        label = context.getString(R.string.lbl_swipe_to_unlock);
    }

    public void setOnUnlockListener(OnUnlockListener listener) {
        onUnlockListener = listener;
    }

    /**
     * Puts the thumb back at the start at once.
     */
    public void reset() {
        // Cancelled first so a running slide-back cannot move the thumb away from 0 after it is
        // set.
        if (returnAnimator != null) {
            returnAnimator.cancel();
        }
        dragging = false;
        thumbOffset = 0f;
        invalidate();
    }

    private float getThumbSize() {
        // The thumb is as wide as the track is tall: height 60 with padding 6 and 6 gives 48 px.
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    private float getMaxOffset() {
        // Travel of the thumb: width 300, padding 6 and 6, thumb 48 gives 240 px; a bar too narrow
        // for the thumb gives 0, which also turns dragging off.
        return Math.max(0f, getWidth() - getPaddingLeft() - getPaddingRight() - getThumbSize());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = getThumbSize();
        // Nothing is drawn before layout or when the padding leaves no height.
        if (size <= 0) {
            return;
        }
        float radius = size / 2f;
        trackRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        canvas.drawRoundRect(trackRect, radius, radius, trackPaint);
        // The label fades out as the thumb moves right.
        float max = getMaxOffset();
        // Alpha falls from 0xCC at offset 0 to 0 at the far end: at 120 of 240 it is 102.
        textPaint.setAlpha(max > 0 ? Math.round(0xCC * (1f - thumbOffset / max)) : 0xCC);
        float textY = trackRect.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(label, trackRect.centerX() + radius / 2f, textY, textPaint);
        // The circle uses 85% of the radius, so a rim of the track shows around it.
        canvas.drawCircle(getPaddingLeft() + thumbOffset + radius, trackRect.centerY(), radius * 0.85f, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float max = getMaxOffset();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only a touch on the thumb starts a drag
                if (max <= 0 || event.getX() > getPaddingLeft() + thumbOffset + getThumbSize()) {
                    // Returning false at DOWN means this view gets no later events of the gesture;
                    // only touches left of the thumb's right edge go on.
                    return false;
                }
                if (returnAnimator != null) {
                    returnAnimator.cancel();
                }
                dragging = true;
                touchStartX = event.getX();
                offsetAtTouchStart = thumbOffset;
                // Keeps a scrolling parent from taking over the sideways drag mid-gesture.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    return false;
                }
                // Clamped to 0..max: start 100 with the finger moved +200 and max 240 gives 240;
                // moved -150 gives 0.
                thumbOffset = Math.max(0f, Math.min(max, offsetAtTouchStart + event.getX() - touchStartX));
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) {
                    return false;
                }
                dragging = false;
                // Only a real ACTION_UP can unlock; a cancelled gesture always slides back.
                if (event.getActionMasked() == MotionEvent.ACTION_UP && thumbOffset >= max * UNLOCK_FRACTION) {
                    thumbOffset = max;
                    invalidate();
                    if (onUnlockListener != null) {
                        onUnlockListener.onUnlock();
                    }
                } else {
                    slideBack();
                }
                return true;
        }
        return false;
    }

    private void slideBack() {
        // Runs from the current offset to 0 over 200 ms; each frame writes thumbOffset and
        // redraws.
        returnAnimator = ValueAnimator.ofFloat(thumbOffset, 0f);
        returnAnimator.setDuration(200);
        returnAnimator.addUpdateListener(animation -> {
            thumbOffset = (float) animation.getAnimatedValue();
            invalidate();
        });
        returnAnimator.start();
    }
}
