/*
 * Keeps a game's message log. Each MessageLogItem records its sender, its target type and target,
 * an optional map position, and either custom text or a predefined message ID with up to three
 * substitution strings. An item's constructor stamps the time and turn numbers from the game's
 * current observing player, then appends the item to the enclosing GameMessages list, so items
 * come into being through a GameMessages instance. getMessagesFiltered picks the items a player
 * sent or may receive, and getMessageText and getSenderString turn an item into display text.
 */
package com.tellevan.strategylibrary;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

public class GameMessages {

    public enum EMessageTargetType { ALL_PLAYERS, ALL_ALLIES, SINGLE_PLAYER }
	
	class MessageLogItem {
		long ts; //time
		int turnNr; //turn number
		int globallyCalculatedTurnNr = 0; //turn number counted over all players
		
		String senderPlayerGlobalID; //if player sent the message
		String targetPlayerGlobalID; //if the message targets a single player
		/**
		 * Transient fields are skipped by Java serialization and by Gson, so a restored item keeps
		 * only the global ID strings and has null Player fields unless they are set again.
		 */
		transient Player senderPlayer;
		transient Player targetPlayer;
		EMessageTargetType messageTargetType; //1) all players 2) all allies 3) single player 
		
		int predefMessageID; //predefined message key
		String messageText; //custom message text
		/**
		 * Only the custom-message constructor sets this field.
		 */
		int PredefMessageIndicatorID;
		
		WorldMap.TileLocation signalPosition; //null means nothing
		
		String[] replaceStrs;

		/** message to predefined */
		public MessageLogItem(Game game,
		    					EMessageTargetType messageTargetType, Player targetPlayer, WorldMap.TileLocation signalPosition,
		    					int predefMessageID, String[] replaceStrs) {
			// Leaves senderPlayer null, so getSenderString shows the game-engine name and the
			// ALL_ALLIES filter never matches this item.
			this.messageTargetType = messageTargetType;
			this.targetPlayer = targetPlayer;
			this.signalPosition = signalPosition;
			this.predefMessageID = predefMessageID;
			this.replaceStrs = replaceStrs;
			fillFields(game);
		
		}

		/** message to custom */
		public MessageLogItem(Game game,
				Player senderPlayer,
				EMessageTargetType messageTargetType, Player targetPlayer, 
				WorldMap.TileLocation signalPosition,
				String messageText, int predefMessageID, int predefMessageIndicatorID) {
			// If messageText is null, getMessageText falls back to predefMessageID.
			this.senderPlayer = senderPlayer;
			this.messageTargetType = messageTargetType;
			this.targetPlayer = targetPlayer;
			this.signalPosition = signalPosition;
			this.messageText = messageText;
			this.predefMessageID = predefMessageID;
			this.PredefMessageIndicatorID = predefMessageIndicatorID;
			fillFields(game);
		}
		
		/**
		 * Must run after the constructor assigns the Player fields, because it copies their global
		 * IDs. It also adds the item to the log, so each constructed item appears once, and
		 * calling it again would add a duplicate.
		 */
		public void fillFields(Game game) {
			ts = System.currentTimeMillis();
			
			if (senderPlayer != null)
				senderPlayerGlobalID = senderPlayer.globalID;
			
			if (targetPlayer != null)
				targetPlayerGlobalID = targetPlayer.globalID;
			
			// Requires a non-null current observing player on the game's turn handler.
			Player currentObservingPlayer = game.turnHandler.currentObservingPlayer;
			
			turnNr = currentObservingPlayer.getPlayerIsInTurn();
			globallyCalculatedTurnNr = getCalculateGlobalTurnNr(game, currentObservingPlayer);
			
			Log.v("GameForm", "global turn nr:"+globallyCalculatedTurnNr);
				
			getMessages().add(this);
		}
		
