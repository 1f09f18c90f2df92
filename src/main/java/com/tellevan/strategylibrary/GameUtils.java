/*
 * Builds and sends edited-map drafts: the map is serialized to JSON through a field whitelist, a
 * descriptive text and a validation report are produced, and both are delivered by email or
 * uploaded to a server with the links mailed afterwards. Instance methods use the shared gameForm
 * for scene, camera and HUD access, while the static helpers work only from the Game passed to
 * them. Screenshot capture runs asynchronously and hands its result to a listener on the UI
 * thread. That listener then picks either the email-attachment path or the upload-then-email path.
 */
package com.tellevan.strategylibrary;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSHttp;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.core.ToolsForAndroid;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.map.triggers.TriggerManager;
import com.tellevan.strategylibrary.server.AssetUploadLogged;
import com.tellevan.strategylibrary.unit.InventoryHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.andengine.entity.util.ScreenCapture;

public class GameUtils {
	
	/**
	 * Owning form, set once in the constructor; the instance methods read its scene, camera, HUD
	 * and game from here.
	 */
	GameForm gameForm;
	
	public GameUtils(GameForm gameForm) {
		this.gameForm = gameForm;
	}	

	
	/**
	 * Takes a screenshot saved to a file and attaches it through its content URI; if capture fails
	 * the draft is still sent without an image, carrying the error text instead.
	 */
	public void sendGameEmailMapEditDraftWithFiles() {
		makeScreenshot(true, new IScreenShotFinishedListener() {
			public void screenShotFinished(Bitmap bitmap, Uri screenSavedToUri, String errorIfBitmapNull) {
				if (screenSavedToUri!=null) {
					GameUtils.sendGameEmailMapEditDraft(gameForm, gameForm.game, screenSavedToUri, "Map image attached");
				} else {
					GameUtils.sendGameEmailMapEditDraft(gameForm, gameForm.game, null, errorIfBitmapNull);
				}
			}}, true);		
	}
	
	/**
	 * Captures without saving a file and goes through the server upload chain with the in-memory
	 * bitmap; on capture failure the bitmap is null and the error text is appended to the message.
	 */
	public void sendGameEmailMapEditDraftWithoutFiles() {
		makeScreenshot(false, new IScreenShotFinishedListener() {
			public void screenShotFinished(Bitmap bitmap, Uri screenSavedToUri, String errorIfBitmapNull) {
				GameUtils.serverPostAsEmailAttachment(gameForm, gameForm.game, bitmap, "No extra, or:"+errorIfBitmapNull);
			}}, true);		
	}	
	
