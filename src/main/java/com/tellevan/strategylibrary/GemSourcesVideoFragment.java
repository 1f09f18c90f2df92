/*
 * Video donation screen with three buttons that share the menu font. The first opens the donation
 * web link, and the second shows an AdBuddiz ad only when a logged-in player global id exists;
 * otherwise it shows the not-logged dialog. The third button has a listener with an empty body.
 * msgNotLogged builds the same single-button information dialog as GemSourcesFragment.
 */
package com.tellevan.strategylibrary;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import com.library.zts.ZTSPacket;
import com.purplebrain.adbuddiz.sdk.AdBuddiz;
import com.tellevan.strategylibrary.VisualPack.ArtDialog;

/**
 * Fragment of Donate Video
 * 
 *
 */
public class GemSourcesVideoFragment extends Fragment 
{

	// constructor
	public GemSourcesVideoFragment() 
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		//set view
		View rootView = inflater.inflate(R.layout.gemsources_video, container, false);
		
		// Bt DONATE
		Button btDonate = (Button)rootView.findViewById(R.id.btDonate);
		btDonate.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// The link opens through ZTSPacket.showWebUrl using the hosting activity.
				ZTSPacket.showWebUrl(getActivity(), Defines.URL_DONATELINK);
			}
		});

		// DONATE EMAIL
		Button btDonateEmail = (Button)rootView.findViewById(R.id.btDonateEmail);
		btDonateEmail.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				//get player info
				String userId = AccountFragment.getLoggedPlayerGlobalID(getActivity());
				AccountFragment.getLoggedPlayerName(getActivity());
				if(userId != null)
				{
					//request show
					AdBuddiz.showAd(getActivity());
				}
				else
				{
					msgNotLogged();
				}
			}
		});

		// DONATE Gift
		Button btDonateGift = (Button)rootView.findViewById(R.id.btDonateGift);
		btDonateGift.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
			}
		});

		// Set default menu font
		Typeface font = Typeface.createFromAsset(getActivity().getAssets(), Defines.FONT_MENU);
		Button[] btns = {btDonate, btDonateEmail, btDonateGift};
		for(Button bt : btns)
			bt.setTypeface(font);

		//ret view
		return rootView;
	}
	
	////////////////////////////////////
	// Send a message of device not logged
	public void msgNotLogged()
	{
		// Only OK is shown, and it just closes the dialog; nothing else happens.
		final ArtDialog a = new ArtDialog(getActivity());
		a.txtTitle.setText(R.string.ZTS_Information);
		a.txtMsg.setText(R.string.account_logged_none);
		a.btCancel.setVisibility(View.GONE);
		a.btOK.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
		        a.cancel();							
			}            	
		});
		a.show();
	}

}
