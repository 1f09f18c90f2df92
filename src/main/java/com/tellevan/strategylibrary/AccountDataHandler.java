/*
 * Keeps one player's account state in a static AccountData cache tied to the logged-in global ID,
 * and stores it in Prefs as zipped Gson JSON. That state covers gems, shop items, cosmetics,
 * per-map progress, bets and notification messages. getAccountData loads or creates the cache on
 * demand and drops it when the logged-in ID changes. Mutating methods change the cache and then
 * call saveAccountData, which writes it and raises the dirty flag. netSaveAccountToServer and
 * netLoadAccountFromServer copy the same zipped JSON to and from a server, and a successful upload
 * clears the flag. The class also holds game-over bookkeeping, map lock rules, map draft
 * validation and HUD button enable checks for GameForm.
 */
package com.tellevan.strategylibrary;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

import com.google.gson.Gson;
import com.library.zts.Prefs;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSHttp;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.account.shop.GemIncome;
import com.tellevan.strategylibrary.account.shop.GemSpend;
import com.tellevan.strategylibrary.account.xp.Xp;
import com.tellevan.strategylibrary.account.xp.XpHandlerExistingProgress;
import com.tellevan.strategylibrary.achievements.Achievements;
import com.tellevan.strategylibrary.achievements.CounterValues;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Sparse.SparseIntArrayToGson;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.cosmetics.CosmCommon;
import com.tellevan.strategylibrary.cosmetics.CosmUnitHandler;
import com.tellevan.strategylibrary.files.LoadMaps;
import com.tellevan.strategylibrary.gui.hud.UiHudInfoBoxEntity;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.MapIdentHolder;
import com.tellevan.strategylibrary.map.MapIdentHolderList;
import com.tellevan.strategylibrary.map.MapIdentLazy;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.map.persist.MapPersistHandler;
import com.tellevan.strategylibrary.map.triggers.TriggerManager;
import com.tellevan.strategylibrary.messaging.NotifMessage;
import com.tellevan.strategylibrary.server.GameUploadManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Handler instances carry no account state of their own; every instance reads and writes the same
 * static cache, so creating a fresh handler for a single call sees the same data.
 */
public class AccountDataHandler {

    /**
     * Prefs flag that saveAccountData sets to true on every local save; only a successful server
     * upload sets it back to false.
     */
    public static final String KEY_ACCOUNT_DATA_IS_DIRTY = "acc_dirty";

    /**
     * Prefix of the Prefs key for stored account JSON; the global ID is appended, so each ID has
     * its own slot, and string concatenation of a null ID gives the prefix followed by "null".
     */
    public static final String KEY_ACCOUNT_DATA = "acc";
    /**
     * Server result strings compared in netLoadAccountFromServer; any result other than these two
     * makes the response handler throw.
     */
    public static final String NET_RESULT_NO_SAVED_DATA = "NO_DATA";
    public static final String NET_RESULT_OK = "OK";
    /**
     * Static and shared by all handler instances; getAccountData replaces it when the logged-in ID
     * changes, and setAccountData and a server load overwrite it directly.
     */
    private static volatile AccountData accountData;
    /**
     * Global ID the cached accountData belongs to; getAccountData compares it with the current
     * login, and saveAccountData uses it as the key suffix.
     */
    private static volatile String userGlobalIDForTheLoadedData;
    /**
     * Milliseconds timestamp of the last next-turn press; 0 means no press has been recorded.
     */
    public static long lastNextTurnPressTSms =0;
    Gson gson;



/**
 * Elapsed time is turned into whole hours by integer division, so it is truncated: after 24 h 59
 * min the value is 24 and the result is true, after 25 h it is false; an unset timestamp always
 * gives false.
 */
public static boolean isLastNextTurnWasIn24h()
{
    if (lastNextTurnPressTSms == 0) return false;
    return ((System.currentTimeMillis() - lastNextTurnPressTSms)/1000/60/60 <= 24);
}

    /**
     * Writes the shared static cache even though it is reached through this, then saves at once
     * under userGlobalIDForTheLoadedData, which this method leaves unchanged.
     */
    public void setAccountData(AccountData d)
    {
        this.accountData = d;
        saveAccountData();
    }


    /**
     * Defaults to true when the flag was never written, so an install that has never uploaded
     * counts as having unsaved changes.
     */
    public static boolean isDirty()
    {
        return Prefs.getBool(ZTSApplication.getContext(), KEY_ACCOUNT_DATA_IS_DIRTY, true );
    }


    /**
     * Neither constructor keeps anything; the only instance field is the lazily built Gson.
     */
    public AccountDataHandler(Context ctx)
    {
    }

    public AccountDataHandler()
    {

    }


    /**
     * Built on first use and reused for every later toJson/fromJson call on this instance.
     */
    public Gson getGson()
    {
        if (gson ==null) gson = new Gson();
        return gson;
    }


    /**
     * Depends only on the stored "acc_id" preference; it does not load or inspect the account
     * data.
     */
    public static boolean hasAccount()
    {
        return getLoggedPlayerGlobalID() !=null;
    }

    public static String getLoggedPlayerName()
    {
        return AccountFragment.getLoggedPlayerName(ZTSApplication.getContext());
    }

    /**
     * Loads the account if needed; true when validEmail is non-empty as judged by
     * ZTSPacket.isStrEmpty.
     */
    public boolean hasEmail()
    {
        return !ZTSPacket.isStrEmpty(getAccountData().validEmail);
    }

    public static int getAccountProblemMsg()
    {
        return R.string.dialog_game_setup_launch_not_logged_in;
    }

    /**
     * "had" and "has" differ: an item consumed down to a count of 0 still has its map entry, so
     * hadShopItem stays true while hasShopItem becomes false.
     */
    public boolean hadShopItem(ShopItems.ShopItem item)
    {
        return hadShopItem(Integer.valueOf(item.id));
    }

    public boolean hasShopItem(ShopItems.ShopItem item)
    {
        return hasShopItem(Integer.valueOf(item.id));
    }

    /**
     * Any non-zero count counts as owned, including a missing entry reported as 0 by
     * getShopitemOwnedAmount.
     */
    public boolean hasShopItem(Integer itemID)
    {
        return getShopitemOwnedAmount(itemID) != 0;
    }

    /**
     * Returns 0 when the map was never created or holds no entry for the ID; otherwise it unboxes
     * the stored count.
     */
    public int getShopitemOwnedAmount(Integer itemID)
    {
        AccountData d = getAccountData();
        if (d.ownedShopItemsAndCounts != null && d.ownedShopItemsAndCounts.get(itemID) != null)
        {
            return d.ownedShopItemsAndCounts.get(itemID);
        }
        return 0;
    }

    public int getShopitemOwnedAmount(ShopItems.ShopItem item)
    {
        return getShopitemOwnedAmount(Integer.valueOf(item.id));
    }

    /**
     * True as soon as an entry exists, whatever its count, including 0.
     */
    public boolean hadShopItem(Integer itemID)
    {
        AccountData d = getAccountData();
        return d.ownedShopItemsAndCounts != null && d.ownedShopItemsAndCounts.get(itemID) != null;
    }

    /**
     * Lowers the count by one only when it is non-zero and keeps the entry, so 2 becomes 1 and
     * then 0 and hadShopItem remains true; remove followed by put leaves the map as a single put
     * would. It saves even when nothing changed.
     */
    public void consumeShopItem(Integer itemID)
    {
        AccountData d = getAccountData();
        if (hasShopItem(itemID))
        {
            Integer newCount = d.ownedShopItemsAndCounts.get(itemID) - 1;
            d.ownedShopItemsAndCounts.remove(itemID);
            d.ownedShopItemsAndCounts.put(itemID, newCount);
        }
        saveAccountData();
    }

    /**
     * Drops the whole entry, so both hadShopItem and hasShopItem turn false; no gems are returned
     * and nothing is saved, so the caller must call saveAccountData afterwards.
     */
    public void refundNonResellableShopItemNoSave(Integer itemID)
    {
        AccountData d = getAccountData();
        if (hasShopItem(itemID))
        {
            d.ownedShopItemsAndCounts.remove(itemID);
        }
    }

    /**
     * Fires the out-of-game usage event before the count is lowered and the account saved.
     */
    public void consumeShopItemOutGame(Integer itemID)
    {
        EventHandler.eventUpgradeEffectUsedOutGame(this);
        consumeShopItem(itemID);
    }

