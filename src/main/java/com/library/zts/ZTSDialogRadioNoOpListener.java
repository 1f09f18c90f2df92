package com.library.zts;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import com.library.zts.ZTSIcon.ZTSDialogRadio;

/**
 * Class for handling Cancel button click event. Just close the dialog
 *
 */
class ZTSDialogRadioNoOpListener implements OnClickListener
{
    /**
     * Used for Cancel. The empty onClick relies on the dialog closing itself after a button click,
     * and it keeps no selection.
     */
    final ZTSDialogRadio outer;
	/**
	 * Constructor from parent {@link ZTSIcon.ZTSDialogRadio}
	 * @param outer - the parent 
	 */
	ZTSDialogRadioNoOpListener(ZTSDialogRadio outer)
	{
        this.outer = outer;
	}

	/**
	 * This will close the dialog
	 */
	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		// no op
	}
};
