package com.library.zts;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import com.library.zts.ZTSIcon.ZTSDialogRadio;

/**
 * Class for handling radio button click event set selectedItem
 *
 */
class ZTSDialogRadioItemClickListener implements OnClickListener
{
    final ZTSDialogRadio outer;
	/**
	 * Constructor from parent {@link ZTSIcon.ZTSDialogRadio}
	 * @param outer - the parent 
	 */
	ZTSDialogRadioItemClickListener(ZTSDialogRadio outer)
	{
        this.outer = outer;
	}

	/**
	 * Set selectedItem
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only records the choice. The parent sees it in onOkClick when Ok is pressed, so Cancel
		// drops it.
		outer.selectedItem = which;
	}

};
