/* Stand-in for the AChartEngine charting library (not on Maven Central): only the members
 * ReportResultsView uses, written for this project. */
package org.achartengine.chart;

public enum PointStyle { CIRCLE }
