/*
 * Builds cosmetic unit definitions from two asset sources: per-unit json files and skin pack image
 * directories. loadAllByDirectory runs the json pass first, and the directory pass then adds new
 * definitions into the CosmUnits it created, skipping any cosmeticID already present. Directory
 * listings are cached in static fields for the life of the process, and cacheDirContents64pxOnes
 * is filled only as a side effect of listing a directory. Each matched pack image becomes an
 * emulated UnitDefinition whose UI definition is a json deep copy of the base unit's, with image
 * names pointed at the cosmetic image and, for OVERLAPPERS images, the parts rearranged to overlap
 * the tile above. Errors are appended to LoadUnitDefinitions.throwLoadUnitDefinitionException
 * instead of being thrown here.
 */
package com.tellevan.strategylibrary.files;

import static com.library.zts.ZTSPacket.cmpString;

import android.content.res.AssetManager;
import android.graphics.Rect;
import android.util.Log;

import com.google.gson.Gson;
import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.LoadUnitDefinitions;
import com.tellevan.strategylibrary.PreparedSprites;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.Ui.UiUnit;
import com.tellevan.strategylibrary.Ui.UiUnit.UiDefinition;
import com.tellevan.strategylibrary.Ui.UiUnit.UnitDefinition;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.cosmetics.CosmCommon.ECosmeticRarity;
import com.tellevan.strategylibrary.cosmetics.CosmUnit;
import com.tellevan.strategylibrary.cosmetics.CosmUnitHandler;
import com.tellevan.strategylibrary.files.FileHandling.FileIdentificationUnit;

import java.util.ArrayList;
import java.util.HashMap;

import org.andengine.util.StringUtils;

/**
 * Loads unit cosmetics from the cosmetics json files in Defines.cosmeticsUnitsPath and from the
 * skin pack directories inside Defines.cosmeticsPackImagesPath.
 * A skin pack directory name has the format ((skinSeq)__(skinPackID)__(RARITY)).
 * Images in the OVERLAPPERS subdirectory of a skin pack are 64px high overlapping images.
 */
public class LoadCosmeticsUnit {

	/**
	 * Compared with listed entry names to find the 64px subdirectory, and inserted into image
	 * paths for images found there.
	 */
	final static String DIR_NAME_64PX_IMAGES = "OVERLAPPERS";
	/**
	 * Occupied images are skipped when listing; the occupied visual's name is built from the
	 * default one instead, e.g. "tank.png" becomes "tank_occ.png".
	 */
	final static String OCCUPIED_IMAGE_POSTFIX = "_occ";
	/** Cache of skin pack directory contents.
	 key = skin pack directory name;
	values = String array of image names, including the ones of the OVERLAPPERS subdirectory */
	static HashMap<String, String[]> cacheDirContents = new HashMap<>();
	/** "directory/file" names of the images found in the OVERLAPPERS subdirectories */
	static ArrayList<String> cacheDirContents64pxOnes = new ArrayList<>();
	
	/**
	 * Null until the first getSkinPackDirectories call, then reused without rescanning.
	 */
	static ArrayList<SkinPackDirectory> cacheDirs;
	
	/**
	 * The key is "directoryName/imageFileName" without the OVERLAPPERS part, and the list only
	 * holds entries for directories already scanned by getSkinPackDirectoryContents, so calling
	 * this before that scan returns false.
	 */
	public static boolean is64PxImage( String directoryName,   String imageFileName) {
		String pathFileName = getDirectoryFileNameConcat(directoryName,imageFileName);
		return cacheDirContents64pxOnes.contains(pathFileName);
	}
	
	/**
	  * @param cosmUnits - Sparse of cosmetic units which will be added / updated by definitions found in jsons or skinPack directories  */
	public static void loadAllByDirectory(final SparseArrayToGson<CosmUnit> cosmUnits , CosmUnitHandler.CosmeticLoadProgressCallback progressCallback) {
		// Order matters: the json pass only adds unit types not yet in cosmUnits, and the
		// directory pass then appends pack definitions to those entries.
		loadAllFromCosmeticJsons(cosmUnits);
		loadAllFromPackDirectories(cosmUnits,progressCallback);
	}
	
