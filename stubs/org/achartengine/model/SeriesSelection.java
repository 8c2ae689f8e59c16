/* Stand-in for the AChartEngine charting library (not on Maven Central): only the members
 * ReportResultsView uses, written for this project. */
package org.achartengine.model;

/** The point (or pie slice) under the last touch, with its value. */
public class SeriesSelection {
	private final int pointIndex;
	private final double value;

	public SeriesSelection(int pointIndex, double value) {
		this.pointIndex = pointIndex;
		this.value = value;
	}

	public int getPointIndex() { return pointIndex; }
	public double getValue() { return value; }
}
