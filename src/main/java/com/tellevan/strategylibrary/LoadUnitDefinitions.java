/*
 * Loads unit definitions from JSON assets into the shared Ui.unitDefinitions sparse array, then
 * resolves their string names into numeric IDs. loadUnitDefinitions resets the registry and walks
 * the units asset folder. It parses plain files first and then every text file inside zip
 * archives, each through loadUnitDefinitionInner, which prefers a parsed cache unless mods or
 * skipCaches are in effect. Each parsed definition is registered by unitType and has its sounds,
 * arrow sprites, visuals and decor sprites resolved, with most lookup failures collected in
 * throwLoadUnitDefinitionException rather than thrown. The translateAllJsonNamings family later
 * turns a Unit's trn-prefixed string fields into IDs, transforms, effect lists and unit-type sets,
 * evaluating unit lists with AND(, NOT and ) tokens over categories.
 */
package com.tellevan.strategylibrary;

import android.content.res.AssetManager;
import android.graphics.Rect;
import android.util.Log;

import com.google.gson.Gson;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.core.Sparse.SparseIntArrayToGson;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.files.FileHandling;
import com.tellevan.strategylibrary.files.FileManager;
import com.tellevan.strategylibrary.files.LoadBuilders;
import com.tellevan.strategylibrary.files.LoadSounds;
import com.tellevan.strategylibrary.files.cache.FileObjPair;
import com.tellevan.strategylibrary.files.cache.ParsedJsonHandler;
import com.tellevan.strategylibrary.messaging.ThrowedExceptions;
import com.tellevan.strategylibrary.ui.SparseArrayToGsonUnitDefinition;
import com.tellevan.strategylibrary.unit.TerrainAffinity;
import com.tellevan.strategylibrary.unit.Transform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

/*
 * UnitDefinition or UI definitions
 */
public class LoadUnitDefinitions {
	/**
	 * Collects load error text from every step of this class; loadUnitDefintionsInit clears it at
	 * the start of each full load, so messages from an earlier load do not carry over.
	 */
	public static ThrowedExceptions throwLoadUnitDefinitionException = new ThrowedExceptions();
	public static String CACHE_SCRIPT = "";

	/**
	 * Second pass over the registry: run it only after all definitions are appended and after unit
	 * type names can be translated, since each item looks names up through Unit.translateUnit.
	 */
	public static void loadUnitDefinitionFillReferences() {
		for (int i = 0; i< Ui.unitDefinitions.size(); i++) {
			int keyValue = Ui.unitDefinitions.keyAt(i);
			loadUnitDefinitionFillReferencesItem(keyValue);
		}
	}

	/**
	 * Converts the similarAtJoin type names into similarAtJoinID once; an existing ID array is
	 * left untouched, so repeated calls do no work. An unknown name throws instead of being
	 * recorded, which aborts the whole pass.
	 */
	public static void loadUnitDefinitionFillReferencesItem(int keyValue) {
		Ui.UiUnit.UnitDefinition udDef = Ui.unitDefinitions.get(keyValue);

		if (udDef.uiDefinition.similarAtJoinID == null && udDef.uiDefinition.similarAtJoin != null) {
			udDef.uiDefinition.similarAtJoinID = new int[udDef.uiDefinition.similarAtJoin.length];
			for (int i=0; i<udDef.uiDefinition.similarAtJoin.length; i++) {
				String unitTypeName = udDef.uiDefinition.similarAtJoin[i];
				int typeID = Unit.translateUnit(unitTypeName);
				// -1 means the name did not translate, either because the type table is not built
				// yet or because the name is unknown.
				if (typeID == -1) {
					throw new RuntimeException("BAD CALL - initialize unit type array first! OR! there is no such UNIT TYPE in the game!:" + unitTypeName);
				}
				udDef.uiDefinition.similarAtJoinID[i] = typeID;
			}
		}
	}


	/**
	 * Entry point for a full load: resets the registry and error log, lists the units asset folder
	 * and parses every listed file; the progress listener may be null.
	 */
	public static void loadUnitDefinitions(AssetManager assets, GameForm.OnLoadProgressListener onLoadListener) {
		loadUnitDefintionsInit();
		Log.e("Load Time", "loadUnitDefinitions start");
		// Names here are relative to the units folder; the loaders prefix Defines.unitsPath when
		// they read them.
		String[] allFiles = FileManager.listAssetFileNames(assets, "units");
		Log.e("loadUnitDefinitions", "loadUnitDefinitions length:" + allFiles.length);
		// LOAD UNITS

		loadUnitDefinitionsUnits(assets, onLoadListener, allFiles);

		Log.e("Load Time", "loadUnitDefinitions unit types");
		// end unit types.


		Log.e("Load Time", "loadUnitDefinitions fixed_builds");

		new Gson();

	}


	/**
	 * The modder flag is read once and passed through; plain files load before zip contents, and
	 * only the plain-file pass reports progress.
	 */
	public static void loadUnitDefinitionsUnits(AssetManager assets, GameForm.OnLoadProgressListener onLoadListener, String [] allFiles) {
		boolean userModder = AccountFragment.isUserModder();
		loadUnitDefinitionsNonZippedUnits(assets, onLoadListener, allFiles, userModder);
		loadUnitDefinitionsZippedUnits(assets, allFiles, userModder);
	} // end loadUnitDefinitionsUnits


	/**
	 * Rebuilds Unit.allUnitTypes from the registry in its key order, then merges in the types
	 * reported by Game.units; call it only after the registry is filled, because the array is
	 * sized from the registry's current size.
	 */
	public static void loadUnitDefinitionsFillArrays() {// now create arrays separetely!
		Unit.allUnitTypes = new int [Ui.unitDefinitions.size()];
		int ind = 0;
		Ui.UiUnit.UnitDefinition udef = null;
		for (int i=0; i < Ui.unitDefinitions.size(); i++) {
			int keyVal = Ui.unitDefinitions.keyAt(i);
			udef = Ui.unitDefinitions.get(keyVal);
			Unit.allUnitTypes[ind++] = udef.unitType;
		}
		int[] extraUnitTypes = Game.units.getAllUnitTypes();
		// arrayMergeSafe joins the registry types with the extra ones, and its result replaces the
		// array just built.
		Unit.allUnitTypes = ZTSPacket.arrayMergeSafe(Unit.allUnitTypes, extraUnitTypes);
	}

	/**
	 * Any listed name containing "zip" anywhere is treated as an archive; each text file in it is
	 * loaded with its content passed in, so loadUnitDefinitionInner does not read the asset again.
	 */
	public static void loadUnitDefinitionsZippedUnits(AssetManager assets, String[] allFiles, boolean userModder) {
		for (String zipFle: allFiles) {
			if (zipFle.contains("zip")==false) {
				continue;
			}

			for (ZTSPacket.Zip.TextFileListItem textFileListItem : FileManager.unzipMultipleTextFiles(assets, Defines.unitsPath + zipFle)) {
				// The placeholder default files are filtered by entry name inside archives as
				// well.
				if (!isNotFakeBuilding(textFileListItem.fileName)) continue;
				loadUnitDefinition(assets, textFileListItem.fileName, textFileListItem.fileContent, userModder);
			}
		}
	}

