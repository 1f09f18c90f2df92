/*
 * Keeps a process-wide static cache of unit skin definitions keyed by unit type and answers skin,
 * pack and selection queries from it. Until loadAll sets allLoaded, getCosmeticUnit loads single
 * units on demand; after that, a missing key means the unit has no skins. Cosmetic ids encode the
 * unit type as unitType*1000+skinSeq, so an id decodes to its unit without a lookup. Pack queries
 * scan every loaded unit and need getAll to be non-null, which loadAll ensures. The build dialog
 * runs loadAll off the UI thread behind a loading dialog.
 */
package com.tellevan.strategylibrary.cosmetics;

import android.app.Activity;
import android.view.View;

import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.BuildableListFragment;
import com.tellevan.strategylibrary.BuildableListFragment.BuildableListDataContainer;
import com.tellevan.strategylibrary.BuildableListFragment.EListModes;
import com.tellevan.strategylibrary.BuildableListFragment.OnBuildableClickListener;
import com.tellevan.strategylibrary.Ui.UiUnit.UnitDefinition;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.UnitSamples;
import com.tellevan.strategylibrary.VisualPack.ArtDialog;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.cosmetics.CosmCommon.ECosmeticRarity;
import com.tellevan.strategylibrary.cosmetics.CosmCommon.ECosmeticType;
import com.tellevan.strategylibrary.files.LoadCosmeticsUnit;

import java.util.ArrayList;

public class CosmUnitHandler {

	public interface CosmeticLoadProgressCallback {

		/**
		 * reports the loading progress
		 */
		void onProgress(int count, int sum, String filePath);

	}

	/**
	 * This is the spacing between unit types in the id space. Skin sequences must stay within
	 * 0..999 for an id to decode back to the right unit.
	 */
	static final int C_SKIN_ID_MULTIPLIER = 1000;


	/**
	 * loaded cosmetics by unit type
	 */
	public static SparseArrayToGson<CosmUnit> cosmetics4Units;

	/**
	 * Set by loadAll and cleared by unloadAll. While it is true, getCosmeticUnit stops trying
	 * per-unit loads.
	 */
	public static boolean allLoaded;


	public static UnitDefinition getSkin(int aCosmeticID) {
		return getSkin(getUnitTypeFromCosmeticID(aCosmeticID), aCosmeticID);
	}

	/**
	 * Integer division already truncates, so floor and round leave the value unchanged: 12003
	 * decodes to unit type 12.
	 */
	public static int getUnitTypeFromCosmeticID(int aCosmeticID) {
		return (int) Math.round(Math.floor(aCosmeticID / C_SKIN_ID_MULTIPLIER));
	}

	public static UnitDefinition getSkin(int unitType, int aCosmeticID) {
		final CosmUnit cu = CosmUnitHandler.getCosmeticUnit(unitType);
		if (cu!=null) {
			return cu.getDefBySkinID(aCosmeticID);
		}
		return null;
	}

	/**
	 * Returns the cached unit when one is present. Before a full load, it loads the unit's own
	 * file and then its pack directories, and re-reads the map afterwards. This returns an entry
	 * present after the pack-directory load even when the first load gave null.
	 */
	public static CosmUnit getCosmeticUnit(int unitType) {
		if (cosmetics4Units==null) cosmetics4Units=new SparseArrayToGson<CosmUnit>();
		int ix = cosmetics4Units.indexOfKey(unitType);
		if (ix>=0) return cosmetics4Units.get(unitType);
		else {
			if (allLoaded) return null;
			//try load
			else {
				CosmUnit cosmUnit=null;
				Unit u = UnitSamples.getSample(unitType);
				cosmUnit = LoadCosmeticsUnit.load(unitType, u.unitTypeName);
				if (cosmUnit!=null) cosmetics4Units.append(unitType, cosmUnit);
				//also look up the pack directories for this unit
				LoadCosmeticsUnit.loadForThisUnitFromPackDirectories(u);
				ix = cosmetics4Units.indexOfKey(unitType);
				if (ix>=0) cosmUnit=cosmetics4Units.get(unitType);
				return cosmUnit;
			}
		}
	}

	/**
	 * Dropping both the map and the flag makes the next access reload from files, either per unit
	 * or in full.
	 */
	public static void unloadAll() {
		cosmetics4Units=null;
		allLoaded=false;		
	}

