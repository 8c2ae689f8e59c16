/* Stand-in for the AChartEngine charting library (not on Maven Central): only the members
 * ReportResultsView uses, written for this project. */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/** Points of one line. Synchronized: filled on a worker thread while the view draws. */
public class XYSeries {
	private final String title;
	private final List<double[]> points = new ArrayList<double[]>();

	public XYSeries(String title) { this.title = title; }

	public synchronized void add(double x, double y) { points.add(new double[] { x, y }); }

	/** A copy of the points as {x, y} pairs. */
	public synchronized double[][] getPoints() { return points.toArray(new double[0][]); }
}