	/**
	 * Serializes the edited map as JSON that keeps only whitelisted field names on the Unit and
	 * Buildable classes, so runtime-only unit state is left out of the draft.
	 */
	public static String sendEditDraftGenerateJson(Game game) {
		List<String> fieldsAllowed = new ArrayList<String>();
		fieldsAllowed.add("type");
		fieldsAllowed.add("playerIndex");
		fieldsAllowed.add("row");
		fieldsAllowed.add("column");
		fieldsAllowed.add("facingDirection");
		fieldsAllowed.add("cosmeticID");
		fieldsAllowed.add("inventory");
		fieldsAllowed.add("slots");
		fieldsAllowed.add("backpackFlat");
		fieldsAllowed.add("item");
		fieldsAllowed.add("typeName");
		fieldsAllowed.add("itemPermanentId");
		fieldsAllowed.add("itemMessage");
		fieldsAllowed.add("itemDesc");
		fieldsAllowed.add("itemNiceName");
		fieldsAllowed.add("mapeditStatsModified");
		fieldsAllowed.add("carriedUnits");
		//get also all the others
		ArrayList<String> additionalAllowed = new ArrayList<String>();
		Unit[][] units = game.mWorldMap.getTileUnits();
		for (int i=0; i<units.length; i++) {
			for (int i2=0; i2<units[i].length; i2++) {
				Unit unit = units[i][i2];
				if (unit!=null) {
					if (unit.mapeditStatsModified!=null)
						for (String field : unit.mapeditStatsModified) {
							if (!additionalAllowed.contains(field))
								additionalAllowed.add(field);
						}
				}
			}
		}
		if (additionalAllowed.size()>0) {
			for (String field : additionalAllowed) {
				fieldsAllowed.add(field);
			}
		}
		List<Class<?>> classAllowed = new ArrayList<Class<?>>();
		classAllowed.add(Unit.class);
		classAllowed.add(Buildable.class);
		

		// Built after the whitelist is complete, because the inclusion filter is fixed when the
		// Gson instance is created.
		Gson gsonUnits = ZTSPacket.Serializing.GsonFactory.buildOnlyInclusion(fieldsAllowed, classAllowed);

		// Multi-tile units are collapsed to a single entry before writing and expanded again
		// afterwards, leaving the live map in its expanded form; the rule objects are also turned
		// into map specs so they appear in the JSON.
		game.mWorldMap.generateMegaUnitsToSingular();
		game.modifiedMapIdent.generateMapSpecsFromRuleObjects();
		String bodyJson = gsonUnits.toJson(game.modifiedMapIdent);
		game.mWorldMap.generateMegaUnitsToExpanded();
		return bodyJson;
	}
	/**
	 * Same whitelist serialization applied directly to a MapIdent, without the editor-modified
	 * fields and without any unit collapsing.
	 */
	public static String sendEditDraftGenerateJsonNOTUSED(MapIdent game) {
		List<String> fieldsAllowed = new ArrayList<String>();
		fieldsAllowed.add("type");
		fieldsAllowed.add("playerIndex");
		fieldsAllowed.add("row");
		fieldsAllowed.add("column");
		fieldsAllowed.add("facingDirection");
		fieldsAllowed.add("cosmeticID");
		fieldsAllowed.add("inventory");
		fieldsAllowed.add("slots");
		fieldsAllowed.add("backpackFlat");
		fieldsAllowed.add("item");
		fieldsAllowed.add("typeName");
		fieldsAllowed.add("itemPermanentId");
		fieldsAllowed.add("itemMessage");
		fieldsAllowed.add("itemDesc");
		fieldsAllowed.add("itemNiceName");
		List<Class<?>> classAllowed = new ArrayList<Class<?>>();
		classAllowed.add(Unit.class);
		classAllowed.add(Buildable.class);
		

		Gson gsonUnits = ZTSPacket.Serializing.GsonFactory.buildOnlyInclusion(fieldsAllowed, classAllowed);

		game.generateMapSpecsFromRuleObjects();
		String bodyJson = gsonUnits.toJson(game);
		return bodyJson;
	}	
	
	/**
	 * Sends the draft through the device email path with the JSON as a ".map" attachment plus the
	 * optional screenshot URI. The subject follows APP_PREFIX:MAP_SND:[UPDATE:]fileName:mapKey,
	 * and debuggable builds get a marker in the body.
	 */
	public static void sendGameEmailMapEditDraft(Context context, Game game, Uri image, String errorImage) {
		String bodyJson = sendEditDraftGenerateJson(game);

		String nameFile = game.modifiedMapIdent.mapKey + ".map";

		
		String sDev = ToolsForAndroid.isAppDebuggable(ZTSApplication.getContext())?"!!DEV VERSION!!":"";
		String sMsg = "Attached " + sDev;
		// Only for free TMX map keys is the attachment renamed to the generated file name and the
		// body replaced with the full map description; other maps keep "mapKey.map" and the short
		// body.
		if (Maps.isTMXFreeMapID(game.modifiedMapIdent.mapKey)) {
			nameFile = getMapSendEmailFilename(game);
			
			if (Maps.isTMXFreeMapID(game.modifiedMapIdent.mapKey))
				sMsg = sDev + " " + getMapSendEmailMessage(game, errorImage);
		}
		ZTSPacket.EmailAttachments attachments = new ZTSPacket.EmailAttachments(nameFile, bodyJson);
		if (image!=null) {
			attachments.addUri(image);
		}

		// Subjects get an "UPDATE:" tag only when the locator type is exactly "UPDATE_MAP".
		String locmsg = Tools.cmpString(game.modifiedMapIdent.locatorType, "UPDATE_MAP")?"UPDATE:":"";
		ZTSPacket.sendAnyEmail(context, new String[] { Defines.EMAIL_ZTS }, Defines.APP_PREFIX + ":MAP_SND:" + locmsg + nameFile + ":" + game.modifiedMapIdent.mapKey, sMsg, attachments, ZTSPacket.ESendAnyEmailTypes.Message);
	}