	/** Every image of every skin pack directory is assigned to the unit having the same image file name */
	private static void loadAllFromPackDirectories(final SparseArrayToGson<CosmUnit> cosmUnits, CosmUnitHandler.CosmeticLoadProgressCallback progressCallback) {
		// Counted across all directories; progress is reported at every tenth image (10, 20, ...),
		// labelled with the pack name of the directory being scanned.
		int totalImagesCount = 0;
		final ArrayList<SkinPackDirectory> directories = getSkinPackDirectories();
		final Gson gson = new Gson();
		for (SkinPackDirectory dir : directories) {
			String skinPackID = dir.directoryName;
			String[] imageNames = getSkinPackDirectoryContents(skinPackID);
			if (imageNames == null) continue; 
		
			for (String imageName : imageNames) {
				totalImagesCount++;
				if (progressCallback != null && (totalImagesCount % 10) == 0) {
					// Passes false so re-parsing the name for the progress label does not append a
					// second error for the same directory.
					final DirNameExtract dnw = getDirNameExtract(skinPackID, false);
					progressCallback.onProgress(totalImagesCount,0, (dnw != null) ?  CosmUnitHandler.getPackName(dnw.skinPackID): "");
				}
				UnitDefinition foundUnitBasedOnUnitImageFileName = findUnitBasedOnUnitImageFileName(imageName);
				if (foundUnitBasedOnUnitImageFileName != null) {
					loadFromPackDirectory(cosmUnits, gson, dir, imageName, foundUnitBasedOnUnitImageFileName.unitType, foundUnitBasedOnUnitImageFileName.unitTypeName);
				} else {
					// An image with no matching unit is recorded as a load error and scanning goes
					// on with the next image.
					LoadUnitDefinitions.throwLoadUnitDefinitionException.append("Cosmetic pack: No unit found based on image Name: " + imageName+" directory:"+skinPackID );
				}
			}
		}
	}

	/** Loads the skin pack images matching the image file name of this unit into CosmUnitHandler.cosmetics4Units */
	public static void loadForThisUnitFromPackDirectories( Unit unit) {
		// Results go into CosmUnitHandler.cosmetics4Units; passing a null Gson makes
		// loadThisDefinition create one for each matching image.
		final ArrayList<SkinPackDirectory> directories = getSkinPackDirectories();
		for (SkinPackDirectory dir : directories) {
			String skinPackID = dir.directoryName;
			String[] imageNames = getSkinPackDirectoryContents(skinPackID);
			if (imageNames != null) {
				for (String imageName : imageNames) {
					String unitImageFName = FileHandling.getFileDataOfUnit(unit.type).getImageFileNameWithoutPath();
					if (cmpString(imageName, unitImageFName)) {
						loadFromPackDirectory( CosmUnitHandler.cosmetics4Units,  null, dir, unitImageFName, unit.type, unit.unitTypeName);
					}
				}
			}
		}
	}

	/** Returns the image names of the skin pack directory, scanning it only the first time.
	 key=String skin pack directory name;
	values = String array of image names */
	private static String[] getSkinPackDirectoryContents(final String skinPackID) {
		// Each directory is listed once; later calls with the same name return the cached array.
		if ( ! cacheDirContents.containsKey(skinPackID)) {
			final ArrayList<String> files = getSkinPackDirectoryContentsSub(Defines.basePath + Defines.cosmeticsPackImagesPath + "/" + skinPackID ,skinPackID);
			final String[] array = files.toArray(new String[files.size()]);
			cacheDirContents.put(skinPackID, array );
		}
		return cacheDirContents.get(skinPackID);
	}
		
