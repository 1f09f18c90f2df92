/*
 * Holds the shop content in static state: each ShopItemList constructor registers itself in lists
 * under its listId, and each ShopItem constructor appends itself to the items of the list named by
 * its listID, so a list must exist before its items are built. Lookups by id or spec scan every
 * list in order, getNumberOfPages groups lists four to a page, and the two relation maps link unit
 * types to shop item ids for isBuildableIsPublishedToShopOrDefault.
 */
package com.tellevan.strategylibrary;

import android.util.Log;

import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.files.FileHandling;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ShopItems {
    public static HashMap<Integer, ArrayList<Integer>> shopUnitShopitemRelation = new HashMap<Integer, ArrayList<Integer>>();    // multiple shopitems that relate to the same unit
    public static HashMap<Integer, ArrayList<Integer>> shopShopitemUnitRelation = new HashMap<Integer, ArrayList<Integer>>();    // multiple shopunits that relate to the same shopitems
    /**
     * Keyed by listId; filled only by ShopItemList constructors.
     */
    public static SparseArrayToGson<ShopItemList> lists = new SparseArrayToGson<>();
    public static int numberOfPages = 1;

    /**
     * A group of shop items shown together; creating one registers it, so no separate add call is
     * needed.
     */
    public static class ShopItemList {
        public int listId;
        public ArrayList<ShopItem> items;
        boolean isLocking;
        String listIdNamePrefixInLayout;

        public ShopItemList(int listId, boolean isLocking, String listIdNamePrefixInLayout) {
            this.listId = listId;
            this.isLocking = isLocking;
            this.listIdNamePrefixInLayout = listIdNamePrefixInLayout;

            // Recreates the registry if it was set to null, so a list can always register itself.
            if (ShopItems.lists == null) {
                ShopItems.lists = new SparseArrayToGson<ShopItemList>();
            }
            ShopItems.lists.put(listId, this);

            this.items = new ArrayList<>();
        }
    }

    public static class ShopItem {
        public int id;
        public int txtNiceName;
        public String txtNiceNameStringToPrint;     // if this is not-null, should set to the textview, not the resource txtNiceName
        public int txtDescription;
        public String txtDescriptionStringToPrint;     // if this is not-null, should set to the textview, not the resource txtDescription
        public int gemCost;
        public boolean reSellable;
        public int drawableResource;        // payload for icon
        public int listID;
        public String drawableAsset;

        // for spec shop items to unlock content
        public ESpec spec;
        public String trnUnitType;    // specProducingUnit/unitToClone
        /**
         * transient, so serializers that honor the keyword skip it, unlike trnUnitType.
         */
        public transient Integer unitType;    // specProducingUnit/unitToClone

        /**
         * Picks the first available source: the fixed string, then unitType, then trnUnitType
         * translated to a unit id, and otherwise a placeholder holding both values.
         */
        public String getNiceName() {
            if (txtNiceNameStringToPrint != null) return txtNiceNameStringToPrint;
            else if (unitType != null) return FileHandling.getUnitNiceName(unitType);
            else if (!ZTSPacket.isStrEmpty(trnUnitType)) return FileHandling.getUnitNiceName(FileHandling.translateUnitTypeNameToId(trnUnitType));
            else return "<name notfound " + unitType + " " + trnUnitType + ">";
        }

        public ShopItem(int id, int listID, int txtNiceName, int txtDescription, int gemCost, boolean reSellable, int drawableResource, String drawableAsset) {
            this.id = id;
            this.listID = listID;
            this.txtNiceName = txtNiceName;
            this.txtNiceNameStringToPrint = null;
            // A resource id above 0 is resolved at construction time; 0 or a negative id leaves
            // the string null so getNiceName falls through to the unit name.
            if (txtNiceName > 0) this.txtNiceNameStringToPrint = Lang.getString(txtNiceName);

            this.txtDescription = txtDescription;
            this.txtDescriptionStringToPrint = null;
            if (txtDescription > 0) this.txtDescriptionStringToPrint = Lang.getString(txtDescription);

            this.gemCost = gemCost;
            this.reSellable = reSellable;
            this.drawableResource = drawableResource;

            this.drawableAsset = drawableAsset;

            // Throws when the list is not registered yet; this is why every ShopItemList must be
            // built before its items.
            ShopItemList list = ShopItems.lists.get(listID);
            if(list == null) throw new RuntimeException("Shopitem list not found:" + listID);

            list.items.add(this);
        }

        /**
         * Sets trnUnitType after the base constructor has already added the item to its list.
         */
        public ShopItem(int id, int listID, int txtNiceName, int txtDescription, int gemCost, boolean reSellable, int drawableResource, String drawableAsset, String trnUnitType) {
            this(id, listID, txtNiceName, txtDescription, gemCost, reSellable, drawableResource,  drawableAsset);

            this.trnUnitType = trnUnitType;
        }

        public enum ESpec {
            SHOP_REVEAL, SHOP_CURE, SHOP_STRENGTH, SHOP_UNLOCK, SHOP_STUFFY_DOLL, SHOP_INCINERATE, SHOP_CONVERT, SHOP_PROD_TRN, SHOP_CLONE
        }
    }

    /**
     * Null-safe check, unlike getListOfItems.
     */
    public static boolean isListAdded(int listId) {
        return lists != null && ShopItems.lists.get(listId) != null;
    }

    /**
     * Example: 5 lists give 5 / 4f = 1.25, ceil gives 2.0 and round gives 2 pages; no lists give
     * 0.
     */
    public static int getNumberOfPages() {         // every page shows 4 lists
        if (lists == null) return 0;

        return (int) Math.round(Math.ceil(lists.size() / 4f));
    }

    /**
     * Linear scan across all lists; if two items share an id, the one in the earlier list, then
     * earlier in that list, wins.
     */
    public static ShopItem getShopItem(int id) {
        ArrayList<ShopItems.ShopItemList> lists = ShopItems.getLists();     // we could map it, but we don't need it now.
        for (ShopItems.ShopItemList list : lists) {
            for (int i = 0; i < list.items.size(); i++) {
                ShopItem shopItem = list.items.get(i);
                if (shopItem.id == id) {
                    return shopItem;
                }
            }
        }
        return null;    // not found
    }

    /**
     * Returns the first item whose spec matches; a miss is logged and returns null.
     */
    public static ShopItem getSpecShopItem(ShopItem.ESpec specName) {
        ArrayList<ShopItems.ShopItemList> lists = ShopItems.getLists();     // we could map it, but we don't need it now.
        for (ShopItems.ShopItemList list : lists) {
            for (int i = 0; i < list.items.size(); i++) {
                ShopItem shopItem = list.items.get(i);
                if (shopItem.spec == specName) {
                    return shopItem;
                }
            }
        }
        Log.e("SHOP_SPEC", "notfound: " + specName.name());
        return null;
    }

    /**
     * Expects a registered listId; an unknown id makes lists.get return null, so reading items
     * throws.
     */
    public static ArrayList<ShopItem> getListOfItems(int listId) {
        return lists.get(listId).items;
    }

    /**
     * Copies the registered lists into a new ArrayList in the sparse array's index order, so
     * callers iterate a plain list.
     */
    public static ArrayList<ShopItemList> getLists() {
        ArrayList<ShopItemList> ret = new ArrayList<>();
        for (int i = 0; i < lists.size(); i++) {
            ret.add(lists.valueAt(i));
        }
        return ret;
    }

    /**
     * Adds the gem cost of every item in every list.
     */
    public static int getSumAllGemCosts() {
        int count = 0;
        for (ShopItemList list : getLists()) {
            for (ShopItem item : getListOfItems(list.listId)) {
                count += item.gemCost;
            }
        }

        return count;
    }

    /**
     * Counts every item in every list; gem costs play no part.
     */
    public static int getSumAllUpgradesCount() {
        int count = 0;
        for (ShopItemList list : getLists()) {
            for (ShopItem item : getListOfItems(list.listId)) {
                count++;
            }
        }

        return count;
    }

    /**
     * Example: a unit with no entry in the map gives true; a unit mapped to ids 12 and 15 where
     * only 15 is in a list gives true; if neither is in a list, false.
     */
    public static boolean isBuildableIsPublishedToShopOrDefault(int buildableUnitTypeToBuy) {
        ArrayList<Integer> shopItemIDs = ShopItems.shopUnitShopitemRelation.get(buildableUnitTypeToBuy);
        if (shopItemIDs == null) return true;    // no thing is specified for that unit, so it's built by default, like production elswhere.
        else {
            for (Integer shopItemID : shopItemIDs) {

                // the shopitems related to this unit might not be defined in the shop
                if (ShopItems.getShopItem(shopItemID) != null) return true;     // if one of the shopItems is published to the shop, enough.
            }
        }
        return false;
    }

}
