/*
 * Settles a won bet for a game. It reads the player's bet reward, falls back to the game's own bet
 * amount with a different message type when the bet is not valid for the player, then asks the
 * account data to remove the paid bet. Only if that succeeds does it save the account, optionally
 * show a notification and record a message.
 */
package com.tellevan.strategylibrary.account;

import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.background.RefreshGames;
import com.tellevan.strategylibrary.messaging.NotifMessage;

public class BetManager
{
  /*******************************************************************************************************************
   * Win in the given game.
   */

  public static void handleBet(String strExtraMessage, Game game, AccountDataHandler accountDataHandler, boolean hideMessage)
  {
    // A handler passed in is reused; null makes a fresh one from the application context.
    if (accountDataHandler == null) { accountDataHandler = new AccountDataHandler(ZTSApplication.getContext()); }

    String playerGlobalID = AccountDataHandler.getLoggedPlayerGlobalID();
    int betValue = game.getBetReward(playerGlobalID);
    NotifMessage.ENotifMessageType messageType = NotifMessage.ENotifMessageType.NETGAME_WON;
    // The fallback applies only to a positive reward; zero or negative values keep the plain won
    // message.
    if (betValue > 0 && !game.isBetGameValid(playerGlobalID))
    {
      betValue = game.bet;
      messageType = NotifMessage.ENotifMessageType.NETGAME_WON_INV_BET;
    }

    // When this returns false, nothing is saved, shown or recorded.
    if (accountDataHandler.getAccountData().removePaidBet(game.globalGameID, betValue))
    {
      //Add money to player pocket.
      accountDataHandler.saveAccountData();

      //Show notification about winning / loosing money.
      if (!hideMessage)
      {
        RefreshGames.showNotification(ZTSApplication.getContext(), betValue);
      }
      accountDataHandler.getAccountData().addNotifMessage(new NotifMessage(messageType, strExtraMessage, game.gameName, betValue));
    }
  }
}
