/*
 * Grants gift prizes to the player's account and builds the text message shown for them.
 * collectAndReturnMsg is the entry point: it creates an AccountDataHandler and passes the message
 * string through the gem, shop item and cosmetic collectors in turn. Each collector acts only when
 * the prize type falls in its category and otherwise returns the string unchanged. The collectors
 * change account data through the handler and save it, and pay a few gems instead when no shop
 * item or cosmetic can be granted. The remaining static helpers sort EPrizeType values by name
 * prefix and suffix, and map them to drawables and display names.
 */
package com.tellevan.strategylibrary.account;

import android.content.Context;

import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.ShopItems;
import com.tellevan.strategylibrary.account.shop.GemIncome;
import com.tellevan.strategylibrary.account.shop.ShopItemManager;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.cosmetics.CosmCommon;
import com.tellevan.strategylibrary.cosmetics.CosmID;

import java.util.ArrayList;

public class Gifts {
    /**
     * GEM pays gems directly, and the other values draw random items. The helpers below sort
     * values by their names. A new value therefore counts as a cosmetic of a kind only if its name
     * starts with RND_SKIN, RND_WALLPAPER, RND_AVATAR or RND_COSMETIC, and it gets a fixed rarity
     * only if its name ends with a rarity name.
     */
    public enum EPrizeType {
        GEM, RND_SHOP_UNLOCK, RND_CONSUMABLE,
        RND_SKIN, RND_SKIN_COMMON, RND_SKIN_UNCOMMON, RND_SKIN_RARE, RND_SKIN_EPIC, RND_SKIN_LEGENDARY,
        RND_WALLPAPER, RND_WALLPAPER_COMMON, RND_WALLPAPER_UNCOMMON, RND_WALLPAPER_RARE, RND_WALLPAPER_EPIC, RND_WALLPAPER_LEGENDARY,
        RND_AVATAR, RND_AVATAR_COMMON, RND_AVATAR_UNCOMMON, RND_AVATAR_RARE, RND_AVATAR_EPIC, RND_AVATAR_LEGENDARY,
        RND_COSMETIC, RND_COSMETIC_COMMON, RND_COSMETIC_UNCOMMON, RND_COSMETIC_RARE, RND_COSMETIC_EPIC, RND_COSMETIC_LEGENDARY,
    }

    /**
     * Only RND_SHOP_UNLOCK and RND_CONSUMABLE yield items, drawn by ShopItemManager from the
     * upgrade or consumable class with the fixed argument 1000. Any other type returns an empty
     * list, which addRandomGotShopItems turns into a gem payout.
     */
    public static ArrayList<ShopItems.ShopItem> getRandomShopItem(AccountDataHandler accountDataHandler, EPrizeType type, int count)
    {
        ArrayList<ShopItems.ShopItem> shopItemPoolCategory = new ArrayList<>();

        if (type == EPrizeType.RND_SHOP_UNLOCK)
            shopItemPoolCategory = ShopItemManager.getRandomBuyableShopItem(accountDataHandler, 1000, ShopItemManager.EShopItemClass.UPGRADE, count);

        if (type == EPrizeType.RND_CONSUMABLE)
            shopItemPoolCategory = ShopItemManager.getRandomBuyableShopItem(accountDataHandler, 1000, ShopItemManager.EShopItemClass.CONSUMABLE, count);

        return shopItemPoolCategory;
    }
    /**
     * Marks each drawn item as bought and lists it in the message. An empty list means nothing was
     * left to grant.
     */
    public static String addRandomGotShopItems(String prefixString, AccountDataHandler accountDataHandler,
                                                   ArrayList<ShopItems.ShopItem> randomShopItems, boolean doPrefix)
    {
        Context context = ZTSApplication.getContext();
        String retMsg = prefixString;

        if (randomShopItems.size() > 0)
        {
            // With doPrefix, the incoming prefix is replaced by the collected header rather than
            // kept.
            if (doPrefix) retMsg = Lang.getString(R.string.invite_collected);
            for (ShopItems.ShopItem item : randomShopItems)
            {
                accountDataHandler.shopItemBought(item, true);

                retMsg += "\n- " + Lang.getString(R.string.gift_type_prefix_upgrade) + item.getNiceName();
            }
            // Account data is saved once, after all items are applied.
            accountDataHandler.saveAccountData();
        }
        else
        {
            // In this branch the returned string holds only the fallback line and the gem line,
            // and prefixString is not included.
            String userHasEverything = "\n- " + Lang.getString(R.string.gift_type_prefix_upgrade)
                    + Lang.getString(R.string.invite_collected_cannot_add_shopitem);

            // Pays 4 gems instead, booked under the DAILY source.
            accountDataHandler.getAccountData().gemAdd(4, GemIncome.EGemSources.DAILY);
            accountDataHandler.saveAccountData();

            userHasEverything += "\n4 " + Lang.getString(R.string.inviterow_gems);
            retMsg = userHasEverything;
        }
        return retMsg;
    }