		/**
		 * Counts turns over all players. Example: 4 players, observing player at index 2, last
		 * human at index 3, so the relative turn is -1, which wraps to 3; with 5 next-turn presses
		 * the result is 4*5+3 = 23. A player not in the array gives index players.length.
		 */
		public int getCalculateGlobalTurnNr(Game game, Player firstHumanPlayer) {
			int playersTurn = 0;
			for (Player player : game.players) {
				if (firstHumanPlayer == player)
					break;
				++playersTurn;
			}
			
			// Stays 0 if no player is HUMAN or MULTIPLAYER.
			int SomeHumanPlayersTurn = 0; //index of the last human player
			{
				int cnt = 0;
				for (Player player : game.players) {
					if (
							player.controller == Defines.EController.HUMAN
							||
							player.controller == Defines.EController.MULTIPLAYER
					)
						SomeHumanPlayersTurn = cnt;
					++cnt;
				}
			}
			int turnNrRelativeToTheFirstHuman = playersTurn - SomeHumanPlayersTurn;  
			if (turnNrRelativeToTheFirstHuman < 0)
				turnNrRelativeToTheFirstHuman = game.players.length + turnNrRelativeToTheFirstHuman;

			int globalRoundNum = firstHumanPlayer.cntNextTurnPresses; //the player's round number
			int globalPlayerTurnSum = game.players.length*globalRoundNum + turnNrRelativeToTheFirstHuman;  
			return globalPlayerTurnSum;
		}

		/**
		 * Custom text wins; otherwise the predefined string is formatted with 0 to 3 replacements.
		 * An unknown ID gives a fixed fallback text, an empty array gives null, and more than 3
		 * replacements throws.
		 */
		public String getMessageText(Context context) {
			String outText;
			if (messageText != null)
				outText = messageText;
			else {
				Const.PredefMessage predefMessage = Const.predefMessages.get(predefMessageID);
				if (predefMessage == null)
					outText = "System error: Install latest app version to see the message!";
				else {
					if (replaceStrs == null)
						outText = context.getString(predefMessage.textID);
					else if (replaceStrs.length == 1)
						outText = String.format(context.getString(predefMessage.textID), 
												replaceStrs[0]);
					else if (replaceStrs.length == 2)
						outText = String.format(context.getString(predefMessage.textID), 
								replaceStrs[0], replaceStrs[1]);
					else if (replaceStrs.length == 3)
						outText = String.format(context.getString(predefMessage.textID), 
								replaceStrs[0], replaceStrs[1], replaceStrs[2]);
					else if (replaceStrs.length > 3)
						throw new RuntimeException("Messaging: you must use maximum 3 replaceStr parameters!");
					else
						outText = null;
				}
			}
			return outText;
		}

		/**
		 * With useMaxLen, names longer than 10 characters are cut to their first 10, so a
		 * 12-character name shows 10.
		 */
		public String getSenderString(Context context, boolean useMaxLen) {
			String senderText;
			if (senderPlayer != null) {
				senderText = senderPlayer.name;
				if (useMaxLen && senderText.length() > 10)
					senderText = String.valueOf(senderText.subSequence(0, 10));
			} else
				senderText = context.getString(R.string.game_messages_sender_game_engine);
			
			return senderText;
		}
	}
	
	ArrayList<MessageLogItem> messages;
	/**
	 * Created lazily so callers never get null.
	 */
	public ArrayList<MessageLogItem> getMessages() {
		if (messages == null)
			messages = new ArrayList<GameMessages.MessageLogItem>();
		return messages;
	}
	
	/**
	 * A null player returns every item. Otherwise players are compared by reference, so items
	 * whose transient Player fields are null match only through ALL_PLAYERS.
	 */
	public ArrayList<MessageLogItem> getMessagesFiltered(Player ofPlayer) {
		ArrayList<MessageLogItem> retMessages = new ArrayList<GameMessages.MessageLogItem>();
		for (MessageLogItem messageLogItem : getMessages()) {
			if (ofPlayer == null ||
					//sent message, OR
					(messageLogItem.senderPlayer != null && messageLogItem.senderPlayer == ofPlayer) ||
					//received message
					messageLogItem.messageTargetType == EMessageTargetType.ALL_PLAYERS || 
					(messageLogItem.messageTargetType == EMessageTargetType.ALL_ALLIES && messageLogItem.senderPlayer != null && messageLogItem.senderPlayer.isAlly(ofPlayer)) ||
					(messageLogItem.messageTargetType == EMessageTargetType.SINGLE_PLAYER && messageLogItem.targetPlayer != null && messageLogItem.targetPlayer == ofPlayer) 
			)
				retMessages.add(messageLogItem);
		}
		return retMessages;
	}
}
