/*
 * Computes statistics and a chart for one field of the current database over the records in range.
 * onCreate reads the field and its type from the application, prepares either a pie renderer
 * (popup and checkbox fields) or a line renderer with one empty series (integer and float fields),
 * then starts runReportTask. RunReportThread runs off the UI thread, reads every record's value as
 * a string and accumulates counts, sums, extremes and category counts into shared fields.
 * onPostExecute swaps the progress layout for the results layout and calls ShowResults, which
 * writes those fields into labels for the field type. onResume builds the chart view once over the
 * same series and renderer objects, so data added by the background pass appears when the chart is
 * repainted.
 */
package com.garnofen.android.handbase;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.Calendar;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class ReportResultsView	extends Activity	{
	/**
	 * Index of the reported field, copied from app.runreportfield in onCreate and passed to every
	 * native lookup.
	 */
	int whichfield;
	/**
	 * Type code that selects the branch in every method; time and date fields get no chart, so
	 * mChartView stays null for them.
	 */
	int fieldtype;
	/**
	 * Pie data: for a popup field one category per distinct value holding its record count, for a
	 * checkbox field "Y" and "N" with their counts.
	 */
	private CategorySeries mSeries = new CategorySeries("");
	private DefaultRenderer mRenderer = new DefaultRenderer();
	/**
	 * Null until the first onResume creates it, and never created for time or date fields, which
	 * is why every repaint checks for null.
	 */
	private GraphicalView mChartView;
	private String mDateFormat;
    /**
     * The single XY series created in onCreate for integer and float fields; RunReportThread adds
     * one point per record to it.
     */
    private XYSeries mCurrentSeries;
    private XYSeriesRenderer mCurrentRenderer;
    private XYMultipleSeriesDataset mXYDataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer mXYRenderer = new XYMultipleSeriesRenderer();
    
    private Button mAdd;
    private EditText mX;
    
	int hours, minutes,seconds, month,day, year;
	/**
	 * Accumulators written by RunReportThread and read by ShowResults; which ones matter depends
	 * on fieldtype, and for date fields minbalancelong holds the day span rather than a running
	 * total.
	 */
	long numentries, numchecked, numentrieslong, sumlong, minlong, maxlong, minbalancelong, maxbalancelong, meanlong, numnovalue, templong;
	double numentriesfloat, sumfloat, minfloat, maxfloat, minbalancefloat, maxbalancefloat, meanfloat, percentchecked;
	int reportfieldnum, errcount;
	/**
	 * reportrun becomes 1 when the background pass finishes.
	 */
	int numrecs, reportrun;
	float   mytestvalue;
	
	/**
	 * Shared loop index, used as a field by both RunReportThread and ShowResults rather than as a
	 * local.
	 */
	int i;
	
	/**
	 * Pie slice colors handed out in category order; with 24 entries and a modulo lookup, category
	 * index 24 reuses COLORS[0].
	 */
	private static int[] COLORS = new int[] {
	    Color.argb(0xff,0xd9,0x5b,0x43),
	    Color.argb(0xff,0xc0,0x29,0x42),
	    Color.argb(0xff,0xec,0xd0,0x78),
	    Color.argb(0xff,0x54,0x24,0x37),
	    Color.argb(0xff,0x53,0x77,0x7a),
	    Color.argb(0xff,0x94,0x4f,0x0a),
	    Color.argb(0xff,0x33,0xc2,0xc7),
	    Color.argb(0xff,0xf5,0x1c,0x82),
	    Color.argb(0xff,0xe8,0x7d,0x0f),
	    Color.argb(0xff,0x1f,0x59,0xb5),
	    Color.argb(0xff,0xd6,0x1c,0x0f),
	    Color.argb(0xff,0x57,0xa6,0x05),
	    Color.argb(0xff,0xad,0x68,0x24),
	    Color.argb(0xff,0x4d,0xdb,0xe0),
	    Color.argb(0xff,0xf5,0x36,0x9c),
	    Color.argb(0xff,0xfc,0x96,0x29),
	    Color.argb(0xff,0x38,0x73,0xcf),
	    Color.argb(0xff,0xf0,0x36,0x29),
	    Color.argb(0xff,0xc7,0x82,0x3d),
	    Color.argb(0xff,0x66,0xf5,0xfa),
	    Color.argb(0xff,0xfc,0x4f,0xb5),
	    Color.argb(0xff,0xfc,0xb0,0x42),
	    Color.argb(0xff,0x52,0x8c,0xe8),
	    Color.argb(0xff,0xfc,0x4f,0x42)
	};
	
    /**
     * Sets up renderers before starting the background task, because the task writes into
     * mCurrentSeries and the chart built in onResume reads the same objects.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		final HanDBaseApp app = (HanDBaseApp) getApplication();
		
		whichfield = app.runreportfield;
		// The type returned here decides every later branch, including which renderer is
		// configured below.
		fieldtype = app.nativeLib.getFieldTypeTreatCalculatedAs(app.currentdb, whichfield);
		setContentView(R.layout.reportresults);
			
		final TextView reportfieldtext = (TextView) findViewById(R.id.resultsheader);
		String fieldname = app.nativeLib.getFieldName(app.currentdb, whichfield);
		reportfieldtext.setText("Results for " + fieldname);

        // The progress layout stays visible and the results layout hidden until onPostExecute
        // swaps them.
        final LinearLayout reportlayout = (LinearLayout) findViewById(R.id.linlayoutProgress);
        reportlayout.setVisibility(View.VISIBLE);

        final LinearLayout resultslayout = (LinearLayout) findViewById(R.id.linlayoutResults);
        resultslayout.setVisibility(View.GONE);

		// Pie styling for category counts; slice renderers are added later in ShowResults, once
		// the number of categories is known.
		if ((fieldtype == app.POPUP_FIELD) || (fieldtype == app.CHECKBOX_FIELD)) {
			mRenderer.setApplyBackgroundColor(true);
			mRenderer.setBackgroundColor(Color.argb(100, 50, 50, 50));
			mRenderer.setChartTitleTextSize(20);
			mRenderer.setLabelsTextSize(15);
			mRenderer.setLegendTextSize(15);
			// Margins are given to the chart library as top, left, bottom, right.
			mRenderer.setMargins(new int[] { 20, 30, 15, 0 });
			mRenderer.setZoomButtonsVisible(true);
			mRenderer.setStartAngle(90);
		}
		else 
			if ((fieldtype == app.INT_FIELD) || (fieldtype == app.FLOAT_FIELD)) {
				mXYRenderer.setApplyBackgroundColor(true);
				mXYRenderer.setBackgroundColor(Color.argb(100, 50, 50, 50));
				mXYRenderer.setAxisTitleTextSize(14);
				mXYRenderer.setChartTitleTextSize(14);
				mXYRenderer.setLabelsTextSize(14);
				mXYRenderer.setLegendTextSize(14);
				mXYRenderer.setMargins(new int[] { 20, 30, 15, 0 });
				mXYRenderer.setZoomButtonsVisible(true);
				mXYRenderer.setPointSize(2);
				String seriesTitle = "Series " + (mXYDataset.getSeriesCount() + 1);
		          XYSeries series = new XYSeries(seriesTitle);
		          mXYDataset.addSeries(series);
		          // Kept so RunReportThread can add points without looking the series up in the
		          // dataset.
		          mCurrentSeries = series;
		          XYSeriesRenderer renderer = new XYSeriesRenderer();
		          mXYRenderer.addSeriesRenderer(renderer);
		          renderer.setPointStyle(PointStyle.CIRCLE);
		          renderer.setFillPoints(true);
		          mCurrentRenderer = renderer;	
				
			}

		 
		// Started last, after mCurrentSeries exists; starting it earlier would let the background
		// pass reach a null series for integer and float fields.
		new runReportTask().execute();
	}		// onCreate
  
    
   /**
    * Logs the pause through the application before handing off to the framework.
    */
   @Override
    protected void onPause() {
    	final HanDBaseApp app = (HanDBaseApp) getApplication();
    	app.logPause();
      super.onPause();
    }

  /**
   * The first resume creates and attaches the chart; later resumes only repaint the existing view.
   */
  @Override
  public void onResume() {
    	final HanDBaseApp app = (HanDBaseApp) getApplication();
    	app.logResume();
        super.onResume();
        LinearLayout layout = (LinearLayout) findViewById(R.id.chart);
        if (mChartView == null) {
        	if ((fieldtype == app.POPUP_FIELD) || (fieldtype == app.CHECKBOX_FIELD)) {
		        // The pie view is built over mSeries, which may still be empty if the background
		        // pass has not finished; a later repaint shows the counts.
		        mChartView = ChartFactory.getPieChartView(this, mSeries, mRenderer);
		        mRenderer.setClickEnabled(true);
		        // Sets how far from a slice, in the library's units, a touch may land and still
		        // select it.
		        mRenderer.setSelectableBuffer(10);
		        // A tap on a slice shows its category and count; getCurrentSeriesAndPoint returns
		        // null when the touch hits no slice, and then nothing is shown.
		        mChartView.setOnClickListener(new View.OnClickListener() {
		      	  public void onClick(View v) {
		      	        SeriesSelection seriesSelection = mChartView.getCurrentSeriesAndPoint();
		      	        if (seriesSelection != null) {
		                 		Toast.makeText(ReportResultsView.this, mSeries.getCategory(seriesSelection.getPointIndex()) + " Count = " + seriesSelection.getValue(), Toast.LENGTH_SHORT).show();
		      
		      	        }
		      	      }
		        });
		        // Shows the same toast as a tap, but returns true only when a slice was hit, so a
		        // long press elsewhere is not consumed.
		        mChartView.setOnLongClickListener(new View.OnLongClickListener() {
		        	public boolean onLongClick(View v) { 
		      	        boolean ret = false;
		      	        SeriesSelection seriesSelection = mChartView.getCurrentSeriesAndPoint();
		      	        if (seriesSelection != null) {
		      	           	Toast.makeText(ReportResultsView.this, mSeries.getCategory(seriesSelection.getPointIndex()) + " Count = " + seriesSelection.getValue(), Toast.LENGTH_SHORT).show();
		      	        	ret = true;
		      	        }
		      	        
		         		return ret; 
		        	} 
		        });
		     
		        layout.addView(mChartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        	}
        	else // make line charts
        		if ((fieldtype == app.INT_FIELD) || (fieldtype == app.FLOAT_FIELD)) {
        		// No click listener is attached to the line chart; its x values are record
        		// positions within the range.
        		mChartView = ChartFactory.getLineChartView(this, mXYDataset, mXYRenderer);
        		mXYRenderer.setClickEnabled(true);
        		mXYRenderer.setSelectableBuffer(100);
        		layout.addView(mChartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        	}
        } else {
        	mChartView.repaint();
        }
    }
    
   /**
    * Runs on the background thread from doInBackground. It resets the accumulators for the field
    * type, reads each record's field value as a string and updates counts and extremes, then
    * derives means, spans and percentages after the loop.
    */
   void RunReportThread(){
		errcount = 0;
		// Clearing first keeps categories from an earlier pass from being counted twice.
		mSeries.clear();
       	final HanDBaseApp app = (HanDBaseApp) getApplication();

       	// set up running result values
       	if (fieldtype == app.INT_FIELD) {
       		// The starting min and max are placeholders that the first entry replaces. They are
       		// only shown as-is when the else branch after the loop zeroes them for an empty report.
       		meanlong = 0; sumlong = 0; numentrieslong = 0; minlong = 2000000; maxlong = -2000000; minbalancelong = 2000000; maxbalancelong = -2000000;
       	} 
       	else 
       		if (fieldtype == app.TIME_FIELD) {
       			// 86400 is one more than the largest seconds-since-midnight value for a time of
       			// day, so any real time lowers minlong; maxlong starts at 0 for the same reason.
       			meanlong = 0; sumlong = 0; numentrieslong = 0; minlong = 86400; maxlong = 0;
       	} 
       	else 
       		if (fieldtype == app.DATE_FIELD) {
       			// The minimum is replaced by the first positive day count through the maxlong == 0
       			// test in the loop, not by this starting value.
       			meanlong = 0; numentrieslong = 0; minlong = 50000; maxlong = 0;
       	} 
       	else 
       		if (fieldtype == app.FLOAT_FIELD) {
       			// As with integers, the first entry overrides these starting extremes through the
       			// numentriesfloat == 1 checks.
       			sumfloat = 0; numentriesfloat = 0; minfloat = 2000000; maxfloat = -2000000; minbalancefloat = 2000000; maxbalancefloat = -2000000;
       	} else 
       		if (fieldtype == app.CHECKBOX_FIELD) {
       			numentries = 0; numchecked = 0;
       	} else 
       		if (fieldtype == app.POPUP_FIELD) {
       			numentries = 0;
       			
       	}

       	// Now run thru all recs and fill in values for report
       	String tempstr;
       	// The loop indexes filtered records from 0 to numrecs - 1; a count of 0 skips it and
       	// leaves the empty-report values.
       	numrecs = app.nativeLib.numberOfRecordsInRange(app.currentdb);

        for (i=0; i<numrecs; i++) {
       		tempstr = app.nativeLib.getStringValueOfFieldInFilteredRecord(app.currentdb, i, whichfield);
       		// A null value is skipped entirely: it is not counted, summed or plotted.
       		if (tempstr != null) {
               	if (fieldtype == app.INT_FIELD) {
               		try {
               			// A value that does not parse counts as 0 and is still counted, summed and
               			// plotted; for example, "abc" adds a point at 0.
               			templong = Integer.parseInt(tempstr);
               		} catch (NumberFormatException e)
               		{
               			templong = 0;
               		}
               		// The x value is the record position i, so skipped records leave gaps in the x
               		// values.
               		mCurrentSeries.add(i, templong);
               		numentrieslong++;
               		sumlong += templong;
               		if (templong < minlong || numentrieslong == 1) minlong = templong;
               		if (templong > maxlong || numentrieslong == 1) maxlong = templong;
               		// The running-total extremes track the cumulative sum after each record;
               		// values 5, -8, 4 give sums 5, -3, 1, so the minimum total is -3 and the
               		// maximum total is 5.
               		if (sumlong < minbalancelong || numentrieslong == 1) minbalancelong = sumlong;
               		if (sumlong > maxbalancelong || numentrieslong == 1) maxbalancelong = sumlong;

               	} 
               	else 
               		if (fieldtype == app.TIME_FIELD) {
               		int[] timearray = app.nativeLib.getTimeValuesFromString(tempstr);
               		hours = timearray[0];
               		minutes = timearray[1];
               		seconds = timearray[2];
               		// Converts to seconds since midnight; 1:30:15 becomes 3600 + 1800 + 15 = 5415.
               		templong = hours*3600 + minutes*60 + seconds;
               		numentrieslong++;
               		sumlong += templong;
               		// No first-entry override here; this relies on the 86400 and 0 starting
               		// values.
               		if (templong < minlong) minlong = templong;
               		if (templong > maxlong) maxlong = templong;
               	} else 
               		if (fieldtype == app.DATE_FIELD) {
               		int[] datearray = app.nativeLib.getDateValuesFromString(tempstr);
               		month = datearray[0];
               		day = datearray[1];
               		year = datearray[2];
               		templong = app.nativeLib.ConvertDateToDays(month,day,year);
               		// Every date is counted, but only a positive day count affects the sum and
               		// extremes.
               		numentrieslong++;
               		if (templong > 0) {
               			sumlong += templong;
               			// maxlong is still 0 until the first positive date, so that date sets
               			// minlong whatever its starting value.
               			if (templong < minlong || maxlong == 0) minlong = templong;
               			if (templong > maxlong) maxlong = templong;
               		}
               	}else 
               		if (fieldtype == app.FLOAT_FIELD) {
               		double tempfloat;
               		try {
               			// Parsed as a float and widened to double, so values carry float precision
               			// into the sums.
               			tempfloat = Float.parseFloat(tempstr);
               		}catch (NumberFormatException e) {	
               			tempfloat = 0;
               		}
               		mCurrentSeries.add(i,tempfloat);
               		numentriesfloat++;
               		sumfloat += tempfloat;
               		if (tempfloat < minfloat || numentriesfloat == 1) minfloat = tempfloat;
               		if (tempfloat > maxfloat || numentriesfloat == 1) maxfloat = tempfloat;
               		if (sumfloat < minbalancefloat || numentriesfloat == 1) minbalancefloat = sumfloat;
               		if (sumfloat > maxbalancefloat || numentriesfloat == 1) maxbalancefloat = sumfloat;

               	} else
               		if (fieldtype == app.POPUP_FIELD) {
               			AddToSeriesOrUpdate(tempstr);

               			numentries++;
               	} else
               		if (fieldtype == app.CHECKBOX_FIELD) {
               		try {
               			// Any nonzero integer counts as checked; an unparsable value counts as
               			// unchecked but is still an entry.
               			templong = Integer.parseInt(tempstr);
               		} catch (NumberFormatException e)
               		{
               			templong = 0;
               		}
               		numentries++;
               		if (templong != 0) numchecked++;
               	}
           	}
       } // for each record
       
       // at end of thread run, compute and store totals/avgs
       if (fieldtype == app.INT_FIELD) {
   			if (numentrieslong > 0) {
   			// Rounds the mean half up: the remainder is doubled and compared with the count. For
   			// example, sum 7 over 2 entries gives 3 with remainder 1, and 2 >= 2 makes it 4.
   			// Division truncates toward zero, so sum -7 over 2 gives -3 with remainder -1, and -2
   			// is not below -2, leaving -3; sum -11 over 4 gives -2 with remainder -3, and -6 is
   			// below -4, making it -3.
   			meanlong = sumlong/numentrieslong;
   			templong = sumlong % numentrieslong;
   			templong *= 2;
   			if (templong >= numentrieslong) meanlong++;  // for rounding
   			if (templong < -numentrieslong) meanlong--;
   		} 
   		else {
   			meanlong = 0;
   			minlong = 0;
   			maxlong = 0;
   		}
       } 
       else 
      if (fieldtype == app.TIME_FIELD) {
   			if (numentrieslong > 0) {
   			// Times are never negative here, so only the positive half-up rounding is needed; a
   			// sum of 5 over 2 gives 2 with remainder 1, and 2 >= 2 makes it 3.
   			meanlong = sumlong/numentrieslong;
   			templong = sumlong % numentrieslong;
   			templong *= 2;
   			if (templong >= numentrieslong) meanlong++;
   		} 
   		else {
   			meanlong = 0;
   			minlong = 0;
   			maxlong = 0;
   		}
       } 
       else 
       if (fieldtype == app.DATE_FIELD) {
   			// maxlong > 0 only when at least one positive date was seen.
   			if (maxlong > 0) {
   			// The span is stored in minbalancelong and shown as "Days Spanned"; day counts 100 and
   			// 130 give 30.
   			minbalancelong = maxlong - minlong;
   		} else {
   			minbalancelong = 0;
   			minlong = 0;
   			maxlong = 0;
   		}
       } 
       else 
      if (fieldtype == app.FLOAT_FIELD) {
   			if (numentriesfloat > 0) {
   			// The float mean is not rounded here; ShowResults formats it to two decimals.
   			meanfloat = sumfloat / numentriesfloat;
   		} 
   		else {
   			meanfloat = 0;
   			minfloat = 0;
   			maxfloat = 0;
   		}
       } 
       
      else 
      if (fieldtype == app.CHECKBOX_FIELD) {
    			// Slices are added only for nonzero counts, so no empty slice appears; "Y" comes
    			// first and takes COLORS[0] when present.
    			if (numchecked > 0)  
            			mSeries.add("Y", numchecked);
    			if ((numentries - numchecked) > 0)
        			mSeries.add("N", numentries - numchecked);
        			
    			// For example, 3 checked out of 4 entries gives 75.0; zero entries gives 0 instead
    			// of dividing by zero.
    			if (numentries > 0)
        			percentchecked = ((double) numchecked / (double) numentries) * 100;
    			else
        			percentchecked = 0;
   		}

       
       reportrun = 1;
   	}
    	
   	/**
   	 * Adds one occurrence of a popup value to mSeries, searching the categories in order with a
   	 * case-sensitive equals.
   	 */
   	void AddToSeriesOrUpdate(String tempstr) {
   		// see if any existing values are the same as tempstr - if so, update count in series
   		// if not, add to series with count 1
   		String tempval;
   		int found = 0;
   		int count = mSeries.getItemCount();
   		for (int i = 0; i < count; i++) {
   			tempval = mSeries.getCategory(i);
   			if (tempval.equals(tempstr)) {
   	  			double prevcount = mSeries.getValue(i);
   	  			prevcount++;
   	  			// set rewrites the count at the same index, so categories stay in order of first
   	  			// appearance.
   	  			mSeries.set(i, tempval, prevcount);
   	  			found = 1;
   	  			// Setting i to count ends the search after the first match.
   	  			i = count;
   	  		}
   		}
   		if (found == 0) {
   		      mSeries.add(tempstr, 1);
   		}
   }

    
    /**
     * Runs on the UI thread from onPostExecute. It fills the value labels for the field type,
     * relabels some rows for checkbox fields, hides rows that do not apply, and adds one pie slice
     * renderer per category.
     */
    void ShowResults()	{
     	final HanDBaseApp app = (HanDBaseApp) getApplication();	
       	TextView numentrieslabel;
   	    TextView minimumvaluelabel;
   	    TextView maximumvaluelabel;
   	    TextView sumlabel;
   	    TextView minimumtotallabel;
   	    TextView maximumtotallabel;
   	    TextView averagelabel;
         TextView minimumvaluelabeldesc;
   	    TextView maximumvaluelabeldesc;
   	    TextView sumlabeldesc;
   	    TextView minimumtotallabeldesc;
   	    TextView maximumtotallabeldesc;
   	    TextView averagelabeldesc;
        LinearLayout minlayout;
        LinearLayout maxlayout;
        LinearLayout sumlayout;
        LinearLayout maxtotallayout;
        LinearLayout mintotallayout;
        LinearLayout averagelayout;
        LinearLayout chartlayout;
        LinearLayout layout;
        int[] timearray;
        int[] datearray;
        String timestr;
        Calendar dateAndTime;
        DateFormat format;	

        chartlayout =   (LinearLayout) findViewById(R.id.chart);
        layout =   (LinearLayout) findViewById(R.id.linlayoutnumentries);
        minlayout =   (LinearLayout) findViewById(R.id.linlayoutminvalue);
        maxlayout =   (LinearLayout) findViewById(R.id.linlayoutmaxvalue);
        sumlayout =   (LinearLayout) findViewById(R.id.linlayoutsumvalue);
        mintotallayout =   (LinearLayout) findViewById(R.id.linlayoutmintotal);
        maxtotallayout =   (LinearLayout) findViewById(R.id.linlayoutmaxtotal);
        averagelayout =   (LinearLayout) findViewById(R.id.linlayoutaverage);
        
        numentrieslabel =   (TextView) findViewById(R.id.numentries);
        minimumvaluelabel =   (TextView) findViewById(R.id.minimumvalue);
        maximumvaluelabel =   (TextView) findViewById(R.id.maximumvalue);
        sumlabel =   (TextView) findViewById(R.id.sumvalue);
        minimumtotallabel =   (TextView) findViewById(R.id.minimumtotal);
        maximumtotallabel =   (TextView) findViewById(R.id.maximumtotal);
        averagelabel =   (TextView) findViewById(R.id.averagevalue);

        minimumvaluelabeldesc =   (TextView) findViewById(R.id.minvaluelabel);
        maximumvaluelabeldesc =   (TextView) findViewById(R.id.maxvaluelabel);
        sumlabeldesc =   (TextView) findViewById(R.id.sumlabel);
        minimumtotallabeldesc =   (TextView) findViewById(R.id.mintotallabel);
        maximumtotallabeldesc =   (TextView) findViewById(R.id.maxtotallabel);
        averagelabeldesc =   (TextView) findViewById(R.id.averagelabel);

        if (fieldtype == app.INT_FIELD) {
        	numentrieslabel.setText(String.valueOf(numentrieslong));
        	minimumvaluelabel.setText(String.valueOf(minlong));
        	maximumvaluelabel.setText(String.valueOf(maxlong));
        	sumlabel.setText(String.valueOf(sumlong));
        	minimumtotallabel.setText(String.valueOf(minbalancelong));
        	maximumtotallabel.setText(String.valueOf(maxbalancelong));
        	averagelabel.setText(String.valueOf(meanlong));
        } else 
        
        if (fieldtype == app.TIME_FIELD) {
        	numentrieslabel.setText(String.valueOf(numentrieslong));
        	dateAndTime = Calendar.getInstance();
        	// Only the time of day is set on a Calendar that keeps the current date, so the
        	// device's time format (12- or 24-hour) renders just the time.
        	timearray = app.nativeLib.ConvertTimeToHMS((int)minlong);
        	dateAndTime.set(Calendar.HOUR_OF_DAY, timearray[0]);
        	dateAndTime.set(Calendar.MINUTE, timearray[1]);
        	dateAndTime.set(Calendar.SECOND, timearray[2]);
        	format = android.text.format.DateFormat.getTimeFormat(getApplicationContext()) ;
        	minimumvaluelabel.setText(format.format(dateAndTime.getTime()));
        	
        	timearray = app.nativeLib.ConvertTimeToHMS((int)maxlong);
        	dateAndTime.set(Calendar.HOUR_OF_DAY, timearray[0]);
        	dateAndTime.set(Calendar.MINUTE, timearray[1]);
        	dateAndTime.set(Calendar.SECOND, timearray[2]);
        	format = android.text.format.DateFormat.getTimeFormat(getApplicationContext());
           	maximumvaluelabel.setText(format.format(dateAndTime.getTime()));
           	
           	// ConvertTimeToDuration does not cut hours at 24, so the whole sum is shown (30 hours
           	// as 30:00:00).
           	timestr = app.nativeLib.ConvertTimeToDuration((int)sumlong);
        	sumlabel.setText(timestr);
        	
        	// The rounded mean in seconds is shown as a time of day, the same way as the extremes.
        	timearray = app.nativeLib.ConvertTimeToHMS((int)meanlong);
        	dateAndTime.set(Calendar.HOUR_OF_DAY, timearray[0]);
        	dateAndTime.set(Calendar.MINUTE, timearray[1]);
        	dateAndTime.set(Calendar.SECOND, timearray[2]);
        	format = android.text.format.DateFormat.getTimeFormat(getApplicationContext());
        	averagelabel.setText(format.format(dateAndTime.getTime()));
        	averagelabeldesc.setText("Average Time");
        	// Time fields have no running totals and no chart, so those rows are hidden.
        	mintotallayout.setVisibility(View.GONE);
            maxtotallayout.setVisibility(View.GONE);
            chartlayout.setVisibility(View.GONE);
        	    
        } else 
        if (fieldtype == app.DATE_FIELD) {
        	numentrieslabel.setText(String.valueOf(numentrieslong));
        	
        	dateAndTime = Calendar.getInstance();
        	// The native month is 1-based while Calendar.MONTH is 0-based, hence the -1 below.
        	datearray = app.nativeLib.ConvertDaysToDate((int)minlong);
        	dateAndTime.set(Calendar.MONTH, datearray[0]-1);
        	dateAndTime.set(Calendar.DAY_OF_MONTH, datearray[1]);
        	dateAndTime.set(Calendar.YEAR, datearray[2]);
        	format = android.text.format.DateFormat.getDateFormat(getApplicationContext()) ;
        	minimumvaluelabel.setText(format.format(dateAndTime.getTime()));

        	datearray = app.nativeLib.ConvertDaysToDate((int)maxlong);
        	dateAndTime.set(Calendar.MONTH, datearray[0]-1);
        	dateAndTime.set(Calendar.DAY_OF_MONTH, datearray[1]);
        	dateAndTime.set(Calendar.YEAR, datearray[2]);
        	format = android.text.format.DateFormat.getDateFormat(getApplicationContext());
           	maximumvaluelabel.setText(format.format(dateAndTime.getTime()));
           	
            // The sum row is reused for the span computed at the end of RunReportThread.
            sumlabel.setText(String.valueOf(minbalancelong));
            sumlabeldesc.setText("Days Spanned");
            mintotallayout.setVisibility(View.GONE);
            maxtotallayout.setVisibility(View.GONE);
            averagelayout.setVisibility(View.GONE);
            chartlayout.setVisibility(View.GONE);
        } else
        if (fieldtype == app.FLOAT_FIELD) {
        	// The entry count is a double for float fields, so it shows two decimals, such as
        	// 3.00.
        	numentrieslabel.setText(String.format("%.2f", numentriesfloat));
        	minimumvaluelabel.setText(String.format("%.2f", minfloat));
        	maximumvaluelabel.setText(String.format("%.2f", maxfloat));
        	sumlabel.setText(String.format("%.2f", sumfloat));
        	minimumtotallabel.setText(String.format("%.2f", minbalancefloat));
        	maximumtotallabel.setText(String.format("%.2f", maxbalancefloat));
        	averagelabel.setText(String.format("%.2f", meanfloat));
        } else
        if (fieldtype == app.CHECKBOX_FIELD) {
        	numentrieslabel.setText(String.valueOf(numentries));
        	minimumvaluelabel.setText(String.valueOf(numchecked));
        	minimumvaluelabeldesc.setText("Items Checked");
            maximumvaluelabel.setText(String.valueOf(numentries - numchecked));
        	maximumvaluelabeldesc.setText("Items Not Checked");
        	// The percentage is written with String.valueOf, so 2 of 3 appears as
        	// 66.66666666666667.
        	sumlabel.setText(String.valueOf(percentchecked));
        	sumlabeldesc.setText("Percentage Checked");
        	minimumtotallabel.setText(String.valueOf(100 - percentchecked));
        	minimumtotallabeldesc.setText("Percentage Not Checked");
            maxtotallayout.setVisibility(View.GONE);
            averagelayout.setVisibility(View.GONE);
            
            // The renderers are appended in slice order, so slice i is drawn with COLORS[i % 24].
            int count = mSeries.getItemCount();
            for (i = 0; i < count; i++) {
              SimpleSeriesRenderer r = new SimpleSeriesRenderer();
              r.setColor(COLORS[i % COLORS.length]);
              mRenderer.addSeriesRenderer(r);
            }
        } else
        if (fieldtype == app.POPUP_FIELD) {
        	numentrieslabel.setText(String.valueOf(numentries));
         	minlayout.setVisibility(View.GONE);
        	maxlayout.setVisibility(View.GONE);
        	sumlayout.setVisibility(View.GONE);
            maxtotallayout.setVisibility(View.GONE);
            mintotallayout.setVisibility(View.GONE);
            averagelayout.setVisibility(View.GONE);
            
            int count = mSeries.getItemCount();
            // Same per-slice coloring as the checkbox case, one renderer per distinct popup value.
            for (i = 0; i < count; i++) {
              SimpleSeriesRenderer r = new SimpleSeriesRenderer();
              r.setColor(COLORS[i % COLORS.length]);
              mRenderer.addSeriesRenderer(r);
            }
            
        	
        	}

      // Repaints so the chart picks up the new data and slice renderers.
      if (mChartView != null) {
    	  mChartView.repaint();
      }
   }
	
	/**
	 * doInBackground runs the record pass off the UI thread; onPostExecute runs on the UI thread,
	 * where views may be changed.
	 */
	private class runReportTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... dummy) {
        	RunReportThread();
        	return null;
        }

        // done - so hide progress view and show results
        @Override
        protected void onPostExecute(Void dummy) {

        // Hides the progress layout shown in onCreate and shows the results before the labels are
        // filled.
        LinearLayout reportlayout = (LinearLayout) findViewById(R.id.linlayoutProgress);
        reportlayout.setVisibility(View.GONE);
        LinearLayout resultslayout = (LinearLayout) findViewById(R.id.linlayoutResults);
        resultslayout.setVisibility(View.VISIBLE);
        
        ShowResults();
        if (mChartView != null) {
        	mChartView.repaint();
        }

        }

    }
}