    /**
     * Falls back to gift_gem for types without a case, which includes every RND_AVATAR value. For
     * GEM, an amount above 1 picks the many-gems picture: amount 5 gives gift_gem_many, and amount
     * 1 gives gift_gem.
     */
    public static int getProperDrawable(EPrizeType type, int amount)
    {
        int ret = R.drawable.gift_gem;
        switch (type)
        {
            case GEM: ret = R.drawable.gift_gem; if (amount > 1) ret = R.drawable.gift_gem_many; break;
            case RND_SHOP_UNLOCK: ret = R.drawable.gift_upgrade; break;
            case RND_CONSUMABLE: ret = R.drawable.gift_consumable; break;

            case RND_SKIN: ret = R.drawable.gift_cosm_skin; break;
            case RND_SKIN_COMMON: ret = R.drawable.gift_cosm_skin_c; break;
            case RND_SKIN_UNCOMMON: ret = R.drawable.gift_cosm_skin_u; break;
            case RND_SKIN_RARE: ret = R.drawable.gift_cosm_skin_r; break;
            case RND_SKIN_EPIC: ret = R.drawable.gift_cosm_skin_e; break;
            case RND_SKIN_LEGENDARY: ret = R.drawable.gift_cosm_skin_l; break;

            case RND_WALLPAPER: ret = R.drawable.gift_cosm_wallp; break;
            case RND_WALLPAPER_COMMON: ret = R.drawable.gift_cosm_wallp_c; break;
            case RND_WALLPAPER_UNCOMMON: ret = R.drawable.gift_cosm_wallp_u; break;
            case RND_WALLPAPER_RARE: ret = R.drawable.gift_cosm_wallp_r; break;
            case RND_WALLPAPER_EPIC: ret = R.drawable.gift_cosm_wallp_e; break;
            case RND_WALLPAPER_LEGENDARY: ret = R.drawable.gift_cosm_wallp_l; break;

            case RND_COSMETIC: ret = R.drawable.gift_cosm; break;
            case RND_COSMETIC_COMMON: ret = R.drawable.gift_cosm_c; break;
            case RND_COSMETIC_UNCOMMON: ret = R.drawable.gift_cosm_u; break;
            case RND_COSMETIC_RARE: ret = R.drawable.gift_cosm_r; break;
            case RND_COSMETIC_EPIC: ret = R.drawable.gift_cosm_e; break;
            case RND_COSMETIC_LEGENDARY: ret = R.drawable.gift_cosm_l; break;
        }
        return ret;
    }

    public static boolean isItemShopitem(EPrizeType type) {
        return (type == EPrizeType.RND_SHOP_UNLOCK || type == EPrizeType.RND_CONSUMABLE);
    }

    /**
     * Avatar-only types (RND_AVATAR*) are counted here too, so collectAndReturnMsgCosmetic handles
     * them.
     */
    public static boolean isItemCosmetic(EPrizeType type) {
        // Each check matches a prefix of the constant's name, so a base value such as RND_SKIN and
        // all its rarity variants count alike.
        return isItemCosmeticSkin(type) || isItemCosmeticWallpaper(type) || isItemCosmeticAvatar(type) || isItemCosmeticAny(type);
    }

    public static boolean isItemCosmeticAny(EPrizeType type) {
        // For example, RND_COSMETIC_RARE starts with RND_COSMETIC and so matches.
        return type.name().startsWith(EPrizeType.RND_COSMETIC.name());
    }

    public static boolean isItemCosmeticSkin(EPrizeType type) {
        return type.name().startsWith(EPrizeType.RND_SKIN.name());
    }

