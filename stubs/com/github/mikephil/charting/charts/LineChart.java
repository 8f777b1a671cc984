/*
 * Stand-in for MPAndroidChart's LineChart (the library is not served by the registry here): a View,
 * inflatable from a layout, with only the members that EQCH and EQIN call, written from those
 * callers. It maps the x axis range and the left y axis range onto the view (less the extra
 * offsets), draws each data set's fill, line, circles and values and the x labels, and finds the
 * entry nearest to a touch. It has no gestures of its own: zoom, drag and the visible range are
 * accepted and the whole axis range is shown.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

public class LineChart extends View {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private float offsetLeft, offsetTop, offsetRight, offsetBottom;
    private LineData data;
    private Entry highlighted;
    private OnChartValueSelectedListener listener;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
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

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public float getExtraTopOffset() {
        return offsetTop;
    }

    /** Offsets in dp around the plotting area: left, top, right, bottom. */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        offsetLeft = left;
        offsetTop = top;
        offsetRight = right;
        offsetBottom = bottom;
    }

    public void setVisibleXRange(float minXRange, float maxXRange) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setDragOffsetX(float offset) {
    }

    public void setDragOffsetY(float offset) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
    }

    public void setData(LineData data) {
        this.data = data;
        highlighted = null;
    }

    public LineData getLineData() {
        return data;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.listener = listener;
    }

    /** The data set nearest to the touch; with one data set, that set. */
    public ILineDataSet getDataSetByTouchPoint(float x, float y) {
        Entry entry = getEntryByTouchPoint(x, y);
        for (int i = 0; i < data.getDataSetCount(); i++) {
            if (data.getDataSetByIndex(i).getEntryIndex(entry) >= 0) return data.getDataSetByIndex(i);
        }
        return null;
    }

    /** The entry whose point lies nearest to the touch, by x first and then by y. */
    public Entry getEntryByTouchPoint(float x, float y) {
        Entry nearest = null;
        float best = Float.MAX_VALUE;
        for (int i = 0; data != null && i < data.getDataSetCount(); i++) {
            ILineDataSet set = data.getDataSetByIndex(i);
            for (int j = 0; j < set.getEntryCount(); j++) {
                Entry e = set.getEntryForIndex(j);
                float distance = Math.abs(pixelX(e.getX()) - x) * 1000f + Math.abs(pixelY(e.getY()) - y);
                if (distance < best) {
                    best = distance;
                    nearest = e;
                }
            }
        }
        return nearest;
    }

    /** Highlights the entry at x in the given data set and tells the listener. */
    public void highlightValue(float x, float y, int dataSetIndex) {
        ILineDataSet set = data.getDataSetByIndex(dataSetIndex);
        highlighted = null;
        for (int j = 0; j < set.getEntryCount(); j++) {
            if (set.getEntryForIndex(j).getX() == x) highlighted = set.getEntryForIndex(j);
        }
        if (listener != null) {
            if (highlighted != null) listener.onValueSelected(highlighted, new Highlight(x, y, dataSetIndex));
            else listener.onNothingSelected();
        }
        invalidate();
    }

    private float left() {
        return offsetLeft * density;
    }

    private float right() {
        return getWidth() - offsetRight * density;
    }

    private float top() {
        return offsetTop * density;
    }

    private float bottom() {
        return getHeight() - offsetBottom * density - (xAxis.drawLabels ? xAxis.textSize * density * 1.5f : 0);
    }

    private float pixelX(float value) {
        return left() + (value - xAxis.axisMinimum) / (xAxis.axisMaximum - xAxis.axisMinimum) * (right() - left());
    }

    private float pixelY(float value) {
        return bottom() - (value - axisLeft.axisMinimum) / (axisLeft.axisMaximum - axisLeft.axisMinimum) * (bottom() - top());
    }

    /**
     * Unlike MPAndroidChart, which draws the left and right y axis labels and grid lines, the
     * description and the legend while they are enabled, this stub ignores axisRight, description
     * and legend when drawing. It draws only the x axis line and labels and the data sets.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        canvas.clipRect(left(), top(), right(), getHeight());
        paint.setTextAlign(Paint.Align.CENTER);
        if (xAxis.drawAxisLine) {
            paint.setColor(xAxis.textColor);
            paint.setStrokeWidth(density);
            canvas.drawLine(left(), bottom(), right(), bottom(), paint);
        }
        if (xAxis.drawLabels && xAxis.granularity > 0) {
            paint.setColor(xAxis.textColor);
            paint.setTextSize(xAxis.textSize * density);
            // labels stand on multiples of the granularity; centred ones half a step further on
            float shift = xAxis.centerAxisLabels ? xAxis.granularity / 2f : 0f;
            float first = (float) Math.ceil(xAxis.axisMinimum / xAxis.granularity) * xAxis.granularity - (shift > 0 ? xAxis.granularity : 0);
            for (float v = first; v <= xAxis.axisMaximum; v += xAxis.granularity) {
                canvas.drawText(xAxis.getFormattedLabel(v), pixelX(v + shift), getHeight() - offsetBottom * density, paint);
            }
        }
        canvas.clipRect(left(), top(), right(), bottom());
        for (int i = 0; data != null && i < data.getDataSetCount(); i++) {
            drawDataSet(canvas, (LineDataSet) data.getDataSetByIndex(i));
        }
        canvas.restore();
    }

    private void drawDataSet(Canvas canvas, LineDataSet set) {
        if (set.getEntryCount() == 0) return;
        Path line = new Path();
        Entry previous = set.getEntryForIndex(0);
        line.moveTo(pixelX(previous.getX()), pixelY(previous.getY()));
        for (int j = 1; j < set.getEntryCount(); j++) {
            Entry e = set.getEntryForIndex(j);
            if (set.mode == LineDataSet.Mode.HORIZONTAL_BEZIER) {
                float middle = (pixelX(previous.getX()) + pixelX(e.getX())) / 2f;
                line.cubicTo(middle, pixelY(previous.getY()), middle, pixelY(e.getY()), pixelX(e.getX()), pixelY(e.getY()));
            } else {
                line.lineTo(pixelX(e.getX()), pixelY(e.getY()));
            }
            previous = e;
        }
        if (set.drawFilled) {
            Path fill = new Path(line);
            fill.lineTo(pixelX(previous.getX()), bottom());
            fill.lineTo(pixelX(set.getEntryForIndex(0).getX()), bottom());
            fill.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(set.fillColor);
            paint.setAlpha(85);
            canvas.drawPath(fill, paint);
        }
        paint.setAlpha(255);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * density);
        paint.setColor(set.color);
        canvas.drawPath(line, paint);
        paint.setStyle(Paint.Style.FILL);
        for (int j = 0; j < set.getEntryCount(); j++) {
            Entry e = set.getEntryForIndex(j);
            float cx = pixelX(e.getX());
            float cy = pixelY(e.getY());
            float radius = set.circleRadius * density / 2f;
            paint.setColor(e == highlighted ? Color.WHITE : set.circleColor);
            canvas.drawCircle(cx, cy, radius, paint);
            paint.setColor(Color.BLACK);
            canvas.drawCircle(cx, cy, Math.min(set.circleHoleRadius * density / 2f, radius / 2f), paint);
            if (set.drawValues) {
                paint.setColor(set.valueTextColor);
                paint.setTextSize(set.valueTextSize * density / 2f);
                canvas.drawText(String.valueOf(Math.round(e.getY())), cx, cy - radius - 2 * density, paint);
            }
        }
    }
}
