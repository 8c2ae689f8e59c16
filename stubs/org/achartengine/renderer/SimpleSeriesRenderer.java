/* Stand-in for the AChartEngine charting library (not on Maven Central): only the members
 * ReportResultsView uses, written for this project. */
package org.achartengine.renderer;

/** Colour of one pie slice or line. */
public class SimpleSeriesRenderer {
	int color = 0xFF0000FF;

	public void setColor(int color) { this.color = color; }
	public int getColor() { return color; }
}
