/*
 * Runs the main menu screen. On creation it makes a fixed series of start-up checks, each of which
 * may open a dialog, and then attaches or restores the MainMenuFragment that shows the menu
 * itself. The checks cover resource-load errors kept in static exception holders across the
 * loaders, account consistency and gem totals, an outdated app version, daily login-streak gems,
 * news, messaging tokens and a cloud-backup copy of the account id and name. The lifecycle methods
 * pause and restart music and unregister the screen on/off receiver that onCreate stores. The
 * static JSON-load helpers at the end read, test and reset the same eighteen holders, so a new
 * holder must be added to all three.
 */
package com.tellevan.strategylibrary;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.google.firebase.messaging.FirebaseMessaging;
import com.library.zts.Prefs;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSConstants;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.account.shop.GemIncome;
import com.tellevan.strategylibrary.core.FragmentActivityLocalized;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.core.ToolsForAndroid;
import com.tellevan.strategylibrary.docs.WebDialogHandler;
import com.tellevan.strategylibrary.files.FileManager;
import com.tellevan.strategylibrary.files.LoadAchievements;
import com.tellevan.strategylibrary.files.LoadBuildables;
import com.tellevan.strategylibrary.files.LoadConsts;
import com.tellevan.strategylibrary.files.LoadEffectDefs;
import com.tellevan.strategylibrary.files.LoadGraphics;
import com.tellevan.strategylibrary.files.LoadInitialSetup;
import com.tellevan.strategylibrary.files.LoadMaps;
import com.tellevan.strategylibrary.files.LoadRaces;
import com.tellevan.strategylibrary.files.LoadShopItems;
import com.tellevan.strategylibrary.files.LoadSounds;
import com.tellevan.strategylibrary.files.LoadTransformTypes;
import com.tellevan.strategylibrary.gems.StreakManager;
import com.tellevan.strategylibrary.messaging.GemAvailableNotifManager;
import com.tellevan.strategylibrary.messaging.ThrowedExceptions;
import com.tellevan.strategylibrary.server.FirebaseNotificationManager;

public class MainMenu extends FragmentActivityLocalized {
	/**
	 * Set near the end of onCreate, either newly added or looked up after recreation. The back
	 * handler is registered before this is set, so it null-checks it.
	 */
	MainMenuFragment fragment;
	BroadcastReceiver receiverOnOff;
	/**
	 * Catch-all holder, reported under "Anyexception". It is one of the eighteen holders printed,
	 * tested and cleared by the static helpers below.
	 */
	public static ThrowedExceptions throwAnyException = new ThrowedExceptions();

	/**
	 * When true, the next onPause leaves music playing. onResume always resets it to false, so it
	 * covers only one pause.
	 */
	boolean continueMusic = false;
	
