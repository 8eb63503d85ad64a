// Stand-in for MPAndroidChart's com.github.mikephil.charting.charts.CombinedChart (served only from
// JitPack, which this build does not use): a plain chart view that keeps the data it is given and
// draws its bars and lines against the left axis, with axis labels and a legend row. It does not
// highlight, drag or zoom; those switches are only kept.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.ArrayList;
import java.util.List;

public class CombinedChart extends View {

	/** Which kind of data is drawn first; later kinds are drawn over it. */
	public enum DrawOrder { BAR, LINE }

	private final Description description = new Description();
	private final Legend legend = new Legend();
	private final XAxis xAxis = new XAxis();
	private final YAxis axisLeft = new YAxis();
	private final YAxis axisRight = new YAxis();
	private DrawOrder[] drawOrder = { DrawOrder.BAR, DrawOrder.LINE };
	private CombinedData data;
	private boolean drawGridBackground;
	private boolean drawBarShadow;
	private boolean highlightFullBar;
	private boolean highlightPerTap = true;
	private boolean highlightPerDrag = true;
	private boolean dragEnabled = true;
	private boolean scaleEnabled = true;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float dp;

	public CombinedChart(Context context) {
		this(context, null);
	}

	public CombinedChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		dp = context.getResources().getDisplayMetrics().density;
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

	/** Fills the plot area with light grey. */
	public void setDrawGridBackground(boolean enabled) {
		drawGridBackground = enabled;
	}

	/** Draws a light grey shadow the full height behind each bar. */
	public void setDrawBarShadow(boolean enabled) {
		drawBarShadow = enabled;
	}

	public void setHighlightFullBarEnabled(boolean enabled) {
		highlightFullBar = enabled;
	}

	public void setHighlightPerTapEnabled(boolean enabled) {
		highlightPerTap = enabled;
	}

	public void setHighlightPerDragEnabled(boolean enabled) {
		highlightPerDrag = enabled;
	}

	public void setDragEnabled(boolean enabled) {
		dragEnabled = enabled;
	}

	public void setScaleEnabled(boolean enabled) {
		scaleEnabled = enabled;
	}

	public void setDrawOrder(DrawOrder[] order) {
		drawOrder = order;
	}

	public void setData(CombinedData data) {
		this.data = data;
	}

	private List<DataSet<?>> dataSets() {
		List<DataSet<?>> sets = new ArrayList<DataSet<?>>();
		if (data != null && data.getBarData() != null)
			sets.addAll(data.getBarData().getDataSets());
		if (data != null && data.getLineData() != null)
			sets.addAll(data.getLineData().getDataSets());
		return sets;
	}

	/** A step of 1, 2 or 5 times a power of ten, at least raw (and at least granularity). */
	private static float niceStep(float raw, float granularity) {
		if (raw <= 0)
			return Math.max(granularity, 1f);
		float magnitude = (float) Math.pow(10, Math.floor(Math.log10(raw)));
		float step = raw <= magnitude ? magnitude : raw <= 2 * magnitude ? 2 * magnitude : raw <= 5 * magnitude ? 5 * magnitude : 10 * magnitude;
		return Math.max(step, granularity);
	}

	private static String format(float v) {
		return v == Math.rint(v) ? String.valueOf((long) v) : String.format("%.1f", v);
	}

