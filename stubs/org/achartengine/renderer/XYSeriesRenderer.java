/* Stand-in for the AChartEngine charting library (not on Maven Central): only the members
 * ReportResultsView uses, written for this project. */
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer extends SimpleSeriesRenderer {
	PointStyle pointStyle;
	boolean fillPoints;

	public XYSeriesRenderer() { color = 0xFFFFFFFF; }

	public void setPointStyle(PointStyle style) { pointStyle = style; }
	public void setFillPoints(boolean fill) { fillPoints = fill; }
	public boolean isFillPoints() { return fillPoints; }
}
