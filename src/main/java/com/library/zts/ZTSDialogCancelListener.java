package com.library.zts;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import com.library.zts.ZTSIcon.ZTSDialog;

/**
 * Class for handling Cancel button click event. Deliver the click 
 * event to parent's customizable listener
 *
 */
class ZTSDialogCancelListener implements OnClickListener
{
    final ZTSDialog outer;
	/**
	 * Constructor from parent {@link ZTSIcon.ZTSDialog}
	 * @param outer - the parent 
	 */
	ZTSDialogCancelListener(ZTSDialog outer)
	{
        this.outer = outer;
	}

	/**
	 * Just call the parent's listener
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The parent's listener is optional; with none set, Cancel only closes the dialog. The
		// text argument is always null.
		if(outer.onCancelListener != null)
			outer.onCancelListener.onClick(null, dialog, which);
	}
};