	private static float pick(float axisValue, float dataValue) {
		return Float.isNaN(axisValue) ? dataValue : axisValue;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		List<DataSet<?>> sets = dataSets();
		if (sets.isEmpty())
			return;

		float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE, yMax = 0, yMin = 0;
		for (DataSet<?> set : sets) {
			for (Entry e : set.getEntries()) {
				xMin = Math.min(xMin, e.getX() - 0.5f);
				xMax = Math.max(xMax, e.getX() + 0.5f);
				yMin = Math.min(yMin, e.getY());
				yMax = Math.max(yMax, e.getY());
			}
		}
		if (xMin > xMax) {
			xMin = 0;
			xMax = 1;
		}
		xMin = pick(xAxis.getAxisMinimum(), xMin);
		xMax = pick(xAxis.getAxisMaximum(), xMax);
		yMin = pick(axisLeft.getAxisMinimum(), yMin);
		float yStep = niceStep((yMax - yMin) / Math.max(1, axisLeft.getLabelCount() - 1), axisLeft.getGranularity());
		yMax = pick(axisLeft.getAxisMaximum(), yMin + yStep * (float) Math.ceil((yMax - yMin) / yStep));
		if (xMax <= xMin)
			xMax = xMin + 1;
		if (yMax <= yMin)
			yMax = yMin + 1;
		yStep = niceStep((yMax - yMin) / Math.max(1, axisLeft.getLabelCount() - 1), axisLeft.getGranularity());

		// Room for the labels: values on the left, x labels above and below, the legend at the foot.
		float textSize = 10 * dp;
		paint.setTypeface(Typeface.DEFAULT);
		paint.setTextSize(textSize);
		float labelWidth = Math.max(paint.measureText(format(yMax)), paint.measureText(format(yMin)));
		float left = getPaddingLeft() + labelWidth + 6 * dp;
		float right = getWidth() - getPaddingRight() - 6 * dp;
		float top = getPaddingTop() + textSize * 1.6f;
		float bottom = getHeight() - getPaddingBottom() - textSize * 1.6f - textSize * 2f;
		if (right <= left || bottom <= top)
			return;
		float sx = (right - left) / (xMax - xMin), sy = (bottom - top) / (yMax - yMin);

		if (drawGridBackground) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.rgb(240, 240, 240));
			canvas.drawRect(left, top, right, bottom, paint);
		}

		// Value axis: labels on the left, grid lines across.
		paint.setColor(Color.DKGRAY);
		paint.setStrokeWidth(dp);
		paint.setTextAlign(Paint.Align.RIGHT);
		for (float v = yMin; v <= yMax + yStep / 1000; v += yStep) {
			float y = bottom - (v - yMin) * sy;
			canvas.drawText(format(v), left - 3 * dp, y + textSize / 3, paint);
			if (axisLeft.isDrawGridLinesEnabled())
				canvas.drawLine(left, y, right, y, paint);
		}
		// x axis: labels above and below (BOTH_SIDED), grid lines up.
		float xStep = niceStep((xMax - xMin) / Math.max(1, xAxis.getLabelCount()), xAxis.getGranularity());
		paint.setTextAlign(Paint.Align.CENTER);
		for (float v = (float) Math.ceil(xMin / xStep) * xStep; v <= xMax; v += xStep) {
			float x = left + (v - xMin) * sx;
			canvas.drawText(format(v), x, bottom + textSize * 1.3f, paint);
			canvas.drawText(format(v), x, top - textSize * 0.4f, paint);
			if (xAxis.isDrawGridLinesEnabled())
				canvas.drawLine(x, top, x, bottom, paint);
		}
		canvas.drawLine(left, top, left, bottom, paint);
		canvas.drawLine(left, bottom, right, bottom, paint);

		canvas.save();
		canvas.clipRect(left, top, right, bottom);
		float y0 = bottom - (Math.max(yMin, Math.min(0, yMax)) - yMin) * sy;
		for (DrawOrder order : drawOrder) {
			if (order == DrawOrder.BAR && data.getBarData() != null) {
				float half = data.getBarData().getBarWidth() * sx / 2;
				for (BarDataSet set : data.getBarData().getDataSets()) {
					for (Entry e : set.getEntries()) {
						float x = left + (e.getX() - xMin) * sx, y = bottom - (e.getY() - yMin) * sy;
						paint.setStyle(Paint.Style.FILL);
						if (drawBarShadow) {
							paint.setColor(Color.rgb(215, 215, 215));
							canvas.drawRect(x - half, top, x + half, bottom, paint);
						}
						paint.setColor(set.getColor());
						canvas.drawRect(x - half, Math.min(y, y0), x + half, Math.max(y, y0), paint);
					}
					drawValues(canvas, set, left, bottom, xMin, yMin, sx, sy);
				}
			} else if (order == DrawOrder.LINE && data.getLineData() != null) {
				for (LineDataSet set : data.getLineData().getDataSets()) {
					Path path = new Path();
					float px = 0, py = 0;
					for (int i = 0; i < set.getEntries().size(); i++) {
						Entry e = set.getEntries().get(i);
						float x = left + (e.getX() - xMin) * sx, y = bottom - (e.getY() - yMin) * sy;
						if (i == 0)
							path.moveTo(x, y);
						else if (set.getMode() == LineDataSet.Mode.CUBIC_BEZIER)
							path.cubicTo((px + x) / 2, py, (px + x) / 2, y, x, y);
						else
							path.lineTo(x, y);
						px = x;
						py = y;
					}
					paint.setStyle(Paint.Style.STROKE);
					paint.setStrokeWidth(set.getLineWidth() * dp);
					paint.setColor(set.getColor());
					canvas.drawPath(path, paint);
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(set.getCircleColor());
					for (Entry e : set.getEntries())
						canvas.drawCircle(left + (e.getX() - xMin) * sx, bottom - (e.getY() - yMin) * sy, set.getCircleRadius() * dp, paint);
					drawValues(canvas, set, left, bottom, xMin, yMin, sx, sy);
				}
			}
		}
		canvas.restore();

		// Legend: one centred row at the foot, a colour square and the label of each named set.
		paint.setStyle(Paint.Style.FILL);
		paint.setTypeface(Typeface.DEFAULT);
		paint.setTextSize(textSize);
		paint.setTextAlign(Paint.Align.LEFT);
		float box = textSize * 0.8f, gap = 8 * dp, width = 0;
		for (DataSet<?> set : sets) {
			if (set.getLabel() != null && !set.getLabel().isEmpty())
				width += box + 3 * dp + paint.measureText(set.getLabel()) + gap;
		}
		float x = (getWidth() - width + gap) / 2, y = getHeight() - getPaddingBottom() - textSize * 0.6f;
		for (DataSet<?> set : sets) {
			if (set.getLabel() == null || set.getLabel().isEmpty())
				continue;
			paint.setColor(set.getColor());
			canvas.drawRect(x, y - box, x + box, y, paint);
			x += box + 3 * dp;
			paint.setColor(Color.DKGRAY);
			canvas.drawText(set.getLabel(), x, y, paint);
			x += paint.measureText(set.getLabel()) + gap;
		}
	}

	private void drawValues(Canvas canvas, DataSet<?> set, float left, float bottom, float xMin, float yMin, float sx, float sy) {
		if (!set.isDrawValuesEnabled())
			return;
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(set.getValueTextColor());
		paint.setTextSize(set.getValueTextSize() * dp);
		paint.setTypeface(data.getValueTypeface() != null ? data.getValueTypeface() : Typeface.DEFAULT);
		paint.setTextAlign(Paint.Align.CENTER);
		for (Entry e : set.getEntries())
			canvas.drawText(format(e.getY()), left + (e.getX() - xMin) * sx, bottom - (e.getY() - yMin) * sy - 3 * dp, paint);
	}
}