    /**
     * Charges item.gemCost through gemSpendNow, which clamps the balance at zero and does not
     * check it first. It then adds one to the owned count, creating the entry with 1 on the first
     * purchase. The event receives gemCost even when isFree is true.
     */
    public void shopItemBought(ShopItems.ShopItem item, boolean isFree)
    {
        AccountData d = getAccountData();
        if (!isFree) d.gemSpendNow(item.gemCost, GemSpend.EGemSpendTargets.SHOP);

        if (d.ownedShopItemsAndCounts == null) d.ownedShopItemsAndCounts = new HashMap<>();

        if (d.ownedShopItemsAndCounts.get(item.id) == null)
        {
            d.ownedShopItemsAndCounts.put(item.id, 1);
        }
        else
        {
            Integer newCount = d.ownedShopItemsAndCounts.get(item.id) + 1;
            d.ownedShopItemsAndCounts.remove(Integer.valueOf(item.id));
            d.ownedShopItemsAndCounts.put(item.id, newCount);
        }
        EventHandler.eventBuyUpgrade(this, item.gemCost, item.reSellable);
        saveAccountData();
    }

    /**
     * The price is always looked up and passed to the event, but gems are charged only when isFree
     * is false. UNIT_SKIN spending is recorded under COSMUNIT and WALLPAPER under COSMWALL. Every
     * other type, including the default, goes to COSMOTH. addCosmetic ignores an ID that is
     * already owned.
     */
    public void cosmeticBought(CosmCommon.ECosmeticType type, int id, boolean isFree)
    {
        AccountData d = getAccountData();
        int price = CosmCommon.getPrice(type, id);
        if (!isFree)
        {
            GemSpend.EGemSpendTargets target = GemSpend.EGemSpendTargets.COSMOTH;
            if (type == CosmCommon.ECosmeticType.UNIT_SKIN) target = GemSpend.EGemSpendTargets.COSMUNIT;
            else if (type == CosmCommon.ECosmeticType.WALLPAPER) target = GemSpend.EGemSpendTargets.COSMWALL;
            else if (type == CosmCommon.ECosmeticType.AVATAR) target = GemSpend.EGemSpendTargets.COSMOTH;
            else if (type == CosmCommon.ECosmeticType.MUSIC_INGAME) target = GemSpend.EGemSpendTargets.COSMOTH;
            else if (type == CosmCommon.ECosmeticType.MUSIC_MENU) target = GemSpend.EGemSpendTargets.COSMOTH;

            d.gemSpendNow(price, target);
        }
        d.addCosmetic(type, id);
        EventHandler.eventBuyCosmetic(this, price);
        saveAccountData();
    }


    /**
     * Inner class serialized whole by Gson; its field names are the keys in the stored JSON, so
     * renaming a field stops earlier saved values from loading into it.
     */
    public class AccountData
    {
        /**
         * One CosmeticsLists per cosmetic type; entries are created on demand by initCosmetics,
         * and the map itself is null until the first one.
         */
        HashMap<CosmCommon.ECosmeticType, CosmeticsLists> cosmetics;

        int sumPoints;

        String publicUserID;
        ArrayList<NotifMessage> notifMessages;
        /**
         * userIDForIOS is nulled on every gemSet, while userIDForIOS2 keeps the check value
         * derived from gemCount at the last gemSet and is verified on the next one.
         */
        Integer userIDForIOS;
        Integer userIDForIOS2;

        String validEmail;

        public CounterValues counterValues;
        public Achievements achievements;

        /**
         * Keys of maps bought in the market, filled by addMarketBoughtSkirmishMap, including
         * during the afterLoadedFromGson migration.
         */
        public volatile ArrayList<String> marketBoughtSkirmishMapKeys;
        /**
         * Read only by afterLoadedFromGson, which moves its contents into MapPersistHandler
         * storage and then nulls it, so the next save leaves it out of the JSON.
         */
        public volatile MapIdentHolderList zipableMarketBoughtSkirmishMaps;


        /**
         * Handled the same way as the market list: copied to USER map storage after loading and
         * then nulled.
         */
        public volatile MapIdentHolderList zipableUserDesignedMaps;
        /**
         * IDs checked by isOTOwned; a null list means none are owned.
         */
        public ArrayList<String> paidOT;

        /**
         * Keyed by map ID; getMapDataSafe also finds entries stored under older key forms and
         * moves them to the requested key.
         */
        public HashMap<String, AccountMapData> accountMapData = new HashMap<>();

        /**
         * Income and spending totals keep one entry per source or target, which gemAdd and
         * gemSpendNow find by a linear search.
         */
        public ArrayList<GemIncome> gemSources;
        public ArrayList<GemSpend> gemSpends;
        public int gemCount;

        public String gemSourcesMyAppsRewardedApps;

        /**
         * Shop item ID mapped to owned count; a count of 0 is kept after consumption, and only
         * refundNonResellableShopItemNoSave removes an entry.
         */
        public HashMap<Integer, Integer> ownedShopItemsAndCounts;

        /**
         * Millisecond timestamps; null or 0 means the action was never recorded, which the payable
         * checks treat as payable.
         */
        public Long rateTime = null;
        public Long rateTimeFacebook = null;
        public Long rateTimeInsta = null;

        /**
         * Derived only from gemCount, as the hash of a fixed text followed by the count.
         */
        int getUserIdForIOS()
        {
            return ("USERIDFORIOS" + gemCount).hashCode();
        }
        /**
         * Check value for gemSet: with gemCount 10 it gives 3 * (80 + 5) = 255, and with gemCount
         * 0 it gives 15.
         */
        int getUserIdForIOS2()
        {
            return 3*(gemCount*8 + 5);
        }

        /**
         * True when rateTimeFacebook is unset or more than 86,400,000 ms (24 h) old; at exactly 24
         * h it is still false.
         */
        public boolean isFacebookAgainPayable()
        {
            boolean rateFacebook = (rateTimeFacebook==null || rateTimeFacebook==0 ||
                    (System.currentTimeMillis() - rateTimeFacebook)>24l * 60l * 60l * 1000l);
            return rateFacebook;
        }
        public boolean isInstaAgainPayable()
        {
            boolean rateInsta = (rateTimeInsta==null || rateTimeInsta==0 ||
                    (System.currentTimeMillis() - rateTimeInsta)>24l * 60l * 60l * 1000l);
            return rateInsta;
        }

        /**
         * Logs the ID and the whole list at error level on every call before the lookup.
         */
        public boolean isOTOwned(String id)
        {
            if (paidOT == null) return false;
            Log.e("BILLING","is owned?:" + id + " all:" + paidOT);

            return paidOT.contains(id);
        }

        /**
         * Iterates gemSources of the shared static accountData rather than this instance's own
         * field; these are the same object when called on the cache. It adds up only DONATE
         * entries.
         */
        public float getPurchasedGemsSum()
        {
            float sum =0;
            for (GemIncome i : accountData.gemSources)
            {
                if (i.source == GemIncome.EGemSources.DONATE)
                {
                    sum += i.gems;
                }
            }
            return sum;
        }

        /**
         * Created lazily by getXp and saved with the rest of the account.
         */
        public Xp xp;
        /**
         * A missing xp object is created and marked for seeding. If the total is negative or the
         * level is above 10000 and AccountFragment.isUserAutoResetsXPIfWrong allows it, it is
         * reset and also marked. A bad value that was neither reset nor new throws. A marked
         * object receives addXp with the sum that XpHandlerExistingProgress derives from the
         * account.
         */
        public Xp getXp()
        {
            boolean newTOtal =false;
            if (xp == null)
            {
                xp =new Xp();
                newTOtal = true;
            }

            if (xp.getTotal() < 0 || xp.getLevel() > 10000)
            {
                if (AccountFragment.isUserAutoResetsXPIfWrong())
                {
                    newTOtal = true;
                    xp.reset();
                }
            }

            if (!newTOtal && (xp.getTotal() < 0 || xp.getLevel() > 10000))
            {
                throw new RuntimeException("XP fail: total:" + xp.getTotal() + " level:"+xp.getLevel() + " level XP:"+xp.getLevelXp());
            }


            if (newTOtal)
            {
                // A new handler returns the shared cached account, which is normally this same
                // object; getAccountData may reload it first if the logged-in ID changed.
                int sum = XpHandlerExistingProgress.getXpForExistingStuff(new AccountDataHandler().getAccountData()).xpSum;

                Log.e("XP","Adding XP on map generation:"+sum);
                xp.addXp(sum);
            }
            return xp;
        }

