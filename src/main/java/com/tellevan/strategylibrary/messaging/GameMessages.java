/*
 * Keeps a game's message log and decides which entries a given player may see. Each MessageLogItem
 * carries either free text or a predefined message ID with up to three substitution strings.
 * Constructing an item stamps it with the wall-clock time, the observing player's turn and a turn
 * number comparable across players, then appends it to the owning log. Display code resolves the
 * text lazily through getMessageText and filters the log per player through getMessagesFiltered.
 */
package com.tellevan.strategylibrary.messaging;

import android.content.Context;
import android.util.Log;

import com.tellevan.strategylibrary.Const;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.Player;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.UnitSamples;
import com.tellevan.strategylibrary.WorldMap;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.files.FileHandling;

import java.util.ArrayList;

public class GameMessages {
	ArrayList<MessageLogItem> messages;
	
	public enum EMessageTargetType {
		ALL_PLAYERS,
		ALL_ALLIES,
		SINGLE_PLAYER,
	}

	 /**
	  * Inner, non-static class, so each item belongs to one GameMessages instance and adds itself
	  * to that instance's list.
	  */
	 public class MessageLogItem {
		 long ts; //timestamp
		 int turnNr; //at which turn it was written
		 public int globallyCalculatedTurnNr = 0; //this can be compared to other players
		 /**
		  * Player references are transient; after serialization only the global IDs remain to
		  * identify the sender and the target.
		  */
		 public transient Player senderPlayer;
		 public  String senderPlayerGlobalID; //if network, this identifies the player on the network	 		
		 EMessageTargetType messageTargetType;		 
		 public transient Player targetPlayer;
		 public  String targetPlayerGlobalID; //if network, this identifies the player on the network
		 
		 WorldMap.TileLocation signalPosition;
		 String messageText;
		 int predefMessageID;
		 int PredefMessageIndicatorID;
		 String replaceStrs[];
		 
		  
		 /**
		  * Constructor for free or predefined text from a player; a null senderPlayer makes
		  * getSenderString report the game engine as sender.
		  */
		 public MessageLogItem(Game game, Player senderPlayer, EMessageTargetType messageTargetType, Player targetPlayer,
				 WorldMap.TileLocation signalPos, String msgText, int predefMessageID, int predefMessageIndicatorID ) {
			 this.senderPlayer = senderPlayer;
			 this.messageTargetType = messageTargetType;
			 this.targetPlayer = targetPlayer;
			 this.signalPosition = signalPos;
			 this.messageText = msgText;
			 this.predefMessageID = predefMessageID;
			 this.PredefMessageIndicatorID = predefMessageIndicatorID;
			 
			 fillFields(game);
		 }
		 
		 /**
		  * Constructor for predefined messages with substitution strings; the sender and free text
		  * stay null, so getMessageText resolves the predefined ID.
		  */
		 public MessageLogItem(Game game, EMessageTargetType messageTargetType, Player targetPlayer, 
				 WorldMap.TileLocation signalPos, int predefMessageID, String replaceStrs[] ) {
			 this.messageTargetType = messageTargetType;
			 this.targetPlayer = targetPlayer;
			 this.signalPosition = signalPos;
			 this.predefMessageID = predefMessageID;
			 this.replaceStrs = replaceStrs;
			 
			 fillFields(game);
		 }
		 
		 /**
		  * Common part to fill the variable fields for the constructors
		  * @param game
		  */
		 public void fillFields(Game game) {
				// Needs game.turnHandler.currentObservingPlayer to be set, since it is
				// dereferenced below; calling this again appends the same item to the log a second
				// time.
				ts = System.currentTimeMillis();
				if (senderPlayer != null) {
					this.senderPlayerGlobalID = senderPlayer.globalID;
				}
				if (targetPlayer != null) {
					 this.targetPlayerGlobalID = targetPlayer.globalID;
				}
				Player curPlayer = game.turnHandler.currentObservingPlayer;
				turnNr = curPlayer.getPlayerIsInTurn();
				globallyCalculatedTurnNr = getCalculateGlobalTurnNr(game, curPlayer);
				Log.v("GameForm", "global turn nr:" + globallyCalculatedTurnNr);				 			
				getMessages().add(this);
		 }

