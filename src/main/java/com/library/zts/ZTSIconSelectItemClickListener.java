/*
 * When an item is tapped, returns the chosen icon to the caller with RESULT_OK and finishes the
 * activity.
 */
package com.library.zts;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.library.zts.ZTSIcon.ZTSIconOptions;
import com.library.zts.ZTSIcon.ZTSIconSelect;

class ZTSIconSelectItemClickListener implements OnItemClickListener {
	final ZTSIconSelect outer;
	ZTSIconSelectItemClickListener(ZTSIconSelect outer)
	{
		this.outer = outer;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos,
			long id) {
		Intent res = new Intent();
		// The bitmap goes out as bytes under "img_bytes" only when the entry has one.
		if(outer.mIcons[pos].icon != null)
			res.putExtra("img_bytes", ZTSIconOptions.convertToByteArray(((BitmapDrawable)outer.mIcons[pos].icon).getBitmap()));
		// -1 means no resource id, so an entry may send both extras, one of them, or neither.
		if(outer.mIcons[pos].resID != -1)
			res.putExtra("img_res", outer.mIcons[pos].resID);
		outer.setResult(Activity.RESULT_OK, res);
		ZTSPacket.log("ZTSIcon result(2)", "Ok");
		outer.finish();
	}

};