        /**
         * False when the map or the type entry is missing; otherwise it checks the owned list for
         * the boxed ID.
         */
        public boolean hasCosmetic(CosmCommon.ECosmeticType type, int id)
        {
            boolean result = (cosmetics!=null && cosmetics.get(type)!=null);
            if (!result)
            {
                return false;
            }
            else
                return cosmetics.get(type).owneds.contains(id);
        }

        /**
         * initCosmetics runs first so the type entry exists; an ID already owned is not added a
         * second time.
         */
        public void addCosmetic(CosmCommon.ECosmeticType type, int id)
        {
            initCosmetics(type);

            if (!hasCosmetic(type, id))
            {
                cosmetics.get(type).owneds.add(id);
            }
        }

        /**
         * Safe to call repeatedly; it only fills in the map or type entry when absent and never
         * clears existing lists.
         */
        public void initCosmetics(CosmCommon.ECosmeticType type)
        {
            if (cosmetics==null) cosmetics = new HashMap<>();
            if (cosmetics.get(type)==null)
            {
                cosmetics.put(type, new CosmeticsLists());
            }
        }

        /**
         * Unit skins allow one selection per unit type, stored in selectedForUnits under the unit
         * type that CosmUnitHandler derives from the cosmetic ID. A skin counts as selected only
         * if its unit's slot exists and holds exactly this ID. Other types check list membership,
         * and a missing type entry gives false.
         */
        public boolean isCosmeticSelected(CosmCommon.ECosmeticType type, int id)
        {
            boolean result = (cosmetics!=null && cosmetics.get(type)!=null);
            if (result)
            {
                if (type == CosmCommon.ECosmeticType.UNIT_SKIN)
                {
                    int unitType = CosmUnitHandler.getUnitTypeFromCosmeticID(id);
                    result =
                            (
                                    (cosmetics.get(type).selectedForUnits.indexOfKey(unitType) >=0) &&
                                    (cosmetics.get(type).selectedForUnits.get(unitType) == id)
                                    );
                }
                else result = cosmetics.get(type).selecteds.contains(id);
            }
            return result;
        }

        /**
         * Throws for UNIT_SKIN, because unit selections are per unit type; returns 0 when the type
         * has no entry.
         */
        public int getSelectedCosmeticCount(CosmCommon.ECosmeticType type)
        {
            boolean result = (cosmetics!=null && cosmetics.get(type)!=null);
            int c = 0;
            if (result)
            {
                if (type == CosmCommon.ECosmeticType.UNIT_SKIN)
                    throw new RuntimeException("Invalid call: number of cosmetics in case of units");

                    c = cosmetics.get(type).selecteds.size();
            }
            return c;
        }

        /**
         * Returns the first selected ID, or 0 when none is selected; UNIT_SKIN throws through
         * getSelectedCosmetics.
         */
        public int getSelectedCosmetic(CosmCommon.ECosmeticType type)
        {
            for (int id : getSelectedCosmetics(type))
            {
                return id;
            }
            return 0;
        }

        /**
         * Returns the stored list itself, so a caller that changes it changes the account data. A
         * missing type gets a fresh empty list that is not stored.
         */
        public ArrayList<Integer> getSelectedCosmetics(CosmCommon.ECosmeticType type)
        {
            boolean result = (cosmetics!=null && cosmetics.get(type)!=null);

            if (result)
            {
                if (type == CosmCommon.ECosmeticType.UNIT_SKIN)
                    throw new RuntimeException("Invalid call: cosmetics get in case of units");

                return cosmetics.get(type).selecteds;
            }
            else
            return new ArrayList<>();
        }

        /**
         * For UNIT_SKIN it fills only an empty slot, so an existing selection for that unit type
         * is kept and must be unselected first to be replaced. Other types may hold several
         * selected IDs, but the same ID is never added twice.
         */
        public void selectCosmetic(CosmCommon.ECosmeticType type, int id)
        {
            initCosmetics(type);

            if (type == CosmCommon.ECosmeticType.UNIT_SKIN)
            {
                int unitType = CosmUnitHandler.getUnitTypeFromCosmeticID(id);
                if (cosmetics.get(type).selectedForUnits.indexOfKey(unitType) < 0)
                {
                    cosmetics.get(type).selectedForUnits.append(unitType, id);
                }
            }
            else
            {
                //not allow 2
                if (!cosmetics.get(type).selecteds.contains(id))
                    cosmetics.get(type).selecteds.add(id);
            }

        }

        /**
         * Throws for UNIT_SKIN and WALLPAPER. The IDs are copied first so that removing from
         * selecteds never happens while that list is being iterated.
         */
        public void unselectCosmeticAll(CosmCommon.ECosmeticType type)
        {
            initCosmetics(type);

            if (type == CosmCommon.ECosmeticType.UNIT_SKIN || type == CosmCommon.ECosmeticType.WALLPAPER)
                throw new RuntimeException("Invalid call: unselectCosmeticAll in case of units or wallpapaers");
            else
            {
                ArrayList<Integer> l = new ArrayList<>();
                for (int c : cosmetics.get(type).selecteds)
                {
                    l.add(c);
                }
                // The loop variable is an Integer, so remove(Object) removes by value; an int here
                // would call remove(int) and delete by position.
                for (Integer id : l)
                {
                    if (cosmetics.get(type).selecteds.contains(id))
                        cosmetics.get(type).selecteds.remove(id);
                }

            }
        }

        /**
         * For UNIT_SKIN it clears the whole slot of the ID's unit type, whatever skin it held. For
         * other types it removes by the index found with indexOf, since passing the int ID to
         * remove would be taken as a position.
         */
        public void unselectCosmetic(CosmCommon.ECosmeticType type, int id)
        {
            initCosmetics(type);

            if (type == CosmCommon.ECosmeticType.UNIT_SKIN)
            {
                int unitType = CosmUnitHandler.getUnitTypeFromCosmeticID(id);
                if (hasSelectedCosmeticForUnit(unitType))
                {
                    cosmetics.get(type).selectedForUnits.delete(unitType);
                }
            }
            else
            {
                if (cosmetics.get(type).selecteds.contains(id))
                    cosmetics.get(type).selecteds.remove(cosmetics.get(type).selecteds.indexOf(id));
            }

        }

        /**
         * Clears the slot by unit type directly, with no cosmetic ID needed.
         */
        public void unselectCosmeticUnitSelection(int unitType)
        {
            initCosmetics(CosmCommon.ECosmeticType.UNIT_SKIN);

            if (hasSelectedCosmeticForUnit(unitType))
            {
                cosmetics.get(CosmCommon.ECosmeticType.UNIT_SKIN).selectedForUnits.delete(unitType);
            }
        }

        /**
         * Clears every unit's skin selection but keeps the owned lists.
         */
        public void unselectAllCosmeticUnitSelections()
        {
            initCosmetics(CosmCommon.ECosmeticType.UNIT_SKIN);
            cosmetics.get(CosmCommon.ECosmeticType.UNIT_SKIN).selectedForUnits.clear();
        }

        /**
         * Null-tolerant read that never creates lists, unlike the methods that call initCosmetics.
         */
        public boolean hasSelectedCosmeticForUnit(int unitType)
        {
            if (cosmetics == null) return false;

            CosmeticsLists l = cosmetics.get(CosmCommon.ECosmeticType.UNIT_SKIN);
            return l!=null && l.selectedForUnits != null && (l.selectedForUnits.indexOfKey(unitType) >=0);
        }
        /**
         * Returns 0 when the lists are missing; for a unit type without a slot the value comes
         * from selectedForUnits.get, so call hasSelectedCosmeticForUnit first to tell the cases
         * apart.
         */
        public int getSelectedCosmeticForUnit(int unitType)
        {
            if (cosmetics == null) return 0;

            CosmeticsLists l = cosmetics.get(CosmCommon.ECosmeticType.UNIT_SKIN);
            if (l!=null && l.selectedForUnits != null )
            {
                return l.selectedForUnits.get(unitType);
            }
            else return 0;

        }
        /**
         * True when nothing is selected, so the default look applies. For UNIT_SKIN the id
         * argument is looked up as the unit-type key as given, without the CosmUnitHandler
         * conversion. For other types only an empty selected list gives true. The type entry is
         * created as a side effect.
         */
        public boolean isCosmeticDefaultSelected(CosmCommon.ECosmeticType type, int id)
        {
            initCosmetics(type);

                if (type == CosmCommon.ECosmeticType.UNIT_SKIN)
            {
                if (hasSelectedCosmeticForUnit(id))
                {
                    return false;
                }
            }
            else
            {
                //a cosmetics selected for this
                if (cosmetics.get(type).selecteds .size() > 0)
                {
                    return false;
                }
            }
            return true;
        }