	/**
	 * Derives a file name from the map's display name and size. For example, "My Map 2" becomes
	 * "My_Map_2", whitespace and non-word characters are stripped (underscores survive), and it is
	 * lowercased to "my_map_2". A FIX map of 10 rows by 12 columns then gives
	 * "rnd_my_map_2_10_12.map"; any other type gives "camp_user_my_map_2_10_12.map".
	 */
	public static String getMapSendEmailFilename(Game game) {
		String nrAll = game.modifiedMapIdent.niceName.replace(" ", "_").replace("\n", "")
				   .replaceAll("\\s+", "").replaceAll("\\W+", "").toLowerCase();
		String nameFile = "";
		if (game.modifiedMapIdent.mapType==Maps.EMapTypes.FIX) {
			nameFile = "rnd_" + nrAll + "_" + game.modifiedMapIdent.sizeRows +"_" + game.modifiedMapIdent.sizeColumns +".map";
		} else {
			nameFile = "camp_user_" + nrAll + "_" + game.modifiedMapIdent.sizeRows +"_" + game.modifiedMapIdent.sizeColumns +".map";
		}
		return nameFile;
	}
	/**
	 * Assembles a plain-text report of the map settings, players, triggers, unit inventories and
	 * intro text for the recipient of the email.
	 */
	public static String getMapSendEmailMessage(Game game, String errorimage) {
		String sPlayers = "";
		if (game.modifiedMapIdent.starterPlayer!=null) {
			for (Maps.StarterPlayer player : game.modifiedMapIdent.starterPlayer) {
				String pcolorStr = player.color!=null ? player.color.toString() : "(!null color)";
				sPlayers += "\n" + player.name +" controller:" + player.controllerType.toString() +" team:" + player.team + " color:" + pcolorStr + " race:" + player.race + " nr:" + player.playerNr;
			}
		}
		String sTriggers = getTriggersAsText(game);
		String nameFile = getMapSendEmailFilename(game);

		// Ready-to-paste list entry for the map; every type other than FIX also carries a LOCK_PAY
		// lock type.
		String line = "{\"mapFileName\": \"" + nameFile + "\", \"locktype\": \"LOCK_PAY\"},";
		if (game.modifiedMapIdent.mapType==Maps.EMapTypes.FIX) {
			line = "{\"mapFileName\": \"" + nameFile + "\"},";
		}
		
		String locator = "";
		// Locator details describe where a campaign map should be placed, so they are only written
		// for maps that are not FIX.
		if (game.modifiedMapIdent.mapType!=Maps.EMapTypes.FIX) {
			locator = "\n\nlocator"
					+ "\ntype:" + game.modifiedMapIdent.locatorType
					+ "\nNewCampName:" + game.modifiedMapIdent.locatorNewCampName
					+ "\nNewCampSection:" + game.modifiedMapIdent.locatorNewCampSection
					+ "\nToCampaignTx:" + game.modifiedMapIdent.locatorTargetCampaignTxID
					+ "\nToCampaignOrder:" + game.modifiedMapIdent.locatorMapOrderNr
					+ "\nUpdatingMap:" + game.modifiedMapIdent.locatorUpdateMapName;
		}
		String updatemsg = Tools.cmpString(game.modifiedMapIdent.locatorType, "UPDATE_MAP")?"MAP UPDATE\n":"";
		String inventory = "";
		// Each player unit that has an inventory contributes a line such as "
		// Knight:,sword,shield"; when no unit adds anything, the section reads "NO INVENTORY.".
		ArrayList<Unit> playerUnits = game.mWorldMap.getAllPlayerUnits(null, 0);
		if (playerUnits!=null) {
			for (Unit unit : playerUnits) {
				if (unit.hasInventory()) {
					inventory += " " + unit.unitTypeName + ":";
					for (InventoryHandler.Item item : unit.getInventory().getAllItems(true)) {
						inventory += "," + item.getItemType().typeName;
					}
					inventory += "\n";
				}
			}
		}
		inventory = !Tools.isStrEmpty(inventory)?"INVENTORY:\n" + inventory:"NO INVENTORY.\n";
		
		String intext = game.modifiedMapIdent.flavourHtmlText==null?"No INTRO text!":game.modifiedMapIdent.flavourHtmlText;
		String sMsg = "";
		sMsg = updatemsg + "Attached, data:\n" + errorimage +"\n"
				+ " Name:" + game.modifiedMapIdent.niceName
				+ "\n\n line: " + line
				+ "\n\n for2star:" + game.modifiedMapIdent.maxTurnsFor2Star
				+ "\n for3star:" + game.modifiedMapIdent.maxTurnsFor3Star
				+ "\n reveal:" + game.modifiedMapIdent.mapVisiblity.toString()
				+ "\n techs:" + game.modifiedMapIdent.mapTechs.toString()
				+ "\n upgrades:" + game.modifiedMapIdent.mapUpgrades.toString()
				+ "\n players:" + sPlayers + "\n trigger:" + sTriggers
				+ "\n inventory:" + inventory  + locator
				+ "\n\n" + intext;
		return sMsg;
	}
	
