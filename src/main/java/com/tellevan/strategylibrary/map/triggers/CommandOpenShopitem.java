/*
 * Handles "SHOPUNLOCK:<id>" trigger messages by parsing the id as an integer, looking up that shop
 * item and recording it as bought in the account data. In a map-design test run it returns a
 * notice text and leaves the account data untouched. Otherwise execute returns null on success,
 * and an error text when the id is not a number or names no item.
 */
package com.tellevan.strategylibrary.map.triggers;

import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.ShopItems;

class CommandOpenShopitem implements ICommand {

    @Override
    public boolean isCommand(String cmd) {
        return cmd != null && cmd.startsWith("SHOPUNLOCK:");
    }

    @Override
    public boolean isValidValue(String fullTriggerMessage) {
        return getSiId(getParam(fullTriggerMessage)) != null
                && ShopItems.getShopItem(getSiId(getParam(fullTriggerMessage))) != null;
    }

    @Override
    public String execute(TriggerManager.ConditionOrEffect ce, Game game,
                          String fullTriggerMessage) {
        String strShopitemID = getParam(fullTriggerMessage);
        Integer siID = getSiId(strShopitemID);
        if (siID != null) {
            ShopItems.ShopItem si = ShopItems.getShopItem(siID);
            if (si != null) {
                // This check comes only after the item has been found, so a bad id still reports
                // an error during a test run.
                if (game.isMapDesignRunnedMap()) {
                    return "Shopitem add tested: " + strShopitemID; // pretend ADD.
                }
                AccountDataHandler accountData = new AccountDataHandler();
                accountData.shopItemBought(si, true);
                return null; // no error
            }
        }
        return "ERROR: Openshopitem: Shopitem not found: " + strShopitemID;
    }

    public Integer getSiId(String strID) {
        Integer result = null;
        try {
            // Integer.valueOf accepts a leading sign but no spaces, so "SHOPUNLOCK: 5" fails here
            // and yields null.
            result = Integer.valueOf(strID);
        } catch (Exception e) {
            return null;
        }
        return result;
    }

    public String getParam(String fullTriggerMessage) {
        //"SHOPUNLOCK:id"
        return fullTriggerMessage.substring(
                fullTriggerMessage.indexOf(':') + 1,
                fullTriggerMessage.length());
    }
}