	/**
	 * Loads every listed file that is neither a placeholder default nor a zip, reading the content
	 * from assets. Progress is divided by the count of all listed names, including skipped ones,
	 * so the reported percentage can stay below 100.
	 */
	public static void loadUnitDefinitionsNonZippedUnits(AssetManager assets, GameForm.OnLoadProgressListener onLoadListener,  String[] allFiles, boolean userModder) {
		int ii = 0;
		String translatedTextBase = Lang.getString(R.string.splash_game_loading_udefs);
		double previousPercent = 0;
		for (String fileName : allFiles) {
			if (isNotFakeBuilding(fileName) == false) {
				continue;
			}
			if (fileName.contains("zip")) continue;


			loadUnitDefinition(assets, fileName, null, userModder);

			ii++;
			if (onLoadListener != null) {
				// Example: 40 listed names and 5 loaded files give floor(500 / 40) = 12 percent.
				double tmpCalc = ii * 100;
				double curPercent = Math.floor(tmpCalc / (double) allFiles.length);

				// Reports only when the percentage has risen by more than 3 points since the last
				// report. Starting from 0, a value of 4 reports and 3 does not; after reporting 4,
				// the next report needs at least 8.
				if (previousPercent + 3 < curPercent) {
					onLoadListener.onLoadProgress(translatedTextBase + " " + curPercent +"%");
					previousPercent = curPercent;
				}

			} // end if

		}
	}

	/**
	 * Returns false only for the four placeholder default unit files, which both loaders skip;
	 * every other name returns true.
	 */
	private static boolean isNotFakeBuilding(String itemName) {
		if (ZTSPacket.cmpString(itemName, "unit_default_1x1_carry.json") ||
				ZTSPacket.cmpString(itemName, "unit_default_1x1_no_carry.json") ||
				ZTSPacket.cmpString(itemName, "unit_default_3x3_carry.json") ||
				ZTSPacket.cmpString(itemName, "unit_default_1x1_carry64.json")
		) {

			return false;}
		return true;
	}

	/**
	 * Resets loader state before a full load: drops the injection result and empties the registry
	 * in place when it exists, so other holders of the same reference see it empty; otherwise it
	 * creates a new registry.
	 */
	public static void loadUnitDefintionsInit() {

		Ui.unitInjectionResult = null;

		if (Ui.unitDefinitions != null) {
			Ui.unitDefinitions.clear();
		}else {
			Ui.unitDefinitions = new SparseArrayToGsonUnitDefinition();
		}
		throwLoadUnitDefinitionException.clear();
	}



	/**
	 * Parses a file with caches allowed and registers the result; when parsing fails the error is
	 * already recorded, null comes back, and the file is skipped.
	 */
	public static void loadUnitDefinition(AssetManager assets, String fileName, String content, boolean userModder)
	{
		Ui.UiUnit.UnitDefinition unitDefinition = loadUnitDefinitionInner(assets, fileName, content, false);
		if (unitDefinition == null) return;
		loadUnitDefinition(unitDefinition);
	}

	/**
	 * Returns a parsed definition, or null when JSON parsing fails. The cache is tried in two
	 * steps: an unchecked lookup by name, then, after the text is read, a lookup keyed by name and
	 * text length. Both steps are bypassed when the game is modded or skipCaches is set, and the
	 * first one also when Defines.CACHE_ALL_CACHE_VALID is false.
	 */
	public static Ui.UiUnit.UnitDefinition loadUnitDefinitionInner(AssetManager assets, String fileName, String content, boolean skipCaches) {


		Ui.UiUnit.UnitDefinition result = null;

		Ui.UiUnit.UnitDefinition fromCache = null; // from cache
		if (FileManager.isModded() == true || skipCaches == true || Defines.CACHE_ALL_CACHE_VALID == false) {
			fromCache = null;
		}else {
			fromCache = (Ui.UiUnit.UnitDefinition) ParsedJsonHandler.getFileObjPairObjectNoCheck(FileObjPair.EType.UNIT, fileName);
		}

		String fileContentStr = null;

		if (fromCache == null) { // if no cached version, read the file and try the size checked cache
			// Null or empty content means the text is read from assets by name;
			// getUnitDefinitionJson throws if that read fails.
			if (ZTSPacket.isStrEmpty(content)) {
				fileContentStr = getUnitDefinitionJson(assets, fileName);
			}else {
				fileContentStr = content;
			}

			if (FileManager.isModded() == false) {

				if (skipCaches == false) {
					// make sure cache valid
					long fileSize = fileContentStr.length();
					// The character count of the text is passed as the size for the checked cache
					// lookup.
					fromCache = (Ui.UiUnit.UnitDefinition) ParsedJsonHandler.getFileObjPairObject(FileObjPair.EType.UNIT, fileName, fileSize);
				}

			}


		}

		// Without a cache hit, Gson parses the text; any exception is caught and recorded, so one
		// bad file does not stop the load.
		if (fromCache == null) {
			Gson gson = new Gson();
			try {
				result = gson.fromJson(fileContentStr, Ui.UiUnit.UnitDefinition.class);
			}catch(Exception ex) {
				// Only the first 40 characters of the stack trace are kept in the message.
				throwLoadUnitDefinitionException.append("loadUnitDefinition Json ERROR: " + fileName + " x:" + Log.getStackTraceString(ex).substring(0, 40) + "...");
			}
		}else {
			result = fromCache;
		}

		return result;
	}



	/**
	 * Registers a definition under its unitType and then resolves its names; null is ignored.
	 * Cached and freshly parsed definitions both come through here.
	 */
	public static void loadUnitDefinition(Ui.UiUnit.UnitDefinition unitDefinitionFromCache) {// prepare the unit for running.
		Ui.UiUnit.UnitDefinition udef = unitDefinitionFromCache;

		if (udef == null) return;

		// Registration comes first, so a definition stays in the registry even if later steps
		// record errors or return early.
		Ui.unitDefinitions.append(udef.unitType, udef);

		loadUnitDefinitionCommon(udef);

	}


	/**
	 * Sound packs and arrow sprites are resolved for every definition. Visuals and the four decor
	 * sprites are resolved only when uiDefinition exists; without it an error is recorded and the
	 * unit stays registered without them.
	 */
	public static void loadUnitDefinitionCommon(Ui.UiUnit.UnitDefinition udef) {

		loadUnitSoundDefinition(udef);
		loadUnitArrowSpriteDefinitions(udef);
		
		if (udef.uiDefinition != null) {

			// Visuals run before the decor sprites; if loadUnitUiVisuals returns early on a
			// missing part, the decor lookups below still run.
			loadUnitUiVisuals(udef);

			loadUnitUiMoveDecorSprite(udef);
			loadUnitUiMendDecorSprite(udef);
			loadUnitUiSpellcastDecorSprite(udef);
			loadUnitUiAttackDecorSprite(udef);

		} else {

			throwLoadUnitDefinitionException.append("ERROR unit has no uiDefinition :  " + udef.unitTypeName);
		}
	}

	/**
	 * Two source fields feed decorMoveSpriteID, and when both are set the second one wins because
	 * it is resolved last. An unknown sprite name is recorded and the ID falls back to 0.
	 */
	public static void loadUnitUiMoveDecorSprite(Ui.UiUnit.UnitDefinition udef) {
		if (ZTSPacket.isStrEmpty(udef.uiDefinition.trnMoveDecorSpriteID) == false) {
			udef.uiDefinition.decorMoveSpriteID = PreparedSprites.translateSpriteIDString(udef.uiDefinition.trnMoveDecorSpriteID);
			if (udef.uiDefinition.decorMoveSpriteID == -1) {
				throwLoadUnitDefinitionException.append("Unit load:" + udef.unitTypeName + " trnMoveDecorSpriteID load: sprite not found: " + udef.uiDefinition.trnMoveDecorSpriteID);
				udef.uiDefinition.decorMoveSpriteID = 0;
			}
		}

		// Runs after the first block and overwrites whatever that block stored.
		if (ZTSPacket.isStrEmpty(udef.uiDefinition.trnDecorMoveSpriteID) == false) {
			udef.uiDefinition.decorMoveSpriteID = PreparedSprites.translateSpriteIDString(udef.uiDefinition.trnDecorMoveSpriteID);
			if (udef.uiDefinition.decorMoveSpriteID == -1) {
				throwLoadUnitDefinitionException.append("Unit load:" + udef.unitTypeName + " trnDecorMoveSpriteID load: sprite not found: " + udef.uiDefinition.trnDecorMoveSpriteID);
				udef.uiDefinition.decorMoveSpriteID = 0;
			}
		}

	}

