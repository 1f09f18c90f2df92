package com.library.zts;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.library.zts.ZTSIcon.ZTSIconPackHandleActivity;
import com.library.zts.ZTSIcon.ZTSIconPackHandleActivity.AppBinding;
import com.library.zts.ZTSIcon.ZTSIconPackSelect;

/**
 * Class for handling icon pack click event within the icon pack list
 *
 */
class ZTSIconPackHandleActivityItemClickListener implements OnItemClickListener
{
	final ZTSIconPackHandleActivity outer;
	/**
	 * Constructor from parent {@link ZTSIcon.ZTSIconPackHandleActivity}
	 * @param outer - the parent 
	 */
	ZTSIconPackHandleActivityItemClickListener(ZTSIconPackHandleActivity outer)
	{
        this.outer = outer;
	}

	/**
	 * Open the image selection of the clicked icon pack
	 */
	@Override					
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		Intent intent = new Intent(outer, ZTSIconPackSelect.class);
		// The list adapter holds the AppBinding entries set when the scan finished, so pos maps
		// directly to one icon pack.
		intent.putExtra("apkName", ((AppBinding) outer.getListAdapter().getItem(pos)).apkName);
		// Request code 1 comes back with the picked image when ZTSIconPackSelect finishes.
		outer.startActivityForResult(intent, 1);
	}
	
}
