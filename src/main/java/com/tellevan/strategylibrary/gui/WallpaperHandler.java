/*
 * Builds a list of wallpapers by parsing the asset file names in the wallpaper folder, keeps it in
 * a static cache, and picks a random one to load as a texture. Only file names that match the
 * ..._ID_NAME_RARITY pattern become wallpapers; the rest are skipped. The choice reads account
 * data: it uses the selected wallpapers, or the default ones if none are selected, or a fixed
 * fallback image if there are neither. autoCheckmarkDefaults stores the defaults as selected in
 * the account when the account has no wallpaper selected.
 */
package com.tellevan.strategylibrary.gui;

import android.util.Log;

import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.library.zts.ZTSRandomize;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.PreparedTextures;
import com.tellevan.strategylibrary.cosmetics.CosmCommon;
import com.tellevan.strategylibrary.files.FileManager;

import java.util.ArrayList;

import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.texture.region.TiledTextureRegion;

public class WallpaperHandler {
	public static class Wallpaper {
		public String fileName, name;
		public int id;
		public boolean isDefault = false;
		public CosmCommon.ECosmeticRarity rarity;
		/**
		 * This constructor is used when the rarity token is "default", so it also sets isDefault
		 * and rarity COMMON.
		 */
		public Wallpaper(int id, String filename, String name) {
			this.id = id;
			this.fileName = filename;
			this.name = name;
			this.rarity = CosmCommon.ECosmeticRarity.COMMON;
			this.isDefault = true;
		}
		public Wallpaper(int id, String filename, String name, CosmCommon.ECosmeticRarity rarity) {
			this.id = id;
			this.fileName = filename;
			this.name = name;
			this.rarity = rarity;					
		}

		public String getAbsoluteFileNamePath() {
			return Defines.FOLDER_WALLPAPERS+"/"+fileName;
		}

		public String toString() {
			return "id:"+this.id+" name:"+this.name+" rarity:"+this.rarity+" fname:"+this.fileName;
		}
	};
	/**
	 * Filled by the first call to getAllWallpapersFromPath and reused by every later call, so
	 * files added after that first call are not listed.
	 */
	static ArrayList<Wallpaper> wallpaperCache = null;

	public static void autoCheckmarkDefaults(AccountDataHandler adataHandler) {		
		AccountDataHandler.AccountData aData = adataHandler.getAccountData();
		// Defaults are selected only when the account has no wallpaper selected at all, but the
		// account data is saved in either case.
		if (aData.getSelectedCosmeticCount(CosmCommon.ECosmeticType.WALLPAPER) == 0) {
			for (Wallpaper w : getAllWallpapersFromPath()) {
				if (w.isDefault) {
					aData.selectCosmetic(CosmCommon.ECosmeticType.WALLPAPER, w.id);
				}
			}
		}
		adataHandler.saveAccountData();
	}
	
	public static ArrayList<Wallpaper> getAllWallpapersFromPath() {
		if (wallpaperCache == null) {
			ArrayList<Wallpaper> wallpapers = new ArrayList<Wallpaper>();
			String files[] = FileManager.listAssetFileNames(ZTSApplication.getContext().getAssets(), Defines.basePath + Defines.FOLDER_WALLPAPERS);
			for (String filename : files) {
				Wallpaper wallpaper = getWallpaperFromFileName(filename);
				if (wallpaper != null) Log.e("Wallpaper", " data:"+wallpaper.toString());
				if (wallpaper != null) wallpapers.add(wallpaper);
			}
			wallpaperCache = wallpapers;
		}
		return wallpaperCache;
	}

	private static ArrayList<Wallpaper> getOnlySelectedWallpapers() {
		ArrayList<Wallpaper> originalList = getAllWallpapersFromPath();
		ArrayList<Wallpaper> used = new ArrayList<Wallpaper>();

		AccountDataHandler dataHandler = new AccountDataHandler();
		for (Wallpaper w : originalList) {
			if (dataHandler.getAccountData().isCosmeticSelected(CosmCommon.ECosmeticType.WALLPAPER, w.id)) {
				used.add(w);
			}
		}

		//Add all the defaults if none is selected
		if (used.size() == 0) {
			for (Wallpaper w : originalList) {
				if (w.isDefault) {
					used.add(w);
				}
			}
		}
		return used;
	}

	private static Wallpaper getRandomWallpaper(ArrayList<Wallpaper> wallpapers) {
		// Converting to an Object array needs the cast back to Wallpaper; callers pass a non-empty
		// list.
		return (Wallpaper) ZTSRandomize.arrayGetRandom(wallpapers.toArray());	
	}

	private static String getRandomWallpaperFromPath(String defaultIfNothingFound) {
		ArrayList<Wallpaper> wallpapers = getOnlySelectedWallpapers();
		// The list is empty only if nothing is selected and no file has the "default" rarity.
		if (wallpapers.size() > 0) {
			Wallpaper wallpaper = getRandomWallpaper(wallpapers);
			return wallpaper.getAbsoluteFileNamePath();
		}
		return defaultIfNothingFound;		
	}

	public static Wallpaper getWallpaperById(int wallpaperId) {
		for (Wallpaper wallpaper : getAllWallpapersFromPath()) {
			if (wallpaper.id == wallpaperId) return wallpaper;				
		}
		return null;
	}

	private static Wallpaper getWallpaperFromFileName(String fileName) {
		Wallpaper r = null;
		// For example, "wp_5_forest_rare.png" splits into two parts and then into [wp, 5, forest,
		// rare], giving ID 5, name forest and rarity RARE; a name with more than one dot is
		// rejected.
		String p[] = fileName.split("\\.");		
		if (p.length == 2) {			
			p = p[0].split("_");
			//Normal should be:
			// ..._ID_NAME_RARITY
			if (p.length > 2) {		
				// Only the last three tokens are read, so a wallpaper name cannot contain an
				// underscore.
				String RELID = p[p.length-3];
				String RUNAME = p[p.length-2];
				String RARITY = p[p.length-1];
				int ID = 0;
				// A non-numeric ID leaves ID at 0, and the file is then rejected, so 0 cannot be
				// used as a wallpaper ID.
				try { ID = Integer.valueOf( RELID ); } catch (Exception e) { };
				if (ID != 0) {
					if (ZTSPacket.cmpString(RARITY, "default")) {
						r = new Wallpaper(ID, fileName, RUNAME );
					} else {						
						CosmCommon.ECosmeticRarity RARR = null;
						try {
							// The token is upper-cased and must match an enum constant; an unknown
							// rarity leaves RARR null and the file is skipped.
							RARR = CosmCommon.ECosmeticRarity.valueOf( CosmCommon.ECosmeticRarity.class,  RARITY.toUpperCase() );
						} catch (Exception e) {
							RARR = null;
						}
						if (RARR != null)
							r = new Wallpaper(ID, fileName, RUNAME, RARR);
					}
				}
			}			
		}
		return r;
	}	

	public static TiledTextureRegion getWallpaperToShow(TextureManager mTextureManager) {
		String file = getRandomWallpaperFromPath(Defines.IMG_DEFAULT_LOADING_WALLPAPER);
		return PreparedTextures.getTiledTextureRegion(ZTSApplication.getContext(), mTextureManager, file, 1, null);
	}

}