	/**
	 * An empty name leaves decorAttackSpriteID unchanged; an unknown name records an error and
	 * stores 0.
	 */
	public static void loadUnitUiAttackDecorSprite(Ui.UiUnit.UnitDefinition udef) {
		if (ZTSPacket.isStrEmpty(udef.uiDefinition.trnDecorAttackSpriteID) == false) {
			udef.uiDefinition.decorAttackSpriteID = PreparedSprites.translateSpriteIDString(udef.uiDefinition.trnDecorAttackSpriteID);
			if (udef.uiDefinition.decorAttackSpriteID == -1) {
				throwLoadUnitDefinitionException.append("Unit load:" + udef.unitTypeName +
						" trnAttackDecorSpriteID load: sprite not found: " + udef.uiDefinition.trnDecorAttackSpriteID);
				udef.uiDefinition.decorAttackSpriteID = 0;
			}
		}

	}

	/**
	 * Same rule for the mend decor: an empty name keeps the current ID, and an unknown name
	 * records an error and stores 0.
	 */
	public static void loadUnitUiMendDecorSprite(Ui.UiUnit.UnitDefinition udef) {
		if (ZTSPacket.isStrEmpty(udef.uiDefinition.trnDecorMendSpriteID) == false) {
			udef.uiDefinition.decorMendSpriteID = PreparedSprites.translateSpriteIDString(udef.uiDefinition.trnDecorMendSpriteID);
			if (udef.uiDefinition.decorMendSpriteID == -1) {
				throwLoadUnitDefinitionException.append("Unit load:" + udef.unitTypeName + " trnMendDecorSpriteID load: sprite not found: " + udef.uiDefinition.trnDecorMendSpriteID);
				udef.uiDefinition.decorMendSpriteID = 0;
			}
		}

	}

	/**
	 * Same rule for the spellcast decor: an empty name keeps the current ID, and an unknown name
	 * records an error and stores 0.
	 */
	public static void loadUnitUiSpellcastDecorSprite(Ui.UiUnit.UnitDefinition udef) {
		if (ZTSPacket.isStrEmpty(udef.uiDefinition.trnDecorSpellcastSpriteID) == false) {
			udef.uiDefinition.decorSpellcastSpriteID = PreparedSprites.translateSpriteIDString(udef.uiDefinition.trnDecorSpellcastSpriteID);

			if (udef.uiDefinition.decorSpellcastSpriteID == -1) {
				throwLoadUnitDefinitionException.append("Unit load:" + udef.unitTypeName + " trnSpellcastDecorSpriteID load: sprite not found: " + udef.uiDefinition.trnDecorSpellcastSpriteID);
				udef.uiDefinition.decorSpellcastSpriteID = 0;
			}
		}
	}

	/**
	 * Builds a multi-tiled image for each visual in list order and registers one prepared texture
	 * per image part. A visual without parts takes copies of the previous visual's parts, shifted
	 * horizontally by the last positive autoSpriteShift. A part without a crop rectangle takes the
	 * matching rectangle of the previous visual, shifted the same way. Each visual's 0-based
	 * position is passed to UiUnitMultiTiled, so the order in the JSON sets that number.
	 */
	public static void loadUnitUiVisuals(Ui.UiUnit.UnitDefinition udef) {

		if (udef.uiDefinition.visuals == null) {
			throwLoadUnitDefinitionException.append("ERROR unit has no uiDefinition or visuals array:  " + udef.unitTypeName);
		}else {

			new Gson();
			int visualDirectionInt = 0;
			Ui.UiUnit.UiDefinition.UiVisual lastVisualA = null;
			// Horizontal pixel offset for cloned parts and rectangles; it keeps the last positive
			// autoSpriteShift seen, so a visual with a shift of 0 or less does not reset it.
			int lastSpriteShit = 0;
			for (Ui.UiUnit.UiDefinition.UiVisual visualA: udef.uiDefinition.visuals) {

				ArrayList<Ui.UiUnit.UiUnitMultiTiled.ImagePart> imgParts = new ArrayList<Ui.UiUnit.UiUnitMultiTiled.ImagePart>();

				// A shorthand enum expands into a standard part layout; an explicit imageDefParts
				// list takes precedence over it.
				if (visualA.imageDefParts == null && visualA.imageDefShort != null) {

					visualA.imageDefParts = genImageDefPartFromShort(visualA.imageDefShort);
				}

				// Still null here means neither parts nor a covered shorthand were given;
				// genImageDefPartFromShort returns null for shorthands its switch does not list.
				if (visualA.imageDefParts == null) {
					// parts are cloned from the previous visual
					if (lastVisualA == null) {
						// Draft units skip the error message but still stop here, so this visual
						// and every later one of the unit get no uiUnitMultiTiled.
						if (udef.unitStatSheet.unit.isUnitDraft() == false) {
							throwLoadUnitDefinitionException.append("ERROR: unit definition file missing imageDefParts definition on previous visual: " + visualA.imgName);
						}

						// Returns from the whole method, not just from this visual.
						return;
					}
					visualA.imageDefParts = new Ui.UiUnit.UiDefinition.UiImageDefPart[lastVisualA.imageDefParts.length];
					int partIndex = 0;
					for(Ui.UiUnit.UiDefinition.UiImageDefPart imageDefPartA: lastVisualA.imageDefParts) {
						new Ui.UiUnit.UiDefinition.UiImageDefPart();
						visualA.imageDefParts[partIndex] = lastVisualA.imageDefParts[partIndex].clone();

						partIndex++;
					}
					// shift part
					for(Ui.UiUnit.UiDefinition.UiImageDefPart imageDefPartA: visualA.imageDefParts) {
						// Example: with a last shift of 64, a part cropped from x 0 to 64 moves to
						// 64 to 128; top and bottom stay as they are.
						imageDefPartA.cropToRect.left+=lastSpriteShit;
						imageDefPartA.cropToRect.right+=lastSpriteShit;
					}

				}

				// fill global array : we dont know exact counts between distinct preps
				int partIndex = 0;
				// Every part, whether written or cloned, gets a new ID from
				// PreparedTextures.nextID(); that ID is the texture key and is passed as both
				// image IDs of the ImagePart.
				for(Ui.UiUnit.UiDefinition.UiImageDefPart imageDefPartA: visualA.imageDefParts) {

					imageDefPartA.imgPartPrepTextureID = PreparedTextures.nextID();
					int imgColumns = visualA.imgColumns;

					// The previous visual is read at the same part index, so this visual must not
					// have more parts than the previous one.
					if (imageDefPartA.cropToRect == null) { // CLONE LAST SPRITE
						if (lastVisualA == null) {
							throwLoadUnitDefinitionException.append("ERROR: unit definition file missing croprect definition on previous unit immage: " + visualA.imgName);
							return;
						}
						Rect lastRPart = lastVisualA.imageDefParts[partIndex].cropToRect;
						// Only left and right move: a previous rectangle (0,0,64,64) with a shift
						// of 64 becomes (64,0,128,64).
						imageDefPartA.cropToRect = new Rect(lastRPart.left + lastSpriteShit, lastRPart.top, lastRPart.right + lastSpriteShit, lastRPart.bottom);

					}


					// Registers the visual's image cropped to this part's rectangle, then copies
					// the visual's animation timing onto the new holder, so all parts of one
					// visual animate with the same settings.
					PreparedTextures.add(imageDefPartA.imgPartPrepTextureID, visualA.imgName, imgColumns, true, imageDefPartA.cropToRect, null, null);
					PreparedTextures.getHolder(imageDefPartA.imgPartPrepTextureID).animFrameDuration = visualA.animFrameDuration;
					PreparedTextures.getHolder(imageDefPartA.imgPartPrepTextureID).animLoopCount = visualA.animLoopCount;
					PreparedTextures.getHolder(imageDefPartA.imgPartPrepTextureID).animFrameDurations = visualA.animFrameDurations;
					PreparedTextures.getHolder(imageDefPartA.imgPartPrepTextureID).animFramePreDelayRandom = visualA.animFramePreDelayRandom;


					imgParts.add(new Ui.UiUnit.UiUnitMultiTiled.ImagePart(imageDefPartA.imgPartPrepTextureID, imageDefPartA.imgPartPrepTextureID, imageDefPartA.layer, imageDefPartA.shiftRow, imageDefPartA.shiftCol, imageDefPartA.clickable, visualA.shiftIndicatorsDown));
					partIndex++;
				}

				// create ui_multitiled
				visualA.uiUnitMultiTiled = new Ui.UiUnit.UiUnitMultiTiled(imgParts, visualDirectionInt++);

				// Updated after this visual is built, so the shift affects only the visuals that
				// follow.
				if (visualA.autoSpriteShift > 0) {
					lastSpriteShit = visualA.autoSpriteShift;
				}
				// The next visual clones its parts or rectangles from this one.
				lastVisualA = visualA;
			}
		}

	}