	/**
	 * Lists a pack directory, recursing once into an OVERLAPPERS entry with the same skinPackID.
	 * Returned names carry no directory prefix, so a 64px image is told apart only through
	 * cacheDirContents64pxOnes. Example: a pack D holding tank.png, tank_occ.png and
	 * OVERLAPPERS/heli.png returns [tank.png, heli.png] and records "D/heli.png".
	 */
	private static ArrayList<String> getSkinPackDirectoryContentsSub(final String dirName, final String skinPackID) {
		String arr[] = FileManager.listAssetFileNames(ZTSApplication.getContext().getAssets(), dirName);
		final ArrayList<String> files = new ArrayList<>();
		ArrayList<String> fils64px = new ArrayList<>();
		for (String fn : arr) {
			if (cmpString(fn, DIR_NAME_64PX_IMAGES)) {
				final String newDirName = dirName + "/" +DIR_NAME_64PX_IMAGES;
				fils64px = getSkinPackDirectoryContentsSub(newDirName,skinPackID);
			}
			else {
				// Only defining ones, no occupied ones. Occupied ones are implicitly asigned
				if (fn.endsWith(OCCUPIED_IMAGE_POSTFIX + ".png")) continue;
				files.add(fn);
			}
		}
		// Nested 64px names are appended after the top-level ones.
		if  (fils64px.size() > 0) {
			files.addAll(fils64px);
			for (String pxFile : fils64px) {
				final String directoryFileConcat = getDirectoryFileNameConcat(skinPackID, pxFile);
				cacheDirContents64pxOnes.add(directoryFileConcat);
				
			}
		}
		return files;
	}

	private static String getDirectoryFileNameConcat(String skinPackID, String pxFile) {
		return skinPackID + "/" + pxFile;
	}


	private static void loadFromPackDirectory(final SparseArrayToGson<CosmUnit> cosmUnits,   Gson gson, SkinPackDirectory dir, String imageName, int UnitTypeScanned, String unitTypeName) {
		// Rebuilds the asset path, e.g. pack path + "/D/OVERLAPPERS/heli.png" for a 64px image and
		// pack path + "/D/tank.png" otherwise.
		final boolean img64px = is64PxImage(dir.directoryName, imageName);
		String suffix64px = img64px ?  "/" + LoadCosmeticsUnit.DIR_NAME_64PX_IMAGES : "";
		String cosmeticImageName = Defines.cosmeticsPackImagesPath + "/" + dir.directoryName  + suffix64px +"/" +  imageName;
		UnitDefinition unitDefinition= generateEmulatedUnitDefinition(cosmeticImageName, dir);
		// Must run before addOrUpdateCosmUnit, since it sets the unitType and cosmeticID that the
		// merge looks up.
		loadThisDefinition( UnitTypeScanned,unitTypeName, gson, unitDefinition, img64px);
		addOrUpdateCosmUnit(cosmUnits, unitDefinition);
	}

	private static ArrayList<SkinPackDirectory> getSkinPackDirectories() {
		if (cacheDirs != null) 
			return cacheDirs;
		cacheDirs = new ArrayList<>();
		String arr[] = FileManager.listAssetFileNames(ZTSApplication.getContext().getAssets(), Defines.basePath+Defines.cosmeticsPackImagesPath);
		for (String fn : arr) {
			// Entries containing a dot are treated as files, not pack directories.
			if (fn.contains("."))
				continue;
			// Passes true so an invalid directory name is reported while the directory list is
			// built.
			final DirNameExtract dirNameExtract = getDirNameExtract(fn, true); 
			if (dirNameExtract != null)
				cacheDirs.add(new SkinPackDirectory(fn  ,dirNameExtract.skinSeq , dirNameExtract.skinPackID, dirNameExtract.rarity));
			else
				break;
		}
		return cacheDirs;
	}

	/** Returns parsed directory name of Cosmetics Skin Pack - using the two underscores '__' as separator.
	 * Returns null if the name is not legal, and then also appends the error to the load exception if throwException is set */
	public static DirNameExtract getDirNameExtract(final String dirName, boolean throwException) {
		// Replaces "__" with '|' and splits into exactly three parts: e.g. "3__alpha__X" gives seq
		// 3, pack ID "ALPHA" and rarity "X". The rarity must match an ECosmeticRarity constant
		// name exactly, since valueOf is case-sensitive.
		String newStr = dirName.replace("__", "|");
		final String[] arrDir = StringUtils.split(newStr, '|');
		if (arrDir.length != 3)  {
			String error = "Wrong cosmetic PAck directory name, not 3 items: " + dirName;
			Log.e("COSM",error);
			if (throwException)
				LoadUnitDefinitions.throwLoadUnitDefinitionException.append(error);
			return null;
		}
		int seq = 0;
		try {
			String firstName = arrDir[0];
			// A non-numeric first part makes Integer.valueOf throw NumberFormatException, which
			// the catch below reports.
			seq = Integer.valueOf(firstName);
		} catch (Exception ex) {
			String error = "Cosmetic pack: Wrong cosmetic Pack directory name, packID not integer: " + dirName;
			Log.e("COSM",error);
			if (throwException)
				LoadUnitDefinitions.throwLoadUnitDefinitionException.append(error);
			return null;
		}
		String skinPackID = arrDir[1].toUpperCase();
		final ECosmeticRarity rarity;
		try {
			rarity = ECosmeticRarity.valueOf(arrDir[2]);
		} catch (IllegalArgumentException ex) {
			String error = "Cosmetic pack: Wrong cosmetic Pack directory name, unknown rarity: " + dirName;
			Log.e("COSM",error);
			if (throwException)
				LoadUnitDefinitions.throwLoadUnitDefinitionException.append(error);
			return null;
		}
		return new DirNameExtract(seq, skinPackID, rarity);
	}

