/* Stand-in for the AChartEngine charting library (not on Maven Central): only the members
 * ReportResultsView uses, written for this project. */
package org.achartengine.renderer;

public class XYMultipleSeriesRenderer extends DefaultRenderer {
	public float axisTitleTextSize = 12, pointSize = 3;

	public void setAxisTitleTextSize(float size) { axisTitleTextSize = size; }
	public void setPointSize(float size) { pointSize = size; }
}