	/**
	 * Resolves each arrow sprite name to an ID; an unknown name is recorded and spriteId keeps its
	 * parsed value. A null definition is allowed, but a non-null one needs a non-null arrowSprites
	 * list.
	 */
	public static void loadUnitArrowSpriteDefinitions(Ui.UiUnit.UnitDefinition udef) {
		if (udef.arrowSpriteDefinition == null){

			return;
		}
		for (Ui.UiUnit.ArrowSprite arrowSprite: udef.arrowSpriteDefinition.arrowSprites) {
			int spriteId = PreparedSprites.translateSpriteIDString(arrowSprite.spriteName);
			if (spriteId > -1) {
				arrowSprite.spriteId = spriteId;
			}else {
				throwLoadUnitDefinitionException.append("ERROR: Invalid Arrow srite name: " + arrowSprite.spriteName + " at unit:" + udef.unitTypeName);
			}

		}
	}


	/**
	 * Resolves each sound pack name through LoadSounds; an unknown name is recorded and
	 * soundPackId keeps its parsed value. A non-null definition needs a non-null soundPacks list.
	 */
	public static void loadUnitSoundDefinition(Ui.UiUnit.UnitDefinition udef) {
		if (udef.soundDefinition == null){

			return;
		}
		for (Ui.UiUnit.SoundPacks soundPack: udef.soundDefinition.soundPacks) {
			int soundPackID = LoadSounds.translateSoundPackIDString(soundPack.packName);
			if (soundPackID > -1) {
				soundPack.soundPackId = soundPackID;
			}else {
				throwLoadUnitDefinitionException.append("ERROR: Invalid Soundpackname: " + soundPack.packName + " at unit:" + udef.unitTypeName);
			}

		}
	}



	/**
	 * Expands a shorthand into parts cropped in units of Defines.MAP_TILE_PIXELS. Single-part
	 * layouts sit on the units layer and are clickable. The two-part overlap layouts put the upper
	 * tile row on the overlaps layer one row up, with shiftRow -1 and not clickable, and the lower
	 * row on the units layer. Any other value returns null.
	 */
	private static Ui.UiUnit.UiDefinition.UiImageDefPart[] genImageDefPartFromShort(Ui.UiUnit.UiDefinition.UiVisual.EImageDefShort imageDefShort) {

		switch(imageDefShort) {
			case NORMAL_1x1:{
				Ui.UiUnit.UiDefinition.UiImageDefPart[] result = new Ui.UiUnit.UiDefinition.UiImageDefPart[1];
				result[0] = new Ui.UiUnit.UiDefinition.UiImageDefPart();
				result[0].cropToRect = new Rect(0,0, Defines.MAP_TILE_PIXELS,Defines.MAP_TILE_PIXELS);
				result[0].layer = PreparedSprites.ETargetedLayers.UNITS;
				result[0].shiftCol = 0;
				result[0].shiftRow = 0;
				result[0].clickable = true;
				return result;
			}

			case NORMAL_COL2_2x1:{
				Ui.UiUnit.UiDefinition.UiImageDefPart[] result = new Ui.UiUnit.UiDefinition.UiImageDefPart[1];
				result[0] = new Ui.UiUnit.UiDefinition.UiImageDefPart();
				result[0].cropToRect = new Rect(0,0, Defines.MAP_TILE_PIXELS*2,Defines.MAP_TILE_PIXELS);
				result[0].layer = PreparedSprites.ETargetedLayers.UNITS;
				result[0].shiftCol = 0;
				result[0].shiftRow = 0;
				result[0].clickable = true;
				return result;
			}

			case OVERLAP_COL2_2x2:{
				Ui.UiUnit.UiDefinition.UiImageDefPart[] result = new Ui.UiUnit.UiDefinition.UiImageDefPart[2];
				result[0] = new Ui.UiUnit.UiDefinition.UiImageDefPart();
				result[0].cropToRect = new Rect(0,0, Defines.MAP_TILE_PIXELS*2,Defines.MAP_TILE_PIXELS);
				result[0].layer = PreparedSprites.ETargetedLayers.OVERLAPS;
				result[0].shiftCol = 0;
				result[0].shiftRow = -1;
				result[0].clickable = false;
				result[1] = new Ui.UiUnit.UiDefinition.UiImageDefPart();
				// The lower tile row of a two-wide, two-high image: with a tile size of 32 this is
				// (0,32,64,64).
				result[1].cropToRect = new Rect(0,Defines.MAP_TILE_PIXELS, Defines.MAP_TILE_PIXELS*2,Defines.MAP_TILE_PIXELS*2);
				result[1].layer = PreparedSprites.ETargetedLayers.UNITS;
				result[1].shiftCol = 0;
				result[1].shiftRow = 0;
				result[1].clickable = true;
				return result;
			}

			case OVERLAP_1x2:{
				Ui.UiUnit.UiDefinition.UiImageDefPart[] result = new Ui.UiUnit.UiDefinition.UiImageDefPart[2];
				result[0] = new Ui.UiUnit.UiDefinition.UiImageDefPart();
				result[0].cropToRect = new Rect(0,0, Defines.MAP_TILE_PIXELS,Defines.MAP_TILE_PIXELS);
				result[0].layer = PreparedSprites.ETargetedLayers.OVERLAPS;
				result[0].shiftCol = 0;
				result[0].shiftRow = -1;
				result[0].clickable = false;
				result[1] = new Ui.UiUnit.UiDefinition.UiImageDefPart();
				result[1].cropToRect = new Rect(0,Defines.MAP_TILE_PIXELS, Defines.MAP_TILE_PIXELS,Defines.MAP_TILE_PIXELS*2);
				result[1].layer = PreparedSprites.ETargetedLayers.UNITS;
				result[1].shiftCol = 0;
				result[1].shiftRow = 0;
				result[1].clickable = true;
				return result;
			}



			default:{
				return null;
			}

		}

	}