	/**
	 * Values parsed from a pack directory name, later copied into SkinPackDirectory.
	 */
	private static class DirNameExtract {
		public final int skinSeq;
		public final String skinPackID;
		public final ECosmeticRarity rarity;

		public DirNameExtract(int skinSeq, String skinPackID, ECosmeticRarity rarity) {
			this.skinSeq = skinSeq;
			this.skinPackID = skinPackID;
			this.rarity = rarity;
		}


	}

	/** Skin pack directory with the data parsed from its name */
	public static class SkinPackDirectory {
		public SkinPackDirectory(String packDirectoryName, int packSkinSeq, String cosmeticsPackID, ECosmeticRarity rarity) {
			directoryName = packDirectoryName;
			skinSeq = packSkinSeq;
			skinPackID = cosmeticsPackID;
			this.rarity = rarity;
		}

		String directoryName;
		String skinPackID;
		int skinSeq;
		ECosmeticRarity rarity;
	}

	/**
	 * Creates the CosmUnit with an empty defs list if the unit type is missing. A definition is
	 * appended only when no existing one shares its cosmeticID, and an existing one is kept, not
	 * replaced. The ID comes from unit type and skinSeq, so two packs with the same seq for one
	 * unit keep only the first one added.
	 */
	private static void addOrUpdateCosmUnit(SparseArrayToGson<CosmUnit> cosmUnits,UnitDefinition unitDefinition) {
		final int UnitTypeScanned = unitDefinition.unitType;
		CosmUnit cosmUnit = cosmUnits.get(UnitTypeScanned);
		if (cosmUnit == null) {
			cosmUnit = new CosmUnit();
			cosmUnit.unitTypeName = unitDefinition.unitTypeName;
			cosmUnit.unitType = UnitTypeScanned;
			cosmUnit.defs = new ArrayList<>();
			cosmUnits.append(UnitTypeScanned, cosmUnit);
		}

		boolean found = false;
		for (UnitDefinition def : cosmUnit.defs) {
			if (def.cosmeticID == unitDefinition.cosmeticID) {
				found = true;

			}
		}
		if ( ! found)
			cosmUnit.defs.add(unitDefinition);
	}


	/** Returns the unit definition of the unit whose image file name equals the given image name */
	private static UnitDefinition findUnitBasedOnUnitImageFileName(String imageName) {
		// Returns the first entry whose image file name matches, so with duplicate image names the
		// map's iteration order decides the unit.
		for (java.util.Map.Entry<Integer, FileIdentificationUnit> entry:FileHandling.fileIdentificationsUnit.entrySet())	{
			Integer UnitTypeScanned=entry.getKey();
			FileIdentificationUnit fi = entry.getValue() ;
			String unitImageFName = fi.getImageFileNameWithoutPath();
			if (cmpString(unitImageFName, imageName))
				return   Ui.unitDefinitions.get(UnitTypeScanned)  ;
		}
		return null;
	}


	/**
	 * Only the image name and pack data are set; unit type, cosmeticID and UI data are filled in
	 * later by loadThisDefinition.
	 */
	private static UnitDefinition generateEmulatedUnitDefinition( String cosmeticImageName, final SkinPackDirectory dir) {
		final UnitDefinition ux = new UnitDefinition();
		ux.cosmeticImageName = cosmeticImageName;
		ux.skinSeq = dir.skinSeq;
		ux.skinPackID = dir.skinPackID;
		ux.cosmeticRarity = dir.rarity;
		return ux;
	}