	@Override
	protected void onDestroy() {
		// Unregisters only if onCreate stored a receiver, so a null result from initReceiver does
		// not reach unregisterReceiver.
		if (receiverOnOff != null) {
			unregisterReceiver(receiverOnOff);
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (!continueMusic)
			MusicManager.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.continueMusic = false;

		MusicManager.start(this, 0);

		Google.checkPlayServices(this);

		Defines.appStartPointEvent(this);
	}

	/**
	 * Returns "OK" for null and the message unchanged otherwise, so the result is never null.
	 */
	String nullToOk(String msg) {
		if (msg == null)
			return "OK";
		return msg;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	   if (ToolsForAndroid.isDEVVersion()){
            ToolsForAndroid.AnrWatcher.start();
		}

		Tools.darkModeTurnoff(this);
		super.onCreate(savedInstanceState);

		// True only on a fresh start with no saved state. It gates the debug "load all units"
		// prompt so that prompt is not offered again when the activity is recreated.
		boolean onRecreate = true;
		if (savedInstanceState != null)
			onRecreate = false;

		ToolsForAndroid.onCreateMenuActivity(this);

		setContentView(R.layout.main_menu_container);

		//the custom and fragment onBackKey logic handler
		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				// if custom logic exists, run first
				if (fragment != null && fragment.mode != MainMenuFragment.EMenuMode.DEFAULT) {
					// A non-default menu mode is left first, so Back from a sub-mode returns to
					// the default menu instead of asking to quit.
					fragment.setMenuMode(MainMenuFragment.EMenuMode.DEFAULT);
				} else {
					VisualPack.ArtDialog quitDialog = VisualPack.ArtDialog.makeArtDialog(MainMenu.this);
					quitDialog.txtTitle.setText(R.string.ZTS_Confirmation);
					quitDialog.txtMsg.setText(Tools.tx("dialog_ask_quit_text"));
					quitDialog.btOK.setText(R.string.ZTS_Yes);
					quitDialog.btOK.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							quitDialog.dismiss();
							// Only the Yes button closes the activity. Dismissing the dialog any
							// other way keeps the menu open.
							finish();
						}
					});
					quitDialog.show();
				}
			}
		});

        // firebase messaging token handling
        com.tellevan.strategylibrary.server.FirebaseNotificationManager.initializeFirebase();

        // The token arrives asynchronously. A failed task is ignored, and only a successful result
        // is passed on to be stored and uploaded.
        com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        String token = task.getResult();
                        FirebaseNotificationManager.storeAndUploadIfTokenIsNew(token);
                        Log.e("FCM", "Current token received");
                    }
                });

		GameForm.preventServiceRun = false;

		ZTSConstantsFiller.init();

		// The checks below run in this order on every creation. Each dialog is shown without
		// waiting for the one before it, so several can be open at once.
		handleLatestAppCheck();
		// When the error reporter returns true, the mod directory is emptied before the remaining
		// checks run.
		if (ToolsForAndroid.ErrorReporterInitAndShow(this)){
			FileManager.clearModDir();
		}
		handleNews();
		handleLoginStreaks();

		Log.e("DEV", "is dev build?");

		// Only in debuggable builds on a fresh start: offers to build every unit sample up front
		// so load errors surface now. Otherwise the error check runs at once, in the else branch.
		if (onRecreate && ToolsForAndroid.isAppDebuggable(this)) {
			Log.e("DEV", "it is dev build!");

			final VisualPack.ArtDialog quitDialog = VisualPack.ArtDialog.makeArtDialog(this);
			quitDialog.txtTitle.setText(R.string.ZTS_Information);
			quitDialog.txtMsg.setText("Shall i load all units to see any load problems?");
			quitDialog.btCancel.setText(R.string.ZTS_Cancel);
			quitDialog.btOK.setText(R.string.ZTS_Yes);
			quitDialog.btOK.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {

					// Perform the start-up (laggy) operation
					quitDialog.btOK.setEnabled(false);
					quitDialog.btCancel.setEnabled(false);
					// A one-element array because the lambda cannot reassign a captured local. It
					// holds the last whole percentage shown, so the dialog text changes only when
					// the percentage does.
					final int[] progress = {-1};  // Use an array to hold progress

					// Samples are built off the UI thread. Each text change is posted back with
					// runOnUiThread, because views may only be touched on the UI thread.
					new Thread(() -> {
						int[] allUnitTypes = Unit.getAllUnitTypes();
						int len = allUnitTypes.length;
						int p1 = -1;
						for (int i = 0; i < len; i++) {
						    // Draft unit types are skipped but still count toward progress, so the
						    // bar still reaches 100%.
						    if (!Unit.isUnitDraft(allUnitTypes[i]))
						    	UnitSamples.getSample(allUnitTypes[i]);
							// Whole percent after item i. Example: len 200 gives 0 for i=0 (0.5
							// truncated), 1 for i=1 and 100 for i=199, so about one UI post per
							// percent rather than one per unit.
							p1 = (int) (((i + 1f) * 100f) / (float) len);
							final String progP0 = String.valueOf(p1) + "%(" + i + ")\n";
							if (p1 != progress[0]) {
								progress[0] = p1;
								runOnUiThread(() -> quitDialog.txtMsg.setText("Loading... " + progP0));
							}
						}

						// After loading, errors gathered while building samples are reported. OK
						// stays disabled, and Cancel becomes the only way out; its handler runs
						// the check again before closing.
						runOnUiThread(() -> {
							hasJsonErrors();
							quitDialog.btOK.setEnabled(false);
							quitDialog.btCancel.setEnabled(true);
							quitDialog.txtMsg.append("Done!\n");
						});
					}).start();
				}
			});
			quitDialog.btCancel.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Skipping the load still runs the error check, so load errors gathered so far
					// are reported either way.
					hasJsonErrors();
					quitDialog.cancel();
				}
			});
			quitDialog.show();
		} else {
			hasJsonErrors();
		}

		// One AccountDataHandler is created here and shared with the gem check and the
		// gem-notification step, so all three read the same loaded account data.
		AccountDataHandler adh = handleComprom();
		handleComprom2(adh);

		handleOldAppVersion();
		// Passing this activity. The static method works from any Activity.
		handleAndAskBStatus(this);

        // gem available notifications
		GemAvailableNotifManager.showGemAvailableNotifs(this, adh);

		// Stored so onDestroy can unregister it.
		receiverOnOff = ReceiverScreenONOFF.initReceiver(this, null);

		// handle Google cloud messaging
		handleGCM();

		// automatic account save if needed
		this.saveAccountIfNeeded();

		// store account id and name for the cloud backup
		if (AccountDataHandler.hasAccount()) {
			// Mirrors the account id and name into the separate "critical_prefs" file. A missing
			// value is read as null, and a null putString removes that key from the copy.
			Context ctx = ZTSApplication.getContext();
			SharedPreferences cloudPrefs = ctx.getSharedPreferences("critical_prefs", Context.MODE_PRIVATE);
			String accId= Prefs.getString(ctx,"acc_id", null);
			String accName = Prefs.getString(ctx,"acc_name", null);
			SharedPreferences.Editor editor = cloudPrefs.edit();
			editor.putString("acc_id", accId);
			editor.putString("acc_name", accName);
			editor.apply();
			Log.e("CLOUD", "Username saved");
			BackupManager ma = new BackupManager(ctx);
			// Only marks the data as changed. The system runs the actual backup later.
			ma.dataChanged();
			Log.e("CLOUD", "Backupmanager to dirty");
		}

		if (savedInstanceState == null) {
			// during initial setup, plug in the details fragment
			Bundle bundle = new Bundle();
			// On a fresh start the new fragment gets the launching intent's extras.
			// "isnetworkmode" defaults to false when absent.
			bundle.putString("parampass", getIntent().getStringExtra("parampass"));
			bundle.putBoolean("isnetworkmode", getIntent().getBooleanExtra("isnetworkmode", false));
			fragment = new MainMenuFragment();
			fragment.setArguments(bundle);
			getSupportFragmentManager().beginTransaction().add(R.id.main_menu_container, fragment).commit();
		} else {
			// After recreation the fragment manager has already restored the fragment, so it is
			// looked up by container id instead of adding a second one.
			fragment = (MainMenuFragment)getSupportFragmentManager().findFragmentById(R.id.main_menu_container);
		}

        Log.v(Defines.APP_PREFIX, "mainemnucreat");
	}

	/**
	 * For signed-in accounts, records today's app open and then asks for the streak state in the
	 * background. If today's reward is still unclaimed, it grants gems, saves the account, marks
	 * the day as collected and shows a collect dialog. Without an account, it only shows a short
	 * toast.
	 */
	private void handleLoginStreaks() {
		if (AccountDataHandler.hasAccount()) {

			StreakManager streakManager = new StreakManager(ZTSApplication.getContext());
			streakManager.onAppOpen();
			streakManager.getStreakInfoBg(new StreakManager.StreakInfoCallback() {
				@Override
				public void onResult(StreakManager.StreakInfo info) {
					int streakDays = info.streakDays;

					if (!info.collectedToday) {
						int totalGemCosts = ShopItems.getSumAllGemCosts();
						// Raising the cost sum to at least 4000 for this prefix makes
						// getStreakReward use the top cap of 5 gems.
						if (Defines.APP_PREFIX=="AOMW" && totalGemCosts < 4000) totalGemCosts = 4000;
						StreakReward reward = getStreakReward(totalGemCosts, streakDays);
						AccountDataHandler adh = new AccountDataHandler();
						// Gems are added and saved before the day is marked collected. The dialog
						// shows the prize and, as its second number, how many more gems a longer
						// streak can still add up to the cap.
						adh.getAccountData().gemAdd(reward.prizeCount, GemIncome.EGemSources.DAILY);
						adh.saveAccountData();
						streakManager.setCollectedToday();
						VisualPack.showGeneralGemsCollectDialog(MainMenu.this, streakDays + Tools.tx("dialog_gems_for_streak_title"),
								Tools.tx("dialog_gems_for_streak_msg"),
								reward.prizeCount,
								reward.maxReward - reward.prizeCount, true);
					} else {
						Log.e("STREAK", "Streak check says already claimed");
					}
				}
			});
		} else {
			Toast.makeText(this, Tools.tx("dialog_gems_for_streak_not_logged"), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Synchronous variant of handleLoginStreaks. It reads the streak with getStreakInfo on the
	 * calling thread and does not check for an account first.
	 */
	private void handleLoginStreaksOLD() {
		StreakManager streakManager = new StreakManager(ZTSApplication.getContext());
		streakManager.onAppOpen();

		StreakManager.StreakInfo info = streakManager.getStreakInfo();
		int streakDays = info.streakDays;

		if (!info.collectedToday) {
			int totalGemCosts = ShopItems.getSumAllGemCosts();
			if (Defines.APP_PREFIX=="AOMW" && totalGemCosts < 4000) totalGemCosts = 4000;
			StreakReward reward = getStreakReward(totalGemCosts, streakDays);
			// Add gems to the account
			AccountDataHandler adh = new AccountDataHandler();
            adh.getAccountData().gemAdd(reward.prizeCount, GemIncome.EGemSources.DAILY);
			adh.saveAccountData();
			// Mark as collected
			streakManager.setCollectedToday();
			VisualPack.showGeneralGemsCollectDialog(this, streakDays + Tools.tx("dialog_gems_for_streak_title"),
					Tools.tx("dialog_gems_for_streak_msg"),
					reward.prizeCount,
					reward.maxReward - reward.prizeCount, true);
		}
	}

	/**
	 * Cap: total shop gem costs mapped from 2000..3000 onto 3..5, clamped at both ends. Example:
	 * 2500 gives normGem 0.5 and a cap of 4; 4000 clamps to 1 and gives 5; 1500 clamps to 0 and
	 * gives 3.
	 */
	private StreakReward getStreakReward(int totalGemCosts, int streakDays) {
		float normGem = (totalGemCosts - 2000f) / 1000f;
		if (normGem < 0f) normGem = 0f;
		if (normGem > 1f) normGem = 1f;
		float maxRewardRaw = 3f + normGem * 2f;
		int maxReward = Math.round(maxRewardRaw);
		if (maxReward > 5) maxReward = 5;

		float gameProgress;
		int prizeCount;

		if (streakDays >= 5) {
			// Full max reward on 5th day
			prizeCount = maxReward;
		} else {
			// Progress day 1 → 5
			gameProgress = (streakDays - 1f) / (5f - 1f);
			if (gameProgress < 0f) gameProgress = 0f;
			if (gameProgress > 1f) gameProgress = 1f;

			// Rises from 1 on day 1 toward the cap. With cap 4: day 3 gives progress 0.5 and
			// floor(2.5) = 2; day 4 gives floor(3.25) = 3. Zero or negative streak days clamp to
			// progress 0, which gives 1.
			prizeCount = (int) Math.floor(1 + gameProgress * (maxReward - 1));

			// Ensure not hitting max before day 5
			if (prizeCount >= maxReward)
				prizeCount = maxReward - 1;
		}

		return new StreakReward(maxReward, prizeCount);
	}

	/**
	 * Immutable result of getStreakReward: the cap for the current shop totals and the gems
	 * granted today.
	 */
	private static class StreakReward {
		public final int maxReward;
		public final int prizeCount;

		public StreakReward(int maxReward, int prizeCount) {
			this.maxReward = maxReward;
			this.prizeCount = prizeCount;
		}
	}

	/**
	 * Uploads the account to the server only when a logged-in player id exists and the account is
	 * dirty. The elapsed time since the stored "acc_save" stamp is only logged.
	 */
	private void saveAccountIfNeeded(){
		Long lastTimestmp = Long.valueOf(0L);
		lastTimestmp = (Long)Prefs.get("acc_save", lastTimestmp);
		// With no stored stamp the default of 0 is used, so the logged value is minutes since time
		// zero.
		float deltaMinutes = (System.currentTimeMillis() - lastTimestmp) / 1000f / 60f;
		if (AccountDataHandler.getLoggedPlayerGlobalID(ZTSApplication.getContext())!=null && AccountDataHandler.isDirty()) {
			Log.e("SAVE_ACC", "Saving deltatime min:" + deltaMinutes);
			AccountDataHandler.netSaveAccountToServer(null,null);
		} else {
			Log.e("SAVE_ACC", "No Saving, maybe not dirty, deltatime min:" + deltaMinutes);
		}

    }

    private void handleNews() {
        if (ZTSPacket.getNewsMustShow(this,true)) {
            // Posted to the content view so the news dialog opens after the current layout pass
            // instead of during onCreate.
            findViewById(android.R.id.content).post(new Runnable() {
                public void run() {
                    WebDialogHandler.showHelpDialog(MainMenu.this, 0, ZTSConstants.ASSET_FILE_NEWS,
                            new WebDialogHandler.CustomDialogParams(Integer.valueOf(R.style.Theme_Transparent_Light),
                                    Integer.valueOf(R.layout.dialog_help_news)), new WebDialogHandler.OnWebNavigationListener() {
                                public WebDialogHandler.NavigationTarget onWebNavigation(String url) {
                                    // URLs without the checked host return null, leaving them
                                    // unhandled here. A matching link instead opens
                                    // Defines.URL_DISCORD_LINK through ZTSPacket and returns a
                                    // NavigationTarget.
                                    if (!url.contains("discord.gg"))
                                        return null;
                                    ZTSPacket.showWebUrl(MainMenu.this, Defines.URL_DISCORD_LINK);
                                    return new WebDialogHandler.NavigationTarget(true);
                                }
                            });
                }
            });
        }
    }

    /**
     * Registers for cloud messaging in the background only when the app needs it, Play services
     * pass the check, and no registration id is stored yet.
     */
    private void handleGCM() {
    	if (Defines.needGoogleCloudMessaging()) {
    		if (Google.checkPlayServices(this)) {
    			Log.i(Defines.APP_PREFIX, "Google play services are ok");
				if (Google.getRegistrationId(this).isEmpty()) {
					Google.registerInBackground(this);
				}
    		} else {
    			Log.i(Defines.APP_PREFIX, "Google play services failed");
			}
		}
	}

	private void handleOldAppVersion() {

		if (Application.hasOldAppVersion().hasOldAppVersion) {
			final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(MainMenu.this);
			dialog.txtTitle.setText(R.string.ZTS_Warning);
			dialog.txtMsg.setText(R.string.dialog_old_app_version);
			dialog.btCancel.setVisibility(View.GONE);
			// Not cancelable, and Cancel is hidden. The only ways out are OK, which ends the app
			// run, or the market-link button added below.
			dialog.setCancelable(false);
			dialog.btOK.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					GameForm.terminateAppRun(MainMenu.this);
				}
			});
			MainMenuFragment.addDialogMarketLinkButton(this, dialog, true);
			dialog.show();
		}
	}

	/**
	 *
	 * @param currentActivity simply pass (Activity)this
	 *                 doesnt need to be a MainMenu activity.
	 * @return true if badstatus and asked (as a dialog) else instead false
	 */
	public static boolean handleAndAskBStatus(final Activity currentActivity) {
		// Shows only an informational dialog whose OK simply closes it. Nothing here blocks the
		// caller's activity; the caller learns from the return value whether the dialog was shown.
		if (Application.hasBStatus()) {
			final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(currentActivity);
			dialog.txtTitle.setText(R.string.ZTS_Warning);
			dialog.txtMsg.setText("The account integrity job has suspended your account" +
					" because of traces of account manipulation\n\n" +
					"if you believe it is a mistake, please Contact the Dev on the" +
					" developer email to ask investigation\n\n" +
					"If it was not a mistake, you can either start new (legal) account" +
					" or ask the Dev for other options");
			dialog.btCancel.setVisibility(View.GONE);
			dialog.btOK.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					dialog.cancel();
				}
			});
			dialog.show();
			return true;
		}
		return false;
	}

	/**
	 * Flags an account holding more than 8000 gems (exactly 8000 passes). The user must either
	 * quit the app or have the gem count set to 0 and saved.
	 */
	private void handleComprom2(final AccountDataHandler adh){

		if (adh.getAccountData().gemCount>8000) {
			final VisualPack.ArtDialog adPremium = VisualPack.ArtDialog.makeArtDialog(this);
			adPremium.txtTitle.setText(R.string.ZTS_Warning);
			adPremium.txtMsg.setText(R.string.hack_check_compromised2);
			adPremium.btCancel.setVisibility(View.VISIBLE);
			adPremium.btCancel.setText(R.string.hack_check_clear_gems);
			adPremium.setCancelable(false);
			adPremium.btOK.setText(R.string.hack_check_quit);
			adPremium.btOK.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GameForm.terminateAppRun(MainMenu.this);
				}
			});
			adPremium.btCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Works on the shared handler's data and persists the cleared count at once.
					adh.getAccountData().gemSet(0);
					adh.saveAccountData();
					adPremium.cancel();
				}
			});

			adPremium.show();
		}
	}

	/**
	 * Builds the shared AccountDataHandler and returns it whether or not the check fires. The
	 * check fires only when the stored userIDForIOS2 is set and differs from the value
	 * getUserIdForIOS2 computes; a null stored value skips it.
	 */
	private AccountDataHandler handleComprom(){

		AccountDataHandler adh = new AccountDataHandler(this);
		if (adh.getAccountData().userIDForIOS2!=null &&
				(adh.getAccountData().userIDForIOS2.intValue()!=adh.getAccountData().getUserIdForIOS2())) {

			final VisualPack.ArtDialog adPremium = VisualPack.ArtDialog.makeArtDialog(this);
			adPremium.txtTitle.setText(R.string.ZTS_Warning);
			adPremium.txtMsg.setText(R.string.hack_check_compromised1);
			adPremium.btCancel.setVisibility(View.VISIBLE);
			adPremium.btCancel.setText(R.string.hack_check_clear_gems);
			adPremium.setCancelable(false);
			adPremium.btOK.setText(R.string.hack_check_quit);
			adPremium.btOK.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GameForm.terminateAppRun(MainMenu.this);
				}
			});
			adPremium.btCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					adh.getAccountData().gemSet(0);
					adh.saveAccountData();
					adPremium.cancel();
				}
			});

			adPremium.show();
		}
		return adh;
	}


	/**
	 * Shows the combined load-error report when any holder is set and returns true; otherwise it
	 * shows nothing and returns false. Both the OK button and the follow-up after Send throw a
	 * RuntimeException carrying the report, which ends the app with it.
	 */
	private boolean hasJsonErrors() {
		if (hasLoadExceptionToThrow()) {
			VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(this);
			dialog.txtTitle.setText(R.string.ZTS_Warning);
			final String msg = MainMenu.getLoadExceptions();
			dialog.txtMsg.setText(msg);
			dialog.btCancel.setVisibility(View.GONE);
			dialog.btNeutral.setText("Send");
			dialog.btNeutral.setVisibility(View.VISIBLE);
			dialog.btNeutral.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Sends the report by email first. Only the dialog that follows it throws, so
					// the send intent is started before the app ends.
					ZTSPacket.sendAnyEmail(MainMenu.this, new String[] { "reports@mail.example" },
							Defines.APP_PREFIX + " Exception on resourceload", msg);
					final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(MainMenu.this);
					dialog.txtTitle.setText(R.string.ZTS_Warning);
					dialog.txtMsg.setText("Now the game will close");
					dialog.btCancel.setVisibility(View.GONE);
					dialog.btOK.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							throw new RuntimeException(msg);
						}
					});
					dialog.show();
				}
			});
			dialog.btOK.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					throw new RuntimeException(msg);
				}
			});
			dialog.show();
			return true;
		}
		return false;
	}

	/**
	 * Reads the stored debugger data and looks for the unknown-UnitType marker. On a match it
	 * shows an outdated-version dialog with a market link, then reads the data again with the flag
	 * set to true.
	 */
	private void handleLatestAppCheck() {
		// --------- latest jsoncheck---------
		String msgContent = ZTSPacket.readDebuggerData(this,false);
		Log.e("OLD APP VERSION", "q?" + msgContent);
		if(msgContent != null) {
			if (msgContent.contains("ERROR: UnitType is unknown (OLD app version?) type: ")) {
				Log.e("OLD APP VERSION", "detected");
				VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(this);
				dialog.txtTitle.setText(R.string.ZTS_Warning);
				dialog.txtMsg.setText(R.string.old_app_version_u_have);
				dialog.btCancel.setVisibility(View.GONE);
				dialog.btOK.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.cancel();
					}
				});
				MainMenuFragment.addDialogMarketLinkButton(this, dialog);
				dialog.show();
				ZTSPacket.readDebuggerData(this, true);
			}
		}
	}

	// ------------------JSON LOAD CHECKERS---------------
	public static String getLoadExceptions() {
		// Concatenates each holder's print() under a label, one line per holder, followed by the
		// "Anyexception" holder. It covers the same eighteen holders that hasLoadExceptionToThrow
		// tests.
		return "Mainmenu JSON error:\n" +
				"InitialSetup:" + GemAvailableNotifManager.throwGemAvailManagerException.print() + "\n" +
				"InitialSetup:" + LoadInitialSetup.throwLoadInitialSetupException.print() + "\n" +
				"Maps:" + LoadMaps.throwLoadMapsException.print() + "\n" +
				"UserCreatedMapsLoad:" + LoadMaps.throwLoadUserMaps.print() + "\n" +
				"Sounds:" + LoadSounds.throwLoadSoundsException.print() + "\n" +
				"Graphics:" + LoadGraphics.throwLoadGraphicsException.print() + "\n" +
				"Constants:" + LoadConsts.throwLoadConstException.print() + "\n" +
				"Units:" + LoadUnitDefinitions.throwLoadUnitDefinitionException.print() + "\n" +
				"Transforms:" + LoadTransformTypes.throwLoadTransformTypesException.print() + "\n" +
				"Units2:" + Unit.translateAllJsonNamingsErrors.print() + "\n" +
				"Effects:" + LoadEffectDefs.throwLoadEffectDefinitionException.print() + "\n" +
				"BuildList:" + LoadBuildables.throwLoadBuildListException.print() + "\n" +
				"Shopitems:" + LoadShopItems.throwLoadShopItemsException.print() + "\n" +
				"Achievements:" + LoadAchievements.throwLoadAchException.print() + "\n" +
				"TextureLoad:" + LoadGraphics.throwLoadTextureImagesException.print() + "\n" +
				"Races:" + LoadRaces.throwLoadRacesException.print() + "\n" +
				"ResourceLoad:" + GameForm.throwResourceLoadException.print() + "\n" +
				"Anyexception:" + MainMenu.throwAnyException.print() + "\n";
	}

	/**
	 * True as soon as any one of the eighteen holders reports isSet(). The || chain stops at the
	 * first set holder.
	 */
	public static boolean hasLoadExceptionToThrow() {
		return LoadUnitDefinitions.throwLoadUnitDefinitionException.isSet() ||
				Unit.translateAllJsonNamingsErrors.isSet() ||
				LoadEffectDefs.throwLoadEffectDefinitionException.isSet() ||
				LoadConsts.throwLoadConstException.isSet() ||
				LoadTransformTypes.throwLoadTransformTypesException.isSet() ||
				LoadGraphics.throwLoadGraphicsException.isSet() ||
				LoadSounds.throwLoadSoundsException.isSet() ||
				LoadBuildables.throwLoadBuildListException.isSet() ||
				LoadMaps.throwLoadMapsException.isSet() ||
				LoadInitialSetup.throwLoadInitialSetupException.isSet() ||
				LoadShopItems.throwLoadShopItemsException.isSet() ||
				GameForm.throwResourceLoadException.isSet() ||
				LoadAchievements.throwLoadAchException.isSet() ||
				LoadMaps.throwLoadUserMaps.isSet() ||
				LoadRaces.throwLoadRacesException.isSet() ||
				LoadGraphics.throwLoadTextureImagesException.isSet()||
				GemAvailableNotifManager.throwGemAvailManagerException.isSet()||
				MainMenu.throwAnyException.isSet();
	}

	/**
	 * Resets all eighteen holders so a later load starts with no reported errors. It must list the
	 * same holders as the two methods above, or a stale error will keep being reported.
	 */
	public static void loadExceptionsClear() {
		LoadUnitDefinitions.throwLoadUnitDefinitionException.clear();
		Unit.translateAllJsonNamingsErrors.clear();
		LoadEffectDefs.throwLoadEffectDefinitionException.clear();
		LoadConsts.throwLoadConstException.clear();
		LoadTransformTypes.throwLoadTransformTypesException.clear();
		LoadGraphics.throwLoadGraphicsException.clear();
		LoadSounds.throwLoadSoundsException.clear();
		LoadBuildables.throwLoadBuildListException.clear();
		LoadMaps.throwLoadMapsException.clear();
		LoadInitialSetup.throwLoadInitialSetupException.clear();
		LoadShopItems.throwLoadShopItemsException.clear();
		GameForm.throwResourceLoadException.clear();
		LoadAchievements.throwLoadAchException.clear();
		LoadMaps.throwLoadUserMaps.clear();
		LoadRaces.throwLoadRacesException.clear();
		LoadGraphics.throwLoadTextureImagesException.clear();
		GemAvailableNotifManager.throwGemAvailManagerException.clear();
		MainMenu.throwAnyException.clear();
	}
}
