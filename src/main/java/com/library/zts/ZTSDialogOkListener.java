package com.library.zts;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import com.library.zts.ZTSIcon.ZTSDialog;

/**
 * Class for handling Ok button click event. Deliver the click 
 * event to parent's customizable listener
 *
 */
class ZTSDialogOkListener implements OnClickListener
{
    final ZTSDialog outer;
	/**
	 * Constructor from parent {@link ZTSIcon.ZTSDialog}
	 * @param outer - the parent 
	 */
	ZTSDialogOkListener(ZTSDialog outer)
	{
        this.outer = outer;
	}

	/**
	 * Just call parent's listener 
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The parent's listener is optional; with none set, Ok only closes the dialog. The text
		// argument is always null.
		if(outer.onOkListener != null)
			outer.onOkListener.onClick(null, dialog, which);
	}

};