	/**
	 * Runs at most once until unloadAll is called. An existing map is reused, so units already
	 * loaded on demand are passed to the directory loader. aCallback may be null, as
	 * getRandomUnownedCosmeticIDOfRarity passes it.
	 */
	public static void loadAll(CosmeticLoadProgressCallback aCallback) {
		if (!allLoaded) {

			if (cosmetics4Units==null) cosmetics4Units=new SparseArrayToGson<CosmUnit>();
			LoadCosmeticsUnit.loadAllByDirectory(cosmetics4Units, aCallback);
			allLoaded=true;
		}
	}

	/**
	 * may return null if cos is not loaded
	 */
	public static SparseArrayToGson<CosmUnit> getAll() {
		return cosmetics4Units;
	}

	/**
	 * Follows the same load-then-show pattern as CosmCommon.showPacksList. When not all skins are
	 * loaded, loading runs on a worker thread with progress posted to the UI thread, and the list
	 * opens on the UI thread once loading ends.
	 */
	public static void showDialogBuildForCosmetics(final Activity activity) {
		final ArtDialog dialog;
		if (!allLoaded) {
			dialog = ArtDialog.makeArtDialog(activity);
			dialog.txtTitle.setText(Tools.tx("main_menu_cosmetics"));
			dialog.txtMsg.setText(Tools.tx("general_loading_text"));
			dialog.btCancel.setVisibility(View.GONE);
			dialog.btOK.setEnabled(false);
			dialog.show();
			new Thread(new Runnable() {

				@Override
				public void run() {

					loadAll(new CosmeticLoadProgressCallback() {

						@Override
						public void onProgress(final int count, int sum, final String filePath) {
							activity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									dialog.txtMsg.setText(Tools.tx("general_loading_text")+" ("+count+"):\n"+filePath);									
								}
							});

						}
					});
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dialog.cancel();							
							showDialogBuildForCosmeticsSub(activity);
						}
					});
				}
			}).start();

		} else {
			showDialogBuildForCosmeticsSub(activity);
		}					
	}

	private static void showDialogBuildForCosmeticsSub(final Activity activity) {
		// The fragment reads its build parameters and click listener from static state, so both
		// are set before it is created, after staticMf is cleared.
		BuildableListFragment.staticMf=null;
		BuildableListFragment.staticB = new BuildableListFragment.BuildParams(null, false, true, true, null, -1, -1, null, EListModes.COSMETICS, null);
		BuildableListFragment.setOnBuildableClickListener(new OnBuildableClickListener() {

			@Override
			public boolean onBuildableClick(BuildableListDataContainer data, boolean isOn, boolean longClick) {
				// Only clicks with isOn false open the skin list, for the unit type in data.clazz
				// and not for in-game skinning; every click returns false.
				if (!isOn) CosmCommon.showUnitSkinList(activity, data.clazz, false, null);
				return false;
			}
		});
		BuildableListFragment mf = new BuildableListFragment();
		mf.setRetainInstance(true);
		mf.show(activity.getFragmentManager(), "tag");
	}

	/**
	 * Returns the distinct non-null pack keys across all loaded skins, in order of first
	 * appearance. It needs a prior full load, since getAll may be null.
	 */
	public static ArrayList<String> getPacks() {
		SparseArrayToGson<CosmUnit> all = CosmUnitHandler.getAll();
		ArrayList<String> packs=new ArrayList<>();
		for (int jxUnit=0;jxUnit<all.size();jxUnit++) {
			CosmUnit cosmUnit = all.get(all.keyAt(jxUnit));
			ArrayList<UnitDefinition> defs = cosmUnit.defs;
			for (UnitDefinition def : defs) {
				if (def.skinPackID!=null) {
					if (!packs.contains(def.skinPackID)) packs.add(def.skinPackID);
				}
			}
		}
		return packs;
	}

	public static String getPackNameInStringsFile(String packKey) {
		// Example: pack key abc becomes the string id abc__S.
		return packKey+"__S";
	}

	public static String getPackName(String packKey) {
		return Tools.getTextFromStringID(getPackNameInStringsFile(packKey), packKey);
	}

	/**
	 * Sums the prices of the pack's skins that the account does not own, giving 0 for an empty or
	 * fully owned pack. Example: three skins priced 100, 150 and 250 with the 150 one owned give
	 * 350.
	 */
	public static int getPackPriceLeft(String packKey) {
		int ret=0;
		ArrayList<UnitDefinition> packItems = getPackItems(packKey);
		AccountDataHandler accountData=new AccountDataHandler();
		for (UnitDefinition unitDefinition : packItems) {
			if (!accountData.getAccountData().hasCosmetic(ECosmeticType.UNIT_SKIN, unitDefinition.cosmeticID)) {
				ret+=CosmCommon.getPrice(ECosmeticType.UNIT_SKIN, unitDefinition.cosmeticID);
			}
		}
		return ret;
	}

	/**
	 * Returns true for an empty pack, since the loop never runs.
	 */
	public static boolean getPackIsAllSelected(String packKey) {
		ArrayList<UnitDefinition> packItems = getPackItems(packKey);
		AccountDataHandler accountData=new AccountDataHandler();
		for (UnitDefinition unitDefinition : packItems) {
			if (!accountData.getAccountData().isCosmeticSelected(ECosmeticType.UNIT_SKIN, unitDefinition.cosmeticID)) return false;
		}
		return true;
	}

	/**
	 * Clears the current selection for each item's unit type before selecting its skin, so when
	 * two items share a unit type, the later item's unselect runs after the earlier select.
	 * Account data is saved once after the loop.
	 */
	public static void selectAllPackItems(String packKey) {
		AccountDataHandler accountData=new AccountDataHandler(ZTSApplication.getContext());
		final ArrayList<UnitDefinition> packItems = getPackItems(packKey);
		for (UnitDefinition unitDefinition : packItems) {
			accountData.getAccountData().unselectCosmeticUnitSelection(unitDefinition.unitType);
			accountData.getAccountData().selectCosmetic(ECosmeticType.UNIT_SKIN, unitDefinition.cosmeticID);			
		}
		accountData.saveAccountData();
	}

	/**
	 * These counters are package-private, so only code in this package can read them.
	 */
	public static class SelectedPackItems {
		int selected;
		int sum;
	}

	/**
	 * counts the selected and all items of the pack
	 * @param packKey
	 * @return
	 */
	public static SelectedPackItems getPackSelectedCounts(String packKey) {
		// Example: a pack of four skins with one selected gives selected 1 and sum 4.
		SelectedPackItems sp = new SelectedPackItems();
		ArrayList<UnitDefinition> packItems = getPackItems(packKey);
		AccountDataHandler accountData=new AccountDataHandler();
		for (UnitDefinition unitDefinition : packItems) {
			if (accountData.getAccountData().isCosmeticSelected(ECosmeticType.UNIT_SKIN, unitDefinition.cosmeticID)) sp.selected++;
			sp.sum++;
		}
		return sp;
	}

	/**
	 * Takes the rarity of the first pack item found in map order, treating the pack as having one
	 * rarity; an empty pack reports COMMON.
	 */
	public static ECosmeticRarity getPackRarity(String packKey) {
		ArrayList<UnitDefinition> packItems = getPackItems(packKey);
		for (UnitDefinition def : packItems) {
			return def.cosmeticRarity;
		}
		return ECosmeticRarity.COMMON;
	}

	/**
	 * may return empty list
	 * @param packKey
	 * @return
	 */
	public static ArrayList<UnitDefinition> getPackItems(String packKey) {
		SparseArrayToGson<CosmUnit> all = CosmUnitHandler.getAll();
		ArrayList<UnitDefinition> ret=new ArrayList<UnitDefinition>();
		for (int jxUnit=0;jxUnit<all.size();jxUnit++) {
			CosmUnit cosmUnit = all.get(all.keyAt(jxUnit));
			ArrayList<UnitDefinition> defs = cosmUnit.defs;
			for (UnitDefinition def : defs) {
				// The null check skips skins that belong to no pack before the string comparison
				// runs.
				if (def.skinPackID!=null && ZTSPacket.cmpString(def.skinPackID, packKey)) {
					ret.add(def);
				}
			}
		}
		return ret;
	}

	/**
	 * This is the inverse of getUnitTypeFromCosmeticID: unit type 12 with skinSeq 3 gives 12003.
	 */
	public static int genCosmeticID(int unitType, int skinSeq) {
		return unitType*C_SKIN_ID_MULTIPLIER+skinSeq;
	}

}
