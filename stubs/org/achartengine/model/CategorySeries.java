/* Stand-in for the AChartEngine charting library (not on Maven Central): only the members
 * ReportResultsView uses, written for this project. */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/** Named values of a pie chart. Synchronized: filled on a worker thread while the view draws. */
public class CategorySeries {
	private final String title;
	private final List<String> categories = new ArrayList<String>();
	private final List<Double> values = new ArrayList<Double>();

	public CategorySeries(String title) { this.title = title; }

	public synchronized void add(String category, double value) {
		categories.add(category);
		values.add(value);
	}

	public synchronized void set(int index, String category, double value) {
		categories.set(index, category);
		values.set(index, value);
	}

	public synchronized void clear() {
		categories.clear();
		values.clear();
	}

	public synchronized int getItemCount() { return values.size(); }
	public synchronized String getCategory(int index) { return categories.get(index); }
	public synchronized double getValue(int index) { return values.get(index); }
}
