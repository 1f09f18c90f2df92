/*
 * Hosts the unit editor in full screen: onCreate sets the layout, hides the status bar and shows
 * the editor fragment once, and onBackPressed asks for confirmation before leaving.
 */
package com.tellevan.strategylibrary.unit;

import android.os.Bundle;
import android.view.View;

import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.core.FragmentActivityLocalized;

/**
 * Activity hosting the unit editor.
 */

public class UnitEditActivity extends FragmentActivityLocalized {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.unit_editor_activity);
		View decorView = getWindow().getDecorView();
		int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
		decorView.setSystemUiVisibility(uiOptions);
		
		// Only on first creation: after recreation the fragment manager restores the fragment, so
		// showing it again would add a duplicate.
		if (savedInstanceState == null) {
			UnitEditFragment fragment = new UnitEditFragment();
			fragment.show(getSupportFragmentManager(), "map_edit");
		}
	}
	
	@Override
	public void onBackPressed() {
		final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(this);
		dialog.txtTitle.setText(R.string.ZTS_Confirmation);
		dialog.txtMsg.setText("Do you really want to exit?");
		dialog.btOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The default back handling runs only from the OK button, so closing the dialog
				// any other way keeps the editor open.
				UnitEditActivity.super.onBackPressed();
				dialog.cancel();
			}
		});
		dialog.show();
	}
}
