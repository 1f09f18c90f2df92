package com.library.zts;

import android.os.Handler;
import android.os.Message;

import com.library.zts.ZTSIcon.ZTSIconArrayAdapterSmall;
import com.library.zts.ZTSIcon.ZTSIconPackHandleActivity;
import com.library.zts.ZTSIcon.ZTSIconPackHandleActivity.AppBinding;

/**
 * {@link Handler} that shows the scan thread's progress and
 * results on the screen
 * 
 */
class ZTSIconPackHandleActivityHandler extends Handler {
	final ZTSIconPackHandleActivity outer;
	ZTSIconPackHandleActivityHandler(ZTSIconPackHandleActivity outer)
	{
		this.outer = outer;
	}
	@Override
	public void handleMessage(Message msg) {
		// The scan thread sends "-3" when it is done and
		// another message for each checked package. Here we increment the progressDialog
		if(msg.what == -3)
		{
			outer.pd.hide();
			// Message -3 arrives once, after the scan thread has sorted iconPacks, so the list is
			// built only from the final sorted contents.
			outer.setListAdapter(new ZTSIconArrayAdapterSmall<AppBinding>(outer, android.R.layout.simple_list_item_1, outer.iconPacks));
		}			
		else
			outer.pd.incrementProgressBy(1);
	}
};