    public static boolean isItemCosmeticWallpaper(EPrizeType type) {
        return type.name().startsWith(EPrizeType.RND_WALLPAPER.name());
    }

    public static boolean isItemCosmeticAvatar(EPrizeType type) {
        return type.name().startsWith(EPrizeType.RND_AVATAR.name());
    }

    /**
     * Returns the first rarity, in the rarity enum's declaration order, whose name ends the prize
     * name, or null when none does. Because the first match wins, that order decides the result
     * when one rarity name is also a suffix of another.
     */
    public static CosmCommon.ECosmeticRarity getCosmeticItemRarity(EPrizeType type) {
        CosmCommon.ECosmeticRarity rarity = null;
                for (CosmCommon.ECosmeticRarity r : CosmCommon.ECosmeticRarity.values()) {
                    if (type.name().endsWith(r.name())) {
                        rarity = r;
                        break;
                    }
                }
        return rarity;
    }

    /**
     * RND_AVATAR values pass isItemCosmetic but match none of the inner branches. They therefore
     * fall through to the raw enum name, as any unhandled type does.
     */
    public static String getPrizeNiceName(EPrizeType type) {
        if (type == EPrizeType.GEM) {
            return Lang.getString(R.string.inviterow_gems);
        } else if (type == EPrizeType.RND_CONSUMABLE) {
            return Lang.getString(R.string.inviterow_cons_upgr);
        } else if (type == EPrizeType.RND_SHOP_UNLOCK) {
            return Lang.getString(R.string.inviterow_upgr);
        } else if (isItemCosmetic(type)) {
            if (isItemCosmeticWallpaper(type)) {
                return Lang.getString(R.string.inviterow_cosm_wallpaper);
            } else if (isItemCosmeticSkin(type)) {
                return Lang.getString(R.string.inviterow_cosm_skin);
            } else if (isItemCosmeticAny(type)) {
                return Lang.getString(R.string.inviterow_cosm);
            }
        }
        return type.name();
    }

    /**
     * A null prefix becomes empty so the collectors can append to it. GEM, the two shop types and
     * the cosmetic types are disjoint, so at most one of the three collectors changes the string
     * and the others return it as given. All three share the one AccountDataHandler created here.
     */
    public static String collectAndReturnMsg(String prefixString, EPrizeType type, int count,
                                             GemIncome.EGemSources source, boolean doPrefix)
    {
        Context context = ZTSApplication.getContext();
        AccountDataHandler accountDataHandler = new AccountDataHandler();
        if (prefixString == null) prefixString = "";

        prefixString = collectAndReturnMsgGem(prefixString, type, count, source, context, accountDataHandler, doPrefix);
        prefixString = collectAndReturnMsgShopitem(prefixString, type, count, accountDataHandler, doPrefix);
        prefixString = collectAndReturnMsgCosmetic(prefixString, type, count, accountDataHandler, doPrefix);

        return prefixString;
    }

    /**
     * For the two shop types, draws count random shop items and grants them through
     * addRandomGotShopItems.
     */
    public static String collectAndReturnMsgShopitem(String prefixString, EPrizeType type, int count,
                                                      AccountDataHandler accountDataHandler, boolean doPrefix)
    {
        if (isItemShopitem(type)) {
            ArrayList<ShopItems.ShopItem> randomShopItems = getRandomShopItem(accountDataHandler, type, count);
            prefixString = addRandomGotShopItems(prefixString, accountDataHandler, randomShopItems, doPrefix);
        }
        return prefixString;
    }

    public static String collectAndReturnMsgCosmetic(String prefixString, EPrizeType type, int count,
                                               AccountDataHandler accountDataHandler, boolean doPrefix)
    {
        if (isItemCosmetic(type)) {
            ArrayList<CosmID> generatedCosmetics = collectAndReturnMsgCosmeticCollect(type, count, accountDataHandler);
            // The message is replaced by the one collectAndReturnMsgCosmeticAdd builds from an
            // empty string, so the incoming prefixString is not carried over.
            prefixString = collectAndReturnMsgCosmeticAdd(accountDataHandler, generatedCosmetics, doPrefix);
        }
        return prefixString;
    }