	/**
	 * Lists every trigger with its position, id and name, followed by its condition summaries
	 * after "when:" and its effect summaries after "does:"; returns "(no triggers)" for a null or
	 * empty list.
	 */
	public static String getTriggersAsText(Game game) {
		String sTriggers = "";
		if (game.getTriggers()!=null&&game.getTriggers().size()>0) {
			sTriggers = "\n-----------------------------------------\n";
			int i = 0;
			for (TriggerManager.Trigger trigger : game.getTriggers()) {
				if (trigger!=null) {
					sTriggers+="TRIGGER seq:" + i + " id:" + trigger.getId() +":"+trigger.name+ ": when:";
					
					if (trigger.getConditionsOrEffects()!=null) {
						for (TriggerManager.ConditionOrEffect cond : trigger.getConditionsOrEffects()) if (cond.getIsCondition())
							sTriggers+=cond.getSummary(game)+ " ";
						sTriggers+="\ndoes:";
						for (TriggerManager.ConditionOrEffect cond : trigger.getConditionsOrEffects()) if (!cond.getIsCondition())
							sTriggers+=cond.getSummary(game)+ " ";
						sTriggers+="\n";
					}

				}
				// The counter advances for null entries too, so "seq" always matches the trigger's
				// index in the list.
				i++;
			}
			sTriggers+="-----------------------------------------\n";		
		} else
			sTriggers = "(no triggers)";
		return sTriggers;
	}
	

