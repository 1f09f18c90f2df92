/*
 * Dialog offering four gem packs. Each button passes its product id from Defines to
 * initiateInAppPayment. That method casts the host activity to GemSources and asks its mService
 * for a buy intent, then launches that intent for a result. The purchase result therefore returns
 * to the activity's onActivityResult, not to this dialog. If the remote call or the intent sender
 * fails, the exception is turned into an ArtDialog showing the error text and stack trace.
 * onCreateDialog supplies a centered dialog on a translucent black background.
 */
package com.tellevan.strategylibrary;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.tellevan.strategylibrary.VisualPack.ArtDialog;

/**
 * DialogFragment of Sources of getting gems
 * 
 *
 */
public class GemSourcesInApp extends DialogFragment
{

	// constructor
	public GemSourcesInApp() 
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	private void initiateInAppPayment(String productID)
	{
		//initiate buy
		PendingIntent pendingIntent = null;
		String txErrorOnBuy = null;
		try
		{
			// The cast requires the dialog to be hosted by GemSources. The product id is passed
			// both as the item and as the final argument. The returned bundle carries the pending
			// purchase intent under the key BUY_INTENT.
			Bundle buyIntentBundle =((GemSources)getActivity()).mService.getBuyIntent(3, getActivity().getPackageName(), productID, "inapp", productID);
			pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Request code 1001 identifies this purchase in the activity's result callback. The
			// fresh Intent and the three zeros mean no fill-in extras, no flag mask, no flag
			// values and no extra flags.
			getActivity().startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue());
		}
		catch(RemoteException e)
		{
			// The localized error text comes first, followed by a blank line and the exception
			// type and stack trace.
			txErrorOnBuy = getString(R.string.gemsources_entrance_bt_donateGPInApp_error)+"\n\n"+"Failed to buy item: RemoteException:"+Log.getStackTraceString(e);
		}
		catch(IntentSender.SendIntentException e)
		{
			txErrorOnBuy = getString(R.string.gemsources_entrance_bt_donateGPInApp_error)+"\n\n"+"Failed to buy item: SendIntentException:"+Log.getStackTraceString(e);
		}
		
		//show error
		if(txErrorOnBuy!=null)
		{
			// The dialog is reached only when one of the two exceptions was caught; a successful
			// launch leaves txErrorOnBuy null.
			final ArtDialog c = new ArtDialog(getActivity());
			c.txtTitle.setText(R.string.ZTS_Information);
			c.txtMsg.setText(txErrorOnBuy);
			c.btCancel.setVisibility(View.GONE);
			c.btOK.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
			        c.cancel();							
				}            	
			});
			c.show();
		}	
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View rv = inflater.inflate(R.layout.gemsources_in_app, container);
		
		//bt gems
		Button btGemPack1 = (Button)rv.findViewById(R.id.btGemPack1);
		btGemPack1.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				// The four buttons differ only in the product id they pass.
				initiateInAppPayment(Defines.DONATE_GP_IN_APP_10_GEMS);
			}
		});

		Button btGemPack2 = (Button)rv.findViewById(R.id.btGemPack2);
		btGemPack2.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				initiateInAppPayment(Defines.DONATE_GP_IN_APP_50_GEMS);
			}
		});

		Button btGemPack3 = (Button)rv.findViewById(R.id.btGemPack3);
		btGemPack3.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				initiateInAppPayment(Defines.DONATE_GP_IN_APP_120_GEMS);
			}
		});

		Button btGemPack4 = (Button)rv.findViewById(R.id.btGemPack4);
		btGemPack4.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				initiateInAppPayment(Defines.DONATE_GP_IN_APP_400_GEMS);
			}
		});	
		
		// Set default menu font
		Typeface font = Typeface.createFromAsset(getActivity().getAssets(), Defines.FONT_MENU);
		Button[] btns = {btGemPack1, btGemPack2, btGemPack3, btGemPack4};
		for(Button bt : btns)
			bt.setTypeface(font);
		
		//ret
		return rv;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// This dialog gets its own separate inflation of the same layout as its content.
		Dialog a = new Dialog(getActivity(), R.style.Theme_Transparent_Light);
		LayoutInflater i = getActivity().getLayoutInflater();
		View v = i.inflate(R.layout.gemsources_in_app, null);

		//set color
		Drawable d = new ColorDrawable(Color.BLACK);
		// An alpha of 130 out of 255 makes the black background roughly half transparent.
		d.setAlpha(130);
		a.getWindow().setBackgroundDrawable(d);		
		a.getWindow().setContentView(v);
        // These edits change the window's attributes object directly: the dialog wraps its content
        // and is centered. setCanceledOnTouchOutside lets a tap outside the dialog dismiss it.
        WindowManager.LayoutParams params = a.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        a.setCanceledOnTouchOutside(true);
        
		return a;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}

	@Override
	public void onDetach()
	{ 
		super.onDetach();
	}
}
