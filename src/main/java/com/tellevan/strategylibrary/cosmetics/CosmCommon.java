/*
 * Static helpers for cosmetics of every kind. Unit skins are served through CosmUnitHandler, while
 * wallpapers, music and avatars go through AnyCosmeticHandler, and isCosmeticTypeStandardHandled
 * chooses between the two. The show methods set a fresh fragment's fields and then display it.
 * showPacksList first loads all skins on a worker thread behind a loading dialog when they are not
 * yet loaded. Pricing, naming and random gift selection each branch on the cosmetic type, and
 * rarity comparisons depend on the declaration order of ECosmeticRarity.
 */
package com.tellevan.strategylibrary.cosmetics;

import android.app.Activity;
import android.view.View;

import com.library.zts.ZTSRandomize;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.Ui.UiUnit.UnitDefinition;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.UnitSamples;
import com.tellevan.strategylibrary.VisualPack.ArtDialog;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.cosmetics.CosmUnitHandler.CosmeticLoadProgressCallback;
import com.tellevan.strategylibrary.cosmetics.CosmeticsFragment.EListModes;
import com.tellevan.strategylibrary.cosmetics.CosmeticsFragment.OnCosmeticChangedListener;
import com.tellevan.strategylibrary.gui.AnyCosmeticHandler;
import com.tellevan.strategylibrary.gui.AnyCosmeticHandler.AnyCosmetic;

import java.util.ArrayList;

public class CosmCommon {

	public static final boolean C_COSMETICS_ON = true;

	public enum ECosmeticType {
		UNIT_SKIN, WALLPAPER, MUSIC_INGAME, MUSIC_MENU, AVATAR
	}

	//ordered from the weakest to the strongest rarity
	public enum ECosmeticRarity {
		/**
		 * The ordinals run from 0 for COMMON to 4 for LEGENDARY and are compared directly by
		 * getWeakerRarities and CosmUnit.getMaxRarity, so inserting or reordering constants
		 * changes those results.
		 */
		COMMON,
		UNCOMMON,
		RARE,
		EPIC,
		LEGENDARY
	}

	
	/**
	 * Every type except UNIT_SKIN counts as standard, meaning it is looked up through
	 * AnyCosmeticHandler rather than CosmUnitHandler.
	 */
	public static boolean isCosmeticTypeStandardHandled(ECosmeticType aType) {
		return aType!=ECosmeticType.UNIT_SKIN;
	}

	/**
	 * COMMON, null and any other value not tested below fall through to the plain background,
	 * since only == comparisons are made.
	 */
	public static int getRarityBackgroundResource(ECosmeticRarity r) {
		int ret=R.drawable.ic_unit_background;

		if (r==ECosmeticRarity.UNCOMMON) ret=R.drawable.ic_unit_background_uncommon;
		else if (r==ECosmeticRarity.RARE) ret=R.drawable.ic_unit_background_rare;
		else if (r==ECosmeticRarity.EPIC) ret=R.drawable.ic_unit_background_epic;
		else if (r==ECosmeticRarity.LEGENDARY) ret=R.drawable.ic_unit_background_legendary;

		return ret;
	}

	/**
	 * all rarities weaker than the specified one
	 * return new array...
	 */
	public static ArrayList<ECosmeticRarity> getWeakerRarities(ECosmeticRarity r) {
		ArrayList<ECosmeticRarity> ret=new ArrayList<CosmCommon.ECosmeticRarity>();
		for (ECosmeticRarity n : ECosmeticRarity.values()) {
			// The strict comparison leaves r itself out. RARE (ordinal 2) yields COMMON and
			// UNCOMMON, and COMMON yields an empty list.
			if (n.ordinal()<r.ordinal()) ret.add(n);
		}
		return ret;
	}

	/**
	 * The fragment's public fields are set before show so they are in place when it builds its
	 * list. clazzOrUnitType selects whose skins are listed, and ui is passed as given
	 * (showDialogBuildForCosmeticsSub passes null).
	 */
	public static void showUnitSkinList(final Activity activity, int clazzOrUnitType, boolean showForInGameSkinning, Ui ui) {
		CosmeticsFragment mf = new CosmeticsFragment();
		mf.listMode = CosmeticsFragment.EListModes.UNIT_SKINS;
		mf.unitTypeForSkins = clazzOrUnitType;
		mf._isForInGameSkinning = showForInGameSkinning;
		mf.ui = ui;
		// A retained instance keeps these directly assigned fields across activity recreation,
		// since they are not passed as fragment arguments.
		mf.setRetainInstance(true);
		mf.show(activity.getFragmentManager(), "tag");
	}

	public static void showWallpaperList(final Activity activity) {
		CosmeticsFragment mf = new CosmeticsFragment();
		mf.listMode = CosmeticsFragment.EListModes.WALLPAPERS;
		mf.setRetainInstance(true);
		mf.show(activity.getFragmentManager(), "tag");
	}