	/**
	 * Reads a unit JSON from the units path; a null read throws with the mod directory and the
	 * last file error, so a missing file stops the whole load instead of being recorded.
	 */
	public static String getUnitDefinitionJson(AssetManager assets, String fileName) {
		String assetFile = FileManager.readAssetTextFile(assets, Defines.unitsPath + fileName);
		if (assetFile == null) {
			throw new RuntimeException("UNIT load IO problem!:" + Defines.unitsPath + fileName + " mod dir:" + FileManager.getModDir() + " exception:(" + FileManager.getLastFileLoadException() + ")");
		}
		return assetFile;
	}


	/**
	 * Converts a unit's trn-prefixed string fields into resolved values and clears most source
	 * fields afterwards, so a second call skips those fields. Nothing happens when initializeARRAY
	 * is true. Each failure is appended to Unit.translateAllJsonNamingsErrors and that item is
	 * skipped.
	 */
	public static void translateAllJsonNamings(final Unit unit, boolean initializeARRAY) {
		if (initializeARRAY == false) {

			if (unit.trnEffectAffectTurnsLeft != null) { // effects this unit can cause
				unit.weaponEffectAffects = new ArrayList<Unit.EffectAffect>();
				for (String item: unit.trnEffectAffectTurnsLeft) {
					// Each entry has the form turns:effectName; for example "3:SOME_EFFECT" gives
					// 3 turns, and any parts after the second colon are ignored.
					String [] tmp = item.split(":");
					if (tmp.length < 2) {
						Unit.translateAllJsonNamingsErrors.append("translateAllJsonNamings: invalid trnEffectAffectTurnsLeft defined:" + item + " in unit:" + unit.unitTypeName + "\n");
						continue;
					}
					String turnsLeftStr = tmp[0];
					String effectDefIDStr = tmp[1];
					int turnsLeft = 0;

					try {
						// A non-numeric turn count is recorded, but the effect is still added with
						// 0 turns as long as its name resolves.
						turnsLeft = Integer.valueOf(turnsLeftStr);
					}catch(Exception ex) {
						Unit.translateAllJsonNamingsErrors.append("translateAllJsonNamings: invalid trnEffectAffectTurnsLeft.turnsleft value defined:" + item + " in unit:" + unit.unitTypeName + "\n");
					}

					int effectDefID = Const.translateEffectDefIDString(effectDefIDStr);
					if (effectDefID > -1) {
						Unit.EffectAffect eea = unit.new EffectAffect(effectDefID, turnsLeft, null, 1);
						unit.weaponEffectAffects.add(eea);
					}else {
						Unit.translateAllJsonNamingsErrors.append("translateAllJsonNamings: invalid trnEffectAffectTurnsLeft.effectid defined:" + item + " in unit:" + unit.unitTypeName + "\n");
					}
				}

				unit.trnEffectAffectTurnsLeft = null;
			} // end if

			if (ZTSPacket.isStrEmpty(unit.trnTransformOnDie) == false) {

				Transform transformation = Const.getTransformation(unit.trnTransformOnDie);

				if (transformation == null) {
					Unit.translateAllJsonNamingsErrors.append("translateAllJsonNamings: invalid trnTransformOnDie defined:" + unit.trnTransformOnDie + " in unit:" + unit.unitTypeName + "\n");
				}
				// Stored even when null, so an unknown name replaces any transform the field held
				// before.
				unit.transformOnDie = transformation;

				unit.trnTransformOnDie = null;
			}

			if (ZTSPacket.isStrEmpty(unit.trnTransformOnRevive) == false) {

				Transform transformation = Const.getTransformation(unit.trnTransformOnRevive);

				if (transformation == null) {
					Unit.translateAllJsonNamingsErrors.append("translateAllJsonNamings: invalid trnTransformOnRevive defined:>" + unit.trnTransformOnRevive + " in unit:" + unit.unitTypeName + "< \n");
				}
				unit.transformOnRevive = transformation;

				unit.trnTransformOnRevive = null;
			}

			if (ZTSPacket.isStrEmpty(unit.trnTransformTo1) == false) {

				Transform transformation = Const.getTransformation(unit.trnTransformTo1);

				if (transformation == null) {
					Unit.translateAllJsonNamingsErrors.append("translateAllJsonNamings: invalid trnTransformTo1 defined:" + unit.trnTransformTo1 + " in unit:" + unit.unitTypeName + "\n");
				}
				unit.transformTo1 = transformation;

				unit.trnTransformTo1 = null;
			}

			if (ZTSPacket.isStrEmpty(unit.trnTransformTo2) == false) {

				Transform transformation = Const.getTransformation(unit.trnTransformTo2);

				if (transformation == null) {
					Unit.translateAllJsonNamingsErrors.append("translateAllJsonNamings: invalid trnTransformTo2 defined:" + unit.trnTransformTo2 + " in unit:" + unit.unitTypeName + "\n");
				}
				unit.transformTo2 = transformation;

				unit.trnTransformTo2 = null;
			}

			if (unit.trnSpecUnitActions != null) {
				// Names go through getESpecUnitActionFromString, which uses Enum.valueOf, so each
				// must match an enum constant exactly, including case.
				unit.specUnitActions = new Unit.ESpecUnitAction[unit.trnSpecUnitActions.size()];
				int index=0;
				for (String itemStr : unit.trnSpecUnitActions) {
					Unit.ESpecUnitAction itemEnum = getESpecUnitActionFromString(itemStr);
					if (itemEnum != null) {
						unit.specUnitActions[index++] = itemEnum;
					}else {
						Unit.translateAllJsonNamingsErrors.append("translateAllJsonNamings: invalid specUnitActions defined:" + itemStr + " in unit:" + unit.unitTypeName + "\n");
					}

				}

				unit.trnSpecUnitActions = null;
			}

			if (unit.trnEmulatesTerrains != null) {
				unit.emulatesTerrains = new ArrayList<Integer>();
				for (String item: unit.trnEmulatesTerrains) {

					int terrainID = Const.translateTerrainTypeIDString(item);
					if (terrainID != -1) {
						unit.emulatesTerrains.add(terrainID);
					}else {
						Unit.translateAllJsonNamingsErrors.append("translateAllJsonNamings: invalid emulatesTerrains defined:" + item + " in unit:" + unit.unitTypeName + "\n");
					}

				}

				unit.trnEmulatesTerrains = null;
			} // end if

			// Races resolve through Races.translateRaceIDString, and only names that map to a
			// non-negative ID are stored.
			if (unit.trnRaces != null) {
				unit.races = new int[unit.trnRaces.length];
				int index = 0;
				for (String item: unit.trnRaces) {

					int raceID = Races.translateRaceIDString(item);
					if (raceID > -1) {
						unit.races[index++] = raceID;
					}else {
						Unit.translateAllJsonNamingsErrors.append("translateAllJsonNamings: invalid race defined:" + item + " in unit:" + unit.unitTypeName + "\n");
					}
				}

				unit.trnRaces = null;
			} // end if



			// Builds two per-slot maps: weaponEffects holds one default effect per slot, and
			// weaponEffectOptions holds an int array of optional effects. An entry whose slot name
			// gives Integer.MIN_VALUE is skipped entirely.
			if (unit.trnWeaponEffects != null) {
				unit.weaponEffects = new SparseIntArrayToGson();
				unit.weaponEffectOptions = new SparseArrayToGson<>();
				for (Unit.TrnWeaponEffect item: unit.trnWeaponEffects) {
					if (item != null) {
						int weaponSlot = Unit.getSlotByName(item.weaponSlot);
						if (weaponSlot == Integer.MIN_VALUE) {
							// invalid weapon slot name!!!
							Unit.translateAllJsonNamingsErrors.append("translateAllJsonNamings: invalid Slot name trnWeaponEffects defined:" + item.weaponSlot + " in unit:" + unit.unitTypeName + "\n");
						}else {

							if (item.effDefault != null) {
								int effectDefID = Const.translateEffectDefIDString(item.effDefault);
								if (effectDefID > -1) {
									unit.weaponEffects.append(weaponSlot, effectDefID);
								}else {
									Unit.translateAllJsonNamingsErrors.append("translateAllJsonNamings: invalid DEFAULT trnWeaponEffects defined:" + item.effDefault + " in unit:" + unit.unitTypeName + "\n");
								}

							}


							if (item.effOptions != null) {
								ArrayList<Integer> effectDefsList = new ArrayList<Integer>();
								for (String effectName: item.effOptions) {
									int effectDefID = Const.translateEffectDefIDString(effectName);
									if (effectDefID > -1) {
										effectDefsList.add(effectDefID);
									}else {
										Unit.translateAllJsonNamingsErrors.append("translateAllJsonNamings: invalid ARRAY trnWeaponEffects defined:" + effectName + " in unit:" + unit.unitTypeName + "\n");
									}
								}

								// A slot whose option names all failed gets no entry instead of an
								// empty array.
								if (effectDefsList.size() > 0) {
									unit.weaponEffectOptions.put(weaponSlot, ZTSPacket.arrayToIntArray(effectDefsList));
								}
							}

						}
					}

				} // end for
				// Empty maps are stored as null, so readers must test for null rather than for
				// size.
				if (unit.weaponEffects.size() == 0) unit.weaponEffects = null;
				if (unit.weaponEffectOptions.size() == 0) unit.weaponEffectOptions = null;
				unit.trnWeaponEffects = null;
			} // end if

			// The upgrade ancestor name is discarded without translation.
			unit.trnUpgradeAncestor = null;


			if (unit.trnBuilders != null) {
				// Builders, invalid targets and valid targets become unit-type sets, with an empty
				// result stored as null; unlike the fields above, their source fields are not
				// cleared here.
				unit.builders = translateAllJsonNamingsInAnUnitlist(unit.trnBuilders, "trnBuilders", unit.unitTypeName);
			}


			if (unit.trnInValidTargets != null) {
				unit.invalidTargets = translateAllJsonNamingsInAnUnitlist(unit.trnInValidTargets, "trnInValidTargets", unit.unitTypeName);


			}

			if (unit.trnValidTargets != null) {
				unit.validTargets = translateAllJsonNamingsInAnUnitlist(unit.trnValidTargets, "trnValidTargets", unit.unitTypeName);

			}


		} // end initialize

	} // end


