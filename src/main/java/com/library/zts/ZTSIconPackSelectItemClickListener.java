/*
 * When a grid item is tapped, turns the drawable at that position into a byte array under the
 * "image" extra, returns it with RESULT_OK and finishes the activity.
 */
package com.library.zts;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.library.zts.ZTSIcon.ZTSIconOptions;
import com.library.zts.ZTSIcon.ZTSIconPackSelect;

class ZTSIconPackSelectItemClickListener implements OnItemClickListener {
	final ZTSIconPackSelect outer;
	ZTSIconPackSelectItemClickListener(ZTSIconPackSelect outer)
	{
		this.outer = outer;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos,
			long id) {
		Intent res = new Intent();
		// The cast needs every mIcons entry to be a BitmapDrawable, as ZTSIconPackSelectLoadThread
		// creates them.
		res.putExtra("image", ZTSIconOptions.convertToByteArray(((BitmapDrawable)outer.mIcons[pos]).getBitmap()));
		ZTSPacket.log("ZTSIcon result(1)", "Ok");
		outer.setResult(Activity.RESULT_OK, res);
		outer.finish();
	}
};