	public static void showAvatarList(final Activity activity, OnCosmeticChangedListener onCosmeticChanged) {
		CosmeticsFragment mf = new CosmeticsFragment();
		mf.listMode = CosmeticsFragment.EListModes.AVATAR;
		mf.onCosmeticChangedListener = onCosmeticChanged;
		mf.setRetainInstance(true);
		mf.show(activity.getFragmentManager(), "tag");
	}
	/**
	 * This is the general form of the list openers above: the caller picks the list mode and the
	 * change listener.
	 */
	public static void showCosmeticList(final Activity activity, EListModes aListModes, OnCosmeticChangedListener onCosmeticChanged) {
		CosmeticsFragment mf = new CosmeticsFragment();
		mf.listMode = aListModes;
		mf.onCosmeticChangedListener = onCosmeticChanged;
		mf.setRetainInstance(true);
		mf.show(activity.getFragmentManager(), "tag");
	}



	public static void showPacksList(final Activity activity) {
		CosmeticsPacksFragment mf;
		// Skins are otherwise loaded per unit on demand, so when allLoaded is false the packs list
		// waits for a full load.
		if (!CosmUnitHandler.allLoaded) {
			final ArtDialog dialog = ArtDialog.makeArtDialog(activity);
			dialog.txtTitle.setText(Tools.tx("main_menu_cosmetics"));
			dialog.txtMsg.setText(Tools.tx("general_loading_text"));
			// Cancel is hidden and OK is disabled, so the dialog closes only when the worker calls
			// cancel after loading.
			dialog.btCancel.setVisibility(View.GONE);
			dialog.btOK.setEnabled(false);
			dialog.show();
			new Thread(new Runnable() {

				@Override
				public void run() {
					CosmUnitHandler.loadAll(new CosmeticLoadProgressCallback() {

						@Override
						public void onProgress(final int count, int sum, final String filePath) {
							// Progress is reported on the worker thread, so the text update is
							// posted to the UI thread; the sum argument is not shown.
							activity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									dialog.txtMsg.setText(Tools.tx("general_loading_text") + " (" + count + "):\n" + filePath);
								}
							});

						}
					});
					// This is posted only after loadAll returns, so the dialog is closed and the
					// packs fragment opens only once loading has finished.
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							dialog.cancel();
							CosmeticsPacksFragment mf = new CosmeticsPacksFragment();
							mf.listMode = CosmeticsPacksFragment.EListModes.PACKS;
							mf.setRetainInstance(true);
							mf.show(activity.getFragmentManager(), "tag");
						}
					});
				}
			}).start();
		} else {
			mf = new CosmeticsPacksFragment();
			mf.listMode = CosmeticsPacksFragment.EListModes.PACKS;
			mf.setRetainInstance(true);
			mf.show(activity.getFragmentManager(), "tag");
		}

	}

	public static void unloadAll() {
		CosmUnitHandler.unloadAll();
	}

	/**
	 * A skin's own cosmeticPrice is used when it is non-zero; otherwise the price comes from
	 * Defines by type and rarity. Standard types never set ret here, so they always get the rarity
	 * price. Example: a skin with price 0 and rarity EPIC costs
	 * Defines.getCosmeticPrice(UNIT_SKIN, EPIC).
	 */
	public static int getPrice(ECosmeticType aType, int aCosmeticID) {
		//base on rarity, but each cosmetic can have its own price
		ECosmeticRarity rarity=ECosmeticRarity.LEGENDARY;
		int ret=0;

		if (aType==ECosmeticType.UNIT_SKIN) {
			// getSkin returns null when no definition matches, so aCosmeticID must belong to a
			// loaded or loadable skin.
			Ui.UiUnit.UnitDefinition skin = CosmUnitHandler.getSkin(aCosmeticID);
			rarity=skin.cosmeticRarity;
			ret=skin.cosmeticPrice;
		}
		else {
			if (isCosmeticTypeStandardHandled(aType)) {
				rarity=AnyCosmeticHandler.getAnyCosmeticById(aType, aCosmeticID).rarity;
			}
		}		

		if (ret==0) {
			//no direct price, calculate from rarity
			ret=Defines.getCosmeticPrice(aType, rarity);
		}		

		return ret;
	}

	/**
	 * Builds an optional localized type prefix followed by the item's name; for a skin, the sample
	 * unit's name is appended after the skin name. When the standard cosmetic or the skin's sample
	 * unit is not found, the prefix is dropped and the result is "Unknown:" plus type and id, for
	 * example Unknown:WALLPAPER/7.
	 */
	public static String getCosmeticName(CosmID aCosmID, boolean showTypePrefix) {
		String prefixedItemName="";
		if (isCosmeticTypeStandardHandled(aCosmID.type)) {
			if (showTypePrefix) {
				if (aCosmID.type==ECosmeticType.WALLPAPER) prefixedItemName+=Lang.getString("gift_type_prefix_wallpaper");
				if (aCosmID.type==ECosmeticType.AVATAR) prefixedItemName+=Lang.getString("gift_type_prefix_avatar");
				if (aCosmID.type==ECosmeticType.MUSIC_INGAME) prefixedItemName+=Lang.getString("gift_type_prefix_music_ingame");
				if (aCosmID.type==ECosmeticType.MUSIC_MENU) prefixedItemName+=Lang.getString("gift_type_prefix_music_menu");
			}
			AnyCosmetic aCosmetic = AnyCosmeticHandler.getAnyCosmeticById(aCosmID.type, aCosmID.id);
			if (aCosmetic!=null) {
				prefixedItemName=prefixedItemName+aCosmetic.name;
				return prefixedItemName;
			}		
		}
		else if (aCosmID.type==ECosmeticType.UNIT_SKIN) {
			if (showTypePrefix) prefixedItemName+=Lang.getString(R.string.gift_type_prefix_skin);

			UnitDefinition ud = CosmUnitHandler.getSkin(aCosmID.id);
			Unit u = UnitSamples.getSample(CosmUnitHandler.getUnitTypeFromCosmeticID(aCosmID.id));
			final String txtDefinition = ud.getSkinName();
			prefixedItemName=prefixedItemName+txtDefinition;
			if (u!=null) {
				prefixedItemName=prefixedItemName+" "+u.name();
				return prefixedItemName;
			}
		}

		prefixedItemName="Unknown:"+aCosmID.type+"/"+aCosmID.id;
		return prefixedItemName;
	}

	/**
	 * Gathers every candidate of the accepted types whose rarity is requested and which the
	 * account does not own, then draws up to count of them without repetition. Default standard
	 * cosmetics are never candidates, while skins have no default filter. Fewer than count are
	 * returned, or an empty list, when candidates run out or count is zero or less.
	 */
	public static ArrayList<CosmID> getRandomUnownedCosmeticIDOfRarity(AccountDataHandler aAccountData, ArrayList<ECosmeticType> aAcceptedTypes, ArrayList<ECosmeticRarity> aRequestedRarities, int count) {
		ArrayList<CosmID> randomizeList=new ArrayList<CosmID>();
		for (ECosmeticType type : aAcceptedTypes) {
			if (isCosmeticTypeStandardHandled(type)) {
				final ArrayList<AnyCosmetic> allAnyCosmeticsFromPath=AnyCosmeticHandler.getAllAnyCosmeticsFromPath(type);
				for (AnyCosmetic any : allAnyCosmeticsFromPath) {
					final CosmID cosmID = new CosmID(type, any.id, any.rarity);
					if (!any.isDefault) addToRandomListIfFit(aAccountData, aRequestedRarities, randomizeList, cosmID);
				}
			}
			else if (type==ECosmeticType.UNIT_SKIN) {
				// Forces a full skin load on the calling thread so that getAll is non-null and
				// complete. Once allLoaded is set, this call does nothing.
				CosmUnitHandler.loadAll(null);
				SparseArrayToGson<CosmUnit> sam = CosmUnitHandler.getAll();
				for (int jxUnitType=0;jxUnitType<sam.size();jxUnitType++) {
					CosmUnit cu=sam.get(sam.keyAt(jxUnitType));
					for (CosmID singleID : cu.getAllCosmeticIDs()) {
						addToRandomListIfFit(aAccountData, aRequestedRarities, randomizeList, singleID);
					}
				}
			}
		}

		//now choose up to count random cosmetics
		ArrayList<CosmID> gift = new ArrayList<>();
		// Each pick is removed from randomizeList so it cannot be drawn again. Because CosmID does
		// not override equals, remove matches that same instance.
		while (randomizeList.size()>0 && gift.size()<count) {
			int rnd = ZTSRandomize.getRandomItemOfSize0Based(randomizeList.size());
			CosmID item = randomizeList.get(rnd);
			gift.add(item);
			randomizeList.remove(item);
		}

		return gift;
	}

	/**
	 * Adds cosmID only when its rarity is among the requested ones and the account lacks that type
	 * and id pair.
	 */
	private static void addToRandomListIfFit(AccountDataHandler aAccountData, ArrayList<ECosmeticRarity> aRequestedRarities, ArrayList<CosmID> randomizeList,
			final CosmID cosmID) {
		if (aRequestedRarities.contains(cosmID.rarity)) {
			if (!aAccountData.getAccountData().hasCosmetic(cosmID.type, cosmID.id)) randomizeList.add(cosmID);
		}
	}

}