	/**
	 * Returns null instead of throwing for an unknown or null name, since valueOf throws in both
	 * cases.
	 */
	public static Unit.ESpecUnitAction getESpecUnitActionFromString(String itemStr) {
		Unit.ESpecUnitAction itemEnum = null;
		try {
			itemEnum = Unit.ESpecUnitAction.valueOf(itemStr);
		}catch(Exception ex) {
		}
		return itemEnum;
	}

	/**
	 * First inlines bonus lists copied from other units, then resolves each bonus's unit list and
	 * records the modifier for each target type in haveBonusAgainstMapped. When several bonuses
	 * hit the same type, mergeBiggestValues combines them on the existing entry.
	 */
	public static void translateAllJsonNamingsBonuslist(final Unit unit) {
		// => BonusList:
		if (unit.trnBonusList == null) return ;
		templateFromBonusList(unit, 1);
		if (unit.trnBonusList != null) {
			for (Unit.Bonus bonusItem: unit.trnBonusList) {
				if (bonusItem == null) continue;
				// The label includes the modifier and its value, so error lines show which bonus
				// failed.
				HashSet<Integer>trnBonusList = translateAllJsonNamingsInAnUnitlist(bonusItem.unitList, "trnBonusList", unit.unitTypeName + " bonusmod:" + bonusItem.modifier + "/" + bonusItem.modifierValue);
				// after all categories included
				if (trnBonusList != null) {

					for (int unitType : trnBonusList) {
						if (unit.haveBonusAgainstMapped == null) {
							// Created lazily, so a unit whose lists all resolve to nothing keeps a
							// null map.
							unit.haveBonusAgainstMapped = new SparseArrayToGson<Unit.BonusValues>();
						}
						Unit.BonusValues curValue = unit.haveBonusAgainstMapped.get(unitType);
						if (curValue == null) {
							unit.haveBonusAgainstMapped.put(unitType, new Unit.BonusValues(bonusItem.modifier, bonusItem.modifierValue));
						}else {
							curValue.mergeBiggestValues(bonusItem.modifier, bonusItem.modifierValue);
						}

					} // end for
				} // end if
			}// end for
		} // end if
	}

	/**
	 * Replaces each bonus entry that names copyFromUnitBonus with the other unit's bonus list,
	 * after resolving that unit's own references. The referring entries are set to null, the list
	 * goes through arrayAnyShrink, and the copied lists are joined on in the order of the
	 * referring entries. A depth past 10 is recorded and stops, so a reference cycle ends instead
	 * of recursing forever.
	 */
	public static void templateFromBonusList(final Unit unit, int depth) {
		// referenced bonus lists are resolved recursively, depth limited
		if (depth > 10) {
			Unit.translateAllJsonNamingsErrors.append("translateAllJsonNamings bonus.copyFromUnit: call DEPTH is 10! infinite loop?: at unit:" + unit.unitTypeName + "\n");
			return;
		}

		ArrayList<Unit.Bonus[]> extraBonusArays = new ArrayList<>();

		int index = 0;
		if (unit.trnBonusList == null) return;

		for (Unit.Bonus bonusItem: unit.trnBonusList) {
			// The do-while(false) lets break jump to index++, so index keeps matching the position
			// in trnBonusList.
			do{ // group
				if (bonusItem == null) {
					break;
				}
				if (bonusItem.copyFromUnitBonus == null) break;

				int referrenceUnitType = Unit.translateUnit(bonusItem.copyFromUnitBonus);
				// A reference to the unit's own type is rejected and recorded, and so is an
				// unknown name; in both cases the entry stays in the list.
				if (referrenceUnitType > -1 && referrenceUnitType != unit.type) {
					// The sample unit is resolved in place, so the recursive call also rewrites
					// that sample's own trnBonusList.
					Unit referrenceUnit = UnitSamples.getSample(referrenceUnitType);

					templateFromBonusList(referrenceUnit, 1+ depth);
					// COPY and null

					extraBonusArays.add(referrenceUnit.trnBonusList);
					// Clearing the referring entry drops its own modifier, so only the copied
					// entries take effect.
					unit.trnBonusList[index] = null;

				}else {
					if (referrenceUnitType == unit.type) {
						Unit.translateAllJsonNamingsErrors.append("translateAllJsonNamings bonus.copyFromUnit: SELF REFERENCE!:" + bonusItem.copyFromUnitBonus + " in unit:" + unit.unitTypeName + "\n");
					}else {
						Unit.translateAllJsonNamingsErrors.append("translateAllJsonNamings bonus.copyFromUnit: invalid unit type defined:" + bonusItem.copyFromUnitBonus + " in unit:" + unit.unitTypeName + "\n");
					}
				}

			}while(false); // end dowhile here
			index++;

		} // end for

		if (extraBonusArays.size() > 0) {
			unit.trnBonusList = ZTSPacket.arrayAnyShrink(Unit.Bonus.class, unit.trnBonusList);
			// join into into
			for (Unit.Bonus[] additional : extraBonusArays) {
				unit.trnBonusList = ZTSPacket.arrayJoin(Unit.Bonus.class, new Unit.Bonus[][]{unit.trnBonusList, additional});
			}

		}
	}

