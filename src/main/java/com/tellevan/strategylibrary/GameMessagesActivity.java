/*
 * Shows the message screen and copies the intent's mode and signal row and column into
 * GameMessagesFragment's static fields.
 */
package com.tellevan.strategylibrary;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

public class GameMessagesActivity extends FragmentActivity {
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Must be called before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.game_messages_activity);
	    Bundle extras = getIntent().getExtras();
	    if (extras != null) {
	        // A missing mode gives null, and missing row or column gives 0.
	        GameMessagesFragment.viewMode = (GameMessagesFragment.EMode) extras.getSerializable("mode");
	        GameMessagesFragment.signalToRow = extras.getInt("row", 0); 
	        GameMessagesFragment.signalToCol = extras.getInt("col", 0); 
	    }
	}
}
