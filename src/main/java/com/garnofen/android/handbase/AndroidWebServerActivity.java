/*
 * Runs a small HTTP server on port 8080 while the activity is in the foreground, so a desktop
 * browser on the same Wi-Fi network can list, download and upload database files kept in a folder
 * on external storage. onResume builds the server around that folder and onPause stops it. For
 * each request, the inner server's serve method picks a file path, sometimes first regenerating
 * that file (index page, database, forms or image lists) or processing an upload, and then passes
 * the path to serveFile. Server code appends messages to the shared logstr string, which a
 * repeating runnable copies into the on-screen log view about once a second. The back key stores a
 * last-login time that later index pages show.
 */
package com.garnofen.android.handbase;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

/**
 * Screen that hosts the server, shows the address to visit and keeps a scrolling log of server
 * events.
 */
public class AndroidWebServerActivity extends Activity {

    /**
     * The server instance.
     */
    private MyHTTPD server;

    /**
     * The log view.
     */
    private TextView log;

    /**
     * The port number we listen to, in this sample we use 8080
     */
    private static final int PORT = 8080;

    /**
     * Accumulated log text: AddToLog appends lines, and the refresh runnable copies the whole
     * string into the log view.
     */
    String logstr = "";
    private Handler handler = new Handler();
    /**
     * Set to 1 by the first request served; onKeyDown records a new last-login time only once this
     * is 1.
     */
    int servedfile = 0;
    
    /**
     * The directory where the pages are stored.
     */
    private Folder mPath;
    