	/**
	 * Builds terrainAff from trnWalkTerrain. An entry with copyFromUnitTerrain copies the
	 * referenced sample unit's affinities, translating that unit first if it still has raw
	 * entries. Each affinity is copied into a new object, so later changes to one unit do not
	 * affect the other. Nesting past depth 10 is recorded and stops.
	 */
	public static void translateAllJsonNamingsTerrainAff(final Unit unit, int depth) {
		if (unit.trnWalkTerrain != null) {
			if (depth > 10) {
				Unit.translateAllJsonNamingsErrors.append("translateAllJsonNamings: invalid terrain aff. TEMPLATE reference INFINITE LOOP: in unit:" + unit.unitTypeName + "\n");
				return;
			}
			unit.terrainAff = new ArrayList<TerrainAffinity>();
			for (Unit.WalkTerrain item: unit.trnWalkTerrain) {
				if (item == null) continue;
				if (item.copyFromUnitTerrain != null) { // get values from other unit!
					int referrenceUnitType = Unit.translateUnit(item.copyFromUnitTerrain);
					if (referrenceUnitType > -1) {
						Unit referrenceUnit = UnitSamples.getSample(referrenceUnitType);
						if (referrenceUnit.trnWalkTerrain != null) {
							// After this call the referenced unit's trnWalkTerrain is null, so a
							// later reference to it reuses the list already built.
							translateAllJsonNamingsTerrainAff(referrenceUnit, depth+1);
						}
						// now we have terrainAffs, COPY TERRAIN AFIS, DONT JUST REFERENCE THEY MAY CHANGE!!!
						for (TerrainAffinity terrainAff : referrenceUnit.terrainAff) {
							TerrainAffinity newAff = new TerrainAffinity(terrainAff.terrainTypeID, terrainAff.movementModifier);
							unit.terrainAff.add(newAff);
						}

					}else {// invalid
						Unit.translateAllJsonNamingsErrors.append("translateAllJsonNamings: invalid terrain aff. TEMPLATE reference :" + item.copyFromUnitTerrain + " in unit:" + unit.unitTypeName + "\n");
					}



				}else { // standard

					int terrainID = Const.translateTerrainTypeIDString(item.terrainType);

					if (terrainID > -1) {
						unit.terrainAff.add(new TerrainAffinity(terrainID, item.modifier));
					}else {
						Unit.translateAllJsonNamingsErrors.append("translateAllJsonNamings: invalid terrain aff. defined:" + item.terrainType + " in unit:" + unit.unitTypeName + "\n");
					}
				}

			}

			// Clearing the source marks the unit as translated, both for later references and for
			// repeated calls.
			unit.trnWalkTerrain = null;
		} // end if
	} // end translateAllJsonNamingsTerrainAff



	/**
	 * Wraps the set builder and turns an empty set into null, matching how callers store missing
	 * lists.
	 */
	public static HashSet<Integer> translateAllJsonNamingsInAnUnitlist(Unit.UnitList unitList, String unitlistName, String unitName) {
		HashSet<Integer> result = translateAllJsonNamingsInAnUnitlistToArrayListNG(unitList, unitlistName, unitName);
		if (result == null || result.isEmpty()) result = null;
		return result;
	}


	/**
	 * Returns the precomputed set for non-sample units, and for sample units when that set is
	 * non-empty; otherwise it translates the list now. An empty result comes back as null.
	 */
	public static HashSet<Integer> translateUnitlistRuntimeArray(Unit unit, HashSet<Integer> externalTranslatedArray, Unit.UnitList unitList, String unitlistName, String unitName) {
		HashSet<Integer> result = null;

		if (unit.isSampleUnit() == false) {
			return externalTranslatedArray;
		}

		if (externalTranslatedArray != null) {
			if (externalTranslatedArray.size() > 0) {
				return externalTranslatedArray;
			}
		}

		// no external, do it on-the-go
		result = translateUnitlistRuntimeArraylist(unit, null, unitList, unitlistName, unitName);
		if (result == null || result.isEmpty()) result = null;
		return result;
	}


	/**
	 * Unlike the method above, this one can return an empty set. It also clears
	 * Unit.translateAllJsonNamingsErrors after translating, so errors from runtime translation are
	 * not kept.
	 */
	public static HashSet<Integer> translateUnitlistRuntimeArraylist(Unit unit, HashSet<Integer> externalTranslatedArray, Unit.UnitList unitList, String unitlistName, String unitName)
	{
		HashSet<Integer> result = null;

		if (unit.isSampleUnit() == false) {
			return externalTranslatedArray;
		}
		if (externalTranslatedArray != null) {
			if (externalTranslatedArray.size() > 0) {
				return externalTranslatedArray;
			}
		}

		if (unitList == null) {
			return externalTranslatedArray;
		}else {
			if (unitList.isTranslated()) {
				// An already translated list is reused without being evaluated again.
				result = unitList.translatedList;
			}else {
				result = translateAllJsonNamingsInAnUnitlistToArrayListNG(unitList, unitlistName, unitName);
			}
		}

		Unit.translateAllJsonNamingsErrors.clear();

		return result;
	}