	/** Loads and inserts (ADD / UPDATE) cosmetic definitions into Sparse Array of cosmetic units */
	public static void loadAllFromCosmeticJsons(final  SparseArrayToGson<CosmUnit> cosmUnits) {
		AssetManager assets = ZTSApplication.getContext().getAssets();
		String arr[] = FileManager.listAssetFileNames(assets, Defines.cosmeticsUnitsPath);
		for (String fns : arr) {
			// The json file name without ".json" is the unit type name; translateUnit returns -1
			// for an unknown name.
			String tpName = fns.replace(".json", "");
			int translateUnit = Unit.translateUnit(tpName);
			if (translateUnit == -1)
				LoadUnitDefinitions.throwLoadUnitDefinitionException.append("Invalid cosmetics filename: "+tpName);
			else 
			if ( ! cosmUnits.contains(translateUnit)) {
				// Unit types already in cosmUnits are not loaded again.
				cosmUnits.append(translateUnit, load(translateUnit, tpName, fns));
			}
		}
	}

	/** Loads the cosmetics json file named after the given type name */
	public static CosmUnit load(final int UnitTypeScanned, final String cosmeticTypeName) {
		return load(UnitTypeScanned,cosmeticTypeName, cosmeticTypeName+".json");
	}

	/** Load from Json in Defines.cosmeticsUnitsPath directory. Parse and load UnitDefinitions. */
	public static CosmUnit load(final int UnitTypeScanned, final String cosmeticTypeName, final String jsonname) {
		// A missing or unreadable file gives null, and null is returned.
		String jsonStr = getCosmeticsUnitDefinitionJson(ZTSApplication.getContext().getAssets(), jsonname);
		CosmUnit ux = null;
		if (jsonStr != null) {
			Gson gson = new Gson();
			try {
				ux = gson.fromJson(jsonStr, CosmUnit.class);
			} catch (Exception ex) {
				// On a parse error, the first 40 characters of the stack trace go into the load
				// error and null is returned.
				LoadUnitDefinitions.throwLoadUnitDefinitionException.append("Cosmetics Json ERROR: " + jsonname + " x:" + Log.getStackTraceString(ex).substring(0,40) + "...");
				return ux;
			}
			// The type and name given by the caller override anything the json holds.
			ux.unitType = UnitTypeScanned;
			ux.unitTypeName = cosmeticTypeName;
			for (UnitDefinition ux1 : ux.defs)  {
				loadThisDefinition(UnitTypeScanned,cosmeticTypeName,gson, ux1,false);
			}
		}
		return ux;
	}

