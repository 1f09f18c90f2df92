package com.tellevan.strategylibrary.messaging;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.library.zts.Prefs;
import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.account.invites.InviteListActivity;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.gems.GemSourcesMyApps;
import com.tellevan.strategylibrary.gems.GemsourceCallManager;

/**
 * Description:
 * Notifier interaction to help increase free gem giveaways.
 * Warns specific times when user can get more gems by promoting or completing
 * related activity.
 *
 */
public class GemAvailableNotifManager { 

	/**
	 * Cleared at the start of each showGemAvailableNotifs call, so it only holds errors from the
	 * latest call.
	 */
	public static ThrowedExceptions throwGemAvailManagerException = new ThrowedExceptions();


    public static final String C_PREF_TS_APP = "TS_APP"; // Timestamp for My Apps reminder
    public static final String C_PREF_TS_GP = "TS_GP"; // Timestamp for Google Play Market reminder
    public static final String C_PREF_TS_GP0 = "TS_GP0"; // First playreview reminder
    public static final String C_PREF_TS_INVITE = "TS_INVITE"; // Timestamp for Invite
    public static final String C_PREF_TS_INVITE_SENT = "TS_INVITE_SENT"; // Timestamp if invite sent

    /**
	 * Show gem related warnings when conditions met.
	 * 
	 * @param activity
	 * @param accountDataHandler Can be null.
	 */
	public static void showGemAvailableNotifs(final Activity activity, AccountDataHandler accountDataHandler) { 
		throwGemAvailManagerException.clear();
		try {
			// Falls back to a fresh handler when the caller passes null.
			if (accountDataHandler == null)
				accountDataHandler = new AccountDataHandler();

			String newNeutralButtonText = null;
			String text = null;
			int title = R.string.dialog_gemsource_available_title;
			View.OnClickListener onClickListener = null;

			final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(activity);
			
			String clickMsg = "";
			// The checks run in a fixed priority: My Apps, first review, later review, then
			// invite. At most one reminder is shown per call.
			if (isNeedAppWarn(accountDataHandler)) {
				newNeutralButtonText = Lang.getString(R.string.gemsources_entrance_bt_my_apps);
				clickMsg = Lang.getString(R.string.dialog_gemsource_available);
				text = Tools.stringFormat(clickMsg, newNeutralButtonText);

				onClickListener = new View.OnClickListener() { 
					public void onClick(View v) {
						GemSourcesMyApps.callMyAppsDialog(activity);
						artDialog.dismiss();
					} 
				};
				// Each branch stamps its timestamp as soon as the dialog is prepared. Pressing
				// "not now" therefore also restarts the 5-day wait.
				Prefs.set(C_PREF_TS_APP, System.currentTimeMillis());
			} else if (isNeedMarketFirstWarn(accountDataHandler)) {
				newNeutralButtonText = Lang.getString(R.string.gemsources_entrance_bt_promote_gp);
				title = R.string.ZTS_Information;
				text = Lang.getString(R.string.dialog_gemsource_gp_review);
				
				onClickListener = new View.OnClickListener() { 
					public void onClick(View v) {
						GemsourceCallManager.callMarketReview(activity, null);
						artDialog.dismiss();
					} 
				};
				Prefs.set(C_PREF_TS_GP0, System.currentTimeMillis());
			} else if (isNeedMarketWarn(accountDataHandler)) {
				newNeutralButtonText = Lang.getString(R.string.gemsources_entrance_bt_promote_gp);
				clickMsg = Lang.getString(R.string.dialog_gemsource_available);
				text = Tools.stringFormat(clickMsg, newNeutralButtonText);
				
				onClickListener = new View.OnClickListener() { 
					public void onClick(View v) {
						GemsourceCallManager.callMarketReview(activity, null);
						artDialog.dismiss();
					} 
				};
				Prefs.set(C_PREF_TS_GP, System.currentTimeMillis());
			} else if (isNeedInviteWarn(accountDataHandler)) {
				newNeutralButtonText = Lang.getString(R.string.gemsources_entrance_bt_invite);
				clickMsg = Lang.getString(R.string.dialog_gemsource_available);
				text = Tools.stringFormat(clickMsg, newNeutralButtonText);

				onClickListener = new View.OnClickListener() { 
					public void onClick(View v) {
						InviteListActivity.startInviteListActivity(activity);
						artDialog.dismiss();
					} 
				};
				Prefs.set(C_PREF_TS_INVITE, System.currentTimeMillis());
			}

			// When no condition matched, text stays null and nothing is shown.
			if (text != null) { 
		    	ImageView newTiledImg = new ImageView(activity);
		    	artDialog.llInject.addView(newTiledImg);
		    	
		    	int imgc = R.drawable.gem_big;
		    	newTiledImg.setImageResource(imgc);
		    	newTiledImg.setMinimumHeight(200);
				
				artDialog.txtTitle.setText(title);
				artDialog.txtMsg.setText(text);
				artDialog.btNeutral.setVisibility(View.VISIBLE);
				artDialog.btNeutral.setText(newNeutralButtonText);
				artDialog.btNeutral.setOnClickListener(onClickListener);
				artDialog.btCancel.setVisibility(View.GONE);
				artDialog.btOK.setText(R.string.dalog_button_not_now);
				artDialog.btOK.setOnClickListener(new View.OnClickListener() { 
					public void onClick(View v) {
						artDialog.cancel();
					} 
				});  
				artDialog.show();  
			}

        } catch (Exception e) {
        	throwGemAvailManagerException.append("throwGemAvailManager json Error: " + Log.getStackTraceString(e));
        }
	}

