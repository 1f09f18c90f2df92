/*
 * Reads the shop configuration asset and links shop items with unit types. loadShopConfig parses
 * the asset into loadedShopConfigJson, creates ShopItemList columns for config columns not yet
 * present, pads the current page to four positions, and constructs a ShopItem for each config
 * entry. fillUnitShopitemReferences needs loadShopConfig to have stored a config first; it fills
 * the two relation maps in ShopItems between shop item IDs and unit types. The two join methods
 * copy a granting shop item ID onto unit samples or onto a single unit.
 */
package com.tellevan.strategylibrary.files;

import android.content.res.AssetManager;
import android.util.Log;

import com.google.gson.Gson;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.ShopItems;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.UnitSamples;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.messaging.ThrowedExceptions;

import java.util.ArrayList;

public class LoadShopItems {

    public static ThrowedExceptions throwLoadShopItemsException = new ThrowedExceptions();

    /**
     * Resolves each shop item's trnUnitType to a unit type, records it on the item, and gives the
     * matching unit sample that item's ID as its granting item. Failures go to
     * throwLoadShopItemsException, and an unknown name skips only that item.
     */
    public static void loadShopConfigJoinToUnitTypes(){

        throwLoadShopItemsException.clear();
        ArrayList<ShopItems.ShopItemList> shopItemLists = null;

        try{
            shopItemLists = ShopItems.getLists();
        }catch(Exception ex){
            throwLoadShopItemsException.append("Error getting ShopItemList: "+ Log.getStackTraceString(ex));
        }

        if(shopItemLists != null) {

            for (ShopItems.ShopItemList shopItemList : shopItemLists) {
                for (ShopItems.ShopItem shopItem : shopItemList.items) {
                    if(shopItem.trnUnitType != null){
                        int unitType = Unit.translateUnit(shopItem.trnUnitType);
                        if(unitType == -1 ){
                            throwLoadShopItemsException.append("shopitem Unit type name string not found: "+ shopItem.trnUnitType);
                            continue;
                        }
                        Unit unit = UnitSamples.getSample(unitType);
                        // Only an empty grantor array is filled, so for each sample the first
                        // matching shop item in list order wins.
                        if(unit.grantorShopItems == null || unit.grantorShopItems.length == 0)
                            unit.grantorShopItems = new int[]{shopItem.id};

                        shopItem.unitType = unitType;
                    }

                }
            }
        }
    }

    /**
     * The same join for one unit, done only when the unit has no grantor yet; problems are logged
     * instead of collected.
     */
    public static void loadShopConfigJoinToUnitType(Unit unit){

        if(unit.grantorShopItems == null || unit.grantorShopItems.length == 0) {
            ArrayList<ShopItems.ShopItemList> shopItemLists = null;
            try {
                shopItemLists = ShopItems.getLists();
            } catch (Exception ex) {
                Log.e("UNIT_RUNTIME_LOAD", "Error no shopitems found - ShopItems.getLists()");
            }

            if (shopItemLists != null) {

                for (ShopItems.ShopItemList shopItemList : shopItemLists) {
                    for (ShopItems.ShopItem shopItem : shopItemList.items) {
                        if(shopItem.trnUnitType != null){
                            int unitType = Unit.translateUnit(shopItem.trnUnitType);
                            if(unitType == -1 ){
                                Log.e("UNIT_RUNTIME_LOAD", "shopitem Unit type name string not found: "+ shopItem.trnUnitType);
                                continue;
                            }
                            // The loop continues after a match, so the last matching shop item in
                            // list order is the one left on the unit.
                            if (unitType == unit.type) {
                                unit.grantorShopItems = new int[]{shopItem.id};
                                shopItem.unitType = unitType;
                            }
                        }

                    }
                }
            }
        }
    }