	/**
	 * Returns the problems that should block sending, as localized lines joined by newlines; an
	 * empty string means none were found, and FIX maps are never checked.
	 */
	public static String getMapSendEmailErrors(Game game) {
		String se = "";
		if (game.modifiedMapIdent.mapType==Maps.EMapTypes.FIX)
			return se;
		boolean isCell = false;
		boolean isRaceMissing = false;
		boolean isRaceMissingNonHuman = false;
		boolean isHumanFound = false;
		boolean isMultiRaceFound = false;
		if (game.modifiedMapIdent.starterPlayer!=null) {
			String sPlayers = "";
			for (Maps.StarterPlayer player : game.modifiedMapIdent.starterPlayer) {
				// Set as soon as any starter player exists; without one, the map-options error is
				// reported.
				isCell = true;
				String pcolorStr = "(!null color)";
				if (player.color!=null)
					pcolorStr = player.color.toString();
				sPlayers += "\n" + player.name +" controller:" + player.controllerType.toString() +" team:" + player.team + " color:" + pcolorStr + " race:" + player.race + " nr:" + player.playerNr;
				
				// Race checks apply only in multi-race games. Race 0 is always an error, and race
				// -100 is an error for AI players. For human players, race -100 only counts when
				// no MULTIPLAYER controller exists anywhere on the map.
				if (Races.isMultiRaceGame()) {
					if (player.race==0)
						isRaceMissing = true;
					if (player.race==-100&&player.isAiPlayer())
						isRaceMissing = true;				
					if (player.race==-100&&player.controllerType==Defines.EController.HUMAN)
						isRaceMissingNonHuman = true;
					if (player.controllerType==Defines.EController.MULTIPLAYER)
						isMultiRaceFound = true;					
				}
				if (player.controllerType==Defines.EController.HUMAN)
					isHumanFound = true;
			}
		}
		if (!isCell && game.modifiedMapIdent.mapType!=Maps.EMapTypes.FIX)
			se+=Lang.getString(R.string.mapedit_send_dev_err_mapoptions) + "\n";
		
		if (game.modifiedMapIdent.isMapUsesUnitDraftUnit())
			se+=Tools.getTextFromStringID("mapedit_send_uses_custom_unit") + "\n";
		
		if (isRaceMissing)
			se+=Lang.getString(R.string.mapedit_send_dev_err_races) + "\n";
		
		if (!isMultiRaceFound && isRaceMissingNonHuman)
			se+=Lang.getString(R.string.mapedit_send_dev_err_races) + "\n";

		if (!isHumanFound)
			se+=Lang.getString("mapedit_send_dev_err_no_human_player") + "\n";

		if (ZTSPacket.isStrEmpty(game.modifiedMapIdent.flavourHtmlText))
			se+=Lang.getString(R.string.mapedit_send_dev_err_intro) + "\n";
		
		// Star limits are skipped for maps with a MULTIPLAYER controller. Otherwise both limits
		// must be non-zero and the 2-star limit must be strictly greater than the 3-star one: 20
		// and 15 pass, while 15 and 15 or 0 and 10 are reported.
		if (!isMultiRaceFound)
			if (game.modifiedMapIdent.maxTurnsFor2Star==0
				|| game.modifiedMapIdent.maxTurnsFor3Star==0
				|| game.modifiedMapIdent.maxTurnsFor2Star<=game.modifiedMapIdent.maxTurnsFor3Star)
				se+=Lang.getString(R.string.mapedit_send_dev_err_stars) + "\n";

		
		return se;
	}
	
