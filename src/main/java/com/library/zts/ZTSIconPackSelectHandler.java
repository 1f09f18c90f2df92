package com.library.zts;

import android.os.Handler;
import android.os.Message;

import com.library.zts.ZTSIcon.ZTSIconPackSelect;

/**
 * The load thread sends the image count first, then -1 per image, then -3. A count of zero still
 * goes to setMax.
 */
class ZTSIconPackSelectHandler extends Handler {
	final ZTSIconPackSelect outer;
	ZTSIconPackSelectHandler(ZTSIconPackSelect outer) {
		this.outer = outer;
	}
	@Override
	public void handleMessage(Message msg) {
		// message -3 when loading is done, -1 for each loaded image,
		// otherwise the number of images
		if(msg.what == -3)
		{
			outer.pd.hide();
			outer.mGrid.setAdapter(outer.new IconsAdapter());
		}
		else if(msg.what==-1)
			outer.pd.incrementProgressBy(1);
		else
			outer.pd.setMax(msg.what);
	}
};
