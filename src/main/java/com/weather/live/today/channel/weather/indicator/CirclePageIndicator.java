/*
 * Draws a row or column of page dots for a ViewPager, plus a filled dot for the current address.
 * It registers itself as the pager's page change listener. It turns pager positions into address
 * indexes, with the dot count taken from a WeatherPagerAdapter's address count, so the edge pages
 * map to the opposite ends. It stores page and offset in fields and redraws, and onDraw reads
 * those fields to place the dots. Every pager event is then passed on unchanged to an optional
 * second listener. Only the current page survives save and restore.
 */
package com.weather.live.today.channel.weather.indicator;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewConfigurationCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.weather.live.today.channel.R;
import com.weather.live.today.channel.adapters.WeatherPagerAdapter;

/*
 * Draws a circle for each item in the related ViewPager and a filled circle
 * for the current page. The filled circle either follows the scroll offset
 * or snaps to the selected page.
 */
public class CirclePageIndicator extends View implements PageIndicator {
    /**
     * Values accepted by setOrientation; any other value throws.
     */
    private static final int HORIZONTAL = 0;
    private static final int VERTICAL = 1;

    /**
     * pagePaint fills every page dot, strokePaint outlines it, and fillPaint draws the
     * current-page dot on top.
     */
    private final Paint pagePaint;
    private final Paint strokePaint;
    private final Paint fillPaint;
    /**
     * Dot radius in pixels; dot centres are three radii apart.
     */
    private float radius;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * Address index the fill slides from when snap is off; also the value kept by save and
     * restore.
     */
    private int currentPage;
    /**
     * Address index the fill sits on when snap is on; changed only by a handled selection or a
     * restore.
     */
    private int lastSelectedPage;
    /**
     * Fraction of one dot pitch added to currentPage when snap is off.
     */
    private float positionOffset;
    private boolean snap;
    private int touchSlop;
    private float lastTouchX = -1;
    private int activePointerId = -1;
    /**
     * Last state from onPageScrollStateChanged; it gates onPageSelected and the last-dot offset
     * rule.
     */
    private int scrollState;
    private boolean centered;
    private int orientation;
    /**
     * The positionOffset stored after the previous onPageScrolled call.
     */
    private float previousOffset;

    public CirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // In the layout editor, resources and attributes are skipped, so radius stays 0 and the
        // paints keep their defaults.
        if (isInEditMode())
            return;
        // Load defaults from resources
        final Resources res = getResources();

        final int defaultPageColor = res.getColor(R.color.default_circle_indicator_page_color);
        final int defaultFillColor = res.getColor(R.color.default_circle_indicator_fill_color);
        final int defaultOrientation = res.getInteger(R.integer.default_circle_indicator_orientation);
        final int defaultStrokeColor = res.getColor(R.color.default_circle_indicator_stroke_color);
        final float defaultStrokeWidth = res.getDimension(R.dimen.default_circle_indicator_stroke_width);
        final float defaultRadius = res.getDimension(R.dimen.default_circle_indicator_radius);
        final boolean defaultCentered = res.getBoolean(R.bool.default_circle_indicator_centered);
        final boolean defaultSnap = res.getBoolean(R.bool.default_circle_indicator_snap);