        /**
         * Created lazily with a null argument and stored, so later calls return the same object.
         */
        public CounterValues getCounterValues()
        {
            if (counterValues == null) counterValues = new CounterValues(null);
            return counterValues;
        }

        public Achievements getAchievements()
        {
            if (achievements == null) achievements = new Achievements();
            return achievements;
        }

        /**
         * The balance is updated first through gemSet, which can throw before any stats change. A
         * null source skips the stats, which is how gemSpendRefund adds gems back. Otherwise the
         * amount goes to the existing entry for that source through add, or a new GemIncome is
         * appended.
         */
        public void gemAdd(int gems, GemIncome.EGemSources src)
        {
            gemSet(gemCount + gems);

            if (src != null)
            {
                if (gemSources == null) gemSources = new ArrayList<>();

                GemIncome curr = null;
                if (gemSources != null)
                {
                    for(GemIncome i : gemSources)
                    {
                        if (i!=null && i.source == src)
                        {
                            curr = i;
                            break;
                        }
                    }
                }

                if (curr == null)
                {
                    gemSources.add(new GemIncome(src, gems));
                }
                else curr.add(gems);
            }

        }

        /**
         * The balance is clamped at zero, but the stats record the full amount: spending 10 with
         * gemCount 3 leaves 0 gems while the GemSpend entry receives 10.
         */
        public void gemSpendNow(int gems, GemSpend.EGemSpendTargets target)
        {
            gemSubstract(gems);

            if (target != null)
            {
                if (gemSpends == null) gemSpends = new ArrayList<>();

                GemSpend curr = null;
                if (gemSpends != null)
                {
                    for(GemSpend i : gemSpends)
                    {
                        if (i!=null && i.spendTarget == target)
                        {
                            curr = i;
                            break;
                        }
                    }
                }

                if (curr == null)
                {
                    gemSpends.add(new GemSpend(target, gems));
                }
                else curr.add(gems);
            }

        }

        /**
         * Gems go back to the balance with no income entry, because the source is null. The
         * matching spend entry then has its total reduced through refund. If there is no spend
         * list or no entry for the target, only the balance changes.
         */
        public void gemSpendRefund(int gems, GemSpend.EGemSpendTargets target)
        {
            gemAdd(gems, null);

            if (target != null)
            {
                if (gemSpends == null) return;

                GemSpend curr = null;
                if (gemSpends != null)
                {
                    for(GemSpend i : gemSpends)
                    {
                        if (i!=null && i.spendTarget == target)
                        {
                            curr = i;
                            break;
                        }
                    }
                }

                if (curr != null)
                {
                    Log.e("REFUND","now reducing gems in stats -> old:" + curr.gems + " decreasing by:" +gems );
                    curr.refund(gems);
                }

            }

        }

        /**
         * Recorded as DONATE income, which is the only source getPurchasedGemsSum counts, then the
         * donation event fires.
         */
        public void gemAddFromDonation(int gems)
        {
            gemAdd(gems, GemIncome.EGemSources.DONATE);
            EventHandler.eventGemGetDonate(this, gems);
        }

        /**
         * Clamps at zero: gemCount 5 minus 8 gives gemSet(0).
         */
        public void gemSubstract(int gems)
        {
            int getG = gemCount - gems;
            if (getG < 0) getG = 0;
            gemSet(getG);
        }
        /**
         * When a check value is stored and the new amount is positive, the value must equal
         * getUserIdForIOS2 computed from the current gemCount, or it throws and nothing changes.
         * With gemCount 10 the stored value is 255, and gemSet(15) passes and stores 3 * 125 =
         * 375. A gemCount changed without gemSet, for example to 50 (which needs 1215), makes the
         * next positive gemSet throw. Setting 0 skips the check.
         */
        public void gemSet(int gems)
        {
            if ((userIDForIOS2 != null) && (gems>0) &&
                    (userIDForIOS2 != getUserIdForIOS2())
                    )
            {
                throw new RuntimeException("Account compromised CODE 3 v2, please try again");
            }
            gemCount = gems;
            userIDForIOS = null;
            userIDForIOS2 = getUserIdForIOS2();
        }

        //message
        public void addNotifMessage(NotifMessage messag)
        {
            // Messages form a first-in first-out queue: appended here, taken from the front by
            // removeNotifMessage.
            if (notifMessages == null) notifMessages = new ArrayList<>();
            notifMessages.add(messag);
        }
        public boolean hasNotifMessageToShow()
        {
            // True only when the list exists and holds at least one message.
            return (notifMessages!=null && notifMessages.size()!=0 && notifMessages.size() > 0);
        }
        /**
         * Removes and returns the oldest message, or null when the queue is empty or was never
         * created.
         */
        public NotifMessage removeNotifMessage()
        {
            NotifMessage m = null;
            if (notifMessages!=null && notifMessages.size()!=0) m = notifMessages.remove(0);
            return m;
        }
        //end message



        public boolean isMarketMapOwned(String mapID)
        {
            // False until the first market purchase creates the list; matching uses the map key.
            if (marketBoughtSkirmishMapKeys == null) return false;
            return marketBoughtSkirmishMapKeys.contains(mapID);
        }

        /**
         * Stores only mapKey, and ignores a key that is already present.
         */
        public void addMarketBoughtSkirmishMap(MapIdent map)
        {
            if (marketBoughtSkirmishMapKeys == null) marketBoughtSkirmishMapKeys = new ArrayList<>();

            if (!marketBoughtSkirmishMapKeys.contains(map.mapKey)) marketBoughtSkirmishMapKeys.add(map.mapKey);
        }




        /**
         * Only TMX-free map IDs can be user designed; the answer then depends on whether
         * MapPersistHandler can load a USER map ident, which reads storage on every call.
         */
        public boolean isUserDesignedMap(String mapID)
        {
            if (!Maps.isTMXFreeMapID(mapID)) return false;

            return MapPersistHandler.loadMapIdent(MapPersistHandler.EMapidentType.USER, mapID) !=null;
        }



        /**
         * Stops as soon as count completed maps are found. With count 0 and at least one entry the
         * first pass returns true, but with no entries at all the loop never runs and the result
         * is false.
         */
        public boolean hasCompletedMapCount(int count)
        {
            int completedCount = 0;
            for (AccountMapData data : accountMapData.values())
            {
                if (data.isMapCompleted()) completedCount++;

                if (completedCount >= count) return true;
            }
            return false;
        }



        /**
         * Creates and stores a blank entry when none exists. A blank entry has isLocked false and
         * stars 0, so creating one makes getIsLockedMap treat the map as unlocked once its earlier
         * rules pass.
         */
        public AccountMapData getMapDataForWriting(String mapID)
        {
            AccountMapData d = getMapDataSafe(mapID);
            if (d==null)
            {
                d = new AccountMapData();
                accountMapData.put(mapID, d);
            }
            return d;
        }

        /**
         * Lookup order is the exact ID first, then the ID with ".map" replaced by ".tmx". If that
         * starts with Maps.C_CUSTOM_MAP_PREFIX, the prefix is also stripped. For "A.map" the
         * fallbacks are "A.tmx" and, when prefixed, the same without the prefix. A hit under an
         * old key is moved, so this read can change accountMapData.
         */
        public AccountMapData getMapDataSafe(String mapID)
        {
            AccountMapData d = accountMapData.get(mapID);
            if (d!=null) return d;
            if (d==null)
            {
                String oldMapID = mapID.replace(".map",".tmx");
                d = accountMapData.get(oldMapID);
                if (d==null && oldMapID.startsWith(Maps.C_CUSTOM_MAP_PREFIX))
                {
                    oldMapID = oldMapID.replace(Maps.C_CUSTOM_MAP_PREFIX, "");
                    d = accountMapData.get(oldMapID);
                }
                if (d!=null)
                {
                    // move the data found under the old key to the requested key
                    accountMapData.remove(oldMapID);
                    accountMapData.put(mapID, d);
                }
            }
            return d;
        }


