/*
 * Hosts the gem-sources screen. onCreate reinitializes the game, optionally shows news, adds a
 * GemSourcesFragment on first creation and binds the in-app billing service when
 * Defines.DONATE_GP_IN_APP is set. onActivityResult handles the purchase flow's return for request
 * code 1001: it parses the purchase JSON, consumes the purchase through mService, credits the gems
 * mapped from the product id to the saved account data and reports the outcome in an ArtDialog.
 * mService is set and cleared only by the service connection, so it is usable only after binding
 * completes. Music pauses with the activity unless continueMusic is set, and restarts on every
 * resume.
 */
package com.tellevan.strategylibrary.gems;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.Window;

import androidx.fragment.app.FragmentActivity;

import com.android.vending.billing.IInAppBillingService;
import com.library.zts.ZTSConstants;
import com.library.zts.ZTSPacket;
import com.purplebrain.adbuddiz.sdk.AdBuddiz;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.MusicManager;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.ZTSConstantsFiller;
import com.tellevan.strategylibrary.core.ToolsForAndroid;
import com.tellevan.strategylibrary.docs.WebDialogHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class GemSources extends FragmentActivity {
	public IInAppBillingService mService;
	/**
	 * These callbacks keep mService in step with the binding; null means not connected.
	 */
	ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name,
				IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);
		}
	};
	/**
	 * Reset to false on every resume, so music survives a pause only if set between resume and
	 * pause.
	 */
	boolean continueMusic = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
    	if (requestCode == 1001) { 
            data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            data.getStringExtra("INAPP_DATA_SIGNATURE");
            
            // Default outcome is the cancel text with the result code appended; it stands whenever
            // resultCode is not RESULT_OK.
            String messageToShow=getString(R.string.gemsources_entrance_bt_donateGPInApp_cancel)+"\n\nCode:"+resultCode;

            if (resultCode == RESULT_OK) {
                try {
                if (purchaseData!=null) {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    String token=jo.getString("purchaseToken");
                    // Consumes with billing API version 3 so the same product can be bought again;
                    // a response of 0 means success.
                    int response = mService.consumePurchase(3, getPackageName(), token);
                    if (response==0) {
                        // The gem amount is looked up in Defines.DONATE_GP_IN_APP_GEMS by product
                        // id.
                        Integer gems=Defines.DONATE_GP_IN_APP_GEMS.get(sku);
                        // Gems are credited and saved only after a successful consume, so a failed
                        // consume credits nothing.
                        AccountDataHandler adh= new AccountDataHandler(this);
                        adh.getAccountData().gemCount+=gems;
                        adh.saveAccountData();
                        messageToShow=ZTSPacket.repStr(this, R.string.gemsources_entrance_bt_donateGPInApp_success, gems.intValue());
                    }
                    else
                    	messageToShow=getString(R.string.gemsources_entrance_bt_donateGPInApp_error)+"\n\nConsume error:"+response;
                }
                else
                {	messageToShow=getString(R.string.gemsources_entrance_bt_donateGPInApp_error)+"\n\nImproper result from Google, maybe transaction is Cancelled?.";
                }
                }
                catch (JSONException e) {
                	messageToShow=getString(R.string.gemsources_entrance_bt_donateGPInApp_error)+"\n\nFailed to parse purchase data.";
                }
                catch (RemoteException e) {
                	messageToShow=getString(R.string.gemsources_entrance_bt_donateGPInApp_error)+"\n\nConsume exception:"+Log.getStackTraceString(e);
                }
                catch (Exception e) {
                	// Any other exception is rethrown with the raw purchase data and stack trace,
                	// so no result dialog is shown.
                	throw new RuntimeException("CANCELED? : "+purchaseData+"\n"+Log.getStackTraceString(e));
                }
                
            }
            
            // The result dialog offers only OK; the cancel button is hidden.
            final VisualPack.ArtDialog artDialog= new VisualPack.ArtDialog(GemSources.this);
            artDialog.txtTitle.setText(R.string.ZTS_Information);
            artDialog.txtMsg.setText(messageToShow);
            artDialog.btCancel.setVisibility(View.GONE);
            artDialog.btOK.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					artDialog.cancel();
					
				}
			});
            artDialog.show();


        }
    }


	  @Override
	    protected void onPause() {
	        super.onPause();
	        if (!continueMusic)
	        	MusicManager.pause();
	       
	    }

	    @Override
	    protected void onResume() {
	        super.onResume();
	        continueMusic=false;
	        MusicManager.start(this, 0);
	        
	    }
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, since window features have to be requested before
		// content is added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.gemsources_container);

		// Ads are configured and cached only when Defines.needAdBuddyz allows it.
		if (Defines.needAdBuddyz()) {
			AdBuddiz.setPublisherKey(Defines.APP_AD_BUDDIZ_PRODUCT_KEY);
			AdBuddiz.cacheAds(this);
		}

        // Full game reinitialization runs before the constants and the error reporter are set up.
        Game.callReinitializer(this, Game.EReinitializeType.FULL);
	
		GameForm.preventServiceRun=false;
        ZTSConstantsFiller.init();
		ToolsForAndroid.ErrorReporterInitAndShow(this);
		

        // The news help dialog appears only when getNewsMustShow returns true.
        if (ZTSPacket.getNewsMustShow(this,true))
        {
        	WebDialogHandler.showHelpDialog(this, 0, ZTSConstants.ASSET_FILE_NEWS, new WebDialogHandler.CustomDialogParams(Integer.valueOf(R.style.Theme_Transparent_Light),Integer.valueOf(R.layout.dialog_help_news)), null);
        } // check if news show
		
		
		// Added only on first creation; after recreation the fragment manager restores it, so no
		// second copy is stacked.
		if (savedInstanceState == null) {
			// Create the detail fragment and add it to the activity
			// using a fragment transaction.
			Bundle arguments = new Bundle();
			
			GemSourcesFragment fragment = new GemSourcesFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.gemsources_container, fragment).commit();
		}
		
	 //connects to google for in-app billing check
		if (Defines.DONATE_GP_IN_APP)
		{
		    Intent serviceIntent =
		                  new Intent("com.android.vending.billing.InAppBillingService.BIND");
		    // Limiting the intent to the store package makes the bind target explicit.
		    serviceIntent.setPackage("com.android.vending");
		    bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

		}
		
	}
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds only while a connection is live, that is after onServiceConnected and before any
        // disconnect.
        if (mService != null) {
        	unbindService(mServiceConn);
        }
	}
   

}
