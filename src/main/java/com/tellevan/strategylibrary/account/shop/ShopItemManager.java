/*
 * Builds a shop offer of up to db items the player can afford, drawn from every ShopItems list and
 * filtered by item class. Each pick is normally random, but an available item tied to a daily gift
 * unit type always takes precedence.
 */
package com.tellevan.strategylibrary.account.shop;

import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.ShopItems;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.UnitSamples;

import java.util.ArrayList;

public class ShopItemManager {
    public enum EShopItemClass{
        CONSUMABLE, UPGRADE, ANY
    }

    public static ArrayList<ShopItems.ShopItem> getRandomBuyableShopItem(AccountDataHandler adh, Integer restMoney, EShopItemClass conUp, int db){
        adh.getAccountData();
        ArrayList<ShopItems.ShopItem> available = new ArrayList<>();
        ArrayList<ShopItems.ShopItemList> lists = ShopItems.getLists();
        for(ShopItems.ShopItemList list : lists) {
            ArrayList<ShopItems.ShopItem> items = ShopItems.getListOfItems(list.listId);
            for (ShopItems.ShopItem si : items) {
                // CONSUMABLE keeps only reSellable items, UPGRADE keeps only non-reSellable ones,
                // and ANY keeps all.
                if (conUp != EShopItemClass.ANY && !((conUp == EShopItemClass.CONSUMABLE && si.reSellable) || (conUp == EShopItemClass.UPGRADE && !si.reSellable))){ // skip if item is not from requested type
                    continue;
                }
                // An item qualifies if it costs more than 0 and at most restMoney, and is either
                // not yet owned or reSellable. With restMoney 50, an item costing 50 qualifies but
                // a free one does not.
                if(si.gemCost <= restMoney && si.gemCost > 0 && (!adh.hasShopItem(si) || si.reSellable)){
                    available.add(si);
                }
            }
        }
        ArrayList<ShopItems.ShopItem> selected = new ArrayList<>();
        if(available.size()==0){
            return selected;
        }

        // Each chosen item is removed, so an offer never repeats an item; if db exceeds the number
        // available, fewer items are returned.
        for(int i=0;i<db;i++){
            if(available.size()>0){
                ShopItems.ShopItem si = getOfferedItemFromList(available);
                selected.add(si);
                available.remove(si);
            }
        }
        return  selected;
    }

    public static ShopItems.ShopItem getOfferedItemFromList(ArrayList<ShopItems.ShopItem> available) {
        // Math.random() times size truncates to an index from 0 to size-1, so the list must not be
        // empty.
        ShopItems.ShopItem rnd = available.get((int)(Math.random()*available.size()));
        ShopItems.ShopItem prior = getOfferedShopitemByPrior(available, rnd);
        return prior;
    }

    /**
     * Scans daily gift unit types in order and returns the first available item whose id is
     * related to that unit's type. While any such item remains, every pick returns one of them
     * instead of rnd.
     */
    public static ShopItems.ShopItem getOfferedShopitemByPrior(ArrayList<ShopItems.ShopItem> available, ShopItems.ShopItem rnd) {
        if(Defines.dailyGiftUnitTypes!=null && Defines.dailyGiftUnitTypes.length>0){
            // items related to daily gift units are offered first
            for(int type : Defines.dailyGiftUnitTypes) {
                Unit unit = UnitSamples.getSample(type);
                ArrayList<Integer> shopIds = ShopItems.shopUnitShopitemRelation.get(unit.type);
                if(shopIds!=null){
                    for(int id : shopIds){
                        for(ShopItems.ShopItem si : available) {
                            if(si.id ==  id){
                                return si;
                            }
                        }
                    }
                }
            }
        }
        return rnd; // revert to random
    }

}