        /**
         * Created only for new accounts in getAccountData; loaded accounts rely on the stored
         * JSON, and addMapTypeStat reads it without a null check.
         */
        public HashMap<EGameTypes, MapTypeStat> stats;
        /**
         * One MapTypeStat per game type; a won game adds to wonCnt and wonTurns, any other result
         * to lostCnt and lostTurns.
         */
        private void addMapTypeStat(EGameTypes type, boolean isWon, int turns)
        {
            MapTypeStat s = stats.get(type);
            if (s == null)
            {
                s = new MapTypeStat();
                stats.put(type, s);
            }
            if (isWon)
            {
                s.wonCnt ++;
                s.wonTurns +=turns;
            }
            else
            {
                s.lostCnt ++;
                s.lostTurns +=turns;
            }
        }


        /**
         * Finds the completed map's position in its list by mapKey and clears isLocked on the next
         * entry, creating its data if needed. For the last map nothing happens. If the key is not
         * found, currIndex ends at maps.size(), so the next index is out of range and nothing is
         * unlocked.
         */
        public void unlockNextMap(String currCompletedMapID)
        {
            MapIdent mapIdent = Maps.getMap(currCompletedMapID);
            ArrayList<MapIdentLazy> maps = Maps.getMapListOfMapKey(currCompletedMapID);

            if (maps !=null)
            {
                int currIndex = 0;
                //search index curr
                for(MapIdentLazy m : maps)
                {
                    if (ZTSPacket.cmpString(m.mapKey, mapIdent.mapKey))
                    {
                        break;
                    }
                    else currIndex++;
                }

                int nextIndex = currIndex+1;
                if (nextIndex < maps.size())
                {
                    MapIdentLazy nextMap = maps.get(nextIndex);
                    AccountMapData nextDat = getMapDataForWriting(nextMap.mapKey);


                    nextDat.isLocked = false;

                }
            }

        }

        /**
         * Returns false for user-designed TMX-free maps. An unknown map gets one
         * Maps.initMapDataIfNeeded retry and then throws. FIX, MP_SCENARIO and non-lockable maps,
         * and maps whose list ID is -102, are never locked. The first lockable map of a list, and
         * a map whose immediate predecessor is completed, are unlocked. Otherwise the stored
         * isLocked decides, and missing data counts as locked. Synchronized on the AccountData
         * object.
         */
        public synchronized boolean getIsLockedMap(String mapID, Context ctx)
        {
            if (Maps.isTMXFreeMapID(mapID) && isUserDesignedMap(mapID)) return false;

            MapIdent map = Maps.getMap(mapID);


            if (map == null)
            {
                Maps.initMapDataIfNeeded();

                map = Maps.getMap(mapID);
                if (map == null)
                {
                    throw new RuntimeException("getIsLockedMap: Map not found:" + mapID);
                }
            }





            if (map.mapType == Maps.EMapTypes.FIX || map.mapType == Maps.EMapTypes.MP_SCENARIO) return false; //all fix map open
            if (!map.isLockable()) return false;



            Integer mapListN = Maps.getMapListIDOfMapKey(null, mapID);
            if (mapListN != null && mapListN == -102) return false;



            ArrayList<MapIdentLazy> maps = Maps.getMapListOfMapKey(mapID);


            if (maps != null)
            {
                // Looks only at the first lockable entry: if it is this map the map is open;
                // otherwise the loop stops at once.
                for(MapIdentLazy l : maps)
                {
                    if (!l.getMapIdent().isLockable()) continue;



                    if (ZTSPacket.cmpString(l.mapKey, map.mapKey))
                    {
                        return false;
                    }
                    else break;
                }


                // prev is the entry directly before this map, including non-lockable ones, so the
                // check depends on the list order.
                MapIdentLazy prev = null;
                for(MapIdentLazy l : maps)
                {
                    if (l.getMapIdent().isLockable() && ZTSPacket.cmpString(l.mapKey, map.mapKey) && prev != null)
                    {
                        AccountMapData prevDat = getMapDataSafe(prev.mapKey);
                        if (prevDat != null && prevDat.isMapCompleted())
                        {
                            return false;
                        }
                        break;
                    }

                    prev = l;
                }
            }


            // Missing data counts as locked, while an entry created through getMapDataForWriting
            // defaults to unlocked.
            AccountMapData data = getMapDataSafe(mapID);

            return (data == null || data.isLocked);
        }

        /**
         * Both TRUE and MAX count as completed.
         */
        public synchronized boolean isMapCompleted(String mapID)
        {
            EMapComplete a = isMapCompletedDetailed(mapID);
            return a != EMapComplete.FALSE;
        }

        /**
         * MAX when the stored stars equal 3, TRUE for any other positive star count, FALSE when
         * there is no data; the lookup can move an entry stored under an old key.
         */
        public synchronized EMapComplete isMapCompletedDetailed(String mapID)
        {
            AccountMapData data = getMapDataSafe(mapID);


            EMapComplete result = EMapComplete.FALSE;

            if (data != null)
            {

                if (data.isMapCompletedMax())
                {
                    result =EMapComplete.MAX;

                }
                else if (data.isMapCompleted())
                {
                    result =EMapComplete.TRUE;

                }
            }
            return result;
        }

        //BET
        public HashMap<String, Integer> paidBetGames;
        /**
         * Fails without charging when the balance is below the stake. A save name is charged only
         * once, so a repeated call returns true without spending again. Payments are recorded
         * under the BET spend target.
         */
        public boolean payBet(String savename, Integer gems)
        {
            Log.v("AccountDataHandler","payBet:" + savename + " gems:" + gems);
            if (paidBetGames == null) paidBetGames = new HashMap<>();

            if (gemCount < gems) return false;

            if (!paidBetGames.containsKey(savename)) {
                paidBetGames.put(savename, gems);
                gemSpendNow(gems, GemSpend.EGemSpendTargets.BET);
            }
            return true;
        }

        /**
         * Returns the gems argument rather than the stored stake and records it as BET income, so
         * the BET spend total is not reduced. It returns false and adds nothing when no bet is
         * stored under the name.
         */
        public boolean removePaidBet(String savename, int gems)
        {
            Log.v("AccountDataHandler","removePaidBet:" + savename+ " gems:" + gems);
            if (paidBetGames == null) paidBetGames = new HashMap<>();

            boolean removed = paidBetGames.remove(savename) !=null;

            if (removed) gemAdd(gems, GemIncome.EGemSources.BET);
            return removed;
        }
        /**
         * Returns 0 when no bet is stored under the name; it creates the map as a side effect.
         */
        public int readPaidBet(String savename)
        {
            Log.v("AccountDataHandler","readPaidBet:" + savename);
            if (paidBetGames == null) paidBetGames = new HashMap<>();
            Integer i = paidBetGames.get(savename);
            if (i != null) return i;
            return 0;
        }
        //END OF BET
        public boolean afterLoadedFromGson() {

            boolean saveAd = false;

            if (zipableUserDesignedMaps!=null)
            {
                final Object[] keys = zipableUserDesignedMaps.keySet().toArray();

                for(Object S : keys)
                {
                    MapIdentHolder h = zipableUserDesignedMaps.get(S);
                    String k = (String)S;
                    MapPersistHandler.saveMapIdent(MapPersistHandler.EMapidentType.USER, k, h.getMapIdent());

                }

                zipableUserDesignedMaps =null;

                Log.e("MAP_PERSIST", "usermaps ready, size:"+keys.length);
                saveAd = true;
            }

            if (zipableMarketBoughtSkirmishMaps!=null)
            {
                final Object[] keys = zipableMarketBoughtSkirmishMaps.keySet().toArray();

                for(Object S : keys)
                {
                    MapIdentHolder h = zipableMarketBoughtSkirmishMaps.get(S);
                    String k = (String)S;
                    MapPersistHandler.saveMapIdent(MapPersistHandler.EMapidentType.MARKET, k, h.getMapIdent());


                    addMarketBoughtSkirmishMap(h.getMapIdent());
                }

                zipableMarketBoughtSkirmishMaps = null;

                Log.e("MAP_PERSIST", "marketmaps ready, size:"+keys.length);
                saveAd =true;
            }


            return saveAd;
        }

        /**
         * Called by saveAccountData right before serialization.
         */
        public void beforeSaveAccountData() {

        }

        /**
         * Per-type lists: owneds for purchases, selecteds for non-unit selections,
         * selectedForUnits for one skin per unit type.
         */
        public class CosmeticsLists
        {
            ArrayList<Integer> owneds = new ArrayList<>();
            ArrayList<Integer> selecteds = new ArrayList<>();

            SparseIntArrayToGson selectedForUnits = new SparseIntArrayToGson();
        }
    }

