package com.tellevan.strategylibrary;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.tellevan.strategylibrary.core.FragmentActivityLocalized;
import com.tellevan.strategylibrary.core.ToolsForAndroid;
import com.tellevan.strategylibrary.map.MapIdent;

/**
 * An activity representing a list of Map Marketplace items. This activity
 * also implements the detail screen to show map details. In single-pane mode
 * the activity presents a list of items, which when touched, lead to a
 * {@link GameSetupActivity} representing item details. In two-pane mode the activity presents the
 * list of items and details fragment side-by-side.
 * <p>
 * The list of items is a
 * {@link MarketListFragment} and the details is a {@link GameSetupFragment} .
 * <p>
 * This activity also implements the required
 * {@link MarketListFragment.Callbacks} interface to listen for item selections.
 */
public class MarketListActivity extends FragmentActivityLocalized implements MarketListFragment.Callbacks {

	/**
	 * Whether or not the activity is in two-pane mode.
	 */
	private boolean mTwoPane;
	
	/**
	 * Music stops on pause unless continueMusic was set. onResume clears the flag again, so it
	 * covers only the next pause.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (!continueMusic) MusicManager.pause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		continueMusic = false;
		MusicManager.start(this, 0);
	}
	
	boolean continueMusic = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ToolsForAndroid.onCreateMenuActivity(this);

	    Bundle extras = getIntent().getExtras(); 
	    if (extras != null) {
	    	PredefMapsFragment.EListType listType = (PredefMapsFragment.EListType)extras.getSerializable("list_type");
	    }
		
		setContentView(R.layout.activity_market_list);		
		Window window = getWindow();	
		window.getDecorView().setBackgroundColor(getResources().getColor(android.R.color.black)); 

		if (findViewById(R.id.market_list_detail_container) != null) {
			// The detail container view is present only in some layouts.
			// If this view is present, then the activity should be in
			// two-pane mode.
			mTwoPane = true;
 
			// In two-pane mode, list items should be given the
			// 'activated' state when touched.
			((MarketListFragment) getSupportFragmentManager()
					.findFragmentById(R.id.market_list))
					.setActivateOnItemClick(true);
		}
	}

	/**
	 * Callback method from {@link MarketListFragment.Callbacks} indicating that
	 * the given item was selected.
	 */
	@Override
	public void onItemSelected(MarketListFragment.ArrayItem item, WorldMap.Tile prefetchedImageTiles[][]) {
		// Items still loading from the server have no MapIdent, and a tap on them does nothing.
		if (item.mi != null) {
			MapIdent mi = item.mi;
			int marketId = item.marketMapListItem.getMupID();
			// The GEM price applies only in public mode. In every other mode the map opens with a
			// bet of 0.
			int betGEM = 0;
			if (MarketListFragment.isModePublic()) {
				betGEM = item.marketMapListItem.gemPrice;
				if ((new AccountDataHandler()).getAccountData().isMarketMapOwned(item.marketMapListItem.mapKey)) betGEM = 0; // do not pay for own map
			}
			
			// GameSetupFragment reads these static fields when it starts. They must be set before
			// either the fragment or the activity is created.
			GameSetupFragment.paramPass = new GameSetupFragment.ParamPass(true, false, marketId, betGEM, 
					MarketListFragment.isModeRevise());
			GameSetupFragment.parameterPassMapIdent = mi;
			if (mTwoPane) {
				Bundle arguments = new Bundle();
				arguments.putString("map_name", mi.fileName);
				arguments.putInt("map_s_col", mi.sizeColumns);
				arguments.putInt("map_s_row", mi.sizeRows);
				// Both branches pass the same keys and list type. Keep them in step when changing
				// either one.
				arguments.putSerializable("list_type", PredefMapsFragment.EListType.CAMPAIGN);  
				GameSetupFragment fragment = new GameSetupFragment();
				fragment.setArguments(arguments);
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.market_list_detail_container, fragment).commit();
			} else {
				Intent detailIntent = new Intent(this, GameSetupActivity.class);
				detailIntent.putExtra("map_name", mi.fileName);
				detailIntent.putExtra("map_s_col", mi.sizeColumns);
				detailIntent.putExtra("map_s_row", mi.sizeRows);
				detailIntent.putExtra("list_type", PredefMapsFragment.EListType.CAMPAIGN);
				detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(detailIntent);
			}
		}
	}
}
