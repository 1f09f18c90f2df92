/*
 * Hosts GemSourcesVideoFragment in an activity with no title bar. Before showing it, the activity
 * sets the AdBuddiz publisher key and starts caching ads, so an ad can be ready when the fragment
 * asks for one. It also pauses and restarts background music through MusicManager in step with the
 * activity lifecycle.
 */
package com.tellevan.strategylibrary;

import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import android.view.Window;

import com.purplebrain.adbuddiz.sdk.AdBuddiz;
import com.tellevan.strategylibrary.gems.GemSourcesVideoFragment;

/**
 * Activity of Donate Video
 * 
 *
 */
public class GemSourcesVideoActivity extends FragmentActivity
{
	/**
	 * When true, onPause leaves the music playing. onResume resets it to false, so it has to be
	 * set again before each transition that should keep the music going.
	 */
	boolean continueMusic=false;
	@Override protected void onPause()
	{
		super.onPause();
		//stop music
		if(!this.continueMusic)
			MusicManager.pause();
	}

	@Override protected void onResume()
	{
		super.onResume();
		//start music
		this.continueMusic = false;
		MusicManager.start(this, 0);		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		//AdBuddiz
		AdBuddiz.setPublisherKey(Defines.APP_AD_BUDDIZ_PRODUCT_KEY);
		// The publisher key is set before caching so that ad requests are made under that key.
		AdBuddiz.cacheAds(this);
		
		//request no title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		//set layout
		setContentView(R.layout.gemsources_video_container);
		
		// Add fragment
		if(savedInstanceState == null)
		{
			// Adding the fragment only on a fresh start avoids a duplicate after recreation,
			// because the fragment manager restores the fragment it already holds.
			Bundle arguments = new Bundle();

			// create Fragment
			GemSourcesVideoFragment fragment = new GemSourcesVideoFragment();
			fragment.setArguments(arguments);

			// add fragment
			getSupportFragmentManager().beginTransaction().add(R.id.gemsources_video_container, fragment).commit();
		}
	}
}