    /**
     * Set by loadShopConfig; it stays null when parsing throws, and fillUnitShopitemReferences
     * reads it without a null check.
     */
    public static ShopConfig loadedShopConfigJson;
    /**
     * Load the shop config and make the shop columns and items from it
     */
    public static void loadShopConfig(){


        AssetManager assetManager = ZTSApplication.getContext().getAssets();
        Gson gson = new Gson();

        String json = FileManager.readAssetTextFile(assetManager, Defines.fileShopConfig);
        if (json != null) {
            loadedShopConfigJson = null;
            try {
                loadedShopConfigJson = gson.fromJson(json, ShopConfig.class);
            }catch(Exception ex){
                    // Unlike the other loaders here, a parse error is thrown rather than
                    // collected.
                    throw new RuntimeException("loadShopConfig Json ERROR:"
                            + Defines.fileShopConfig + " x:" + Log.getStackTraceString(ex) + ":"
                            + json);
            }

            int lastCollumnNr = 0;
            int pagenr = 0;
            int posInPage = 0;
            //make the columns not added yet, and remember the last column nr to continue from
            for(ShopConfigItem shopConfigItem : loadedShopConfigJson.shopConfigItems) {
                if(shopConfigItem == null) continue;
                if(ShopItems.isListAdded(shopConfigItem.columnNr))
                    continue;

                // The position on the current page is the existing list count modulo 4, or 0 when
                // there are no pages; for example, 6 lists give 6 - floor(6/4)*4 = 2.
                pagenr = ShopItems.getNumberOfPages() > 0? ShopItems.lists.size() -((int)Math.round( Math.floor(ShopItems.lists.size()/ (float) 4)) * 4) :0;

                posInPage = pagenr;
                // Kept so the padding loop numbers its filler columns after the last newly made
                // column.
                lastCollumnNr = shopConfigItem.columnNr;
                makeColumnOnPosition(posInPage, shopConfigItem.columnNr);
            }

            // fill up the rest of the 4 column positions of the page
            while(++posInPage < 4){
                makeColumnOnPosition(posInPage, lastCollumnNr+posInPage);
            }

            //Forward the remaining part of json descriptions
            for(ShopConfigItem shopConfigItem : loadedShopConfigJson.shopConfigItems) {
                if(shopConfigItem == null) continue;
                // A ShopItem is constructed for every non-null entry, including entries whose
                // column already existed, and its texts are resolved from string IDs at load time.
                ShopItems.ShopItem shopItem = new ShopItems.ShopItem(shopConfigItem.shopItemId,shopConfigItem.columnNr,0,0, shopConfigItem.gemCost,false,0, shopConfigItem.imgName, shopConfigItem.unitTypeName );
                shopItem.txtDescriptionStringToPrint = Tools.getTextFromStringID(
                        shopConfigItem.messageTextIdent,null);
                shopItem.txtNiceNameStringToPrint = Tools.getTextFromStringID(
                        shopConfigItem.txtNiceNameStringID,null);
                shopItem.reSellable = shopConfigItem.reSellable;
                shopItem.spec = shopConfigItem.spec;
            }

        }
    }

    /**
     * Folds each entry's single unitTypeName into unitTypeNames without duplicates, then resolves
     * every name and records the link both ways: unit type to shop item IDs in
     * shopUnitShopitemRelation, and shop item ID to unit types in shopShopitemUnitRelation. An
     * unknown name throws and stops the whole pass.
     */
    public static void fillUnitShopitemReferences(){

        for(ShopConfigItem shopConfigItem : loadedShopConfigJson.shopConfigItems) {
            if(shopConfigItem == null) continue;
            ArrayList<Integer> unitTypeInts = new ArrayList<Integer>();

            if(!ZTSPacket.isStrEmpty(shopConfigItem.unitTypeName)){
                if(shopConfigItem.unitTypeNames == null)
                    shopConfigItem.unitTypeNames = new ArrayList<String>();

                if(!shopConfigItem.unitTypeNames.contains(shopConfigItem.unitTypeName))
                    shopConfigItem.unitTypeNames.add(shopConfigItem.unitTypeName);
            }

            if(shopConfigItem.unitTypeNames != null)
            for (String unitTypeTxt : shopConfigItem.unitTypeNames) {
                int unitType = Unit.translateUnit(unitTypeTxt);
                if(unitType == -1 ){
                    throw new RuntimeException("shopitem Unit type name string not found: "+ unitTypeTxt +
                            " shipid:"+shopConfigItem.shopItemId);
                }
                unitTypeInts.add(unitType);

                if(!ShopItems.shopUnitShopitemRelation.containsKey(unitType))  {
                    ShopItems.shopUnitShopitemRelation.put(unitType,new ArrayList<Integer>());
                }
                    ShopItems.shopUnitShopitemRelation.get(unitType).add(shopConfigItem.shopItemId );
            }

            // put replaces any earlier list for the same shopItemId, and an entry without names is
            // stored with an empty list.
            ShopItems.shopShopitemUnitRelation.put(shopConfigItem.shopItemId,unitTypeInts);

        }

    }

    /**
     * Maps page positions 0 to 3 to the letters a to d; any other value falls back to 'a'.
     */
    public static void makeColumnOnPosition(int pagenr, int colNr){

        char sign = 'a';
        if(pagenr == 3)
            sign = 'd';
        else if(pagenr == 2)
            sign = 'c';
        else if(pagenr == 1)
            sign = 'b';

        ShopItems.ShopItemList shopItemList = new ShopItems.ShopItemList(colNr, true, sign+"");

    }


    public class ShopConfig{
        public ShopConfigItem[] shopConfigItems;
        public ShopConfigItem[] shopConfigItemsToRefund;

        public ShopConfigTitle[] shopConfigTitles;

        /**
         * Linear search that returns the first entry with the ID, or null.
         */
        public ShopConfigItem getShopConfigItemOfID(int shopItemId) {

            for (ShopConfigItem shopConfigItem : shopConfigItems) {
                if(shopConfigItem == null) continue;
                if(shopConfigItem.shopItemId == shopItemId){
                    return shopConfigItem;
                }
            }


            return null;
        }

    }

    public class ShopConfigItem{

        public int shopItemId;
        public int columnNr;
        public String unitTypeName;
        public ArrayList<String> unitTypeNames;
        public int gemCost;

        public String txtNiceNameStringID;

        public String imgName;
        public String messageTextIdent;
        public boolean reSellable;
        public ShopItems.ShopItem.ESpec spec;
    }
    public class ShopConfigTitle{
        public String raceIDString;
        public String titleID;
        public int pageNr;

    }


}
