package com.library.zts;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.library.zts.ZTSIcon.ZTSDialog.OnOkClickListener;
import com.library.zts.ZTSIcon.ZTSIconOptions;

/**
 * Class for handling Ok button click event of a message 
 * dialog. The only job is opening Android Market for downloading AndExplorer
 *
 */
class ZTSIconOptionsMarketListener implements OnOkClickListener
{
    private static final long serialVersionUID = 1L;
    final ZTSIconOptions outer;
	/**
	 * Constructor from parent {@link ZTSIcon.ZTSIconOptions}
	 * @param outer - the parent 
	 */
	ZTSIconOptionsMarketListener(ZTSIconOptions outer)
	{
        this.outer = outer;
	}

	/**
	 * Open Android Market to download AndExplorer 
	 */
	@Override
	public void onClick(CharSequence text, DialogInterface dialog, int which) {
		String url = "market://search?q=pname:lysesoft.andexplorer";
		Intent emailIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
		// Started through outer.owner because this listener holds no context of its own. The text
		// argument is ignored, and owner must be set before Ok is clicked.
		outer.owner.startActivity(emailIntent);
	}

};