    /**
     * Per game type totals of games and of their turns, kept apart for won and lost results.
     */
    public class MapTypeStat
    {
        int wonCnt;
        int lostCnt;
        int wonTurns;
        int lostTurns;

    }

/**
 * onGameOver treats FIX and MULTI specially; the other types share the campaign path.
 */
public enum EGameTypes
{
    TUTO,
    HIST,
    FICT,
    FIX,
    MULTI,
    MCOOP,
}

    /**
     * Result of onGameOver: gems already paid for the map before, gems paid now, and whether any
     * were paid.
     */
    public static  class gemEarningInfo
    {
        int gemsWasGivenEarlier =0;
        int gemsGivenNow =0;
        boolean wasGemEarn =false;
    }


    /**
     * Result of isMapCompletedDetailed; MAX means three stars.
     */
    public enum EMapComplete
    {
        TRUE,
        FALSE,
        MAX;
    }

    /**
     * Per-map progress: any positive star count means completed, exactly 3 means fully completed;
     * gems holds the total already paid for this map.
     */
    public class AccountMapData
    {
        public boolean isLocked;
        public int score;
        public int turns;
        public int gems = 0;
        public int stars;

        public boolean isMapCompleted()
        {
            return stars > 0;
        }

        public boolean isMapCompletedMax()
        {
            return stars == 3;
        }
    }

    /**
     * Pays gems, updates the map's best score, stars and turns, unlocks the next map, records the
     * type stat, fires the finish event and saves once at the end. The returned info tells the
     * caller how many gems were paid now and before.
     */
    public gemEarningInfo onGameOver(EGameTypes type ,String mapID, boolean isFinished, int turns, int score, int stars, int thisGemScore)
    {


        AccountData d =getAccountData();
        gemEarningInfo gemInfo =new gemEarningInfo();
        gemInfo.wasGemEarn = false;

        AccountMapData data = d.getMapDataForWriting(mapID);

        // FIX maps pay the full thisGemScore every time and leave the map's stored gems untouched.
        if (type == EGameTypes.FIX)
        {
            gemInfo.gemsWasGivenEarlier = 0;
            gemInfo.gemsGivenNow = thisGemScore;

            d.gemAdd(gemInfo.gemsGivenNow, GemIncome.EGemSources.CAMPMAP);
            gemInfo.wasGemEarn = true;
        }
        else
        {
            // Only the difference to what was already paid is given: stored gems 10, stars rising
            // from 1 to 2 and thisGemScore 25 give 15 now, and the stored gems become 25.
            if (data.stars < stars) //stars increasing
            {
                gemInfo.gemsWasGivenEarlier = data.gems;
                data.stars = stars;
                gemInfo.gemsGivenNow = thisGemScore - gemInfo.gemsWasGivenEarlier;

                d.gemAdd(gemInfo.gemsGivenNow, GemIncome.EGemSources.CAMPMAP);

                data.gems +=gemInfo.gemsGivenNow;

                gemInfo.wasGemEarn = true;
            }
            else
            {
                // Without a star increase, only an APP_PREFIX of "AOF" pays, and only when
                // thisGemScore is above what the map already paid.
                if (Tools.cmpString(Defines.APP_PREFIX, "AOF") && data.gems < thisGemScore)
                {
                    gemInfo.gemsWasGivenEarlier = data.gems;
                    gemInfo.gemsGivenNow = thisGemScore - gemInfo.gemsWasGivenEarlier;

                    d.gemAdd(gemInfo.gemsGivenNow, GemIncome.EGemSources.CAMPMAP);

                    data.gems +=gemInfo.gemsGivenNow;

                    gemInfo.wasGemEarn = true;
                }
            }
        }
        // Keeps the highest score.
        if (data.score < score) data.score = score; //score increasing
        // Keeps the fewest turns; a stored 0 means no record yet, and a non-positive turns value
        // never replaces the record.
        if (turns > 0 && (data.turns > turns || data.turns ==0 )) data.turns = turns;  //fewest turns kept

        d.unlockNextMap(mapID);

        //addStat
        d.addMapTypeStat(type, isFinished, turns);

        // FIX games are reported as RND, MULTI as MULTI, and every other type as CAMP.
        EventHandler.EMapClass cls =EventHandler.EMapClass.CAMP;

        if (type == EGameTypes.FIX) cls =EventHandler.EMapClass.RND;
        else if (type == EGameTypes.MULTI) cls =EventHandler.EMapClass.MULTI;

        EventHandler.gameFinished(cls, isFinished, stars, gemInfo.gemsGivenNow ,this );

        saveAccountData();
        return gemInfo;
    }



    /**
     * Same as the listener version, without progress messages.
     */
    public AccountData getAccountData()
    {
        return getAccountData(null);
    }

    /**
     * When the cached data belongs to another global ID it is dropped, except when both IDs are
     * null. Data is then read from the Prefs slot of the current ID, unzipped if it carries
     * PREFIX_ACC_ZIP, and parsed. Migration from afterLoadedFromGson is saved at once. With no
     * stored data a new account is built; it is kept in memory and written only by the next save.
     */
    public synchronized AccountData getAccountData(GameForm.OnLoadProgressListener loadProgressListener)
    {
        final String loggedPlayerGlobalID = getLoggedPlayerGlobalID();

        boolean null1 = (loggedPlayerGlobalID== null && userGlobalIDForTheLoadedData == null);

        if (!null1 && !ZTSPacket.cmpString(loggedPlayerGlobalID,userGlobalIDForTheLoadedData))
        {
            accountData =null;
            userGlobalIDForTheLoadedData = null;
        }

        if (accountData==null)
        {
            String json = Prefs.getString(ZTSApplication.getContext(), KEY_ACCOUNT_DATA + loggedPlayerGlobalID, null);
            if (json!=null)
            {
                if (loadProgressListener!=null)
                {
                    // Reports the text length in characters divided by 1024 and rounded, so 3000
                    // characters show as 3.
                    float kBytes = json.length();
                    loadProgressListener.onLoadProgress("Loading account (1) Kb:"+ String.valueOf(Math.round(kBytes / 1024.0F)));
                }
                // indexOf equal to 0 means the stored text starts with the prefix; text without it
                // is parsed as plain JSON.
                if (json.indexOf(PREFIX_ACC_ZIP) == 0)
                {

                    // Skips the four characters of PREFIX_ACC_ZIP.
                    String savPureZip = json.substring(4,json.length());
                    String unzippedJson = getJsonFromB64zip(savPureZip);

                    if (loadProgressListener!=null)
                    {
                        float kBytes = unzippedJson.length();
                        loadProgressListener.onLoadProgress("Loading account (2) Kb:"+ String.valueOf(Math.round(kBytes / 1024.0F)));
                    }

                    // The unzipped text is used only when it is non-empty.
                    if (!ZTSPacket.isStrEmpty(unzippedJson))
                    {
                        json = unzippedJson;
                    }

                }

                accountData = getGson().fromJson(json, AccountData.class);
                userGlobalIDForTheLoadedData = loggedPlayerGlobalID;

                // A failure in the migration or its save is only logged, so the loaded data stays
                // cached and in use.
                try{
                    if (accountData.afterLoadedFromGson())
                    {
                        Log.e("MAP_PERSIST","saving account");
                        saveAccountData();
                    }

                } catch (Exception e)
                {
                    Log.e("MAP_PERSIST","error on save:"+ Log.getStackTraceString(e));
                }
            }

        }

        // Also covers Gson returning null. New accounts get the default gems recorded as DEFAULT
        // income; the check in gemSet is skipped because no check value is stored yet.
        if (accountData == null)
        {
            accountData = new AccountData();
            accountData.gemAdd(Defines.DEFAULT_GEM_COUNT, GemIncome.EGemSources.DEFAULT);
            accountData.accountMapData = new HashMap<>();
            accountData.stats = new HashMap<>();

            accountData.publicUserID = loggedPlayerGlobalID;
            userGlobalIDForTheLoadedData = loggedPlayerGlobalID;
        }

        return accountData;
    }

    /**
     * Synchronized on the handler; the text passed in has the prefix already removed.
     */
    synchronized private String getJsonFromB64zip(String savPureZip) {
        String json;
        json = ZTSPacket.Serializing.getStringUnzipped(savPureZip);
        return json;
    }