	/**
	 * Uploads the draft in three chained asynchronous steps: the JSON first, then the screenshot
	 * as JPEG, then the compressed JSON through a confirmation dialog. Only after all three
	 * succeed is an email sent carrying the report and the three links. Each step starts only when
	 * the previous one returned "OK" with a non-empty URL; any other outcome ends the chain
	 * silently after the technical-error handler runs. The method returns false right away
	 * whatever happens, since results arrive only through the callbacks.
	 */
	public static boolean serverPostAsEmailAttachment(final Activity activity, final Game game, final Bitmap screenShot, final String errors) {
		final String bodyJson = sendEditDraftGenerateJson(game);
		final String sMsg = getMapSendEmailMessage(game, errors);
		
		
		final String fname = getMapSendEmailFilename(game) ;
		final String gameIDToSend = game.globalGameID;
		final String userId = AccountDataHandler.getLoggedPlayerGlobalID();
				
		AssetUploadLogged.sendFileNotLogged(bodyJson.getBytes(), fname, new AssetUploadLogged.SendFileCallback() {
			@Override
			public void onFinished(ZTSHttp.ResponsePack resPack) {
				
				if (Tools.handleNetTechnicalError(activity, resPack))
					return;
				if (!ZTSPacket.cmpString(resPack.result, "OK")) {
					return;
				}
				final String mapFileURL = resPack.resultData;
				
				if (Tools.isStrEmpty(mapFileURL)) {
					return;
				}
				
				AssetUploadLogged.sendFileNotLogged(ZTSPacket.imgHandle.convertToByteArray(screenShot), fname + ".jpg", new AssetUploadLogged.SendFileCallback() {
					@Override
					public void onFinished(ZTSHttp.ResponsePack resPack) {
						
						if (Tools.handleNetTechnicalError(activity, resPack))
							return;
						if (!ZTSPacket.cmpString(resPack.result, "OK")) {
							return;
						}
						final String img2FileURL = resPack.resultData;
						
						if (Tools.isStrEmpty(img2FileURL)) {
							return;
						}

						// When compression throws, the error is logged and the chain stops before
						// the zip upload, so no email goes out.
						byte[] compressedMapData = null;
						try {
							compressedMapData = ZTSPacket.Zip.compress(bodyJson);
						} catch (IOException e) {
							Log.e("email send compress", "error:" + Log.getStackTraceString(e));
						}
						
						if (compressedMapData!=null) {
							AssetUploadLogged.askAndSendFile(activity, fname + ".zip", fname, userId, compressedMapData, new AssetUploadLogged.SendFileCallbackForUrl() {
								public void onFinished(String url, String errorCaption) {
									if (!Tools.isStrEmpty(url)) {
										// The report is rebuilt here, so it reflects the game
										// state at the moment the last upload finished.
										String msg = getMapSendEmailMessage(game, errors);
										String locmsg = Tools.cmpString(game.modifiedMapIdent.locatorType, "UPDATE_MAP")?"UPDATE:":"";
										ZTSPacket.sendAnyEmail(activity, new String[] { Defines.EMAIL_ZTS }, Defines.APP_PREFIX + ":MAP_SND:" + locmsg  + fname + ":" + game.modifiedMapIdent.mapKey
												, msg + "\n  https://files.example/aos/" + img2FileURL  + "\n  https://files.example/aos/" + mapFileURL + "\n  " + url
												, null, ZTSPacket.ESendAnyEmailTypes.Message);
									} else {
										// Only the zip step shows the user an error dialog;
										// failures in the earlier steps just return.
										Log.e("Logged map send", "Error:" + errorCaption);
										VisualPack.showArtDialogSimpleMessage(activity, Tools.tx("ZTS_Warning"), "ERROR:" + errorCaption);										
									}
								}
							});
						}						
						
					}}
				);
				
			}}
		);
		return false;	
		
	}	
	
	/**
	 * Posts the JSON as a file attachment, with the project, game id and user id as query
	 * parameters, and on success passes the returned file reference to sendImage. Returns true
	 * once the request has been dispatched on the thread pool, which says nothing about the upload
	 * itself, and false when dispatching throws.
	 */
	public static boolean sendJsonAndImage(final Activity activity, Game game, final Bitmap img, final String json, final String msg, final String fname, final String userId, final String gameIDToSend) {
		ZTSHttp.httpPostFileAttachment httpPost = new ZTSHttp.httpPostFileAttachment(json.getBytes(), fname,
		Defines.URL_SEND_FOR_EMAIL_ATTACHMENT + "?project=" + Defines.APP_PREFIX + "&gameid=" + gameIDToSend + "&us=" + userId
		, new ZTSHttp.OnHttpFinishedListener() {
			public void OnHttpFinished(ZTSHttp.ResponsePack resultPack) {
				if (resultPack==null) {
					Log.e("serverPostAsEmailAtt", "URL_SEND_FOR_EMAIL_ATTACHMENT http finish technical error: result is null");
				} else if (resultPack.hasTechnicalError()) {
					Log.e("serverPostAsEmailAtt", "URL_SEND_FOR_EMAIL_ATTACHMENT http finish technical error" + resultPack.resultInternal +" extra:"+resultPack.resultData);
				} else {
					//OK
					Log.e("serverPostAsEmailAtt", "URL_SEND_FOR_EMAIL_ATTACHMENT http finish ok");
					sendImage(resultPack.resultData, img, fname, gameIDToSend, userId, activity, game, msg);
				}
			}});
		try {
			String[] param = new String[] { "" };
			httpPost.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
			return true;
		} catch (Exception e) {
			Log.e("serverPostAsEmailAtt", "Postpending failed:" + Log.getStackTraceString(e));
		}
		return false;
	}
	