		 /**
		  * Orders turns of all players on one counter: players.length per completed round plus the
		  * player's offset after the last human or multiplayer slot. Example with 4 players and
		  * humans at indexes 0 and 2: idxLastHumanPlayer is 2, so for p at index 1 with 5 presses
		  * the offset 1-2=-1 wraps to 3, giving 4*5+3=23. A player not found in game.players gets
		  * pIdx equal to the array length.
		  */
		 public int getCalculateGlobalTurnNr(Game game, Player p) {
			int pIdx = 0;
			for (Player cp: game.players) {
				if (p == cp) {
					break;
				} else {
					pIdx ++;	
				}
			}
			int idxLastHumanPlayer = 0;
			int idx = 0; 
			for (Player cp: game.players) {
				if (cp.controller == Defines.EController.HUMAN || cp.controller == Defines.EController.MULTIPLAYER) {
					idxLastHumanPlayer = idx; 				
				}
				idx++;
			}
			int globalOfLastPlayerTurns = pIdx - idxLastHumanPlayer;
			if (globalOfLastPlayerTurns < 0) { //turn has not yet started
				globalOfLastPlayerTurns = globalOfLastPlayerTurns + game.players.length;
			}
			int rv = game.players.length * p.cntNextTurnPresses + globalOfLastPlayerTurns;
			return rv;
		}
		 /**
		 * Get the final message text
		 * @param context
		 * @return
		 */
		public String getMessageText(Context context) {
			// Free text takes precedence over any predefined ID.
			if (messageText != null) return messageText;
			
			Const.PredefMessage m = Const.predefMessages.get(predefMessageID);
			// An ID unknown to this build yields a fixed fallback string instead of failing.
			if (m==null) {
				//message not exists, probably because app update, but this is an older version..
				return "System error: Install latest app version to see the message!"; 
			}			
			String rv = null;
			if (replaceStrs==null) {
				return Lang.getString(m.textID);
			} else {
				//go through the replaceStrs and replace the original [unitType] with real unit types string names
				for (int i=0; i<replaceStrs.length; i++) {					
					if (replaceStrs[i].contains("[") && replaceStrs[i].contains("]")) {
						String newStr = replaceStrs[i].replace("]","").replace("[","");
						int idUnit = FileHandling.translateUnitTypeNameToId(newStr);
						if (idUnit > 0) {											
							Unit u = UnitSamples.getSample(idUnit);					
							replaceStrs[i] = u.name();
						}						
					}
				}
				// An empty replaceStrs array matches no branch, so rv stays null and null is
				// returned.
				if (replaceStrs.length == 1) {
						rv = Tools.stringFormat(Lang.getString(m.textID),  replaceStrs[0]);
				} else if (replaceStrs.length == 2) {
						rv = Tools.stringFormat(Lang.getString(m.textID),  replaceStrs[0], replaceStrs[1]);
				} else if (replaceStrs.length == 3) {
					rv = Tools.stringFormat(Lang.getString(m.textID), replaceStrs[0], replaceStrs[1], replaceStrs[2]);				
				} else if (replaceStrs.length > 3) {
					throw new RuntimeException("Messaging: you must use maximum 3 replaceStr parameters!");
				}
			}
			
			return rv;
		}
		
		
		/**
		 * Get the sender as string
		 * @param context
		 * @return
		 */
		public String getSenderString(Context context, boolean shortVersion) {
			// The short form cuts names to their first 10 characters.
			if (senderPlayer != null) {
				String rv = senderPlayer.name;
				if (shortVersion && rv.length() > 10) {
					rv = (String)rv.subSequence(0, 10);
				}
				return rv;
			} else {
				return Lang.getString(R.string.game_messages_sender_game_engine);
			}
		}
	}

	/**
	 * Created lazily so an instance whose list was never set still returns a usable list.
	 */
	public ArrayList<MessageLogItem> getMessages() {
		if (messages == null) {
			messages  = new ArrayList<MessageLogItem>();			
		}				
		return messages;
	}

	/**
	 * Get only those messages which are addressed to this person (specified by player)
	 * @param curPlayer
	 * @return
	 */
	public ArrayList<MessageLogItem> getMessagesFiltered(Player curPlayer) {
		// A null player sees every message, and a player always sees messages they sent. Other
		// messages are shown by target type: to everyone for ALL_PLAYERS, to allies of the sender
		// for ALL_ALLIES (messages with no sender are excluded), and only to the addressed player
		// for SINGLE_PLAYER.
		ArrayList<MessageLogItem> rv = new ArrayList<MessageLogItem>();
		for (MessageLogItem mi : getMessages()) {
			if (curPlayer == null) {
				rv.add(mi);
				continue;
			}
			
			if (mi.senderPlayer == null || mi.senderPlayer!=curPlayer) {
				if (mi.messageTargetType == EMessageTargetType.ALL_PLAYERS) {
					rv.add(mi);
				} else if (mi.messageTargetType == EMessageTargetType.ALL_ALLIES ) {
					if (mi.senderPlayer != null && mi.senderPlayer.isAlly(curPlayer)) {
						rv.add(mi);
					}
				} else if (mi.messageTargetType == EMessageTargetType.SINGLE_PLAYER ) {
					if (mi.targetPlayer!=null && mi.targetPlayer == curPlayer) {
						rv.add(mi);
					}
					
				}
			} else {
				rv.add(mi);
			}
		}
		return rv;
	}
	
	/**
	 * Wraps the unit type name in brackets, the marker getMessageText looks for to substitute the
	 * unit's display name.
	 */
	public static String getReplaceStrForUnitType(Unit u) {
		return "[" + u.unitTypeName + "]";
	}
	
}