    /**
     * Warning about sharing. If invite sent then warning will not activated anymore.
     */
	private static boolean isNeedInviteWarn(AccountDataHandler accountDataHandler) {
		float tsInvite0Elapsed = getTsElapsedDays((Long) Prefs.get(C_PREF_TS_INVITE, 0L));
        // If already invite sent, no need to warn user anymore.
        long tsInviteSent = Prefs.get(C_PREF_TS_INVITE_SENT, 0L);

        // The reminder stops for good once TS_INVITE_SENT holds any nonzero value.
        return tsInvite0Elapsed > 5.0f
                && tsInviteSent == 0
				&& accountDataHandler.getAccountData().
						hasCompletedMapCount(5);// Do not warn on first rounds.
	}

    /**
     * First CustomerReview. Only if 4 maps completed, and not yet 8.
     */
	private static boolean isNeedMarketFirstWarn(AccountDataHandler accountDataHandler) {
		float tsGp0Elapsed = getTsElapsedDays((Long) Prefs.get(C_PREF_TS_GP0, 0L));
		
		// Completed-map checks with 4 and 8 bound this reminder. From 8 upward, isNeedMarketWarn
		// applies instead.
		return  tsGp0Elapsed > 5.0f
                && !GemsourceCallManager.isMarketReviewRewarded(accountDataHandler)
				&& accountDataHandler.getAccountData().
						hasCompletedMapCount(4)// Do not warn on first rounds.
                && !accountDataHandler.getAccountData().
                        hasCompletedMapCount(8); // From 8 completed maps the second reminder takes over.
	}

    /**
     * Second CustomerReview. Only if 8 level completed.
     */
	private static boolean isNeedMarketWarn(AccountDataHandler accountDataHandler) {
		float tsGpElapsed = getTsElapsedDays((Long) Prefs.get(C_PREF_TS_GP, 0L));
		
        // Both review reminders stop once the market review reward has been granted.
        return tsGpElapsed > 5.0f
                && !GemsourceCallManager.isMarketReviewRewarded(accountDataHandler)
                && accountDataHandler.getAccountData().
                        hasCompletedMapCount(8);// Do not warn on first rounds.
	}

    /**
     * Warning for my apps.
     */
	private static boolean isNeedAppWarn(AccountDataHandler accountDataHandler) {
		AccountDataHandler.AccountData accountData = accountDataHandler.getAccountData();
		
		float tsAppElapsed = getTsElapsedDays((Long) Prefs.get(C_PREF_TS_APP, 0L));
		
		// Requires the completed-map check with 6, and at least one My Apps entry still
		// unrewarded.
		return tsAppElapsed > 5.0f
				&& !GemSourcesMyApps.isAllOfMyAppRewarded(accountDataHandler)
				&& accountData.hasCompletedMapCount(6);
	}

    public static float getTsElapsedDays(Long tsInvite0) {
        // An unset timestamp reads as 1000 days, which is above every 5-day threshold, so a
        // reminder may appear on its first eligible call.
        if (tsInvite0 == null || tsInvite0 == 0f) return 1000f; // not set yet: treat as long ago.

        long tsInvite0ElapsedMs = System.currentTimeMillis() - tsInvite0;
        // Converts milliseconds to days. For example, 432,000,000 ms is exactly 5.0 days, which
        // still fails the strict "> 5.0f" checks.
        return tsInvite0ElapsedMs / 1000f/60f/60f/24f;
    }

    /**
     * Clears the My Apps and Google Play reminder timestamps.
     */
    public static void clearReminderTs() {
        // Only the My Apps and later-review stamps are removed. Those reminders read as never
        // shown again, while the first-review and invite stamps are kept.
        Prefs.remove(ZTSApplication.getContext(), GemAvailableNotifManager.C_PREF_TS_APP);
        Prefs.remove(ZTSApplication.getContext(), GemAvailableNotifManager.C_PREF_TS_GP);
    }
}
