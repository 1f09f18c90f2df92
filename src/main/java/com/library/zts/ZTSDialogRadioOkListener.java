package com.library.zts;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import com.library.zts.ZTSIcon.ZTSDialogRadio;

/**
 * Class for handling Ok button click event. Call parent's abstract method
 *
 */
class ZTSDialogRadioOkListener implements OnClickListener
{
    final ZTSDialogRadio outer;
	/**
	 * Constructor from parent {@link ZTSIcon.ZTSDialogRadio}
	 * @param outer - the parent 
	 */
	ZTSDialogRadioOkListener(ZTSDialogRadio outer)
	{
        this.outer = outer;
	}

	/**
	 * Call parent's method with selectedItem
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The Ok button's own which index is ignored. The last radio choice stored by the item
		// listener is passed instead.
		outer.onOkClick(dialog, outer.selectedItem);
	}

};
