/* Stand-in for the AChartEngine charting library (not on Maven Central): only the members
 * ReportResultsView uses, written for this project. */
package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

/** Chart look: background, text sizes, margins {top, left, bottom, right}, start angle, click buffer. */
public class DefaultRenderer {
	public boolean applyBackgroundColor;
	public int backgroundColor;
	public float chartTitleTextSize = 15, labelsTextSize = 10, legendTextSize = 12, startAngle;
	public int[] margins = { 20, 30, 10, 20 };
	public boolean zoomButtonsVisible, clickEnabled;
	public int selectableBuffer = 15;
	private final List<SimpleSeriesRenderer> renderers = new ArrayList<SimpleSeriesRenderer>();

	public void setApplyBackgroundColor(boolean apply) { applyBackgroundColor = apply; }
	public void setBackgroundColor(int color) { backgroundColor = color; }
	public void setChartTitleTextSize(float size) { chartTitleTextSize = size; }
	public void setLabelsTextSize(float size) { labelsTextSize = size; }
	public void setLegendTextSize(float size) { legendTextSize = size; }
	public void setMargins(int[] margins) { this.margins = margins; }
	public void setZoomButtonsVisible(boolean visible) { zoomButtonsVisible = visible; }
	public void setStartAngle(float angle) { startAngle = angle; }
	public void setClickEnabled(boolean enabled) { clickEnabled = enabled; }
	public void setSelectableBuffer(int buffer) { selectableBuffer = buffer; }

	public synchronized void addSeriesRenderer(SimpleSeriesRenderer r) { renderers.add(r); }

	/** The renderer for series or slice i, or null if none was added. */
	public synchronized SimpleSeriesRenderer getSeriesRendererAt(int i) {
		return i < renderers.size() ? renderers.get(i) : null;
	}
}
