/*
 * Stands in as a plain View whose getters hand back axis, legend and description objects that the
 * app configures; onDraw reads only the axes and data sets.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;

/**
 * Stand-in for MPAndroidChart's LineChart (MPAndroidChart is not served under any name that fits its
 * 3.0 API). Written from HomeWeatherFragment, which inflates it from fragment_home (line_chart_hourly)
 * and gives it the hourly temperatures: a small View that draws the line data it is given, scaled
 * into its content area. X runs over the data's range; Y over the left axis's fixed minimum/maximum
 * when set, else the data's range. It draws, as switched on: the grid background, each enabled axis's
 * grid lines and labels, each data set's line, the circles at its points and the values above them.
 * It has no gestures, so the touch, drag, scale and pinch switches are only kept.
 */
public class LineChart extends View {

    private final Description description = new Description();
    /**
     * The legend and description are kept but never drawn, unlike MPAndroidChart, which draws both
     * when they are enabled.
     */
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final DecimalFormat defaultValueFormat = new DecimalFormat("###,###,##0.0");

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint();
    private final Paint gridBackgroundPaint = new Paint();
    private final Path path = new Path();

    private LineData data;
    private boolean touchEnabled = true;
    private boolean dragEnabled = true;
    private boolean scaleEnabled = true;
    private boolean pinchZoom = false;
    private boolean dragDecelerationEnabled = true;
    private boolean drawGridBackground = false;

    // Ranges worked out from the data and the axes by notifyDataSetChanged.
    private float xMin, xMax, yMin, yMax;

    public LineChart(Context context) {
        super(context);
        init();
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        circlePaint.setStyle(Paint.Style.FILL);
        gridPaint.setColor(Color.rgb(220, 220, 220));
        gridPaint.setStrokeWidth(dp(1f));
        gridBackgroundPaint.setColor(Color.rgb(240, 240, 240));
        textPaint.setColor(Color.BLACK);
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        this.dragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        this.scaleEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        this.pinchZoom = enabled;
    }

    public void setDragDecelerationEnabled(boolean enabled) {
        this.dragDecelerationEnabled = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        this.drawGridBackground = enabled;
    }

    public LineData getData() {
        return data;
    }

    public void setData(LineData data) {
        this.data = data;
        notifyDataSetChanged();
    }

    /** Works out the ranges again from the data (call after the data changed) and redraws. */
    public void notifyDataSetChanged() {
        if (data == null || data.getEntryCount() == 0) return;
        xMin = data.getXMin();
        xMax = data.getXMax();
        if (xMin == xMax) {
            xMin -= 1f;
            xMax += 1f;
        }
        yMin = axisLeft.getAxisMinimum(data.getYMin());
        yMax = axisLeft.getAxisMaximum(data.getYMax());
        if (yMin >= yMax) {
            yMin -= 1f;
            yMax = yMin + 2f;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.getEntryCount() == 0) {
            textPaint.setTextSize(dp(12f));
            textPaint.setColor(Color.rgb(247, 189, 51));
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, textPaint);
            return;
        }

        textPaint.setTextSize(dp(10f));
        RectF content = viewPortHandler.getContentRect();
        float edge = dp(8f);
        float left = getPaddingLeft() + edge;
        float right = getWidth() - getPaddingRight() - edge;
        if (showsLabels(axisLeft)) left += textPaint.measureText(axisLabel(yMax)) + dp(4f);
        if (showsLabels(axisRight)) right -= textPaint.measureText(axisLabel(yMax)) + dp(4f);
        float bottom = getHeight() - getPaddingBottom() - edge;
        if (showsLabels(xAxis)) bottom -= textPaint.getTextSize() + dp(4f);
        content.set(left, getPaddingTop() + edge, right, bottom);
        if (content.width() <= 0 || content.height() <= 0) return;

        if (drawGridBackground) canvas.drawRect(content, gridBackgroundPaint);
        drawYAxis(canvas, axisLeft, true);
        drawYAxis(canvas, axisRight, false);
        drawXAxis(canvas);

