/*
 * Connects the app to Google Cloud Messaging. It checks for Play Services, registers the device
 * and caches its registration id in preferences, handles incoming pushes, and asks a server to
 * push a your-turn reminder to another player. An incoming broadcast reaches GoogleGCMReceiver,
 * which passes the intent to handleMessage; there only a message whose type is "y" triggers work.
 * Outgoing reminders run remindOtherPlayer, then callGCMSendMessageYourTurn, then
 * callGCMSendMessage, which issues an HTTP GET to Defines.URL_GCM_SEND_MESSAGE. The registration
 * id is shared through the PROPERTY_REG_ID preference: registerInBackground writes it and
 * getRegistrationId reads it.
 */
package com.tellevan.strategylibrary;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.library.zts.Prefs;
import com.library.zts.ZTSHttp;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.background.RefreshGamesManager;
import com.tellevan.strategylibrary.messaging.notif.NotificationManager;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class Google {

	/**
	 * Bundle keys read from an incoming push: "t" holds the message type and "g" the game id,
	 * while "y" below is the type value that handleMessage treats as a your-turn signal.
	 */
	private static final String EXTRA_MSG_TYPE = "t";
	private static final String EXTRA_MSG_DATA = "d";
	
	private static final String EXTRA_MSG_TYPE_VALUE_YOUR_TURN = "y";
	
	private static final String EXTRA_GAME_ID = "g";
	
	private static final String EXTRA_TARGET_REG_ID = "r";
	
	/**
	 * Request code handed to the Play Services error dialog, so the activity's result for that
	 * dialog arrives with 9000.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Preference key shared by registerInBackground, which writes the registration id, and
	 * getRegistrationId, which reads it.
	 */
	public static final String PROPERTY_REG_ID = "gcm_reg_id";

	public static AtomicInteger msgId = new AtomicInteger();

	/**
	 * Receives push broadcasts and passes null for the GoogleCloudMessaging argument, so
	 * handleMessage fetches the instance itself.
	 */
	public static class GoogleGCMReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e(Defines.APP_PREFIX, "ONRECEIVE Received message!");
			Google.handleMessage(intent, context, null);
			// -1 is the value of Activity.RESULT_OK.
			setResultCode(-1);
		}
	}

	// STATIC METHODS *************************************************************************************************

	/**
	 * Check the device to make sure it has the Google Play Services APK. If it doesn't, display a dialog that allows
	 * users to download the APK from the Google Play Store or enable it in the device's system settings.
	 */
	public static boolean checkPlayServices(Activity parent) {

		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(parent);
		// Both failure paths return false; only a user-recoverable error shows a dialog, and any
		// other code is just logged as unsupported.
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, parent, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			}
			else {
				Log.i(Defines.APP_PREFIX, "This device is not supported.");
			}
			return false;
		}
		return true;
	}

	// ****************************************************************************************************************
	public static String getRegistrationId(Context context) {
		String registrationId;
		// Reads the id cached by registerInBackground, with an empty default.
		registrationId = Prefs.getString(context, PROPERTY_REG_ID, "");
		// An empty value is logged and returned as "", which is also what callers see before any
		// registration has been stored.
		if (registrationId.isEmpty()) {
			Log.i(Defines.APP_PREFIX, "Registration not found.");
			return "";
		}
		return registrationId;
	}
	
	public static void registerInBackground(final Context context) {
		// The AsyncTask moves the blocking register call off the calling thread, so this method
		// returns at once and the new id shows up later only through the PROPERTY_REG_ID
		// preference.
		new AsyncTask<Void, String, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg;
				try {
					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
					
					String regid = "";
					try {
						// register blocks on the network. An IOException here is not caught by the
						// inner catch; it jumps to the outer one and so skips the preference
						// write.
						regid = gcm.register(Defines.APP_GOOGLE_PLAY_PROJECT_NUMBER);
						msg = "Device registered, registration ID=" + regid;
					}
					catch (java.lang.IllegalArgumentException e) {
						// After an IllegalArgumentException regid is still "", and that empty
						// value is what gets persisted below.
						Log.e("GCM register",
								"AOS core(dde code 15737): Illegal argument MUTABLE/IMMUTABLE?:" + e.getMessage());
						msg = "Device NOT registered, illegal argument MUTABLE/IMMUTABLE problem?";
					}

					// Persist the regID - no need to register again.
					Prefs.setString(context, PROPERTY_REG_ID, regid);
				}
				catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
					Log.e("gcm.register", "eception: " + msg);
				}
				
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
			}
		}.execute(null, null, null);
	}
	
	/**
	 * Handling GCM messages
	 * 
	 * g=[GAME_ID], t=y = type: your turn signal
	 */
	public static int handleMessage(Intent intent, Context context, GoogleCloudMessaging gcm) {
		
		Bundle extras = intent.getExtras();

		// Callers without an instance, such as GoogleGCMReceiver, pass null, and one is obtained
		// from the context.
		if (gcm == null) {
			gcm = GoogleCloudMessaging.getInstance(context);
		}

		// The message type picks the branch below; send-error and deleted types are only logged.
		String messageType = gcm.getMessageType(intent);

		Log.i(Defines.APP_PREFIX, "GCM:Received message!");
		
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle

			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				Log.i(Defines.APP_PREFIX, "GCM:Received: MESSAGE_TYPE_SEND_ERROR: " + extras.toString());

			}
			else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				Log.i(Defines.APP_PREFIX, "GCM:Received: MESSAGE_TYPE_DELETED:" + extras.toString());
				// If it's a regular GCM message, do some work.
			}
			else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				
				// For a normal message the "t" extra selects the action: only "y" is acted on, and
				// anything else is logged as undefined.
				String msgType = extras.getString(EXTRA_MSG_TYPE);
				
				if(ZTSPacket.cmpString(msgType, EXTRA_MSG_TYPE_VALUE_YOUR_TURN)){
					String gameId = extras.getString(EXTRA_GAME_ID);
					Log.i(Defines.APP_PREFIX, "GCM: your turn signal, gameID:" + gameId);
					// Once GameForm has finished its resource load sequence, a light background
					// refresh starts immediately; before that only a your-turn notification is
					// raised.
					if(GameForm.isResourcesLoadSequenceFinished){
						RefreshGamesManager.startBgRefreshGames(RefreshGamesManager.ERefreshMode.LIGHT_NOW);
					} else {
						NotificationManager.notifyIfYourTurn();
					}
				} else {
					Log.i(Defines.APP_PREFIX, "GCM: UNDEFINED MESSAGE TYPE");
				}
				
				Log.i(Defines.APP_PREFIX, "GCM:Received: MESSAGE_TYPE_MESSAGE:" + extras.toString());
			}
		}
		
		// Returns 1 whatever the message type or content.
		return 1;
	}
	
	public static void remindOtherPlayer(final Activity activity, String gameId) {

		// Loads the saved game by id and takes the registration id stored on the player whose turn
		// it currently is.
		Game gs = LocalSaveManager.getLs(activity).loadGameFromPhone(gameId,  null);
		
		String targetGCMRegID = gs.turnHandler.getCurrentPlayer().gcmRegID;

		// Without a registration id nothing is sent and an information dialog explains why; Cancel
		// is hidden, so OK is its only button and it closes the dialog.
		if(ZTSPacket.isStrEmpty(targetGCMRegID)){
			// ERROR
			
			final VisualPack.ArtDialog dlg1 = VisualPack.ArtDialog.makeArtDialog(activity);
			dlg1.txtTitle.setText(R.string.ZTS_Information);
			dlg1.txtMsg.setText(R.string.running_games_menu_remind_player_norefid);
			dlg1.btCancel.setVisibility(View.GONE);
			dlg1.btOK.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dlg1.cancel();
				}
			});
			dlg1.show();
			
		} else {
			// OK
			callGCMSendMessageYourTurn(activity, targetGCMRegID, gameId);
			
			// This confirmation appears right after the call whatever the send's outcome, since
			// callGCMSendMessage returns nothing and may exit early.
			final VisualPack.ArtDialog dlg1 = VisualPack.ArtDialog.makeArtDialog(activity);
			dlg1.txtTitle.setText(R.string.ZTS_Information);
			dlg1.txtMsg.setText(R.string.running_games_menu_remind_player_notified);
			dlg1.btCancel.setVisibility(View.GONE);
			dlg1.btOK.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dlg1.cancel();
				}
			});
			dlg1.show();
		}
	}
	
	public static void callGCMSendMessageYourTurn(Context context, String targetRegID, String gameID){
		
		Log.i(Defines.APP_PREFIX, "callGCMSendMessageYourTurn - paramters, game:" + gameID + " reg:" + targetRegID);
		
		// The literal "y" matches EXTRA_MSG_TYPE_VALUE_YOUR_TURN, which handleMessage checks; "x"
		// is sent as the data value.
		callGCMSendMessage(context, targetRegID, gameID,	"y", "x");
	}
	
	public static void callGCMSendMessage(Context context, String targetRegID, String gameID,
			String msgType, String msgData){
		
		// An empty target id or message type ends the call with only a log line; gameID and
		// msgData are not checked.
		if(ZTSPacket.isStrEmpty(targetRegID) || ZTSPacket.isStrEmpty(msgType)){
			
			Log.i(Defines.APP_PREFIX, "callGCMSendMessage - invalid paramters, regid:" + targetRegID + " msg:" + msgType);
			
			return;
		}
		
		// A missing connection also ends the call with only a log line.
		if(!ZTSPacket.isInternetConnected(context, false)){
			Log.i(Defines.APP_PREFIX, "callGCMSendMessage - no internet");
			
			return;
		}
		// Values are concatenated into the query as given, without encoding. For example, regid
		// "abc", game "7", type "y" and data "x" give URL_GCM_SEND_MESSAGE + "?app=" + APP_PREFIX
		// + "&id=abc&msg=y&gid=7&msgd=x".
		ZTSHttp.httpGet send = new ZTSHttp.httpGet(Defines.URL_GCM_SEND_MESSAGE + 
				"?app=" + Defines.APP_PREFIX +
				"&id=" + targetRegID + 
				"&msg=" + msgType + 
				"&gid=" + gameID +
				"&msgd=" + msgData, 
				new ZTSHttp.OnHttpFinishedListener() {
			@Override
			public void OnHttpFinished(ZTSHttp.ResponsePack resPack) {
				// The callback only logs: technical errors with the internal result and data,
				// success with the result.
				if (resPack.hasTechnicalError()) {
					Log.i(Defines.APP_PREFIX,"GCMSendMessage tech ERROR: " + resPack.resultInternal + " data:" + resPack.resultData);
				} else {
					
					Log.i(Defines.APP_PREFIX,"GCMSendMessage technically OK: " + resPack.result);
				}
			}
		});
		send.execute("");
	}
}