	/**
	 * Second step of sendJsonAndImage: uploads the bitmap as "fname.jpg" and, on success, emails
	 * the message with links to both the image and the earlier JSON upload. Failures are only
	 * logged.
	 */
	public static void sendImage(final String fileurl, Bitmap img, final String fname, final String gameIDToSend, final String userId
			, final Activity activity, final Game game, final String msg) {
		ZTSHttp.httpPostFileAttachment httpPost = new ZTSHttp.httpPostFileAttachment(ZTSPacket.imgHandle.convertToByteArray(img), fname + ".jpg",
		Defines.URL_SEND_FOR_EMAIL_ATTACHMENT  + "?project=" + Defines.APP_PREFIX + "&gameid=" + gameIDToSend + "&us=" + userId
		, new ZTSHttp.OnHttpFinishedListener() {
			public void OnHttpFinished(ZTSHttp.ResponsePack resultPack) {
				if (resultPack==null) {
					Log.e("serverPostAsEmailAtt", "URL_SEND_FOR_EMAIL_ATTACHMENT http finish technical error: result is null");
				} else if (resultPack.hasTechnicalError()) {
					Log.e("serverPostAsEmailAtt", "URL_SEND_FOR_EMAIL_ATTACHMENT http finish technical error" + resultPack.resultInternal +" extra:"+resultPack.resultData);
				} else {
					//OK
					Log.e("serverPostAsEmailAtt", "URL_SEND_FOR_EMAIL_ATTACHMENT http finish ok");
					String locmsg = Tools.cmpString(game.modifiedMapIdent.locatorType, "UPDATE_MAP")?"UPDATE:":"";
					ZTSPacket.sendAnyEmail(activity, new String[] { Defines.EMAIL_ZTS }, Defines.APP_PREFIX + ":MAP_SND:" + locmsg  + fname + ":" + game.modifiedMapIdent.mapKey
							, msg + "\n https://files.example/aos/" + resultPack.resultData  + "\n  https://files.example/aos/" + fileurl
							, null, ZTSPacket.ESendAnyEmailTypes.Message);
				}
			}});
		try {
			String[] param = new String[] { "" };
			httpPost.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
		} catch (Exception e) {
			Log.e("serverPostAsEmailAtt", "Postpending failed:" + Log.getStackTraceString(e));
		}
	}
	
	/**
	 * Callback for makeScreenshot. On success it receives the bitmap and, if a file was requested,
	 * its content URI with a null error. On failure it receives two nulls and an error text.
	 */
	public   interface IScreenShotFinishedListener {
		public                void screenShotFinished(Bitmap bitmap, Uri uri, String errorIfBitmapNull);
	}	
	