        for (int i = 0; i < data.getDataSetCount(); i++) {
            drawDataSet(canvas, data.getDataSetByIndex(i), i);
        }
    }

    private void drawDataSet(Canvas canvas, ILineDataSet set, int index) {
        int count = set.getEntryCount();
        if (count == 0) return;

        path.reset();
        for (int j = 0; j < count; j++) {
            Entry e = set.getEntryForIndex(j);
            if (j == 0) path.moveTo(px(e.getX()), py(e.getY()));
            else path.lineTo(px(e.getX()), py(e.getY()));
        }
        linePaint.setColor(set.getColor());
        linePaint.setStrokeWidth(dp(set.getLineWidth()));
        canvas.drawPath(path, linePaint);

        // The circles always have a fixed 4 dp radius, with no hole. MPAndroidChart instead takes
        // the radius from each data set and by default draws a hole in each circle.
        float radius = dp(4f);
        if (set.isDrawCirclesEnabled()) {
            circlePaint.setColor(set.getColor());
            for (int j = 0; j < count; j++) {
                Entry e = set.getEntryForIndex(j);
                canvas.drawCircle(px(e.getX()), py(e.getY()), radius, circlePaint);
            }
        }

        if (set.isDrawValuesEnabled()) {
            textPaint.setTextSize(dp(set.getValueTextSize()));
            textPaint.setColor(set.getValueTextColor());
            textPaint.setTextAlign(Paint.Align.CENTER);
            IValueFormatter formatter = set.getValueFormatter();
            for (int j = 0; j < count; j++) {
                Entry e = set.getEntryForIndex(j);
                String text = formatter != null
                        ? formatter.getFormattedValue(e.getY(), e, index, viewPortHandler)
                        : defaultValueFormat.format(e.getY());
                canvas.drawText(text, px(e.getX()), py(e.getY()) - radius - dp(4f), textPaint);
            }
        }
    }

    private void drawYAxis(Canvas canvas, YAxis axis, boolean leftSide) {
        if (!axis.isEnabled()) return;
        RectF content = viewPortHandler.getContentRect();
        int n = axis.getLabelCount();
        textPaint.setTextSize(dp(10f));
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(leftSide ? Paint.Align.RIGHT : Paint.Align.LEFT);
        for (int i = 0; i < n; i++) {
            float value = yMin + (yMax - yMin) * i / (n - 1);
            float y = py(value);
            if (axis.isDrawGridLinesEnabled()) canvas.drawLine(content.left, y, content.right, y, gridPaint);
            if (axis.isDrawLabelsEnabled()) {
                float x = leftSide ? content.left - dp(4f) : content.right + dp(4f);
                canvas.drawText(axisLabel(value), x, y + textPaint.getTextSize() / 3f, textPaint);
            }
        }
    }

    private void drawXAxis(Canvas canvas) {
        if (!xAxis.isEnabled()) return;
        RectF content = viewPortHandler.getContentRect();
        int n = xAxis.getLabelCount();
        textPaint.setTextSize(dp(10f));
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < n; i++) {
            float value = xMin + (xMax - xMin) * i / (n - 1);
            float x = px(value);
            if (xAxis.isDrawGridLinesEnabled()) canvas.drawLine(x, content.top, x, content.bottom, gridPaint);
            if (xAxis.isDrawLabelsEnabled()) {
                canvas.drawText(axisLabel(value), x, content.bottom + dp(4f) + textPaint.getTextSize(), textPaint);
            }
        }
    }

    private boolean showsLabels(AxisBase axis) {
        return axis.isEnabled() && axis.isDrawLabelsEnabled();
    }

    private String axisLabel(float value) {
        return defaultValueFormat.format(value);
    }

    private float px(float x) {
        RectF c = viewPortHandler.getContentRect();
        return c.left + (x - xMin) / (xMax - xMin) * c.width();
    }

    private float py(float y) {
        RectF c = viewPortHandler.getContentRect();
        return c.bottom - (y - yMin) / (yMax - yMin) * c.height();
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
