package com.tellevan.strategylibrary.messaging;

import android.os.Bundle;

import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.core.FragmentActivityLocalized;
import com.tellevan.strategylibrary.core.ToolsForAndroid;

/**
 * Activity which shows the battle messages
 */
public class GameMessagesActivity extends FragmentActivityLocalized {
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ToolsForAndroid.onCreateMenuActivity(this);
		setContentView(R.layout.game_messages_activity);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {						
			// Values are handed to GameMessagesFragment through static fields. Without extras, the
			// previous values stay.
			GameMessagesFragment.viewMode = (GameMessagesFragment.EMode) extras.getSerializable("mode");			
			// Row and col default to 0 when absent.
			GameMessagesFragment.signalToRow = extras.getInt("row",0);//store the row into the static var	
			GameMessagesFragment.signalToCol = extras.getInt("col",0);//store the col into the static var	
			
		}
	}
}