	/**
	 * Load cosmetic images and specific cosmetic things like arrow, positions, sounds etc.
	 */
	public  static void loadThisDefinition(int UnitTypeScanned, String cosmeticTypeName, Gson gson, UnitDefinition ux, boolean img64px) {
		ux.unitType = UnitTypeScanned;
		ux.unitTypeName = cosmeticTypeName;
		// The ID is derived from unit type and skinSeq, which is what addOrUpdateCosmUnit uses to
		// spot duplicates.
		ux.cosmeticID = CosmUnitHandler.genCosmeticID(UnitTypeScanned, ux.skinSeq);
		// Definitions without a cosmetic image keep their own UI data and only get the common
		// loading below.
		if ( ux.cosmeticImageName != null) {
			if (gson == null) {
				gson = new Gson();
			}
			// deep copy of the unit's ui definition through json
			ux.uiDefinition = gson.fromJson(gson.toJson(Ui.unitDefinitions.get(UnitTypeScanned).uiDefinition), UiUnit.UiDefinition.class);
			// Arrow and sound definitions are shared by reference with the base unit, unlike the
			// deep-copied uiDefinition.
			ux.arrowSpriteDefinition = Ui.unitDefinitions.get(UnitTypeScanned).arrowSpriteDefinition;
			ux.soundDefinition = Ui.unitDefinitions.get(UnitTypeScanned).soundDefinition;
			
			// Visuals of any other type keep the image names of the base unit.
			for (UiDefinition.UiVisual visual : ux.uiDefinition.visuals) {
				if (visual.type == UiDefinition.EUiVisualType.DEFAULT)
					visual.imgName = ux.cosmeticImageName;
				if (visual.type == UiDefinition.EUiVisualType.OCCUPIED)
					visual.imgName = ux.cosmeticImageName.replace(".png", OCCUPIED_IMAGE_POSTFIX +  ".png");
				// For 64px images, short definitions switch to overlap variants and indicators
				// move down half a tile. imageDefParts is cleared there, so the split below only
				// applies to visuals that had no short definition.
				if (img64px) {
					if ( visual.type == UiUnit.UiDefinition.EUiVisualType.DEFAULT || visual.type == UiUnit.UiDefinition.EUiVisualType.OCCUPIED) {
						if (visual.imageDefShort != null) {
							// NORMAL_1x1 becomes OVERLAP_1x2, and NORMAL_COL2_2x1 becomes
							// OVERLAP_COL2_2x2.
							if (visual.imageDefShort == UiUnit.UiDefinition.UiVisual.EImageDefShort.NORMAL_1x1) {
								visual.imageDefShort = UiUnit.UiDefinition.UiVisual.EImageDefShort.OVERLAP_1x2;  
								visual.imageDefParts = null;
								visual.shiftIndicatorsDown += Defines.MAP_TILE_PIXELS / 2;
							}
							if (visual.imageDefShort == UiUnit.UiDefinition.UiVisual.EImageDefShort.NORMAL_COL2_2x1) {
								visual.imageDefShort = UiUnit.UiDefinition.UiVisual.EImageDefShort.OVERLAP_COL2_2x2;  
								visual.imageDefParts = null;
								visual.shiftIndicatorsDown += Defines.MAP_TILE_PIXELS / 2;
							}
						}
						// Split the single image part into an overlapping upper part and a clickable lower part one tile below
						if  ((visual.imageDefParts != null) && visual.imageDefParts.length == 1) {
							// The original part is changed in place, which leaves the base unit
							// untouched because it belongs to the deep copy.
							final UiUnit.UiDefinition.UiImageDefPart newImgDefParts[] = new UiUnit.UiDefinition.UiImageDefPart[2];
							final UiUnit.UiDefinition.UiImageDefPart imgPart1 = visual.imageDefParts[0];
							newImgDefParts[0] = imgPart1;
							// The upper part is drawn on the OVERLAPS layer one row up and does
							// not take clicks.
							imgPart1.layer = PreparedSprites.ETargetedLayers.OVERLAPS;
							imgPart1.shiftRow = -1;
							imgPart1.clickable = false;
							final UiUnit.UiDefinition.UiImageDefPart newPart2 = new UiUnit.UiDefinition.UiImageDefPart();
							newImgDefParts[1] = newPart2;
							// Part two crops the same rect moved one tile down: with tile size T,
							// (0,0,T,T) becomes (0,T,T,2T).
							newPart2.cropToRect = new Rect(imgPart1.cropToRect.left, imgPart1.cropToRect.top + Defines.MAP_TILE_PIXELS, imgPart1.cropToRect.right, imgPart1.cropToRect.bottom + Defines.MAP_TILE_PIXELS);
							// The lower part sits on the UNITS layer at the unit's own tile and
							// takes the clicks.
							newPart2.layer = PreparedSprites.ETargetedLayers.UNITS;
							newPart2.shiftCol =  0;
							newPart2.shiftRow = 0;
							newPart2.clickable = true;
							visual.imageDefParts = newImgDefParts;
						}
					}
				}
			}
		}
		// Common loading runs for every definition, with or without a cosmetic image.
		LoadUnitDefinitions.loadUnitDefinitionCommon(ux);
	}

	public static String getCosmeticsUnitDefinitionJson(AssetManager as, String cosmeticFileName) {
		// Reads the file from Defines.cosmeticsUnitsPath; a null read result is returned to the
		// caller unchanged.
		String mapsDirPathName = Defines.cosmeticsUnitsPath + "/" + cosmeticFileName;
		String str = FileManager.readAssetTextFile( as, mapsDirPathName, true);
		if (str == null) 
			return null;
		return str;
	}
}
