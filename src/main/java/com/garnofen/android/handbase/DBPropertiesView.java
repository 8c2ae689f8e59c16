/*
 * Shows the property menu for the currently open database and opens a separate screen for each
 * section: general, fields, field order, forms, views, security, author and startup. Each section
 * has one image button and two text buttons that share one click listener. The fields, field
 * order, forms and views listeners call UpdateMasterHeader on the current database before starting
 * their editor. Pressing Back saves the database through the native library and, if the save
 * fails, asks before closing without saving. Forms is a paid add-on: without it, the forms button
 * starts an in-app purchase, the result comes back through onActivityResult to the billing helper,
 * and an inventory query then sets app.hasForms and refreshes the forms button text.
 */
package com.garnofen.android.handbase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;

public class DBPropertiesView extends Activity  {
	
	String TAG = "DBPropertiesView.java";
	
	 @Override
     public void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);                                  
          HanDBaseApp app = (HanDBaseApp)this.getApplication();

          String dbname = app.nativeLib.getOpenDatabaseName(app.currentdb);

          // An empty name means no database is open for app.currentdb, which happens when the
          // activity is restored after the databases were closed, so it finishes without building
          // the layout.
          if(dbname.equals(""))
          {
        	  Log.v("DB Properties","Trying to restore activity when databases are no longer open");
        	  finish();
          }
          else
          {
	          // Every listener referenced below is a field initializer, so it already exists when
	          // onCreate runs.
	          setContentView(R.layout.dbproperties);
	          ImageButton generalImage = (ImageButton) findViewById(R.id.general);
	          generalImage.setOnClickListener(generalClick);
	          Button generalText1 = (Button) findViewById(R.id.generaltext1);
	          generalText1.setOnClickListener(generalClick);
	          Button generalText2 = (Button) findViewById(R.id.generaltext2);
	          generalText2.setOnClickListener(generalClick);
	          
	          ImageButton fieldsImage = (ImageButton) findViewById(R.id.fields);
	          fieldsImage.setOnClickListener(fieldsClick);
	          Button fieldsText1 = (Button) findViewById(R.id.fieldstext1);
	          fieldsText1.setOnClickListener(fieldsClick);
	          Button fieldsText2 = (Button) findViewById(R.id.fieldstext2);
	          fieldsText2.setOnClickListener(fieldsClick);
	
	          ImageButton fieldOrderImage = (ImageButton) findViewById(R.id.fieldorder);
	          fieldOrderImage.setOnClickListener(fieldOrderClick);
	          Button fieldOrderText1 = (Button) findViewById(R.id.fieldordertext1);
	          fieldOrderText1.setOnClickListener(fieldOrderClick);
	          Button fieldOrderText2 = (Button) findViewById(R.id.fieldordertext2);
	          fieldOrderText2.setOnClickListener(fieldOrderClick);
	
	          ImageButton formsImage = (ImageButton) findViewById(R.id.forms);
	          formsImage.setOnClickListener(formsClick);
	          Button formsText1 = (Button) findViewById(R.id.formtext1);
	          formsText1.setOnClickListener(formsClick);
	          Button formsText2 = (Button) findViewById(R.id.formtext2);
	          formsText2.setOnClickListener(formsClick);
	          // Must come after setContentView, because it looks up the formtext2 button.
	          setFormsText();
	          
	          ImageButton viewsImage = (ImageButton) findViewById(R.id.views);
	          viewsImage.setOnClickListener(viewsClick);
	          Button viewsText1 = (Button) findViewById(R.id.viewstext1);
	          viewsText1.setOnClickListener(viewsClick);
	          Button viewsText2 = (Button) findViewById(R.id.viewstext2);
	          viewsText2.setOnClickListener(viewsClick);
	          
	          ImageButton securityImage = (ImageButton) findViewById(R.id.security);
	          securityImage.setOnClickListener(securityClick);
	          Button securityText1 = (Button) findViewById(R.id.securitytext1);
	          securityText1.setOnClickListener(securityClick);
	          Button securityText2 = (Button) findViewById(R.id.securitytext2);
	          securityText2.setOnClickListener(securityClick);
	          
	          ImageButton authorImage = (ImageButton) findViewById(R.id.author);
	          authorImage.setOnClickListener(authorClick);
	          Button authorText1 = (Button) findViewById(R.id.authortext1);
	          authorText1.setOnClickListener(authorClick);
	          Button authorText2 = (Button) findViewById(R.id.authortext2);
	          authorText2.setOnClickListener(authorClick);
	          
	          ImageButton startupImage = (ImageButton) findViewById(R.id.startup);
	          startupImage.setOnClickListener(startupClick);
	          Button startupText1 = (Button) findViewById(R.id.startuptext1);
	          startupText1.setOnClickListener(startupClick);
	          Button startupText2 = (Button) findViewById(R.id.startuptext2);
	          startupText2.setOnClickListener(startupClick);
          }
          
     }
     
     /**
      * Sets the text on the second forms button from app.hasForms. It runs at creation and again
      * after each successful inventory query.
      */
     public void setFormsText()
     {
         Button formsText = (Button) findViewById(R.id.formtext2);
         HanDBaseApp app = (HanDBaseApp) getApplication();
         if(app.hasForms)
        	 formsText.setText("Define and Manage Custom Forms for your Data");
         else
        	 formsText.setText("Optional Add-on Available to design Custom forms.  Click for more info");
     }
     
     //------------------------------------------------------------------------------
     //
     // Name:			onKeyDown
     //
     // Purpose:		system onKeyDown event.  We are looking for the Back Button
     //				and saving the data when it is pressed.
     //
     // Paramaters:		int keycode
     //				KeyEvent event
     //
     // returns:		true for back button. else super.onKeyDown(keyCode, event)
     //
     //------------------------------------------------------------------------------
     @Override
     public boolean onKeyDown(int keyCode, KeyEvent event)
     {
          // Back is always consumed, so the default handling never closes the activity before the
          // save result is known.
          boolean retval = true;

          if (keyCode==KeyEvent.KEYCODE_BACK)
          {
               HanDBaseApp app = (HanDBaseApp)this.getApplication();

               // Only 1 counts as a successful save; any other code shows the confirmation dialog.
               int errorcode = app.nativeLib.saveDatabaseFile(app.currentdb); 
               
               if(errorcode==1)
               {
            	   setResult(RESULT_OK);
            	   finish();
               }
               else
               {
                   // The activity stays open while the dialog shows, and only the positive button
                   // finishes it.
                   AlertDialog.Builder alert = new AlertDialog.Builder(this);

                   alert.setTitle("Error").setMessage("Could not save Database file.  If the device is connected to a computer and USB Connection is enabled, this could be the reason.  Disconnect your device properly using the 'eject' mechanism of your computer and try again.  Are you sure you want to close this database WITHOUT saving?  (Changes could be lost)");

                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() 
                    { 
                         public void onClick(DialogInterface dlg, int sumthin) 
                         { 
                              // It reports RESULT_OK even though the save failed, the same as a
                              // successful close.
                              DBPropertiesView.this.setResult(RESULT_OK);
                              DBPropertiesView.this.finish();
                         }
                    };
                    alert.setPositiveButton("Close WITHOUT Saving", listener);

                    DialogInterface.OnClickListener listener2 = new DialogInterface.OnClickListener() 
                    {
                         public void onClick(DialogInterface dlg, int sumthin) 
                         {
                         } // this one just closes...
                    };
                    // The empty handler only dismisses the dialog, which leaves the database open
                    // on this screen.
                    alert.setNegativeButton("Do Not Close Database", listener2);

                    alert.show();
               }
          }  
          else
          {
               // Keys other than Back get the platform's default handling.
               retval = super.onKeyDown(keyCode, event);
          }
          return retval;
     }
     
    @Override
    protected void onPause()
    {
    	HanDBaseApp app = (HanDBaseApp)this.getApplication();

    	// Lets the application track when this screen is paused and resumed.
    	app.logPause();
    	
    	super.onPause();
    }
    @Override
    public void onResume()
    {
    	HanDBaseApp app = (HanDBaseApp)this.getApplication();
    	app.logResume();
    	super.onResume();
    }
     
     /**
      * The general, security, author and startup screens open without any native call first.
      */
     View.OnClickListener generalClick = new View.OnClickListener() { 
           public void onClick(View v) { 
        	   Intent myintent = new Intent(v.getContext(),GeneralView.class);
        	   startActivity(myintent);
           }
     }; 
               

     View.OnClickListener fieldsClick = new View.OnClickListener() { 
           public void onClick(View v) { 
        	   HanDBaseApp app = (HanDBaseApp)DBPropertiesView.this.getApplication();
        	   
        	   // Updates the master header for the current database before the field editor opens.
        	   // The field order, forms and views listeners do the same.
        	   app.nativeLib.UpdateMasterHeader(app.currentdb);
        	   
        	   Intent myintent = new Intent(v.getContext(),EditFieldsView.class);
        	   startActivity(myintent);
           }
     }; 
     
     View.OnClickListener fieldOrderClick = new View.OnClickListener() { 
         public void onClick(View v) { 
      	   HanDBaseApp app = (HanDBaseApp)DBPropertiesView.this.getApplication();
    	   
    	   app.nativeLib.UpdateMasterHeader(app.currentdb);
    	   
      	   Intent myintent = new Intent(v.getContext(),EditFieldOrderView.class);
      	   startActivity(myintent);
         }
     }; 
     
     View.OnClickListener formsClick = new View.OnClickListener() { 
    	 public void onClick(View v) { 
    		 HanDBaseApp app = (HanDBaseApp)DBPropertiesView.this.getApplication();
    		 // If the add-on is owned, the forms editor opens; otherwise the purchase flow starts,
    		 // and the user must tap again after buying.
    		 if(app.hasForms)
    		 {
    			 app.nativeLib.UpdateMasterHeader(app.currentdb);
    			 Intent myintent = new Intent(v.getContext(),EditFormsView.class);
    			 startActivity(myintent);
    		 }
    		 else
    		 {
    			 // Popup to buy the Add-on.
    			buyFormsUpgrade();
    		 }
    	 }
    }; 
    /**
     * Receives the result of the purchase flow started in buyFormsUpgrade. Both a successful
     * purchase of the forms SKU and the already-owned failure lead to an inventory query, so
     * hasForms comes from the inventory and not from this result. Any other failure is only
     * logged.
     */
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
      = new IabHelper.OnIabPurchaseFinishedListener()
      {
          public void onIabPurchaseFinished(IabResult result, 
                  Purchase purchase)
          {
              HanDBaseApp app = (HanDBaseApp)getApplication();
        	if (result.isFailure()) {
        		// Response 7 is the billing "item already owned" code, so ownership is confirmed
        		// the same way as after a new purchase.
        		if(result.getResponse()==7)
        		{
        			// Already Purchased!  Confirm ownership through the inventory.
            		try 
            		{
            			// If the helper rejects the call with IllegalStateException, the user sees
            			// a short retry message instead of a crash.
            			app.mHelper.queryInventoryAsync(mGotInventoryListener);
            		}
            		catch(IllegalStateException e)
            		{
            			Toast.makeText(DBPropertiesView.this, "Please retry in a few seconds.", Toast.LENGTH_SHORT).show();
            		}

        		}
        		else
        			Log.d(TAG, "Error purchasing: " + result);
        	} else if (purchase.getSku().equals(app.SKU_FORMS)) {
          	// A successful purchase of any other SKU is ignored.
          	Log.d(TAG, "onIabPurchaseFinished GOT A RESPONSE.");
              
              try 
              {
                  app.mHelper.queryInventoryAsync(mGotInventoryListener);
              }
              catch(IllegalStateException e)
              {
            	  Toast.makeText(DBPropertiesView.this, "Please retry in a few seconds.", Toast.LENGTH_SHORT).show();
              }                  		         
        	}
          }
      };
      /**
       * Runs after an inventory query. A failure is only logged and leaves hasForms unchanged.
       */
      private IabHelper.QueryInventoryFinishedListener mGotInventoryListener
	      = new IabHelper.QueryInventoryFinishedListener() 
	      {
	          public void onQueryInventoryFinished(IabResult result,
	                  Inventory inventory) 
	          {
	              if (result.isFailure()) 
	              {
	                  // handle error here
	            	  Log.d(TAG, "Error checking inventory: " + result);
	              } 
	              else 
	              {
	                  // does the user have the premium upgrade?
	                  // update UI accordingly
	                  // get the inventory and check the item
	                  HanDBaseApp app = (HanDBaseApp)getApplication();
	            	  // The price is used only in the log line. It stays as the placeholder when
	            	  // the inventory has no details for the forms SKU.
	            	  String formsPrice = "???";
	                  if(inventory.getSkuDetails(app.SKU_FORMS)!=null)
	                      formsPrice = inventory.getSkuDetails(app.SKU_FORMS).getPrice();
	                  // Overwrites the cached ownership flag from the inventory, which formsClick
	                  // and setFormsText then read.
	                  app.hasForms = inventory.hasPurchase(app.SKU_FORMS);
	                  
	         		// This message shows after every successful query, and setFormsText then
	         		// brings the button text in line with the new flag.
	         		Toast.makeText(getBaseContext(),
		                    "Thanks for your Purchase!  Please try tapping the Forms option again to start the designer.",
		                    Toast.LENGTH_SHORT).show();
	         		setFormsText();
	         		Log.d(TAG, "onQueryInventoryFinished GOT A RESPONSE (" + app.hasForms + "). Forms Price: " + formsPrice);

	              }
	                  
	          }
	      };

	      /**
	       * Starts the billing flow for the forms SKU from this activity, so the result comes back
	       * through onActivityResult.
	       */
	      private void buyFormsUpgrade()
	      {
	          // launch the in-app purchase activity
          HanDBaseApp app = (HanDBaseApp)getApplication();
          // The billing helper matches the result by this request code when onActivityResult hands
          // it over.
          int RC_PURCHASE = 10001;
          String payload = "Android Device";
          // The developer payload is the device's ANDROID_ID, or a fixed fallback string when that
          // lookup returns null.
          String my_android_id = Settings.Secure.getString(this.getContentResolver(),
                  Settings.Secure.ANDROID_ID);

          if (my_android_id != null)
              payload = my_android_id;          
              
              try
              {
        			// The same IllegalStateException handling as the inventory calls keeps a busy
        			// helper from crashing the screen.
        			app.mHelper.launchPurchaseFlow(this, app.SKU_FORMS, RC_PURCHASE,
                    mPurchaseFinishedListener, payload);
              }
              catch(IllegalStateException e)
              {
            	  Toast.makeText(DBPropertiesView.this, "Please retry in a few seconds.", Toast.LENGTH_SHORT).show();
              }
	      }



      
     View.OnClickListener viewsClick = new View.OnClickListener() { 
         public void onClick(View v) { 
        	 HanDBaseApp app = (HanDBaseApp)DBPropertiesView.this.getApplication();
      	   	 app.nativeLib.UpdateMasterHeader(app.currentdb);        	   
        	 Intent myintent = new Intent(v.getContext(),EditViewsView.class);
        	 startActivity(myintent);
         }
    }; 
    
     
     
    View.OnClickListener securityClick = new View.OnClickListener() { 
        public void onClick(View v) { 
       	   Intent myintent = new Intent(v.getContext(),SecurityView.class);
       	   startActivity(myintent);
        }
    }; 
    
    View.OnClickListener authorClick = new View.OnClickListener() { 
        public void onClick(View v) { 
       	   Intent myintent = new Intent(v.getContext(),AuthorView.class);
       	   startActivity(myintent);
        }
    }; 
    
    View.OnClickListener startupClick = new View.OnClickListener() { 
        public void onClick(View v) { 
       	   Intent myintent = new Intent(v.getContext(),StartupView.class);
       	   startActivity(myintent);
        }
    }; 

    @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) 
  {
      Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," 
    		  + data);
      
      // The billing helper gets the first chance at every result. When it returns false, the
      // result is not a purchase result and goes to the default handling.
      HanDBaseApp app = (HanDBaseApp)getApplication();
      
      
      // Pass on the activity result to the helper for handling
      if (!app.mHelper.handleActivityResult(requestCode, resultCode, data)) 
      {
          // not handled, so handle it ourselves (here's where you'd
          // perform any handling of activity results not related to in-app
          // billing...
          super.onActivityResult(requestCode, resultCode, data);
      }
      else 
      {
          // When the helper handles the result, it calls mPurchaseFinishedListener, which
          // continues the forms purchase.
          Log.d(TAG, "onActivityResult handled by IABUtil.");
      }
  }
}