	/**
	 * Evaluates a unit list into a set of unit types and caches it on the list. Plain unitTypes
	 * and categories outside brackets are unioned, and NOT before a category removes that
	 * category's members from the final set. AND( ... ) intersects the categories inside, minus
	 * the NOT-marked ones, and adds the result; excludeUnitTypes are removed last. Example: [A,
	 * AND(, B, C, NOT, D, ), NOT, E] gives (A ∪ ((B ∩ C) − D)) − E.
	 */
	public static HashSet<Integer> translateAllJsonNamingsInAnUnitlistToArrayListNG(Unit.UnitList unitList, String camefrom, String unitName) {

		HashSet<Integer> result = new HashSet<>();
		HashSet<Integer> andResults = new HashSet<>();


		// A null list yields an empty set, not null.
		if (unitList == null) {
			return result;
		}

		if (unitList.isTranslated()) {

			result = unitList.translatedList;

		}else {

		ArrayList<HashSet<Integer>> andList = new ArrayList<>();
		HashSet<Integer> andExclude = new HashSet<>();

		HashSet<Integer> notList = new HashSet<>();


		// preprocess for TEMPLATING
		Unit.UnitList unitlist = templateFromGivenUnitList(unitList, camefrom, unitName); // used for ref list for now


		// unitlist may be another unit's list when copyFromUnit is set; evaluation reads from it,
		// and the result is cached on both lists.
		if (unitlist.unitTypes != null) { // add primitively

			for (String item : unitlist.unitTypes) {
				int unitType = Unit.translateUnit(item);
				if (unitType > -1) {
					andResults.add(unitType);
				}else {
					Unit.translateAllJsonNamingsErrors.append("translateAllJsonNamingsInAnUnitlist: invalid unit type defined:" + item + " in unit:" + unitName + " in list:" + camefrom + "\n");
				}
			}

		} // end if

		if (unitlist.categories != null) {
			final int TYPE_AND = 0; // inside an AND( ... ) group
			final int TYPE_OR = 1;
			int state = TYPE_OR;

			boolean notToggle = false;
			for (String curValue: unitlist.categories) {

				if (curValue.equals("AND(")) {
					state = TYPE_AND;
					continue;
				}else if (curValue.equals(")")) {
					// Compile last and list
					if (state != TYPE_AND) {
						Unit.translateAllJsonNamingsErrors.append("translateAllJsonNamingsInAnUnitlist: closing brackets ')' appear before starting 'AND(' logical operator in unit:" + unitName + " in list:" + camefrom + "\n");
					}
					// HASSET LOGICAL AND operator
					HashSet<Integer> anded = andList.isEmpty() ? new HashSet<Integer>() : andList.get(0);
					for (int i=1;i<andList.size();i++) {
						HashSet<Integer> nextList = andList.get(i);
						anded.retainAll(nextList);
					}

					// Example: B = {1,2,3}, C = {2,3,4} and NOT D = {3} give {2}.
					anded.removeAll(andExclude);

					// add back to or-result
					for (Integer item: anded) {
						int unitType = item.intValue();
						if (andResults.contains(unitType) == false) {
							andResults.add(unitType);
						}
					}
					// Both collections are reset so the next AND( group starts empty.
					andExclude.clear();
					andList.clear();
					state = TYPE_OR;
					continue;
				}else if (curValue.equals("NOT")) {
					notToggle = true;
					continue;
				} // end logical symbols

				HashSet<Integer> idList = null;
				// An unknown category name is recorded; a known ID whose categoryAsses entry is
				// null is skipped without a message.
				int catID = CategoryHandler.getCat(curValue);

				if (catID > -1) {
					CategoryHandler.CategoryAss catAss = CategoryHandler.categoryAsses.get(catID);
					if (catAss != null) {
						idList = catAss.getCategoryContents(true, 0);
						if (state == TYPE_AND) {
						 // NOT applies to the next category only, and notToggle is reset while
						 // that category's members are copied; NOT followed by an empty category
						 // therefore stays pending for the next category.
						 if (notToggle) {
							for (Integer itemB: idList) {
								int unitTypeB = itemB.intValue();
								if (andExclude.contains(unitTypeB) == false) {
									andExclude.add(unitTypeB);
								}
								notToggle = false;
							}
						 }else {
							// APPND TO NEW list and 
							andList.add(new HashSet<Integer>());
							for (Integer itemB: idList) {
								int unitTypeB = itemB.intValue();
								if (andList.get(andList.size()-1).contains(unitTypeB) == false) {
									andList.get(andList.size()-1).add(unitTypeB);
								}
							}
						 }
							// ADD ALL
						}else {
							if (notToggle) {
								for (Integer itemB: idList) {
									int unitTypeB = itemB.intValue();
									if (notList.contains(unitTypeB) == false) {
										notList.add(unitTypeB);
									}
									notToggle = false;
								}
							}else {
								for (Integer itemB: idList) {
									int unitTypeB = itemB.intValue();
									if (andResults.contains(unitTypeB) == false) {
										andResults.add(unitTypeB);
									}
								}
							}

						} // end and or
					}

				}else {
					Unit.translateAllJsonNamingsErrors.append("translateAllJsonNamingsInAnUnitlist: invalid category type defined:" + curValue + " in unit:" + unitName + " in list:" + camefrom + "\n");
				}

			} // end

			// A NOT still pending at the end is only logged and is not added to the error list.
			if (notToggle) Log.e("translateAllJsonNamings" ,"logical operator 'NOT' has no following category type name (OR CATEGORY IS EMPTY!) in unit:" + unitName + " in list:" + camefrom + "\n");
			if (state == TYPE_AND) Unit.translateAllJsonNamingsErrors.append("translateAllJsonNamingsInAnUnitlist: logical operator 'AND(' is not closed properly by ')' in unit:" + unitName + " in list:" + camefrom + "\n");

			// Removals from NOT outside brackets apply to everything gathered so far, including
			// plain unitTypes and AND results.
			andResults.removeAll(notList);
			notList.clear();

		} // end if // and can be call as category





		if (unitlist.excludeUnitTypes != null) {
			for (String item : unitlist.excludeUnitTypes) {
				int unitType = Unit.translateUnit(item);
				if (unitType > -1) {
					// Removes only that one type; an exclusion for a type that is not in the set
					// has no effect.
					andResults.removeAll(Collections.singleton(unitType));

				}else {
					Unit.translateAllJsonNamingsErrors.append("translateAllJsonNamingsInAnUnitlist: invalid excludeUnitTypes unit type defined:" + item + " in unit:" + unitName + " in list:" + camefrom + "\n");
				}
			} // end for
		} // end if


			// A copy of the working set is cached on the given list so later calls can reuse it.
			result = new HashSet<>(andResults);
			unitList.translatedList = result;

			// fill all
			if (unitlist != unitList) {
				// When a template was used, the same set is cached on the template too, and its
				// source fields are copied onto the referring list.
				unitlist.translatedList = result;
				unitList.categories = unitlist.categories;
				unitList.unitTypes = unitlist.unitTypes;
				unitList.excludeUnitTypes = unitlist.excludeUnitTypes;
			}

		}

		return result;
	}




	/**
	 * Returns the list to evaluate: the given list itself, or the matching list of another unit
	 * when copyFromUnit names a known unit type. copyFromUnit on a bonus list is recorded as
	 * misuse but still followed; an unknown type is recorded and the given list is used.
	 */
	public static Unit.UnitList templateFromGivenUnitList(Unit.UnitList unitList, String camefrom, String unitName) {
		// get template
		Unit.UnitList result = unitList;
		if (ZTSPacket.isStrEmpty(unitList.copyFromUnit) == false) {
			if (ZTSPacket.cmpString(camefrom, "trnBonusList")) {
				Unit.translateAllJsonNamingsErrors.append("translateAllJsonNamingsInAnUnitlist: For bonuses dont use copyFromUnit field! Use the one on bonuslist: in unit:" + unitName + " in list:" + camefrom + "\n");
			}

			int curType = Unit.translateUnit(unitList.copyFromUnit);
			if (curType > -1) {
				result = templateFromGivenUnitListGetValue(unitList, camefrom, unitName, curType);
			}else {
				Unit.translateAllJsonNamingsErrors.append("translateAllJsonNamingsInAnUnitlist: Invalid copyFromUnit field! unit type not found:" + unitList.copyFromUnit + " in unit:" + unitName + " in list:" + camefrom + "\n");
			}
		}

		return result;
	}



	/**
	 * For builder lists, the builders loaded by LoadBuilders are checked first, and the result is
	 * returned as soon as one matches the type's name; if that match has null trnBuilders, the
	 * given list is kept. Otherwise the field named by camefrom is read by reflection from the
	 * sample unit of curType, so camefrom must equal a Unit field name. A missing value or a
	 * reflection error leaves the given list in place.
	 */
	public static Unit.UnitList templateFromGivenUnitListGetValue(Unit.UnitList unitList, String camefrom, String unitName, int curType) {
		Unit.UnitList result = unitList;

		if (ZTSPacket.cmpString(camefrom, "trnBuilders")) {
			for (LoadBuilders.BuilderDef builderDef: LoadBuilders.loadedBuilders.list) {
				if (ZTSPacket.cmpString(builderDef.unitIdString, FileHandling.translateUnitTypeIDToName(curType))) {
					if (builderDef.trnBuilders != null) {
						result = builderDef.trnBuilders;
					}else {
						Log.e("UNIT_LOAD", "translateAllJsonNamingsInAnUnitlist: builders.json: Invalid copyFromUnit :" + unitList.copyFromUnit + "." + camefrom + " not found. container:" + unitName + "\n");
					}
					return result;
				}
			}
		}


		Unit curTypeUnit = UnitSamples.getSample(curType);

		try {
			Object refobj = Tools.getFieldValue(curTypeUnit, camefrom, unitList.getClass());
			if (refobj != null) {
				result = (Unit.UnitList) refobj;
			}else {

				Log.e("UNIT_LOAD", "translateAllJsonNamingsInAnUnitlist: Invalid copyFromUnit :" + unitList.copyFromUnit + "." + camefrom + " not found. container:" + unitName + "\n");
			}
		}catch(Exception ex) {
			Unit.translateAllJsonNamingsErrors.append("translateAllJsonNamingsInAnUnitlist: Invalid copyFromUnit :" + unitList.copyFromUnit + "." + camefrom + " Throws error. container:" + unitName + " err:" + ex.getMessage() + "\n");
		}



		return result;
	}


}
