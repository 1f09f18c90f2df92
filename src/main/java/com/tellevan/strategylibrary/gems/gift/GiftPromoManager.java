/*
 * Redeems a promo code and grants the gifts the server returns. promoClicking asks for the code in
 * a dialog, and its OK button hands the text to checkAndHandlePromo. That calls netCollectPromo,
 * which sends an asynchronous HTTP GET and passes the two result strings and the decoded GiftPack
 * to a listener. The listener then shows either the collected items or an error dialog.
 */
package com.tellevan.strategylibrary.gems.gift;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSHttp;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.account.Gifts;
import com.tellevan.strategylibrary.account.shop.GemIncome;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.gems.daily.DailyGiftManager;
import com.tellevan.strategylibrary.gems.daily.DailyItem;
import com.tellevan.strategylibrary.server.GameUploadManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class GiftPromoManager {
	
	/**
	 * Gets the internal result code, the result string and the pack, which is null unless the
	 * result string compared equal to "OK".
	 */
	public static interface OnNetCollectPromoFinishedListener {
		void OnNetCollectPromoFinished(String rInt, String rStr, GiftPack pack);
	}

	public static void netCollectPromo(String promoCode, final OnNetCollectPromoFinishedListener postFunction) {
		// the code is typed by the user, so it is encoded before going into the query
		String encodedCode;
		try {
			// String.valueOf turns a null code into the text "null", so encoding does not fail on
			// it; if UTF-8 is reported unsupported, the raw code is sent.
			encodedCode = URLEncoder.encode(String.valueOf(promoCode), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			encodedCode = promoCode;
		}
		String url = Defines.URL_PROMOTION_COLLECT +
				"?project=" +		Defines.APP_PREFIX +
				"&user=" +			AccountDataHandler.getLoggedPlayerGlobalID(ZTSApplication.getContext()) +
				"&c=" +				encodedCode +
				"&h=" +				GameUploadManager.getH();
		
		
		// The check runs before any request is made, so a null listener fails at once.
		if(postFunction == null) {
			throw new RuntimeException("Wrong call to netCollectPromo, no listener set");
		}
			
		
		new ZTSHttp.httpGet(url, new ZTSHttp.OnHttpFinishedListener() {				
			@Override
			public void OnHttpFinished(ZTSHttp.ResponsePack result) {			
				// On a technical error the callback returns without calling the listener, so the
				// caller gets no notice.
				if(result.hasTechnicalError())
					return;
				
				// Only an "OK" result string makes the payload get unzipped and parsed into a
				// GiftPack.
				if(ZTSPacket.cmpString(result.result, "OK")) {
					String str = "";
					try {
						str = ZTSPacket.Serializing.getStringUnzipped(result.resultData);
						GiftPack pack = new Gson().fromJson(str, GiftPack.class);
						if(postFunction != null)
							postFunction.OnNetCollectPromoFinished(result.resultInternal, result.result, pack);
					} catch (Exception e) {
						// The listener runs inside this try, so an exception it throws is also
						// rethrown here, with both payload forms appended to the message.
						throw new RuntimeException("Error on promo collect json deencode:" + e.getMessage() + "unzipped:" + str + "zipped:" + result.resultData);
					}
				} else {
					if(postFunction != null)
						postFunction.OnNetCollectPromoFinished(result.resultInternal, result.result, null);
				}
			}
		}).execute("");
	}

	public static void promoClicking(final Activity activity) {
		if(AccountDataHandler.hasAccount()) {
			final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(activity); 
			dialog.txtTitle.setText(R.string.ZTS_Information);
			dialog.txtMsg.setText(R.string.gemsources_entrance_promo_enter_code);
			final EditText codeInput = new EditText(activity); //just mini and one edittext
			dialog.llInject.addView(codeInput);
			dialog.llInject.setVisibility(View.VISIBLE);
			dialog.btOK.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog closes as soon as the request starts, and the outcome appears
					// later in a new dialog.
					checkAndHandlePromo(activity, codeInput.getText().toString());
					dialog.cancel();
				}
			});
			
			dialog.show();
		} else {
			final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(activity); 
			dialog.txtTitle.setText(R.string.ZTS_Warning);
			dialog.txtMsg.setText(R.string.gemsources_entrance_promo_err_not_logged_in);
			dialog.btCancel.setVisibility(View.GONE);
			dialog.btOK.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.cancel();
				}
			});
			
			dialog.show();
		}
	}

	public static void checkAndHandlePromo(final Activity activity, String promoCode) {		
		GiftPromoManager.netCollectPromo(promoCode, new OnNetCollectPromoFinishedListener() {
			@Override
			public void OnNetCollectPromoFinished(String rInt, String rStr, GiftPack pack) {
				// The internal code starts as the error text, so anything other than "OK" is shown
				// to the player unchanged.
				String error = rInt;
				if(ZTSPacket.cmpString(error, "OK")) {
					// Known refusals map to localized messages, and a pack is still required when
					// the result string is "OK".
					if(!ZTSPacket.cmpString(rStr, "OK")) {
						if(ZTSPacket.cmpString(rStr, "USER_NOT_ACTIVE")) {
							error = Lang.getString(R.string.gemsources_entrance_promo_err_banned);
						} else if(ZTSPacket.cmpString(rStr, "CODE_ALREADY_USED")) {
							error = Lang.getString(R.string.gemsources_entrance_promo_err_already_used_code);
						} else if(ZTSPacket.cmpString(rStr, "CODE_EXPIRED")) {
							error = Lang.getString(R.string.gemsources_entrance_promo_err_code_expired);
						} else if(ZTSPacket.cmpString(rStr, "NOT_EXISTING_CODE")) {
							error = Lang.getString(R.string.gemsources_entrance_promo_err_invalid_code);
						} else if(ZTSPacket.cmpString(rStr, "TOO_MANY_TRIES")) {
							error = Lang.getString(R.string.gemsources_entrance_promo_err_too_many_tried);
						} else if(ZTSPacket.cmpString(rStr, "STARTER_PACK_ALREADY_USED")) {
							error = Lang.getString(R.string.gemsources_entrance_promo_err_second_starter_pack);
						} else // others originate from server and are shown as they are
							error = rStr;
					} else { // so OK here to check pack
						if(pack == null)
							error = "No pack found";
						else
							error = "";
					}
				}
				
				
				// Example: rInt "OK", rStr "OK" and a pack with two items leave the error empty,
				// so each item is collected with PROMO as its source and its message is appended
				// to the collected text.
				if(ZTSPacket.isStrEmpty(error)) {
					// gems collected, lets see what etc...
					String received = Lang.getString(R.string.invite_collected);
					
					for(DailyItem item : pack.items) {
						received += Gifts.collectAndReturnMsg(null, item.giftType, item.amount, GemIncome.EGemSources.PROMO, false);
					}
					
					DailyGiftManager.showMessageReceived(activity, received);
				} else {
					// error happened
					final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(activity); 
					dialog.txtTitle.setText(R.string.ZTS_Warning);
					// The generic promo error heading comes first, followed by the specific error
					// text on a new line.
					dialog.txtMsg.setText(Lang.getString(R.string.gemsources_entrance_promo_err) + "\n" + error);
					dialog.btCancel.setVisibility(View.GONE);
					dialog.btOK.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.cancel();
						}
					});
					
					dialog.show();
				}
			}
		});
	}
}