    /** Called when the activity is first created. **/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webserver);
        log = (TextView) findViewById(R.id.hello);
    	// Lets the log view scroll once its text grows past the view's height.
    	log.setMovementMethod(new ScrollingMovementMethod()); 
        // Starts the refresh loop after 1 ms; each run reposts itself, so the view keeps tracking
        // logstr until onDestroy removes the callback.
        mHandler.postDelayed(runnable, 1);
    }
    
    private Handler mHandler = new Handler();
    /**
     * Copies logstr into the view and reposts itself every 1000 ms, so new log lines appear within
     * about a second of AddToLog.
     */
    private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			log.setText(logstr); 
	            mHandler.postDelayed(this, 1000);
		}
	};	
	
    @Override
    protected void onResume()
    {
        super.onResume();
        
		TextView textIpaddr = (TextView) findViewById(R.id.ipaddr);
		
		WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        // The address comes back as an int with the first octet in the lowest byte; 0 is treated
        // as having no Wi-Fi connection, and no server is built.
        int ipAddress = wifiManager.getConnectionInfo().getIpAddress();

		if (ipAddress == 0)
		{
			textIpaddr.setText("No WiFi connection detected.  Please Connect to a Wi-fi Hotspot.");
		}
		else
		{
            String formatedIpAddress = String.format("%d.%d.%d.%d",
                    (ipAddress & 0xff), (ipAddress >> 8 & 0xff),
                    (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));		
			// The port in this text is written out literally and matches PORT.
			textIpaddr.setText("From your desktop, visit:\r\nhttp://"+formatedIpAddress+":8080");
			try {
				// A server is only built when external storage can be read; otherwise no new
				// server is created on this resume.
				if (Environment.getExternalStorageDirectory().canRead() == true) 
				{
					File mRootSDCard = Environment.getExternalStorageDirectory();

					// mPath must be assigned before the constructor below runs, because MyHTTPD
					// writes its Info files under mPath.
					mPath = new Folder(mRootSDCard.getAbsolutePath()+"/HanDBase");
		            // A new server is built on every resume, paired with the stop in onPause; an
		            // IOException from construction is only printed.
		            server = new MyHTTPD(mPath);
				}

			} catch (IOException ioe) {
				ioe.printStackTrace();
			}	
			
		}

    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // server stays null until a resume with Wi-Fi and readable storage has built one.
        if (server != null)
            server.stop();
    }

    @Override
    protected void onDestroy()
    {
        // Removing the runnable ends the refresh loop, which would otherwise keep reposting itself
        // and setting the view's text after the activity is gone.
        mHandler.removeCallbacks(runnable);
        super.onDestroy();
    }
   
    /**
     * The web server.
     */
    private class MyHTTPD extends NanoHTTPD {

    	/**
    	 * Passes the port, root folder and application object to the base class, then copies the
    	 * bundled icons into the temp folder. It also writes the app's version name and the
    	 * device's Android ID into two files under Info. Any failure while writing those files is
    	 * swallowed, which can leave them empty or missing.
    	 */
    	public MyHTTPD(Folder root) throws IOException
        {
            super(PORT, root , (HanDBaseApp)getApplication());
            CopyAssets();
            // GET_VERSION and GET_DEVICEID are answered from these two files
            new Folder(mPath+"/Info").mkdirs();
            // Both streams are closed by try-with-resources, even when a lookup below throws.
            try (FileOutputStream version = new FileOutputStream(mPath+"/Info/versionnumber.txt");
                 FileOutputStream deviceid = new FileOutputStream(mPath+"/Info/deviceid.txt")) {
                // fwrite writes the string byte by byte into the open stream; the GET_VERSION and
                // GET_DEVICEID branches of serve then return these files unchanged.
                fwrite(version, getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
                fwrite(deviceid, Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
            } catch (Exception e) {
            }
        }

        @Override
        public Response serve(String uri, String method, Properties header, Properties parms, Properties files) 
        {
        	HanDBaseApp app = (HanDBaseApp)getApplication();
        	// Marks that at least one request has been served, which enables the last-login update
        	// on the back key.
        	if (servedfile != 1)
        		servedfile = 1;
            
            // The request line, headers and parameters go to standard output, not to the on-screen
            // log.
            System.out.println( method + " '" + uri + "' " );

            for ( Map.Entry<Object, Object> kv : header.entrySet() )
                    System.out.println( kv.getKey() + " : " + kv.getValue() );                                    

            for ( Map.Entry<Object, Object> kv : parms.entrySet() )
                System.out.println( kv.getKey() + " : " + kv.getValue() );                                    

            String returnuri = uri;
            if ( method.equalsIgnoreCase("POST") )
            {
                // localfile holds the name the browser sent for the upload; a missing value
                // becomes "", which handleIncomingFile treats as no requested name.
                String clientfilename = parms.getProperty("localfile");
                if (clientfilename == null)
                	clientfilename = "";
                // Only the name part of the uploaded file is used
                clientfilename = new File(clientfilename).getName();
                // "." and ".." are cleared because as names they refer to folders, not files; the
                // upload then goes on with no requested name.
                if (clientfilename.equals(".") || clientfilename.equals(".."))
                	clientfilename = "";
                                       
                // files maps the form field to a temporary copy of the uploaded body; without one,
                // the reply is 404.html.
                String uploadfile=files.getProperty("localfile");                
                if (uploadfile != null)
                {
    	            // Copy file
    	            File srcfile = new File(uploadfile);
    	            // Its return code is not used here; whatever the outcome, the reply is the
    	            // freshly rebuilt index.
    	            handleIncomingFile(srcfile,clientfilename,uri,parms);
    	            returnuri = "/index.html";
    	            try
    	            {
    	            	// The temporary upload is removed after processing; handleIncomingFile has
    	            	// already copied anything it keeps.
    	            	srcfile.delete();
    	            }
    	            catch (Exception e)
    	            {
    	            	// Delete failed, just ignore
    	            }
                }
                else
                	returnuri = "404.html";
            }
            else
            {
            	// export.csv is tested before all the other names, so a uri containing it never
            	// reaches the later branches.
            	if (uri.contains("export.csv"))
            	{
                    String dbname = parms.getProperty("db");
                    if (dbname != null)
                    {
            	        String csvfilename = mPath+"/temp.csv";
                        // Only the file-name part of db is used, so the export always reads a file
                        // directly inside mPath.
                        String dbfilename = mPath + "/"+new File(dbname).getName();
                        // Databases that need a password for sharing are not exported: result
                        // stays 0, and the reply falls back to the original uri.
                        int result = app.nativeLib.ShareDatabaseFileRequiresPassword(dbfilename) == 0 ? app.nativeLib.exportDataToCSV(dbfilename, 1, 0, csvfilename, 1, 0) : 0;
                        if (result == 1)
                        {
                            // Every export overwrites the same temp.csv, which is then served.
                            returnuri = "/temp.csv";
                            AddToLog("Exported Database: "+dbname+" to CSV");                        
                        }
                    }
            	}
            	else
            	{            	
	        		// allimageslist.txt must be tested before imageslist.txt, because any uri
	        		// containing the longer name also contains the shorter one.
	        		if (uri.contains("allimageslist.txt"))
	        		{
	                    // Generated lists are written under mPath/temp and served from there.
	                    returnuri = "/temp/imageslist.txt";
	        			BuildImagesList(returnuri);
	        			AddToLog("List of Databases Sent..");
	        		}
	        		else if (uri.contains("imageslist.txt"))
	        		{
	        		}
	        		else if (uri.contains("GET_FORMSLIST"))
	        		{
	        			// Rebuilt on each request, so the list shows the Forms folder as it is
	        			// now.
	        			returnuri = "/temp/formlist.txt";
	        			BuildFormsList(returnuri);
	        		}
	        		else if (uri.contains("handbase_images.zip"))
	        		{
	        			// This is a zip file of all the images
	        			
	        		}
	        		else if (uri.contains("ENABLE_LOGGING"))
	        		{
	        			// The logging switch is applied in three places: the application field,
	        			// the native library and the saved debuglogging preference, so it persists
	        			// across restarts.
	        			app.loggingoutput = 1;
	        			app.nativeLib.setDebugLogging(1);
	        			// write to preferences
	    	    		   SharedPreferences settings = getSharedPreferences("HanDBasePrefsFile", 0);
	    	    		   SharedPreferences.Editor editor = settings.edit();

	    	    		   // Set
	    	    		   editor.putInt("debuglogging",1);
	    	    		   // commit writes the preference synchronously, before the index is
	    	    		   // served.
	    	    		   editor.commit();
	        			
	                    returnuri = "/index.html";
	        		}
	        		else if (uri.contains("DISABLE_LOGGING"))
	        		{
	        			// Mirror of the ENABLE_LOGGING branch, writing 0 everywhere.
	        			app.loggingoutput = 0;
	        			app.nativeLib.setDebugLogging(0);
	        			// write to preferences
	    	    		   SharedPreferences settings = getSharedPreferences("HanDBasePrefsFile", 0);
	    	    		   SharedPreferences.Editor editor = settings.edit();

	    	    		   // Set
	    	    		   editor.putInt("debuglogging",0);
	    	    		   editor.commit();
	    	    		   
	                    returnuri = "/index.html";
	        		}
	        		else if (uri.contains("GET_VERSION"))
	        		{
	                    // Served from the file the constructor wrote; nothing is regenerated here.
	                    returnuri = "/Info/versionnumber.txt";
	        		}
	        		else if (uri.contains("CHECK_VERSION"))
	        		{
	        			
	        		}
	        		else if (uri.contains("GET_DBLIST"))
	        		{
	                    // Rebuilt on every request, so the list shows the current contents of
	                    // mPath.
	                    returnuri = "/temp/dblist.txt";
	                    BuildDBList(returnuri);
	        			
	        		}
	                else if (uri.contains("GET_DEVICEID"))
	                {
	                	// Like GET_VERSION, this is answered from a file written once in the
	                	// constructor.
	                	returnuri = "/Info/deviceid.txt";
	                }
	                else if (uri.contains(".jpg") || uri.contains(".png") || uri.contains(".ico") || uri.contains(".gif"))
	                {
	                	// Return a Image file
	                	// Look in /temp first, since this is where imported images get stored
                        File mRootSDCard = Environment.getExternalStorageDirectory();
                        // The uri is appended as it is, so "/logo.png" is looked up as
                        // ".../temp/logo.png" and, if found, served as "/temp/logo.png". The icons
                        // copied by CopyAssets live here, so the index page's images resolve in
                        // this branch.
                        Folder dbsPath = new Folder(mRootSDCard.getAbsolutePath()+"/HanDBase/temp");
                        dbsPath.mkdirs();
                        String fullfilename = dbsPath.getAbsolutePath()+uri;
                        File testfile = new File(fullfilename);
                        if (testfile.exists())
                        {
                        	returnuri = "/temp"+uri;
                        }
                        else
                        {
                        	// look for images in HanDBase/Images path
                            Folder dbsPath2 = new Folder(mRootSDCard.getAbsolutePath()+"/HanDBase/Images");
                            // Images is only checked when temp has no such file, so a name present
                            // in both folders is served from temp.
                            dbsPath2.mkdirs();
                            fullfilename = dbsPath2.getAbsolutePath()+uri;
                            File testfile2 = new File(fullfilename);
                            if (testfile2.exists())
                            {
                            	returnuri = "/Images"+uri;
                            }
                            else
                            {
                            	// Return a 404 not found
                            	returnuri = "/404.html";
                            }
                        }
	                }
	                else if (uri.contains("_HDF"))
	                {
	                	// Return a Forms file from the Forms folder
	                	returnuri = app.nativeLib.removePercentEscapes(uri);
	                	// Names containing _HDF are forms files; the percent-decoded name is
	                	// served from the Forms subfolder.
	                	returnuri = "/Forms"+returnuri;
	                }
	                else
	                {	                	
	                	// Return Database File
	                	returnuri = app.nativeLib.removePercentEscapes(uri);
	                	// Same check as the index's download links
	                	if (app.nativeLib.ShareDatabaseFileRequiresPassword(mPath + returnuri) != 0)
	                		returnuri = "/404.html";
	                 }
            	} // else exportcsv
            }
            
            // && short-circuits, so BuildIndex runs only when the target is the index. If it
            // returns 0, the request falls through to serving returnuri unchanged, either "/" or
            // the uri that contained index.html.
            if ( (returnuri.contains("/index.html") || returnuri.equals("/")) && BuildIndex() == 1)
			{
				return serveFile("/index.html", header, mPath, true);
			}
			else
			{
				return serveFile(returnuri, header, mPath, true);
			}
        }
              
        /**
         * Stores an uploaded file according to its content. The upload is first copied to
         * Incoming/temppdb.in and tested as a database; a database is merged with, written over,
         * or stored beside an existing one of the same name. Anything else is treated as CSV for
         * csv_import.html, or as a PNG, JPG or forms file. Return codes: 1 merged, 2 stored under
         * a unique name after a failed merge, 3 stored under a unique name with no existing copy.
         * Every other case returns 0, including the overwrite case.
         */
        public int handleIncomingFile(File uploadtempfile, String defaultname,String uri,Properties parms)
        {
        	// Set when the copy into Incoming fails; all later processing is then skipped.
        	int exception = 0;
        	int rc = 0;
	        HanDBaseApp app = (HanDBaseApp)getApplication();

				// With unreadable storage nothing is stored and rc stays 0, but rescandbs is still
				// set below.
				if (Environment.getExternalStorageDirectory().canRead() == true) 
				{
					File mRootSDCard = Environment.getExternalStorageDirectory();

					// Built from the same root as mPath in onResume, so hbpath names the same
					// folder.
					Folder hbpath = new Folder(mRootSDCard.getAbsolutePath()+"/HanDBase");
					hbpath.mkdirs();

					// Figure out name of default filename, this is the name requested
	                String defaultfilename = mPath.getAbsoluteFile()+"/"+defaultname;
	                
	                // Try and write provided file to HanDBase/Incoming, then
	                // check if it is a valid HanDBase file
					Folder incomingPath = new Folder(mRootSDCard.getAbsolutePath()+"/HanDBase/Incoming");
					incomingPath.mkdirs();

		            // The fixed name means each upload replaces the previous temporary copy.
		            try (FileOutputStream f = new FileOutputStream(new File(incomingPath.getAbsoluteFile(), "temppdb.in"));
		                 InputStream in = new FileInputStream(uploadtempfile)) {

		                byte[] buffer = new byte[1024];
		                int len1 = 0;
		                // Copies in 1024-byte chunks until read stops returning bytes.
		                while ((len1 = in.read(buffer)) > 0) {
		                    f.write(buffer, 0, len1);
		                }
		                
		            }
		            catch (Exception e)
		            {
		            	exception = 1;
		            	AddToLog("No File Saved");
		            }
		            
		            if (exception == 0)
		            {
		            	// No problem opening the temporary file
		            	// Check if it is a HanDBase database file
		            	int valid = 0;
		            	String infilepath = incomingPath.getAbsolutePath()+"/temppdb.in";
		            	// 1 means the copy is recognized as a database; any other value sends the
		            	// upload to the CSV, image and forms checks.
		            	valid = app.nativeLib.isHanDBaseDatabase(infilepath);
		            	if (valid == 1)
		            	{
		            		// Figure out what the name of the database is
		            		String finaldbname = app.nativeLib.getDatabaseName(infilepath);

		            		// It is a valid database, check if the database exists elsewhere on the SDCARD,
		            		//  if so, check if we should just overwrite the database or sync it, depending
		            		//  upon the file name
		            		String otherdbpath = app.nativeLib.anyOtherFileWithSameDatabaseName(infilepath,defaultfilename);
		            		// An empty result is taken to mean that no other file holds a database
		            		// of the same name.
		            		if (otherdbpath.length() > 0)
		            		{
		            			// Existing database with same name found, if there is no default filename passed in, just
		            			//  put it at that one
		            			if (defaultname.equals(""))
		            			{
		            				// Open the new db, change its filename to the otherdbpath,
		            				// then saving the db will save it at the otherdbpath.  
		            				AddToLog("Conduit is sending database, save file");
		            				// -1 means the upload could not be opened; nothing is saved
		            				// then, and rc stays 0.
		            				int dbref1 = app.nativeLib.openHanDBaseDatabase(infilepath);
		            				if (dbref1 != -1)
		            				{
		            				  // Renaming before saving makes the save write the upload
		            				  // over the file at otherdbpath, so these calls must stay in
		            				  // this order.
		            				  app.nativeLib.setNewDatabaseFileName(dbref1, otherdbpath);
		    		            	  app.nativeLib.saveDatabaseFile(dbref1);		            					
				                      app.nativeLib.CloseDatabase(dbref1);            					
		            				}
			            		}
		            			else
		            			{
			            			// Sync the two files
		            				int result = 0;
		            				// Only a result of 1 counts as merged; any other value leads
		            				// to storing a separate copy under a unique name.
		            				result = app.nativeLib.SyncDatabaseFiles(otherdbpath, infilepath);
		    				        if (result == 1)
		    				        {
		    				          AddToLog("Received Database: "+finaldbname);
		    				          AddToLog("Merged with Existing Database.. OK");
		    				          rc = 1;
		    				        }
		    				        else
		    				        {
		    	            		  // The files could not be merged, so the new database
		    				        	// is saved under a unique name
			            			  String[] tempval = app.nativeLib.getUniqueFileAndDBName(infilepath,defaultfilename);
		    				          // Only element 1 of the returned array, the new database
		    				          // name, is logged.
		    				          AddToLog("Received Database: "+finaldbname);
		    				          AddToLog("Format did not match existing database");
		    				          AddToLog("Renamed new Database to: "+tempval[1]);

		    				          rc = 2;
		    				        }
			            			
		            			}
		            		}
		            		else
		            		{
	    		            	// Figure out free file path to use for database
		            			String[] tempval = app.nativeLib.getUniqueFileAndDBName(infilepath,defaultfilename);
	    				        // No database of this name exists yet, so the upload is stored
	    				        // under a free file and database name.
	    				        AddToLog("Received Database: "+tempval[1]);
	    				        AddToLog("Saved File.. OK");
	    				        rc = 3;
		            		}
		            		
		            	} // valid HanDBase file
		            	else
		            	{
		            		// See if it is a CSV file
		            		if (uri.contains("csv_import.html"))
		            		{
		    					// appletname names the target database; without it, a CSV upload
		    					// is ignored and only rc = 0 follows.
		    					String appletname = parms.getProperty("appletname");
		    					
		    					if (appletname != null)
		    					{
		    						// See if a database exists already
		    						String existingdbfile = app.nativeLib.FindDatabase(appletname,hbpath.getAbsolutePath()+"/database.pdb");
		    						// FindDatabase's result is compared with "" to tell whether
		    						// the named database already exists.
		    						if (!existingdbfile.equals(""))
		    						{
		    							// If database exists, add the CSV file contents to existing database
		    		                  int result2 = app.nativeLib.importDataFromCSV(existingdbfile, 1, 0, uploadtempfile.getAbsolutePath(), 1, 0);
		    		                  if (result2 == 1)
		    		                  {
		    		                	  AddToLog("CSV Imported into existing database: "+appletname+ ".  Records Appended OK");
		    		                  }
		    		                  else
		    		                  {
		    		                	  AddToLog("Error importing CSV into existing database: "+appletname);
		    		                  }
		    						}
		    						else
		    						{
		    	                       // If not, make a new database
		    	                       String newdbname = app.nativeLib.importCSVToNewDatabase(appletname,uploadtempfile.getAbsolutePath(),1,0,hbpath.getAbsolutePath()+"/");
		    	                       // A null name from importCSVToNewDatabase is logged as a
		    	                       // failure.
		    	                       if (newdbname != null)
		    	                       {
		    	                    	   AddToLog("CSV Imported into new database: "+appletname+ " OK");
		    	                       }
		    	                       else
		    	                       {
			    		                	  AddToLog("Error importing CSV into new database: "+appletname);
		    	                    	   
		    	                       }
		    						}

		    					}
		    					
		            		}
		            		else
		            		{
		            			// Not a valid HanDBase database, see if it is a forms file, PNG, JPEG, or else just discard it
		            			int handled = 0;

		            			// The tests run PNG, then JPG, then forms file, and the first
		            			// match wins.
		            			if (app.nativeLib.isPNGFile(uploadtempfile.getAbsolutePath()) == 1)
		            			{
		            				// It is a PNG file
		            				// Copy to /images folder on phone
		    						Folder imagespath = new Folder(hbpath.getAbsolutePath()+"/Images");
		    			            imagespath.mkdirs();
		    			            
		    			            // The image is kept under the name the browser sent, replacing
		    			            // any existing image with that name.
		    			            File destfile = new File(imagespath.getAbsolutePath()+"/"+defaultname);
		    			            copy(uploadtempfile,destfile);
		            				handled = 1;
		            			}
		            			else
		            			{
		            				if (app.nativeLib.isJPGFile(uploadtempfile.getAbsolutePath()) == 1)
		            				{
		            					// Copy to imagespath
			    						Folder imagespath = new Folder(hbpath.getAbsolutePath()+"/Images");
			    			            imagespath.mkdirs();
			    			            
			    			            File destfile = new File(imagespath.getAbsolutePath()+"/"+defaultname);
			    			            copy(uploadtempfile,destfile);
			            				handled = 1;
		            				}
		            				else
		            				{
		            					if (app.nativeLib.isFormsFile(uploadtempfile.getAbsolutePath()) == 1)
		            					{
		            						// Forms File
	            				    		AddToLog("File Received is a forms file.");
		            						// defaultfilename is replaced by the name read from
		            						// the forms file, which picks the database the form
		            						// belongs to.
		            						defaultfilename = app.nativeLib.getFormDatabaseName(uploadtempfile.getAbsolutePath(),1);
		            						// Apply forms file to appropriate database
		            						int result = app.nativeLib.saveFormsFileForDatabase(defaultfilename, 
		            								uploadtempfile.getAbsolutePath(), hbpath.getAbsolutePath()+"/test.pdb");
			        				        if (result == 1)
			        				        {
			        				          AddToLog("Forms File Saved.");
			        				          handled = 1;
			        				        }
			        				        else
			        				        {
		        				          AddToLog("Error: Forms File Could not be saved.");		        	            		  
			        				        }
		            					}
		            				}
		            			}
		            			
		            			// handled stays 0 both when no type matched and when a forms file
		            			// could not be saved, so both cases log "No File Saved".
		            			if (handled == 0)
		            			{
			            			AddToLog("File Received is not a valid file for HanDBase.  Only HanDBase databases, forms, PNG, and JPG files are accepted.");
			            			AddToLog("No File Saved");
		            			}
		            			
		            		}
		            		// Every non-database upload, stored or not, reports 0.
		            		rc = 0;
		            		
		            	}
		            }
				}
			
			// This flag on the application object is set on every call, whatever happened above.
			app.rescandbs = 1;
			
			return rc;
        }
        
        /**
         * Keeps regular files only, so subfolders inside mPath such as Incoming, temp, Images,
         * Forms and Info are never listed or opened as databases.
         */
        private FileFilter mFileFilter = new FileFilter()
        {
           @Override
           public boolean accept(File file) {
              return file.isFile();
           }
        };

        /**
         * Writes one CRLF-ended line per database file in mPath, in path order, to mPath plus
         * filename, for example "Contacts","contacts.pdb". Non-database files are skipped, and
         * with no databases the file is left empty. Failures, including a null array from
         * listFiles, reach the catch and are logged.
         */
        public void BuildDBList(String filename)
        {
    		String fullpath = mPath+filename;
    		HanDBaseApp app = (HanDBaseApp)getApplication();

    		// Write index file
    		try {
    		// The temp folder this writes into is created by CopyAsset during construction; if it
    		// is missing, the open fails and the error is logged.
    		FileOutputStream outfile = new FileOutputStream(new File(fullpath));

            if (outfile != null)
            {
               // Now go through and write each file's name
               File[] files = mPath.listFiles(mFileFilter);
               // Sorting File objects orders them by path, so the listing order is stable between
               // requests.
               Arrays.sort(files);
               for (int f=0;f<files.length;f++)
               {
                  // Make sure it is a HanDBase database before trying to open it
            	  if (app.nativeLib.isHanDBaseDatabase(files[f].getAbsolutePath()) == 1)
            	  {
                      String dbname = app.nativeLib.getDatabaseName(files[f].getAbsolutePath());
                      // The database name and file name are each wrapped in double quotes and
                      // separated by a comma.
                      fwrite(outfile,"\""+dbname+"\",\""+files[f].getName()+"\"\r\n");
            	  }
               }
               outfile.close();
               
                AddToLog("List of Databases Sent..");

            }
    		} catch (Exception e)
    		{
    			AddToLog("ERROR: Could not generate database index file");
    		}

    	}   
        
        /**
         * Same line format as BuildDBList, but for forms files in mPath/Forms, which is created if
         * missing; when no forms file is found, the single text "0" is written instead of lines.
         */
        public void BuildFormsList(String filename)
        {
        	Folder formsPath = new Folder(mPath.getAbsolutePath()+"/Forms");
            formsPath.mkdirs();
        	
    		String fullpath = mPath+filename;
    		HanDBaseApp app = (HanDBaseApp)getApplication();
			int filecount = 0;
			
    		// Write index file
    		try {
    		FileOutputStream outfile = new FileOutputStream(new File(fullpath));

            if (outfile != null)
            {
               // Now go through and write each file's name
               File[] files = formsPath.listFiles(mFileFilter);
               Arrays.sort(files);
               for (int f=0;f<files.length;f++)
               {
                  // Make sure it is a HanDBase Forms file before trying to open it
            	  if (app.nativeLib.isFormsFile(files[f].getAbsolutePath()) == 1)
            	  {
                      // The name of the database the form belongs to, read from the forms file
                      // itself.
                      String dbname = app.nativeLib.getFormDatabaseName(files[f].getAbsolutePath(),0);
                      fwrite(outfile,"\""+dbname+"\",\""+files[f].getName()+"\"\r\n");
                      filecount = filecount + 1;
            	  }
               }

               // filecount only decides whether the "0" marker is written.
               if (filecount == 0)
               {
            	   // Send a zero
            	   fwrite(outfile,"0");
               }

               outfile.close();
               
                AddToLog("List of Forms Sent..");

            }
    		} catch (Exception e)
    		{
    			AddToLog("ERROR: Could not generate forms index file");
    		}

        	
        	
        }
        
        /**
         * Lists image files in mPath/Images, which is created if missing, one quoted file name per
         * CRLF-ended line, or writes "0" when none is found.
         */
        public void BuildImagesList(String filename)
        {
    		String fullpath = mPath+filename;
    		
        	Folder imagesPath = new Folder(mPath.getAbsolutePath()+"/Images");
            imagesPath.mkdirs();
            HanDBaseApp app = (HanDBaseApp)getApplication();
			int filecount = 0;
            
    		// Write index file
    		try {
    		FileOutputStream outfile = new FileOutputStream(new File(fullpath));

            if (outfile != null)
            {
                File[] files = imagesPath.listFiles(mFileFilter);
                Arrays.sort(files);
                
                for (int f=0;f<files.length;f++)
                {
                  // Files are chosen by the native content checks, not by file extension.
                  if (app.nativeLib.isJPGFile(files[f].getAbsolutePath()) == 1 || app.nativeLib.isPNGFile(files[f].getAbsolutePath()) == 1)
                  {
                     // Write image file name
                     fwrite(outfile,"\""+files[f].getName()+"\"\r\n");
                     filecount++;
                  }
                }

                if (filecount == 0)
                {
             	   // Send a zero
             	   fwrite(outfile,"0");
                }

                outfile.close();
               
                AddToLog("List of Images Sent..");

            }
    		} catch (Exception e)
    		{
    			AddToLog("ERROR: Could not generate images list file");
    		}

        	
        }

        /**
         * Appends one message followed by CRLF; synchronized on the server object, so concurrent
         * calls append one at a time.
         */
        public synchronized void AddToLog(String newlogstr)
        {
        	logstr += newlogstr+"\r\n"; 
        }
        
        /**
         * Returns how many of the seven icons were copied, from 0 to 7; the constructor does not
         * use the value.
         */
        public int CopyAssets()
        {
            int rc = 0;
            
            rc = rc + CopyAsset("handbaselogo.png");
            rc = rc + CopyAsset("lock.png");
            rc = rc + CopyAsset("dlcsv.gif");
            rc = rc + CopyAsset("dlpdb.gif");
            rc = rc + CopyAsset("ddhlogo.gif");
            rc = rc + CopyAsset("forms.gif");
            rc = rc + CopyAsset("favicon.ico");
            
            return rc;
        }
        
		/**
		 * Copies one bundled asset into the temp folder, replacing any older copy; returns 1 on
		 * success and 0 when the asset cannot be opened or written.
		 */
		public int CopyAsset(String AssetName)
		{
            // Copies the named asset into the HanDBase/temp folder
			int rc = 0;
	        AssetManager am= AndroidWebServerActivity.this.getAssets();
	        try {
	            InputStream is= am.open(AssetName);
	            if (is != null)
	            {
	            	// Figure out path to HanDBase temp folder, create folder if not exist,
	            	// copy the asset
	                File mRootSDCard = Environment.getExternalStorageDirectory();
	            	Folder dbsPath = new Folder(mRootSDCard.getAbsolutePath()+"/HanDBase/temp");
	                dbsPath.mkdirs();
	            	
	            	String outfilename = dbsPath.getAbsolutePath()+"/"+AssetName;
	            	  FileOutputStream fos = new FileOutputStream(outfilename);
	            	  if (fos != null)
	            	  {
	                    // The buffer is sized by available() and filled by a single read call.
	                    int size = is.available();
	                    byte[] buffer = new byte[size];
	                    is.read(buffer);
	                    is.close();

	                    fos.write(buffer);
	                    fos.close();
	                    rc = 1;
	            	  }
	            }
	            
	        } catch (IOException e)
	        {
	        }

	        return rc;
		}
		
		/**
		 * Regenerates mPath/index.html from asset pieces and one table row per database. Returns 1
		 * only after the file is closed, and 0 on an IOException, in which case serve serves the
		 * requested uri instead.
		 */
		public int BuildIndex()
		{
			int rc = 0;
			int dbcount = 0;
			HanDBaseApp app = (HanDBaseApp)getApplication();
			
			// Read the time of the last login, used in the greeting
		    SharedPreferences settings = getSharedPreferences("HanDBasePrefsFile", 0);
		    String currentdatestr = GetCurrentDateTime();
		    // Without a stored value, the current time is shown as the last login.
		    String lastlogin = settings.getString("desktopconnectlastlogin",currentdatestr);

			try {

				String indexfilename = mPath+"/index.html";
				FileOutputStream fos = new FileOutputStream(indexfilename);
				if (fos != null)
				{
					// The page is assembled in this order: index1, the login line, index2, the
					// database rows or a placeholder, the table end, index4, the optional images
					// section, another table end, and index5.
					writeAssetsFile(fos,"index1.html");
				    fwrite(fos,"<div class=\"login\">Last Login: "+lastlogin+"</div>\r\n");
					writeAssetsFile(fos,"index2.html");
					
	                File mRootSDCard = Environment.getExternalStorageDirectory();
	            	Folder dbsPath = new Folder(mRootSDCard.getAbsolutePath()+"/HanDBase");
	                dbsPath.mkdirs();

	                if (dbsPath != null)
	                {
                        // Send HTML of each database
                        File[] files = mPath.listFiles(mFileFilter);
                        Arrays.sort(files);
                        for (int f=0;f<files.length;f++)
                        {
                      	  // Make sure it is a HanDBase database before trying to open it
                    	  if (app.nativeLib.isHanDBaseDatabase(files[f].getAbsolutePath()) == 1)
                    	  {
                              String dbname = app.nativeLib.getDatabaseName(files[f].getAbsolutePath());

		        				fwrite(fos,"<tr>\r\n");

		        				// Name
                                fwrite(fos,"<td class=\"tdbody\">"+dbname+"</td>\r\n");
	                            // Last-modified time is shown as Date.toString text, unlike the
	                            // locale format used for the login time.
	                            String filedatestr = GetFileDateAndTimeString(files[f]);

	                            // Last Update
	                            fwrite(fos,"<td class=\"tdbody\">"+filedatestr+"</td>\r\n");

	                            // Integer division rounds down: 5000 bytes shows as 4KB, and
	                            // anything under 1024 bytes shows as 0KB.
	                            long filesizeinkb = GetFileSize(files[f])/1024;
	                            // File Size
					            fwrite(fos,"<td class=\"tdbody\">"+filesizeinkb+"KB"+"</td>\r\n");

					            int numrecords = app.nativeLib.getNumberOfRecords(files[f].getAbsolutePath());

					            // Number of Records
					            fwrite(fos,"<td class=\"tdbody\">"+numrecords+"</td>\r\n");

		        				//Download icons
		        				fwrite(fos,"<td class=\"dlip\">");
		        				
		        				// Check if sharing allowed
		        				int permit = app.nativeLib.ShareDatabaseFileRequiresPassword(files[f].getAbsolutePath());
		        				// 0 means the database may be shared without a password; serve's
		        				// export and download branches apply the same test.
		        				if (permit == 0)
		        				{
		        					// The href is the bare file name, so the download request
		        					// reaches serve's final branch.
		        					fwrite(fos,"<a href=\""+files[f].getName()+"\" class=\"hb\"><img src=\"dlpdb.gif\" title=\"Download Database File to Desktop\" border=0></a>\r\n");
		        				}
		        				else
		        				{
    							fwrite(fos,
    									"<img src=\"lock.png\" alt=\"This database does not permit full access to sharing.  Please see the Access Permissions for Share Database under DB Properties, Security"+
    									"\">\r\n");
		        				}
		        				
								// The CSV link passes the file name as db, which the export.csv
								// branch of serve reads.
								if (permit == 0)
		        				    fwrite(fos,"<a href=\""+"export.csv?db="+files[f].getName()+"\" class=\"hb\"><img src=\"dlcsv.gif\" title=\"Download data as a CSV (Comma Separated Values) file for use with other programs\" border=0></a>\r\n");
								else
									fwrite(fos,
	    									"<img src=\"lock.png\" alt=\"This database does not permit full access to sharing.  Please see the Access Permissions for Share Database under DB Properties, Security"+
	    									"\">\r\n");

								// If a forms file exists for the database, then
								//  have an active Forms icon

					            Folder formsPath = new Folder(dbsPath.getAbsolutePath()+"/*.*");
					            formsPath.getParentFile().mkdirs();
					            
								// An empty result means no forms file was found; otherwise the
								// link uses only the found file's name.
								String temppath = app.nativeLib.FindFormsForDatabase(dbname,formsPath.getAbsolutePath());
								if (!temppath.equals(""))
								{
									File formfile = new File(temppath);
									if (formfile != null)
									{
										fwrite(fos,"<a href=\""+formfile.getName()+
												"\" class=\"hb\"><img src=\"forms.gif\" title=\"Download Forms File\" border=0></a>\r\n");
									}
								}

		        				fwrite(fos,"</td></tr>\r\n");

		        				dbcount = dbcount + 1;
	      					  	  }
                        }
                        
                        // A placeholder row keeps the table from being empty when no file passed
                        // the database check.
                        if (dbcount == 0)
                        {
                           fwrite(fos,"<tr><td>No Databases found</td></tr>\r\n");                    	  
                        }
                                   
					   fwrite(fos,"</table>\r\n");

					   // Write ending
					   writeAssetsFile(fos,"index4.html");

					   // See if and how many images to allow download
					   int numimages = NumImages();
					   // NumImages returns 0, so the images-archive section is skipped and only
					   // the closing pieces follow.
					   if (numimages > 0)
					   {
					      writeAssetsFile(fos,"indeximages.html");

							fwrite(fos,"<tr>\r\n");
							fwrite(fos,"<td class=\"tdbody\">Images Archive</td>\r\n");
			                fwrite(fos,"<td class=\"tdbody\">"+""+"</td>\r\n");
			                // Leave blank
			                fwrite(fos,"<td class=\"tdbody\">"+""+"</td>\r\n");

	                        // Number of images
				            fwrite(fos,"<td class=\"tdbody\">"+(numimages)+"</td>\r\n");

	        				//Download icons
	        				fwrite(fos,"<td class=\"dlip\">");
	        				fwrite(fos,"<a href=\"handbase_images.zip\" class=\"hb\"><img src=\"dlpdb.gif\" title=\"Download Zip file of all images to Desktop\" border=0></a>\r\n");
	      					fwrite(fos,"</td></tr>\r\n");
	      					fwrite(fos,"</table>\r\n"+"</div>\r\n"+"</div>\r\n"+"</div>\r\n"+"</td>\r\n"+"<td></td>\r\n"+"</tr>");

	        				
					   }

                       fwrite(fos,"</table>\r\n");
					   // Write ending
					   writeAssetsFile(fos,"index5.html");
				    	// rc becomes 1 only after the stream closes without an exception.
				    	fos.close();		   
				    	rc = 1;
				    	
				    	AddToLog("Index File Sent..");
	                }
				}
			} catch (IOException ioe) {
			}

			return rc;
		}
		
		public int NumImages()
		{
			// Returns 0 if no images in images folder, otherwise the number, this is used
			// to create link to images archive or not.  Right now always returns 0.
			int res = 0;

			return res;
		}
		
	    public String GetFileDateAndTimeString(File file)
	    {
	    	// lastModified gives milliseconds since the epoch, and Date.toString renders that in
	    	// the default time zone.
	    	Date lastModDate = new Date(file.lastModified());
	    	String result = lastModDate.toString();
	    	
	    	return result;
	    }

	    public long GetFileSize(File file)
	    {
	    	// Length in bytes; BuildIndex divides it by 1024 for display.
	    	return file.length();
	    }
	    
		/**
		 * Appends the whole asset to fos; on an IOException nothing is written and the page goes
		 * on without that piece.
		 */
		public void writeAssetsFile(FileOutputStream fos,String filename)
		{
	        AssetManager am= AndroidWebServerActivity.this.getAssets();
	        try {
	            InputStream is = am.open(filename);
	            
	            	  int size = is.available();
	                  byte[] buffer = new byte[size];
	                  is.read(buffer);
	                  is.close();

	                  fos.write(buffer);

	        } catch (IOException e)
	        {
		       
	        }

		}			
		
		/**
		 * Writes one byte per char, keeping only the low eight bits, so 'A' (65) is written as 65.
		 * An IOException stops writing partway, and the error is not reported.
		 */
		public void fwrite(FileOutputStream fos, String writestr)
		{
			int s = 0;

			try {
				while (s < writestr.length())
		    	{
					// Each character is a separate write call on the unbuffered stream.
					fos.write((byte)writestr.charAt(s));
					s = s + 1;
		    	}        
			} catch (IOException ioe)
			  {
				
			  }
		}
		
        /**
         * Copies src to dst in 1024-byte chunks; returns 1 on success and 0 on any exception, and
         * the image branches of handleIncomingFile ignore the result.
         */
        public int copy(File src, File dst) {
            try {
                InputStream in = new FileInputStream(src);
                OutputStream out = new FileOutputStream(dst);

                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }

                in.close();
                out.close();
            } catch (Exception e)
            {
            	return 0;
            }
        	return 1;
        }

    }
    

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key after at least one served request stores now as the last login; the event
		// still goes to super, so the default back handling runs.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (servedfile == 1))
		{
			// Write new time stamp for "last successful file served"
		    SharedPreferences settings = getSharedPreferences("HanDBasePrefsFile", 0);
		    
	    	 SharedPreferences.Editor editor = settings.edit();

	        // Write the new last updated time
		    String currentdatestr = GetCurrentDateTime();
    		// BuildIndex reads this key and shows it on the next index page.
    		editor.putString("desktopconnectlastlogin", currentdatestr); // value to store

   	    	// Commit the edits
   	    	editor.commit();
	    }
	    return super.onKeyDown(keyCode, event);
	}	  
	    
	/**
	 * Returns the current moment as the device's locale date format and time format, joined by one
	 * space; this text is stored and later shown as the last login.
	 */
	public String GetCurrentDateTime()
	{
	    //year, month, day, hour, min, seconds
		String dateandtime = "";
	    
	    // Get the current date
	    Calendar c = Calendar.getInstance();
	    int mYear = c.get(Calendar.YEAR);
	    int mMonth = c.get(Calendar.MONTH);
	    int mDay = c.get(Calendar.DAY_OF_MONTH);

	    // Get the current time
	    int mHours = c.get(Calendar.HOUR_OF_DAY);
	    int mMinutes = c.get(Calendar.MINUTE);
	    int mSeconds = c.get(Calendar.SECOND);

	    // Year through second are copied from c into this second calendar, so formatting it gives
	    // the same text as formatting c.
	    Calendar dateAndTime=Calendar.getInstance();
	    dateAndTime.set(Calendar.YEAR, mYear);
	    dateAndTime.set(Calendar.MONTH, mMonth);
	    dateAndTime.set(Calendar.DAY_OF_MONTH, mDay);
	    dateAndTime.set(Calendar.HOUR_OF_DAY, mHours);
	    dateAndTime.set(Calendar.MINUTE, mMinutes);
	    dateAndTime.set(Calendar.SECOND, mSeconds);
	    
	    // Format the date and time in the device's locale
      DateFormat timeformat = android.text.format.DateFormat.getTimeFormat(getApplicationContext());
      DateFormat dateformat = android.text.format.DateFormat.getDateFormat(getApplicationContext());

	    // Date comes first, then time; both formats come from the application context, so they
	    // follow the device settings.
	    dateandtime = dateformat.format(dateAndTime.getTime())+" "+timeformat.format(dateAndTime.getTime());

	    return dateandtime;

	}	  
	
}