	// Captures the current scene; optionally saves it to external storage and shares it via a content URI
	public void makeScreenshot(final boolean saveFile, final IScreenShotFinishedListener screenShotFinishedListener, boolean moveCameraAndZoomOut) {
		// The capture entity has to be attached to the scene in order to render, and both
		// callbacks detach it again after capturing.
		final ScreenCapture screenCapture = new ScreenCapture();
		gameForm.scene.attachChild(screenCapture);
		
		String mFilePath = null;
		final Uri uriScreenCapture;
		// When saving is requested, the image goes to "tmp/screensh.png" on external storage,
		// overwriting any earlier shot. The URI comes from the FileProvider whose authority is the
		// package name plus ".provider", so other apps such as an email client can read it.
		// Without saving, the path stays null and no URI is produced.
		if (saveFile) {			
			String filename = "screensh.png";
			File fileImagePath = Environment.getExternalStorageDirectory();
			File sd = new File(fileImagePath.getAbsolutePath() + "/tmp/");
			// mkdir creates only the last folder, which is enough because the parent is the
			// external storage root.
			if (!sd.exists()) {
				sd.mkdir();
			}		
			mFilePath = Environment.getExternalStorageDirectory()+"/tmp/"+filename;
			
			File file = new File(mFilePath);
			uriScreenCapture = FileProvider.getUriForFile(ZTSApplication.getContext(), ZTSApplication.getContext().getPackageName() + ".provider", file);
		} else
			uriScreenCapture = null;
		
		// Zooms out and centres on the middle tile so the whole map is in frame, then blocks the
		// calling thread for two seconds so the camera has settled before the capture is taken.
		if (moveCameraAndZoomOut) {
			gameForm.gameFormHud.zoomOut(true, true);
			gameForm.gameFormHud.cameraCenterOnTile(Math.round(gameForm.game.mWorldMap.mapSizeRows/2),  Math.round(gameForm.game.mWorldMap.mapSizeColumns/2));
			SystemClock.sleep(2000);
		}
		
		Log.d("Screen", "size: " + gameForm.mCamera.getSurfaceWidth() + " " + gameForm.mCamera.getSurfaceHeight());
		// The capture is sized to the camera's rendering surface in pixels, rounded to whole
		// numbers.
		screenCapture.capture(Math.round(gameForm.mCamera.getSurfaceWidth()), Math.round(gameForm.mCamera.getSurfaceHeight()), mFilePath, new ScreenCapture.IScreenCaptureCallback() 
		{
			@Override
			public void onScreenCaptured(final String pFilePath, final Bitmap bitmap) {
				// Callbacks are posted to the UI thread because the listeners go on to start email
				// intents and dialogs.
				gameForm.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.d("Screen", "Yes " + pFilePath);
						gameForm.detachAnything(screenCapture);
						screenShotFinishedListener.screenShotFinished(bitmap, uriScreenCapture, null);
					}});
			}

			@Override
			public void onScreenCaptureFailed(final String pFilePath, final Exception exception) {
				gameForm.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.d("Screen", "NO " + pFilePath+ "    " + String.valueOf(exception));
						gameForm.detachAnything(screenCapture);
						screenShotFinishedListener.screenShotFinished(null, null, "Map image error: " + pFilePath+ "    " + Log.getStackTraceString(exception));
					}});
			}
		});
	}	
	
	/**
	 * Centres the camera on a unit of the given player, falling back to the logged-in player and
	 * then to the player whose turn it is. Units from the query with argument 2 take priority over
	 * the query with argument 1. When neither finds a unit, the camera is set from the form's
	 * CAMERA_WIDTH and CAMERA_HEIGHT constants.
	 */
	public void centerOnPlayerSomething(Player player) {
		if (player==null){
			player = gameForm.game.getLoggedPlayer(gameForm);
			if (player==null) {
				player = gameForm.game.turnHandler.getCurrentPlayer();
			}
		}
		Unit firstCandidateUnit = null;
		ArrayList<Unit> allPlayerUnits;
		// Only the first unit of each result list is used; an empty list moves on to the next
		// fallback.
		allPlayerUnits = gameForm.game.mWorldMap.getAllPlayerUnits(player, 2);
		if (allPlayerUnits.size() > 0) {
			firstCandidateUnit = allPlayerUnits.get(0);
		}
		
		if (firstCandidateUnit==null) {
			allPlayerUnits = gameForm.game.mWorldMap.getAllPlayerUnits(player, 1);
			if (allPlayerUnits.size() > 0)
				firstCandidateUnit = allPlayerUnits.get(0);
		}
		
		if (firstCandidateUnit!=null) {
			gameForm.gameFormHud.cameraCenterOnUnit(firstCandidateUnit);
		} else
			gameForm.gameFormHud.cameraSetCenterSafe(GameForm.CAMERA_WIDTH, GameForm.CAMERA_HEIGHT);
	}

}
