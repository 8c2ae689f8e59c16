/* Stand-in for the AChartEngine charting library (not on Maven Central): only the members
 * ReportResultsView uses, written for this project. */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.model.CategorySeries;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Draws a pie chart (CategorySeries, one slice per category, clockwise from the start angle) or a
 * line chart (each XYSeries as a polyline with its points) and finds the slice or point under the
 * last touch.
 */
public class GraphicalView extends View {
	private final CategorySeries pie;
	private final XYMultipleSeriesDataset xy;
	private final DefaultRenderer renderer;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float touchX = -1, touchY = -1;
	private final RectF area = new RectF();
	private double minX, maxX, minY, maxY;

	GraphicalView(Context context, CategorySeries pie, XYMultipleSeriesDataset xy, DefaultRenderer renderer) {
		super(context);
		this.pie = pie;
		this.xy = xy;
		this.renderer = renderer;
	}

	public void repaint() {
		postInvalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The stub records the touch position and does nothing else with it, and never pans or
		// zooms. AChartEngine's view also handles pan and zoom gestures.
		touchX = event.getX();
		touchY = event.getY();
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// This stub draws only slices or lines, minimum and maximum labels and two axis lines,
		// with no chart title and no legend. AChartEngine draws both by default.
		int[] m = renderer.margins;
		area.set(m[1], m[0], getWidth() - m[3], getHeight() - m[2]);
		if (renderer.applyBackgroundColor)
			canvas.drawColor(renderer.backgroundColor);
		paint.setTextSize(renderer.labelsTextSize);
		if (pie != null)
			drawPie(canvas);
		else
			drawLines(canvas);
	}

	private int colorAt(int i, int dflt) {
		SimpleSeriesRenderer r = renderer.getSeriesRendererAt(i);
		return r == null ? dflt : r.getColor();
	}

	private double pieTotal() {
		double total = 0;
		for (int i = 0; i < pie.getItemCount(); i++)
			total += pie.getValue(i);
		return total;
	}

	private void pieBounds(RectF oval) {
		float r = Math.min(area.width(), area.height()) / 2;
		oval.set(area.centerX() - r, area.centerY() - r, area.centerX() + r, area.centerY() + r);
	}

	private void drawPie(Canvas canvas) {
		double total = pieTotal();
		if (total <= 0)
			return;
		RectF oval = new RectF();
		pieBounds(oval);
		float angle = renderer.startAngle;
		float r = oval.width() / 2;
		for (int i = 0; i < pie.getItemCount(); i++) {
			float sweep = (float) (pie.getValue(i) * 360 / total);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(colorAt(i, 0xFF808080));
			canvas.drawArc(oval, angle, sweep, true, paint);
			double mid = Math.toRadians(angle + sweep / 2);
			paint.setColor(0xFFFFFFFF);
			canvas.drawText(pie.getCategory(i), (float) (oval.centerX() + Math.cos(mid) * r * 0.6),
					(float) (oval.centerY() + Math.sin(mid) * r * 0.6), paint);
			angle += sweep;
		}
	}

	private void xyBounds() {
		minX = minY = Double.MAX_VALUE;
		maxX = maxY = -Double.MAX_VALUE;
		for (int s = 0; s < xy.getSeriesCount(); s++)
			for (double[] p : xy.getSeriesAt(s).getPoints()) {
				minX = Math.min(minX, p[0]); maxX = Math.max(maxX, p[0]);
				minY = Math.min(minY, p[1]); maxY = Math.max(maxY, p[1]);
			}
		if (maxX <= minX) maxX = minX + 1;
		if (maxY <= minY) maxY = minY + 1;
	}

	private float sx(double x) { return (float) (area.left + (x - minX) / (maxX - minX) * area.width()); }
	private float sy(double y) { return (float) (area.bottom - (y - minY) / (maxY - minY) * area.height()); }

	private void drawLines(Canvas canvas) {
		xyBounds();
		paint.setColor(0xFFCCCCCC);
		canvas.drawLine(area.left, area.bottom, area.right, area.bottom, paint);
		canvas.drawLine(area.left, area.top, area.left, area.bottom, paint);
		if (minY == Double.MAX_VALUE)
			return;
		canvas.drawText(String.valueOf((float) maxY), area.left + 2, area.top + renderer.labelsTextSize, paint);
		canvas.drawText(String.valueOf((float) minY), area.left + 2, area.bottom - 2, paint);
		float size = ((XYMultipleSeriesRenderer) renderer).pointSize;
		for (int s = 0; s < xy.getSeriesCount(); s++) {
			SimpleSeriesRenderer r = renderer.getSeriesRendererAt(s);
			paint.setColor(colorAt(s, 0xFFFFFFFF));
			paint.setStyle(r instanceof XYSeriesRenderer && ((XYSeriesRenderer) r).isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
			double[][] pts = xy.getSeriesAt(s).getPoints();
			for (int i = 0; i < pts.length; i++) {
				if (i > 0)
					canvas.drawLine(sx(pts[i - 1][0]), sy(pts[i - 1][1]), sx(pts[i][0]), sy(pts[i][1]), paint);
				// Every point is drawn as a circle of pointSize, and the renderer's point style is
				// ignored. AChartEngine draws the shape that the series' PointStyle names.
				canvas.drawCircle(sx(pts[i][0]), sy(pts[i][1]), size, paint);
			}
		}
	}

	/**
	 * The slice or point within the selectable buffer of the last touch, or null.
	 */
	public SeriesSelection getCurrentSeriesAndPoint() {
		int buffer = renderer.selectableBuffer;
		if (pie != null) {
			double total = pieTotal();
			RectF oval = new RectF();
			pieBounds(oval);
			double dx = touchX - oval.centerX(), dy = touchY - oval.centerY();
			if (total <= 0 || Math.hypot(dx, dy) > oval.width() / 2 + buffer)
				return null;
			double a = ((Math.toDegrees(Math.atan2(dy, dx)) - renderer.startAngle) % 360 + 360) % 360;
			for (int i = 0; i < pie.getItemCount(); i++) {
				a -= pie.getValue(i) * 360 / total;
				if (a < 0)
					return new SeriesSelection(i, pie.getValue(i));
			}
			return null;
		}
		xyBounds();
		for (int s = 0; s < xy.getSeriesCount(); s++) {
			double[][] pts = xy.getSeriesAt(s).getPoints();
			for (int i = 0; i < pts.length; i++)
				if (Math.hypot(sx(pts[i][0]) - touchX, sy(pts[i][1]) - touchY) <= buffer)
					return new SeriesSelection(i, pts[i][1]);
		}
		return null;
	}
}