    /**
     * Builds the list of cosmetic kinds from the prize name. RND_COSMETIC values ask for skins,
     * wallpapers and avatars together, while the skin, wallpaper and avatar families ask only for
     * their own kind.
     */
    public static ArrayList<CosmID> collectAndReturnMsgCosmeticCollect(EPrizeType type, int count,
                                                                        AccountDataHandler accountDataHandler)
    {
        ArrayList<CosmID> generatedCosmetics;
        CosmCommon.ECosmeticRarity onlyRarity = getCosmeticItemRarity(type);

        ArrayList<CosmCommon.ECosmeticType> genCosTypes = new ArrayList<CosmCommon.ECosmeticType>();

        if (isItemCosmeticSkin(type) || isItemCosmeticAny(type)) genCosTypes.add(CosmCommon.ECosmeticType.UNIT_SKIN);
        if (isItemCosmeticWallpaper(type) || isItemCosmeticAny(type)) genCosTypes.add(CosmCommon.ECosmeticType.WALLPAPER);
        if (isItemCosmeticAvatar(type) || isItemCosmeticAny(type)) genCosTypes.add(CosmCommon.ECosmeticType.AVATAR);

        // A rarity-bound prize first looks for unowned items of exactly that rarity. If none are
        // left, it retries with the rarities CosmCommon.getWeakerRarities returns for it. For
        // example, RND_WALLPAPER_EPIC searches only WALLPAPER items, first of the matched rarity
        // and then of the weaker ones.
        if (onlyRarity != null) {
            ArrayList<CosmCommon.ECosmeticRarity> onrly = new ArrayList<CosmCommon.ECosmeticRarity>();
            onrly.add(onlyRarity);
            generatedCosmetics = CosmCommon.getRandomUnownedCosmeticIDOfRarity(accountDataHandler, genCosTypes, onrly, count);
            if (generatedCosmetics.size() == 0) {
                generatedCosmetics = CosmCommon.getRandomUnownedCosmeticIDOfRarity(accountDataHandler, genCosTypes,
                                                        CosmCommon.getWeakerRarities(onlyRarity), count);
            }
        } else {
            // Without a rarity in the name, the pool is whatever getWeakerRarities returns for
            // LEGENDARY.
            generatedCosmetics = CosmCommon.getRandomUnownedCosmeticIDOfRarity(accountDataHandler, genCosTypes,
                                                    CosmCommon.getWeakerRarities(CosmCommon.ECosmeticRarity.LEGENDARY), count);
        }
        return generatedCosmetics;
    }

    /**
     * Adds each cosmetic to the account and names it in the message, saving once after the loop.
     * doPrefix only matters when something was granted.
     */
    public static String collectAndReturnMsgCosmeticAdd(AccountDataHandler accountDataHandler,
                                                         ArrayList<CosmID> generatedCosmetics, boolean doPrefix)
    {
        String retMsg = "";
        if (generatedCosmetics.size() > 0) {
            if (doPrefix) retMsg = Lang.getString(R.string.invite_collected);

            for (CosmID itm : generatedCosmetics) {
                accountDataHandler.getAccountData().addCosmetic(itm.type, itm.id);
                retMsg += "\n- " + CosmCommon.getCosmeticName(itm, true);
            }
            accountDataHandler.saveAccountData();
        } else {
            String userHasEverything = "\n- " + Lang.getString(R.string.gift_collected_cannot_add_cosmetic);
            // If nothing unowned was found, 3 gems are paid instead, under the DAILY source.
            accountDataHandler.getAccountData().gemAdd(3, GemIncome.EGemSources.DAILY);
            accountDataHandler.saveAccountData();

            userHasEverything += "\n3 " + Lang.getString(R.string.inviterow_gems);
            retMsg += userHasEverything;
        }
        return retMsg;
    }

    /**
     * Acts only for GEM: it adds count gems under the caller's source and saves. The amount is
     * appended directly after the prefix with no line break, so count 5 appends "5 " plus the gems
     * label.
     */
    public static String collectAndReturnMsgGem(String prefixString, EPrizeType type, int count,
                                                 GemIncome.EGemSources source, Context context,
                                                 AccountDataHandler accountDataHandler, boolean doPrefix) {
        if (type == EPrizeType.GEM)
        {
            if (doPrefix) prefixString = Lang.getString(R.string.invite_collected);
            accountDataHandler.getAccountData().gemAdd(count, source);
            accountDataHandler.saveAccountData();

            prefixString += count + " " + Lang.getString(R.string.inviterow_gems);
        }
        return prefixString;
    }
}