        // Retrieve styles attributes
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CirclePageIndicator, defStyle, 0);

        centered = typedArray.getBoolean(R.styleable.CirclePageIndicator_vpiCentered, defaultCentered);
        orientation = typedArray.getInt(R.styleable.CirclePageIndicator_android_orientation, defaultOrientation);
        pagePaint.setStyle(Paint.Style.FILL);
        pagePaint.setColor(typedArray.getColor(R.styleable.CirclePageIndicator_vpiPageColor, defaultPageColor));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(typedArray.getColor(R.styleable.CirclePageIndicator_vpiStrokeColor, defaultStrokeColor));
        strokePaint.setStrokeWidth(typedArray.getDimension(R.styleable.CirclePageIndicator_vpiStrokeWidth, defaultStrokeWidth));
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(typedArray.getColor(R.styleable.CirclePageIndicator_vpiFillColor, defaultFillColor));
        radius = typedArray.getDimension(R.styleable.CirclePageIndicator_vpiRadius, defaultRadius);
        snap = typedArray.getBoolean(R.styleable.CirclePageIndicator_vpiSnap, defaultSnap);

        Drawable background = typedArray.getDrawable(R.styleable.CirclePageIndicator_android_background);
        if (background != null)
            setBackgroundDrawable(background);

        // The TypedArray is recycled only after its last read, including the background.
        typedArray.recycle();
        touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(ViewConfiguration.get(context));
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.vpiCirclePageIndicatorStyle);
    }

    /**
     * Set whether or not the indicator should be centered.
     */
    public void setCentered(boolean centered) {
        this.centered = centered;
        invalidate();
    }

    /**
     * @return the color of the single circleRes representing the pages.
     */
    public int getPageColor() {
        return pagePaint.getColor();
    }

    /**
     * Set the color of the single circleRes representing the pages.
     */
    public void setPageColor(int pageColor) {
        pagePaint.setColor(pageColor);
        invalidate();
    }

    /**
     * @return the color of the filled circleRes representing the current page.
     */
    public int getFillColor() {
        return fillPaint.getColor();
    }

    /**
     * Set the color of the filled circleRes representing the current page.
     */
    public void setFillColor(int fillColor) {
        fillPaint.setColor(fillColor);
        invalidate();
    }

    /**
     * @return the orientation of the indicator.
     */
    public int getOrientation() {
        return orientation;
    }

    /**
     * Set the orientation of the indicator.
     * HORIZONTAL, VERTICAL
     */
    public void setOrientation(int orientation) {
        // Orientation changes the measured size, so a layout is requested rather than only a
        // redraw.
        switch (orientation) {
            case HORIZONTAL:
            case VERTICAL:
                this.orientation = orientation;
                requestLayout();
                break;
            default:
                throw new IllegalArgumentException("Orientation must be either HORIZONTAL or VERTICAL.");
        }
    }

    /**
     * Returns the stroke color of the inactive circleRes
     */
    public int getStrokeColor() {
        return strokePaint.getColor();
    }

    /**
     * Sets the stroke color of the inactive circleRes
     */
    public void setStrokeColor(int strokeColor) {
        strokePaint.setColor(strokeColor);
        invalidate();
    }

    /**
     * Returns the stroke width of the inactive circleRes
     */
    public float getStrokeWidth() {
        return strokePaint.getStrokeWidth();
    }

    /**
     * Sets the stroke width of the inactive circleRes
     */
    public void setStrokeWidth(float strokeWidth) {
        strokePaint.setStrokeWidth(strokeWidth);
        invalidate();
    }

    /**
     * @return the radius of the circleRes used to represent the pages.
     */
    public float getRadius() {
        return radius;
    }

    /**
     * Set the radius of the circleRes used to represent the pages.
     */
    public void setRadius(float radius) {
        this.radius = radius;
        invalidate();
    }

    /**
     * Set whether or not the selected indicator snaps to the circleRes centers
     */
    public void setSnap(boolean snap) {
        this.snap = snap;
        invalidate();
    }

    /**
     * @return the number of pages.
     */
    private int getRealCount() {
        // Without a pager there are no dots. With a WeatherPagerAdapter the address count is used,
        // not the pager's own item count.
        if (viewPager != null) {
            int rawCount = viewPager.getAdapter().getCount();
            if (viewPager.getAdapter() instanceof WeatherPagerAdapter)
                return ((WeatherPagerAdapter) viewPager.getAdapter()).getAddressCount();
            else return rawCount;
        } else return 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (viewPager == null) return;

        final int count = getRealCount();
        if (count == 0) return;
        // A page past the last dot is pulled back with setCurrentItem, and drawing is skipped;
        // that call invalidates, so the dots appear on the next pass.
        if (currentPage >= count) {
            setCurrentItem(count - 1);
            return;
        }

        int longSize;
        int longPaddingBefore;
        int longPaddingAfter;
        int shortPaddingBefore;

        if (orientation == HORIZONTAL) {
            longSize = getWidth();
            longPaddingBefore = getPaddingLeft();
            longPaddingAfter = getPaddingRight();
            shortPaddingBefore = getPaddingTop();
        } else {
            longSize = getHeight();
            longPaddingBefore = getPaddingTop();
            longPaddingAfter = getPaddingBottom();
            shortPaddingBefore = getPaddingLeft();
        }

        final float threeRadius = radius * 3;
        final float shortOffset = shortPaddingBefore + radius;
        float longOffset = longPaddingBefore + radius;
        if (centered) {
            // Centering moves the first centre by half the free length minus half of count times
            // three radii. For example, width 300, no padding, radius 10 and 4 dots give 10 + 150
            // - 60 = 100, so the centres are at 100, 130, 160 and 190.
            longOffset += ((longSize - longPaddingBefore - longPaddingAfter) / 2.0f) - ((count * threeRadius) / 2.0f);
        }

        float dX;
        float dY;
        float pageFillRadius = radius;
        // The page fill shrinks by half the stroke width so it sits inside the outline; stroke
        // width 2 and radius 10 give 9.
        if (strokePaint.getStrokeWidth() > 0)
            pageFillRadius -= strokePaint.getStrokeWidth() / 2.0f;

        // Draw stroked circles
        for (int i = 0; i < count; i++) {
            float drawOffset = longOffset + (i * threeRadius);
            if (orientation == HORIZONTAL) {
                dX = drawOffset;
                dY = shortOffset;
            } else {
                dX = shortOffset;
                dY = drawOffset;
            }
            // Only paint fill if not completely transparent
            if (pagePaint.getAlpha() > 0)
                canvas.drawCircle(dX, dY, pageFillRadius, pagePaint);

            // Only paint stroke if a stroke width was non-zero
            if (pageFillRadius != radius)
                canvas.drawCircle(dX, dY, radius, strokePaint);
        }

        // Draw the filled circle according to the current scroll
        float cx = (snap ? lastSelectedPage : currentPage) * threeRadius;
        // With snap the fill jumps between selected dots; otherwise it slides. For example,
        // currentPage 1, offset 0.5 and radius 10 give cx = 30 + 15 = 45 from the first centre.
        if (!snap)
            cx += (positionOffset * threeRadius);
        if (orientation == HORIZONTAL) {
            dX = longOffset + cx;
            dY = shortOffset;
        } else {
            dX = shortOffset;
            dY = longOffset + cx;
        }
        canvas.drawCircle(dX, dY, radius, fillPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touches the superclass does not consume are consumed whenever a pager with pages is
        // bound, but nothing else is done with them.
        if (super.onTouchEvent(ev))
            return true;
        final int count = getRealCount();
        if ((count == 0) || (viewPager == null))
            return false;
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The long axis is always sized by measureWidth, so the vertical case swaps the two.
        if (orientation == HORIZONTAL) setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
        else setMeasuredDimension(measureHeight(widthMeasureSpec), measureWidth(heightMeasureSpec));
    }

    /**
     * @return width
     */
    private int measureWidth(int measureSpec) {
        int result;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        // An exact spec, or an indicator with no pager, takes the spec size as given.
        if (specMode == MeasureSpec.EXACTLY || viewPager == null) result = specSize;
        else { // Measure the width
            final int count = getRealCount();
            // Count dots of two radii plus count - 1 gaps of one radius plus one pixel: 4 dots,
            // radius 10 and no padding give 80 + 30 + 1 = 111. AT_MOST caps this, and UNSPECIFIED
            // uses it as is.
            result = (int) (getPaddingLeft() + getPaddingRight()
                    + (count * 2 * radius) + (count - 1) * radius + 1);
            if (specMode == MeasureSpec.AT_MOST) result = Math.min(result, specSize);
        }
        return result;
    }

    /**
     * @return height
     */
    private int measureHeight(int measureSpec) {
        int result;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.EXACTLY) result = specSize;
        else { // Measure the height
            // One dot diameter plus padding and one pixel, so radius 10 with no padding gives 21.
            result = (int) (2 * radius + getPaddingTop() + getPaddingBottom() + 1);
            if (specMode == MeasureSpec.AT_MOST) result = Math.min(result, specSize);
        }
        return result;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The state must be the SavedState from onSaveInstanceState; the saved page seeds both the
        // sliding and the snapping fill.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        currentPage = savedState.currentPage;
        lastSelectedPage = savedState.currentPage;
        requestLayout();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        // Only currentPage is saved; orientation, colours and the pager binding are not.
        savedState.currentPage = currentPage;
        return savedState;
    }

    /**
     * Bind the indicator to a viewpager.
     */
    public void setViewPager(ViewPager view) {
        // Binding the same pager again does nothing; view must not be null.
        if (viewPager == view) return;
        // The old pager gets setOnPageChangeListener(null) before the adapter check. If that check then throws,
        // viewPager still refers to the old pager.
        if (viewPager != null) {
            viewPager.setOnPageChangeListener(null);
        }
        if (view.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        viewPager = view;
        // ViewPager keeps one listener set this way, so this replaces any listener set on the
        // pager that way; others receive the events through this indicator's
        // setOnPageChangeListener.
        viewPager.setOnPageChangeListener(this);
        invalidate();
    }

    /**
     * Set the current page of both the ViewPager and indicator.
     */
    public void setCurrentItem(int item) {
        if (viewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        // item goes to the pager unchanged and also becomes currentPage, with no address mapping.
        viewPager.setCurrentItem(item);
        currentPage = item;
        requestLayout();
        invalidate();
    }

    /**
     * Set a page change listener which will receive forwarded events.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    // ViewPager.OnPageChangeListener methods
    @Override
    public void onPageScrollStateChanged(int state) {
        // Stored before forwarding, so later onPageScrolled and onPageSelected calls see the new
        // state.
        scrollState = state;
        if (pageChangeListener != null) pageChangeListener.onPageScrollStateChanged(state);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        currentPage = position;

        int count = getRealCount();
        // Maps the pager position to an address index: position 0 shows the last address, count +
        // 1 the first, and the rest shift down by one. With 3 addresses, 0 maps to 2, 4 to 0 and 2
        // to 1.
        if (position == 0) {
            count--;
            currentPage = count;
        } else {
            if (position == count + 1) {
                currentPage = 0;
            } else {
                currentPage = position - 1;
            }
        }

        // On any dot but the last, the offset is taken as reported. On the last dot it changes
        // only while settling, and it cannot grow past previousOffset, so there the fill can only
        // move back; while dragging it keeps its earlier value.
        if (currentPage != getRealCount() - 1) this.positionOffset = positionOffset;
        else {
            if (currentPage == getRealCount() - 1 && (scrollState == ViewPager.SCROLL_STATE_SETTLING)) this.positionOffset = positionOffset;
            if (currentPage == getRealCount() - 1 && previousOffset < positionOffset && (scrollState == ViewPager.SCROLL_STATE_SETTLING)) this.positionOffset = previousOffset;
        }

        invalidate();
        // Recorded after the rule above, so it holds the stored offset, not the reported one.
        previousOffset = this.positionOffset;

        // The listener gets the raw pager position, not the address index.
        if (pageChangeListener != null) pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        // During a drag or settle without snap, the selection is not applied here, and the fill
        // follows onPageScrolled instead.
        if (snap || scrollState == ViewPager.SCROLL_STATE_IDLE) {
            currentPage = position;
            if (viewPager.getAdapter() instanceof WeatherPagerAdapter) {
                WeatherPagerAdapter adapterInterface = (WeatherPagerAdapter) viewPager.getAdapter();
                // The same page-to-address mapping as onPageScrolled.
                currentPage = adapterInterface.getAddressIndex(position);
            }
            lastSelectedPage = currentPage;
            invalidate();
        }

        if (pageChangeListener != null) pageChangeListener.onPageSelected(position);
    }

    /**
     * The parcel holds the superclass state followed by one int; writeToParcel and the Parcel
     * constructor must keep that order.
     */
    static class SavedState extends BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        int currentPage;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            currentPage = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(currentPage);
        }
    }
}