    /**
     * Prefs key for the time of the last successful upload, stored in milliseconds.
     */
    public static final String KEY_ACC_LAST_UPLOAD_TO_SERVER = "acc_save";
    /**
     * Prepended by genSave to every local save; getAccountData uses it to detect zipped data.
     */
    public static final String PREFIX_ACC_ZIP = "MD5:";
    /**
     * Requires accountData to be loaded first, for example through getAccountData. It writes to
     * the slot of userGlobalIDForTheLoadedData, so data returns to the ID it was loaded for, and
     * marks the account dirty for upload.
     */
    public synchronized void saveAccountData()
    {
        accountData.beforeSaveAccountData();

        String json = getGson().toJson(accountData);

        json = genSave(json);

        Prefs.setString(ZTSApplication.getContext(), KEY_ACCOUNT_DATA + userGlobalIDForTheLoadedData, json);
        Prefs.setBool(ZTSApplication.getContext(), KEY_ACCOUNT_DATA_IS_DIRTY, true );
    }

    /**
     * Zips the JSON and prepends PREFIX_ACC_ZIP.
     */
    private String genSave(String json) {
        json = PREFIX_ACC_ZIP + ZTSPacket.Serializing.getStringZipped(json);
        Log.e("Account compress","OK");
        return json;
    }

    public void userLoggedInEvent(String userGlobalID)
    {
        // data saved while nobody was logged in is stored under the "null" id; hand it over to this user
        if (Prefs.getString(ZTSApplication.getContext(), KEY_ACCOUNT_DATA + "null", null) != null
                && Prefs.getString(ZTSApplication.getContext(), KEY_ACCOUNT_DATA + userGlobalID, null) == null)
        {
            // The user's own stored data, if any, is kept; the move happens only when that slot is
            // empty.
            Prefs.changeStringKey(ZTSApplication.getContext(), KEY_ACCOUNT_DATA + "null", KEY_ACCOUNT_DATA + userGlobalID);
        }
        // Reloads the cache, because the logged-in ID now differs from the ID the cache was loaded
        // for.
        getAccountData();
    }

    /**
     * The first call only creates the info box, with a null entity; later calls hide the existing
     * one.
     */
    public void hideUnitInfoBox(GameForm gameForm)
    {
        if (gameForm.ui.hudUnitInfoBox ==null)
        {
            gameForm.ui.hudUnitInfoBox = new UiHudInfoBoxEntity(null, gameForm);
        }
        else
        {
            gameForm.ui.hudUnitInfoBox.hide();
        }

    }

    /**
     * Returns false while waypoint handling is missing or scrolling blocks presses, and closes the
     * form when the game or its turn handler is missing. A press is allowed when it is the
     * observing player's turn outside read-only mode, or when read-only mode does not block
     * skipping. Waypoint mode always blocks it. Without a press, only the turn-based condition is
     * used.
     */
    public boolean onHudButtonPressIsEnablePress(GameForm gameForm, boolean isPress)
    {
        if (gameForm.waypointModeHandler==null) return false;

        if (!gameForm.gameFormHud.onHudButtonPressIsEnablePressByScrollings()) return false;

        if (gameForm.game ==null || gameForm.game.turnHandler==null)
        {
                gameForm.finish();
                return false;
        }
        boolean wouldErDoSo =
                    !gameForm.isReadonlyMode() &&
                    !gameForm.waypointModeHandler.isWayPointMode() &&
                    gameForm.game.turnHandler.isCurrentObservingPlayerPlaying();

        if (isPress)
            return (wouldErDoSo || !gameForm.isReadonlyModeForSkipping()) && !gameForm.waypointModeHandler.isWayPointMode();
        else
        {
            return wouldErDoSo;
        }
    }

    /**
     * Ignores whose turn it is; it is allowed outside waypoint mode unless
     * isReadonlyModeButNotOtherHumanWaiting reports read-only.
     */
    public boolean onHudButtonPressIsEnablePressForMessaging(GameForm gameForm)
    {
        if (gameForm.waypointModeHandler==null) return false;

        if (!gameForm.gameFormHud.onHudButtonPressIsEnablePressByScrollings()) return false;

        if (gameForm.game ==null || gameForm.game.turnHandler==null)
        {
            gameForm.finish();
        }
        boolean wouldErDoSo =
                    !gameForm.isReadonlyModeButNotOtherHumanWaiting() &&
                    !gameForm.waypointModeHandler.isWayPointMode()
                ;

        return wouldErDoSo && !gameForm.waypointModeHandler.isWayPointMode();
    }

    /**
     * Reads the "acc_id" preference; null means nobody is logged in.
     */
    public static String getLoggedPlayerGlobalID(Context ctx) {
        return Prefs.getString(ctx, "acc_id", null);
    }

    public static String getLoggedPlayerGlobalID() {
        return getLoggedPlayerGlobalID(ZTSApplication.getContext());
    }

    /**
     * Loads the draft game, regenerates its map specs and validates it with checkDraft. On success
     * it sets the starter players, stores the map as a USER map under its mapKey and reloads user
     * maps, throwing if the loader recorded an error. wasSave is true only when validation passed;
     * msg holds the success text or the validation error.
     */
    public static SaveMapDesignDraftResult saveMapDesignDraftToAccount(Context ctx, String accName)
    {
        SaveMapDesignDraftResult saveMapDesignDraftResult = new SaveMapDesignDraftResult();

        Game g = LocalSaveManager.getLs(ctx).loadGameFromPhone(accName, null);
        g.modifiedMapIdent.generateMapSpecsFromRuleObjects();

        String msg = checkDraft(g);

        saveMapDesignDraftResult.wasSave = msg == null;

        if (msg == null)
        {
            AccountDataHandler h =new AccountDataHandler(ctx);
            g.modifiedMapIdent.starterPlayer = GameSetupFragment.convertGamePlayersToStarterPlayers(g);




         MapPersistHandler.saveMapIdent(MapPersistHandler.EMapidentType.USER, g.modifiedMapIdent.mapKey,g.modifiedMapIdent);




            msg = Lang.getString(R.string.map_edit_added_to_custom_map);

            LoadMaps.loadMapsUserCreated(ctx, h);

            if (LoadMaps.throwLoadUserMaps.isSet())
            {
                throw new RuntimeException("error loading usermaps: " + LoadMaps.throwLoadUserMaps.print());
            }

        }

        saveMapDesignDraftResult.msg =msg;
        return saveMapDesignDraftResult;
    }

    /**
     * Returned by saveMapDesignDraftToAccount; msg is the text to show either way.
     */
    public static class SaveMapDesignDraftResult {
        boolean wasSave;
        String msg;
    }

    /**
     * FIX maps are checked for room to place TCs; every other map type is checked for valid
     * trigger references.
     */
    public static String checkDraft(Game g)
    {
        return (g.modifiedMapIdent.mapType == Maps.EMapTypes.FIX) ? checkDraftRandomFIXMap(g, null) : checkDraftMapSkirmishMap(g);
    }

    /**
     * The triggers are installed on the game before fillTriggerReferences resolves them; a
     * non-null error is wrapped in a user-facing message.
     */
    public static String checkDraftMapSkirmishMap(Game g)
    {
        g. setTriggers(g.modifiedMapIdent.triggers);
        String error = TriggerManager.fillTriggerReferences(g);
        if (error != null)
        {
            error = "The triggers are incorrect, please fix them.\n\nError:\n" + error;
        }
        return error;
    }

    /**
     * Rebuilds terrain, water and land tiles from the draft, then asks GenerateTCHandler for TC
     * amounts for a MANY map of this size. Each of the six territories needs
     * countNeutralTCByEachPlayer + 1 free places; with 3 per player it needs 4. The first
     * territory short of places sets the error and ends the loop.
     */
    public static String checkDraftRandomFIXMap(Game g, String error)
    {

        WorldMap.initOnDeviceTerrainRefreshTerrainTileArray(g.mWorldMap.getTileTerrain(), g.modifiedMapIdent.terrain);
        g.mWorldMap.generateTileWaters();
        g.mWorldMap.generateTileLands();


        GenerateTCHandler.TcAmounts tcAmounts = GenerateTCHandler.generateTCsGetTCAmounts(WorldMap.EMapTCs.MANY, g.mWorldMap.mapSizeColumns, g.mWorldMap.mapSizeRows);


        int space = 0;
        for (int i = 0; i < 6; i++)
        {

            ArrayList list = GenerateTCHandler.getTCPlacesByGivenTerritory(g, i, new ArrayList<>(), false, true);
            space  = (tcAmounts.countNeutralTCByEachPlayer) + 1;


            String addTerritoryNo =
                    "Space needed per corner:" + space + "\n" +
                    "Space have:" + list.size() + "\n" +
                    "Territory:" + GenerateTCHandler.getTerritoryName(i);

            if (list.size() < space)
            {
                error ="The territory " + GenerateTCHandler.getTerritoryName(i) + " has no enough free ground tiles to put the TC-s, fix the map before activating OR Use the player number constrints objects.\n\n" +
                        "Details: \n" +addTerritoryNo;
                break;
            }
        }

        // When specs exist, four spawn corners are required by default and two with MAP_RULE_2P.
        // The later 4P checks run last, so a map with both 2P and 4P rules needs four. Territories
        // 0 to 3 count as corners, 4 and 5 as middle.
        if (g.modifiedMapIdent.mapSpecs != null && g.modifiedMapIdent.mapSpecs.size() > 0)
        {

            int requiredSpawnCnt = 4;

            if (g.modifiedMapIdent.hasSpec(MapIdent.EMapSpecs.MAP_RULE_2P)) requiredSpawnCnt =2;
            if (g.modifiedMapIdent.hasSpec(MapIdent.EMapSpecs.MAP_RULE_4P)) requiredSpawnCnt =4;
            if (g.modifiedMapIdent.hasSpec(MapIdent.EMapSpecs.MAP_RULE_MAX_4P)) requiredSpawnCnt =4;


            int foundCornerCount = 0;
            int foundMiddleCount = 0;
            for (int i = 0; i < 6; i++)
            {


                ArrayList<WorldMap.TileLocation> list1 = GenerateTCHandler.getTCPlacesByGivenTerritory(g, i, new ArrayList<>(), false, true);

                int neededPlaceAmount = tcAmounts.countNeutralTCByEachPlayer;

                if (list1.size() >= neededPlaceAmount+1)
                {
                    if (i<4)
                    {
                       foundCornerCount++;
                    }
                    else
                    {
                        foundMiddleCount++;
                    }

                }
            }

            String perc_msg = null;
            if (foundMiddleCount < 0) perc_msg = "Not enough territories in middle TERRITORY_MIDDLE_TOP or TERRITORY_MIDDLE_BOTTOM";

            if (requiredSpawnCnt > foundCornerCount) error = "Not enough spawn territories in corners, needed:" + requiredSpawnCnt;
            else error = perc_msg;
        }

        return error;
    }



    /**
     * Same upload without a completion listener.
     */
    public static boolean netSaveAccountToServer(Activity activity, AccountDataHandler accountDataHandler)
    {
        return netSaveAccountToServer(activity, accountDataHandler, null);
    }

    /**
     * The account is zipped without PREFIX_ACC_ZIP when this is called, so changes made while the
     * confirmation dialog is open are not uploaded. With an activity a confirmation dialog starts
     * the upload; without one it starts at once. True means the request was scheduled or offered,
     * not that it succeeded.
     */
    public static boolean netSaveAccountToServer(final Activity activity, AccountDataHandler ad, final OnAccountSavedListener listener)
    {

        final Context ctx = ZTSApplication.getContext();
        if (ad== null) ad = new AccountDataHandler(ctx);

        final String data = ZTSPacket.Serializing.getStringZipped(ad.getGson().toJson(ad.getAccountData()));
        if (data == null) return false;

        final String userID = getLoggedPlayerGlobalID(ctx);
        if (userID ==null) return false;


        final Runnable r = new Runnable() {
            @Override
            public void run() {

                Log.e("SAVE_ACC", "Save init");


                // Sends the zipped bytes with the project, user ID, GameUploadManager.getH() and
                // the device ID as query parameters.
                new ZTSHttp.httpPostFileAttachment(data.getBytes(), Defines.URL_SAVE_ACC +
                        "?project=" + Defines.APP_PREFIX +
                        "&user=" + userID +
                        "&h=" + GameUploadManager.getH() +
                        "&d="+GameUploadManager.getDeviceID()
                  , new ZTSHttp.OnHttpFinishedListener() {
                    @Override
                    public void OnHttpFinished(ZTSHttp.ResponsePack r) {
                        // Success requires a response that handleNetTechnicalError does not treat
                        // as a technical error; only then are the dirty flag cleared and the
                        // upload time stored.
                        if (!(r==null || Tools.handleNetTechnicalError(activity, r)))
                        {
                            // System.currentTimeMillis gives milliseconds, which is what
                            // KEY_ACC_LAST_UPLOAD_TO_SERVER stores.
                            long unixSeconds = System.currentTimeMillis();

                            Log.e("SAVE_ACC", "Saved:" + unixSeconds);

                            Prefs.setBool(ZTSApplication.getContext(), KEY_ACCOUNT_DATA_IS_DIRTY, false);
                            Prefs.set(KEY_ACC_LAST_UPLOAD_TO_SERVER, unixSeconds);
                            if (listener!=null) listener.onAccountSaved();

                            if (activity!=null)
                            {
                                final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(activity);
                                dialog.txtMsg.setText(R.string.ZTS_Finished);
                                dialog.txtTitle.setText(R.string.ZTS_Information);
                                dialog.btCancel.setVisibility(View.GONE);
                                dialog.btOK.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog.cancel();
                                    }
                                });
                                dialog.show();
                            }

                        }
                    }
                }).execute("");
            }
        };

        if (activity!=null)
        {

            final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(activity);
            dialog.txtMsg.setText(R.string.account_acc_save_confirm);
            dialog.txtTitle.setText(R.string.ZTS_Information);
            dialog.btOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    r.run();
                    dialog.cancel();
                }
            });
            dialog.show();
        }
        else r.run();
        return true;
    }

    /**
     * Requests the saved account for this project and user. NO_DATA shows an information dialog.
     * OK asks for confirmation before the local account is replaced. Any other result throws.
     * Returns false only when nobody is logged in.
     */
    public static boolean netLoadAccountFromServer(Activity activity, AccountDataHandler adf)
    {
        if (adf == null) adf = new AccountDataHandler(activity);

        final String userID = getLoggedPlayerGlobalID(activity);
        if (userID ==null) return false;

        final AccountDataHandler adh = adf;
        String url = Defines.URL_LOAD_ACC +
                "?project=" + Defines.APP_PREFIX +
                "&user=" + userID;

        new ZTSHttp.httpGet(url,
                new ZTSHttp.OnHttpFinishedListener() {
            @Override
            public void OnHttpFinished(ZTSHttp.ResponsePack result) {
                // Proceeds only when handleNetTechnicalError reports no technical error for the
                // result.
                if (!Tools.handleNetTechnicalError(activity, result))
                {
                    if (ZTSPacket.cmpString(result.result, NET_RESULT_NO_SAVED_DATA))
                    {

                        final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(activity);
                        dialog.txtMsg.setText(R.string.account_acc_load_no_data);
                        dialog.txtTitle.setText(R.string.ZTS_Information);
                        dialog.btCancel.setVisibility(View.GONE);
                        dialog.btOK.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.cancel();
                            }
                        });
                        dialog.show();
                    }
                    else if (ZTSPacket.cmpString(result.result, NET_RESULT_OK))
                    {
                        final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(activity);
                        dialog.txtMsg.setText(R.string.account_acc_load_confirm);
                        dialog.txtTitle.setText(R.string.ZTS_Information);
                        dialog.btOK.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // The reply is unzipped and parsed only after the user confirms,
                                // and an empty payload or failed parse throws.
                                if (result.resultData == null) throw new RuntimeException("netLoadAccountFromServer result.resultData is null");

                                String json = ZTSPacket.Serializing.getStringUnzipped(result.resultData);
                                AccountData a = adh.getGson().fromJson(json, AccountData.class);
                                if (a == null) throw new RuntimeException("netLoadAccountFromServer AccountData is null");

                                // Replaces the shared cache directly; userGlobalIDForTheLoadedData
                                // is not changed, so the next save writes to the slot it already
                                // names.
                                accountData = a;

                                adh.saveAccountData();


                                final VisualPack.ArtDialog dialog2 = VisualPack.ArtDialog.makeArtDialog(activity);
                                dialog2.txtMsg.setText(R.string.ZTS_Finished);
                                dialog2.txtTitle.setText(R.string.ZTS_Information);
                                dialog2.btCancel.setVisibility(View.GONE);
                                dialog2.btOK.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog2.cancel();
                                    }
                                });
                                dialog2.show();


                                dialog.cancel();
                            }
                        });
                        dialog.show();


                    }
                    else throw new RuntimeException("netLoadAccountFromServer unknown response:"+result.result);


                }
            }
        }).execute("");

        return true;
    }

    /**
     * Called only after a successful upload, once the dirty flag and upload time have been
     * updated.
     */
    public interface OnAccountSavedListener {
        void onAccountSaved();
    }

}
