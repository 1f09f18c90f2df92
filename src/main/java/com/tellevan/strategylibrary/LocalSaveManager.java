/*
 * Stores games on the device and keeps a summary list of them. It also uploads games to a server
 * and downloads them back. A save writes the Gson JSON of a Game, zipped and prefixed with a
 * marker, under a per-game preferences key. It then refreshes that game's GameListData entry and
 * rewrites the whole list under one shared key. Loading reverses this, then rebuilds the object
 * references the JSON cannot hold: unit owners, carriers, effect casters, message senders and the
 * current player. Uploads and downloads run as AsyncTasks; they report back by changing list flags
 * through saveGameSyncedWithOptions and by calling listener interfaces. One static instance,
 * reached through getLs, owns the cached list.
 */
package com.tellevan.strategylibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.library.zts.Prefs;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSHttp;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.Game.EGameSpecOption;
import com.tellevan.strategylibrary.Game.EGameStatus;
import com.tellevan.strategylibrary.GameForm.MapCreateParamPlayer;
import com.tellevan.strategylibrary.account.xp.Xp;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.files.FileHandling;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.map.triggers.TriggerManager;
import com.tellevan.strategylibrary.messaging.GameMessages;
import com.tellevan.strategylibrary.server.GameUploadManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

public class LocalSaveManager {


    /**
     * Start of the exception message thrown while loading a save that holds a unit type the game
     * does not know and Defines.obsoleteUnitTypes does not list; the unit's type and type name are
     * appended.
     */
    public static final String C_MSG_OLD_APP_VERSION = "ERROR: UnitType is unknown (OLD app version?) type: ";


	/**
	 * Preferences key of the game list; the list is stored as plain Gson JSON, not zipped like the
	 * saves themselves.
	 */
	public static final String GAME_LIST = "gl";
    /**
     * Marker that genSave puts in front of every save it writes; getSave and getSaveJsonStream
     * unzip only values that start with it.
     */
    public static final String PREFIX_GZIP = "GZIP:";

    public static final boolean C_IS_JSON_STREAM_READ = true;


	/**
	 * Per-game summary that the list screens read instead of loading the full save. Gson
	 * serializes it as part of GameList, so renaming a field changes the stored JSON key, and the
	 * old value is not read back from existing lists.
	 */
	public static class GameListData {

        /**
         * saveGameRefreshGameList passes isNetworkGame for both flags, so a new network game
         * starts out marked as waiting for upload, and a local one never does.
         */
        public GameListData(String globalID, boolean isNetworkGame, boolean needSendToServer) {
            this.globalID = globalID;
            this.isNetworkGame = isNetworkGame;
            this.needSendToServer = needSendToServer;
        }

        String globalID;

		boolean isNetworkGame;

        /**
         * Stays null when the game had no special options; hasSpecOption checks for that before
         * calling contains.
         */
        ArrayList<EGameSpecOption> gameSpecOptions;
        /**
         * An Integer, so a list written before bets existed reads back as null; isBetGame treats
         * null, zero and negative values alike as "no bet".
         */
        Integer bet;

        public Defines.EController currentPlayerController;

		public EGameStatus gameStatus = EGameStatus.WAIT_PLAYER_TURN;
        public String currentPlayerGlobalID;
		public int numberOfHumanPlayers;
		int mapSizeRows, mapSizeColumns;
		int turnCount;
        public boolean needSendToServer;
        /**
         * Server version of the last accepted upload. It is taken from an "OK-<n>" reply, sent
         * back as the ver query parameter, and copied into lastNewTurnVersionAlreadyNotified by
         * the LASTNEWTURN option.
         */
        public int uploadVersion;
		/**
		 * Minutes already waited for the current turn, set through the MULTI_WAIT_MINUTES option;
		 * getWaitTimeRemainingMinutes subtracts it from the allowed maximum.
		 */
		int waitNextTurnMinutes = 0;
        /**
         * A stored 0 is read as "unset" by getMaxWaitMinutesToTakeTurn, which then returns the
         * default.
         */
        int maxWaitMinutesToTakeTurn = Defines.DEFAULT_MAX_MULTIPLAYER_WAIT_MINUTES_TO_TAKE_TURN;
		/**
		 * Set by the DL_STATUS option. setGameDownloadStatus does not call saveGameList, so the
		 * new value reaches storage only when some later call writes the list.
		 */
		boolean isUnderDownload = false;
        /**
         * Lets showAsYourTurnGame list a waiting game in the "your turn" group even when the
         * logged player is not the current one; refreshFromGame clears it on every save.
         */
        public boolean showAsItWereCurrentPlayerTurn = false;
        String mapName, mapDesignDraftNiceName;
        int maxTurnLimit = 0;
        WorldMap.EMapStartingUnits mapStartingUnits;
        WorldMap.EMapTCs numberOfTCs;
        WorldMap.EMapUpgrades mapUpgrades;
		String mapTechs;
        WorldMap.EMapVisibility mapVisibility;
        String currentPlayerName;

        /**
         * Non-neutral players in the order of game.players, rebuilt on each refresh; the player
         * lookups below search this array.
         */
        GameForm.MapCreateParamPlayer[] onCreatePlayers;

        String password;
        Integer reliabilityFilter;


        /**
         * Intro image as Base64 text of a PNG, so it can sit inside the JSON of the list.
         */
        String introImageB64PNG;

        /**
         * Both logged-player fields stay null when the last refresh found no logged player in the
         * game; isLoggedPlayerAlive and isLoggedPlayerInPlayersList depend on that.
         */
        String loggedPlayerGlobalID = null;
        Integer loggedPlayerStatus = null;

        public String gameName = null;

        boolean isMapDesignDraft = false;
        /**
         * Holds the uploadVersion for which a new-turn notice was already given; LASTNEWTURN sets
         * it.
         */
        public int lastNewTurnVersionAlreadyNotified;

        String gameMode = "";

        int maxPop;



        public boolean hasSpecOption(EGameSpecOption param) {
            return gameSpecOptions != null && gameSpecOptions.contains(param);
        }

        public boolean isBetGame() {
            return bet != null && bet > 0;
        }

        /**
         * Copies all summary fields from a live Game. It must run after any change that should
         * show in the list, because the list screens never open the full save.
         */
        public void refreshFromGame(Game game) {
				// Reset here, so the "show as your turn" override lasts only until the next save
				// of this game.
				showAsItWereCurrentPlayerTurn = false;
				gameStatus = game.status;
                mapName = game.mWorldMap.mapName;
                password  = game.password;
				mapSizeRows = game.mWorldMap.mapSizeRows;
				mapSizeColumns = game.mWorldMap.mapSizeColumns;
                currentPlayerGlobalID = game.turnHandler.currentPlayer.globalID;
                currentPlayerName = game.turnHandler.currentPlayer.name;
                currentPlayerController = game.turnHandler.currentPlayer.controller;
                numberOfHumanPlayers = game.getLivingHumanPlayerCount();
				turnCount = game.getTurnNumber();
                maxWaitMinutesToTakeTurn = game.maxWaitMinutesToTakeTurn;
                isMapDesignDraft = game.isMapDesignDraft;
                // The nice name is written only for draft designs; for other games any earlier
                // value stays as it was.
                if (isMapDesignDraft) {
                    mapDesignDraftNiceName = game.modifiedMapIdent.niceName;
                }

                Player logged = game.getLoggedPlayer();
                if (logged != null) {
                    loggedPlayerStatus = logged.getStatus();
                    loggedPlayerGlobalID = Game.getLoggedPlayerGlobalID();
                    // The collect button is needed when Xp says collection is due and either the
                    // player's per-map XP data is initialized or the game is a bet game.
                    needsCollectButton = Xp.needsXpCollect(logged, game) &&
                            (logged.getXpPlayerMapData().isInitialized() || game.isBetGame());
                } else {
                    // Clearing all three keeps stale data from an earlier logged player out of
                    // this entry.
                    loggedPlayerGlobalID = null;
                    loggedPlayerStatus = null;
                    needsCollectButton = false;
                }

                // Renders the intro image and stores it as Base64 PNG. Android ignores the quality
                // argument for PNG, which is lossless. The cast assumes generateIntroImage returns
                // a BitmapDrawable and throws ClassCastException otherwise.
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                BitmapDrawable drawable = (BitmapDrawable) game.mWorldMap.generateIntroImage(game);
                Bitmap bitmap = drawable.getBitmap();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                introImageB64PNG = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);

                bet = game.bet;

                reliabilityFilter = game.reliabilityFilter;

                gameName = game.gameName;
                mapVisibility = game.mWorldMap.mapVisiblity;
                mapStartingUnits = game.onCreateMapStartingUnits;
                numberOfTCs = game.onCreateNumberOfTCs;
                mapTechs = game.onCreateMapTechs;
                mapUpgrades = game.onCreateMapUpgrades;
                gameMode = game.onCreateGameMode;
                maxWaitMinutesToTakeTurn = game.maxWaitMinutesToTakeTurn;
                maxPop = game.maxPop;
                gameSpecOptions = game.gameSpecOptions;
                maxTurnLimit = game.maxTurnLimit;


                // Sized to the count of non-neutral players; i advances only for those, so the
                // array is filled in game order. For example, players [neutral, A, B] give a count
                // of 2 and an array [A, B].
                GameForm.MapCreateParamPlayer[] playerInfos = new GameForm.MapCreateParamPlayer[game.getNonNeutralPlayerCount()];
                int i = 0;
                for (Player player : game.players) {
                    if (!player.isNeutral()) {
                        playerInfos[i] = new GameForm.MapCreateParamPlayer(  player.name, player.raceOfPlayer, player.getTeamNumber(),
                                player.controller, player.getColor(), player.globalID, player.gcmRegID);
                        i++;
                    }
                }
                onCreatePlayers = playerInfos;

        }

        /**
         * Linear search by global ID for the entry of the player whose turn it is; returns null
         * when no entry matches currentPlayerGlobalID.
         */
        public MapCreateParamPlayer getCurrentPlayerInfo() {
            for (int i = 0; i < onCreatePlayers.length; i++) {
                if (ZTSPacket.cmpString(onCreatePlayers[i].playerGlobalID, currentPlayerGlobalID)) {
                    return onCreatePlayers[i];
                }
            }
            return null;
        }

        /**
         * Set by refreshFromGame; showAsYourTurnGame moves finished games with this flag into the
         * "your turn" group so the reward can be collected.
         */
        boolean needsCollectButton;
        /**
         * Decodes the stored PNG on every call; introImageB64PNG must be set, so this is only
         * valid after refreshFromGame has run for the entry.
         */
        public Drawable getIntroImageDrawable () {
            byte[] decodedString = Base64.decode(introImageB64PNG, Base64.DEFAULT);
            InputStream stream = new ByteArrayInputStream(decodedString);
            Drawable drawable = Drawable.createFromStream(stream, "articleImage");
            return drawable;
        }
        /**
         * inScaled false plus DENSITY_NONE keep the original pixel size, so Android does not
         * rescale the image for screen density. Any decode failure is logged and null is returned,
         * and decodeByteArray itself yields null for undecodable bytes.
         */
        public Bitmap getIntroImageBitmap () {
            try {
                byte[] decodedString = Base64.decode(introImageB64PNG, Base64.DEFAULT);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inScaled = false;
                Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length, options);
                if (bitmap != null) {
                    bitmap.setDensity(Bitmap.DENSITY_NONE);
                }
                return bitmap;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Allowed minutes minus minutes already waited; a negative result means the turn is
         * overdue. For example, a limit of 1440 and 1500 minutes waited give -60.
         */
        public int getWaitTimeRemainingMinutes() {
            return getMaxWaitMinutesToTakeTurn() - waitNextTurnMinutes;
        }

        /**
         * Clamps every overdue value to -1, so callers only need to test for ">= 0".
         */
        public int getWaitTimeRemainingMinutesChopped() {
            int remaining = getWaitTimeRemainingMinutes();
            if (remaining < 0 )
                return -1;
            else
                return remaining;
        }

        /**
         * Same clamping for the password wait: the default password limit minus the minutes
         * passed, or -1 once that limit is exceeded.
         */
        public static int getPasswordTimeRemainingMinutes(int minutesSincePassworded) {
            int remaining = getMaxWaitMinutesForBeingPassworded() - minutesSincePassworded;
            if (remaining < 0 )
                return -1;
            else
                return remaining;
        }

        public int getMaxWaitMinutesToTakeTurn() {
            if (maxWaitMinutesToTakeTurn == 0)
                    return Defines.DEFAULT_MAX_MULTIPLAYER_WAIT_MINUTES_TO_TAKE_TURN;
            else
                return maxWaitMinutesToTakeTurn;
        }

        public static int getMaxWaitMinutesForBeingPassworded() {
            return Defines.DEFAULT_MAX_MULTIPLAYER_WAIT_MINUTES_FOR_BEING_PASSWORDED;
        }

        /**
         * True when the stored current player is the logged player; that depends on both IDs
         * stored at the last refresh.
         */
        public boolean isLoggedPlayerTurn() {
           return ZTSPacket.cmpString(currentPlayerGlobalID, loggedPlayerGlobalID);
        }


        /**
         * 43200 minutes is 30 days, so this holds only for turns more than 30 days overdue that
         * belong to someone else. For example, a remaining value of -50000 on another player's
         * turn gives true.
         */
        public boolean isLongWaitingForSomeoneElseTurn() {
            return (getWaitTimeRemainingMinutes() < -43200) && !isLoggedPlayerTurn();
        }

        /**
         * Checks run in order: no logged ID, or a kicked ID, means not alive; a missing status
         * counts as alive; otherwise a status of 0 or below counts as alive, so 0 gives true and 1
         * gives false.
         */
        public boolean isLoggedPlayerAlive() {
            if (loggedPlayerGlobalID == null) {
                return false;
            }
            if (Player.isKickedHumanGlobalID(loggedPlayerGlobalID)) {
                return false;
            }
            if (loggedPlayerStatus == null)
                return true;
            return loggedPlayerStatus <= 0;
        }

        /**
         * loggedPlayerStatus is non-null only if refreshFromGame found the logged player in the
         * game.
         */
        public boolean isLoggedPlayerInPlayersList() {
                return loggedPlayerStatus != null;
        }

        /**
         * Local games never time out. Network games wait until the chopped remaining time drops to
         * -1, which means they are overdue.
         */
        public boolean isWaitingToTakeTurn() {
            if (isNetworkGame) {
                return getWaitTimeRemainingMinutesChopped() >= 0;
            } else
                return true;
        }

        /**
         * Only a game waiting for a player's turn can become skippable, and only once
         * isWaitingToTakeTurn turns false; so local games never qualify.
         */
        public boolean isTimeoutedToBeSkippable() {
            if (gameStatus != EGameStatus.WAIT_PLAYER_TURN)
                return false;
            return !isWaitingToTakeTurn();
        }

        /**
         * Static, because the minutes since the password was set come from the caller rather than
         * from a list entry.
         */
        public static boolean isWaitingForBeingPassworded(int minutesSincePassworded) {
            return getPasswordTimeRemainingMinutes(minutesSincePassworded) >= 0;
        }

        public static boolean isOpened(int minutesSincePassworded) {
            return !isWaitingForBeingPassworded(minutesSincePassworded);
        }

        /**
         * Formats the absolute remaining time, converted to seconds for getTimeDiffString, inside
         * parentheses. Overdue turns also get the localized "skip" text; for example -90 minutes
         * is formatted from 5400 seconds and marked as skippable.
         */
        public String getWaitTimeRemainingString(Context context) {
            int waitMinutes;
            int minutes = getWaitTimeRemainingMinutes();
            if (minutes < 0) {
                waitMinutes = (-1) * minutes;
            } else {
                waitMinutes = minutes;
            }
            String s = Defines.getTimeDiffString(waitMinutes * 60L); //secondsre alakitva
            if (minutes < 0) {
                s = "(" + s + " " + Lang.getString(R.string.running_games_list_txt_skip)  + ")";
            } else {
                s = "(" + s + ")";
            }
            return s;
        }

        /**
         * Returns the position in onCreatePlayers, which counts non-neutral players only, or -1;
         * entries with a null ID never match.
         */
        public int getPlayerIndexByID(String globalID) {
            for (int i=0; i<onCreatePlayers.length;i++) {
                MapCreateParamPlayer player = onCreatePlayers[i];
                if (player.playerGlobalID != null)
                    if (player.playerGlobalID.equals(globalID))
                        return i;
            }
            return -1;
        }
    }

	/**
	 * Persisted list: globalIDs gives the display order and gameListDataMap holds the summaries.
	 * The whole object is written as JSON under GAME_LIST. It is a non-static inner class, so Gson
	 * builds instances without an outer reference; getGameList may also need to create the map
	 * when the stored JSON has none.
	 */
	public class GameList {
        volatile ArrayList<String> globalIDs;
		public volatile HashMap<String, GameListData> gameListDataMap;

        /**
         * Returns null for an ID that has no summary entry.
         */
        public GameListData getGameListData(String globalID) {
            return gameListDataMap.get(globalID);
        }
	}

    /**
     * SAVE writes the full game and refreshes its summary; each of the other options changes one
     * summary field of an already listed game.
     */
    public static enum ESaveGameOptions
    {
    	SAVE,
    	//these only set a single value at once without recalculate a basic data in list
    	LASTNEWTURN,
    	SYNC_STATUS,
    	DL_STATUS,
    	MULTI_WAIT_MINUTES
    }
	
	/**
	 * Shared instance owning the cached game list; invalidateLS drops it, so the next getLs builds
	 * a new one that rereads the list from preferences.
	 */
	public static LocalSaveManager ls;

    public static void invalidateLS() {
        ls = null;
    }
	public static LocalSaveManager getLs ()
	{
        return getLs(ZTSApplication.getContext()); 
	}	
	
	/**
	 * Builds a new instance when none exists or the current one lost its context; if the check
	 * itself throws, a new instance is built as well.
	 */
	public static LocalSaveManager getLs (Context context)
	{
		try { if (ls == null || ls.context == null) { ls = new LocalSaveManager(context); Log.v("AOS", "LocalSaveManager: new LS"); } } catch (Exception e) { ls = new LocalSaveManager(context); Log.v("AOS", "LocalSaveManager: new LS"); }
		return ls;
	}

	/**
	 * Key of the main save, "SAVEGAME:" plus the game ID; for ID abc it is "SAVEGAME:abc", and the
	 * variant below gives "SAVEGAME:abc:NEW".
	 */
	public static String getGameNameInPref(String globalGameID) {
		return "SAVEGAME:" + globalGameID;
	}
    public static String getGameNameInPrefNewGameVersion(String globalGameID) {
        return "SAVEGAME:" + globalGameID + ":NEW";
    }


	Gson gson;
	/**
	 * Synchronized lazy creation, so threads of this instance share a single Gson object.
	 */
	private synchronized Gson getGson()
	{
		if (gson == null) { gson = new Gson(); }
		return gson;
	}

	Context context;
	
	public LocalSaveManager(Context context) {
		this.context = context;
	}

	/**
	 * Serializes the game; if that fails, it waits a second and replaces infinite bonusHealing
	 * values with 1.01. Gson by default refuses to write infinite floating-point values. If the
	 * second attempt fails too, a RuntimeException carrying the stack trace is thrown.
	 */
	private synchronized String genSave(Game game) {
        String gameStr = "";
        try {
            gameStr = getGson().toJson(game);
        } catch (Exception e) {
            try {
                SystemClock.sleep(1000);
                //OK try 2nd with clean data
				for (Unit u: game.mWorldMap.getAllPlayerUnits(null, 0)) {
					if (Float.isInfinite(u.bonusHealing)) {
						u.bonusHealing = 1.01f;
					}
				}
				gameStr = getGson().toJson(game);
            } catch (Exception ee) {
                throw new RuntimeException("genSave 2nd Try:" + Log.getStackTraceString(ee));
            }
        }
        // The text after the marker is read back both by getStringUnzipped and by Base64 decoding
        // plus ZTSPacket.Zip.decompressStream, so both readers must accept what getStringZipped
        // writes.
        String ret = PREFIX_GZIP + ZTSPacket.Serializing.getStringZipped(gameStr);
		return ret;
	}

    /**
     * With justZippedVersion, returns the zipped text without the marker, which is what gets
     * uploaded. Otherwise it returns the unzipped JSON, or the stored text if unzipping gives an
     * empty result. Values without the marker come back unchanged.
     */
    private synchronized String getSave(String name, boolean justZippedVersion) {
        String ret = Prefs.getString(context, name, null);
        if (ret.indexOf(PREFIX_GZIP) == 0) {
            String zipped = ret.substring(PREFIX_GZIP.length(), ret.length());
            if (!justZippedVersion) {
                String unzipped = getJsonFromB64zip(zipped);
                if (!ZTSPacket.isStrEmpty(unzipped)) {
                    ret = unzipped;
                }
            } else {
                ret = zipped;
            }
        }
        return ret;

    }
    /**
     * Streaming variant used by loadGameFromPhone, so the full JSON never needs to sit in one
     * string; it returns null for values without the marker.
     */
    private InputStream getSaveJsonStream(String name) {
        String ret = Prefs.getString(context, name, null);
        if (ret.indexOf(PREFIX_GZIP) == 0) {
            ret = ret.substring(PREFIX_GZIP.length(), ret.length());
            return getJsonStreamFromB64zip(ret);
        }
        return null;
    }

    private synchronized String getJsonFromB64zip(String base64zipped) {
        String unzipped = ZTSPacket.Serializing.getStringUnzipped(base64zipped);
        return unzipped;
    }

    /**
     * Base64-decodes, then decompresses; an IOException is printed and yields null, which
     * loadGameFromJson receives as "no input".
     */
    private InputStream getJsonStreamFromB64zip(String base64zipped) {
        try {
            InputStream jsonstream = ZTSPacket.Zip.decompressStream(Base64.decode(base64zipped, Base64.DEFAULT));
            return jsonstream;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

	/**
	 * Static synchronized, so it holds the class lock, and the UI thread and the upload and
	 * download tasks apply their changes one at a time. Options run in the given order and nulls
	 * are skipped. Only SAVE and DL_STATUS request a list refresh broadcast, and the last of them
	 * decides the ID; SYNC_STATUS plus MULTI_WAIT_MINUTES sends none.
	 */
	public static synchronized void saveGameSyncedWithOptions(Context context, Game game, String globalID, boolean status, int maxNextTurnMinutes, ESaveGameOptions... options)
	{
		LocalSaveManager ls = LocalSaveManager.getLs(context);
        Boolean sendBroadcast = null;
        String id = null;
		for (ESaveGameOptions option: options)
		{
			if (option == null)
				continue;
			
			switch (option)
			{
                // Only SAVE reads the game, so every other option may be passed a null game and
                // works by globalID alone.
                case SAVE:
                    ls.saveGameToPhone(game, false);
                    sendBroadcast = game.isNetworkGame;
                    id = game.globalGameID;
                    break;
                case SYNC_STATUS:
                    Log.v("playerSaidNextTurn", "Sync status set:" + status);
                    ls.setGameSyncStatus(globalID, status);
                    break;
                case DL_STATUS:
                    ls.setGameDownloadStatus(globalID, status);
                    sendBroadcast = true;
                    id = globalID;
                    break;
                case LASTNEWTURN:
                    ls.setLastNewTurnVersionAlreadyNotified(globalID);
                    break;
                case MULTI_WAIT_MINUTES:
                    ls.setGameWaitNextTurnMinutes(globalID, maxNextTurnMinutes);
                    break;
            }
		}
        if (sendBroadcast != null) {
            RunningGamesFragment.refreshListsWithBroadcast(context, id, sendBroadcast);
        }
	}

    /**
     * Fixed-arity form so callers can pass null as the second option; the varargs method then gets
     * just one option.
     */
    public static void saveGameSyncedWithOptions(Context context, ESaveGameOptions option , ESaveGameOptions option2, Game game, String globalID, boolean status, int maxNextTurnMinutes) {
        if (option2 != null) {
            saveGameSyncedWithOptions(context, game, globalID, status, maxNextTurnMinutes, option, option2 );
        } else {
            saveGameSyncedWithOptions(context, game, globalID, status, maxNextTurnMinutes, option );
        }

    }


	/**
	 * Full save of a live game under its main key, or under the ":NEW" key when newgameVersion is
	 * set, followed by a refresh of its list entry.
	 */
	public synchronized void saveGameToPhone(Game game, boolean newgameVersion)
	{
        if (Defines.isL()) Defines.loge("SAVE", "staart");
        // Mega units are turned into their singular form only for serialization and expanded again
        // right after, so the stored JSON and the live game each keep their own layout.
        game.mWorldMap.generateMegaUnitsToSingular();
        if (Defines.isL()) Defines.loge("SAVE", "generateMegaUnitsToSingular");
        Game.cacheLoggedUser(context);
        Player loggedPlayer = game.getLoggedPlayer();
        if (loggedPlayer != null) {
            // Stores the device's push registration ID on the logged player, so other players'
            // devices can later read it from the game and notify this device.
            loggedPlayer.gcmRegID = Prefs.getString(context, "gcm_reg_id", "");
        }
        if (Defines.isL()) Defines.loge("SAVE", "prefs, logged");
	    String gameAsGson = genSave(game);
        if (Defines.isL()) Defines.loge("SAVE", "genSave");
        game.mWorldMap.generateMegaUnitsToExpanded();
        if (Defines.isL()) Defines.loge("SAVE", "generateMegaUnitsToExpanded");
	    String name = getGameNameInPref(game.globalGameID);
        if (newgameVersion) {
            name = getGameNameInPrefNewGameVersion(game.globalGameID);
        }
		Prefs.setString(context, name, gameAsGson);
        if (Defines.isL()) Defines.loge("SAVE", "getGameNameInPref . setString");
		// Runs after the preferences write, so the summary always describes a save that has
		// already been stored.
		saveGameRefreshGameList(game);
	}
	
	/**
	 * A new ID is appended to the end of globalIDs and gets a fresh entry; a known ID has its
	 * entry refreshed in place. Both paths write the whole list. The second path requires the map
	 * to hold an entry for every listed ID.
	 */
	public void saveGameRefreshGameList(Game game)
	{
        String globalID = game.globalGameID;
		if (!isInGameList(globalID)) {
			getGameList().globalIDs.add(globalID);
			GameListData data = new GameListData(globalID, game.isNetworkGame, game.isNetworkGame);
            if (Defines.isL()) Defines.loge("SAVE", "refreshFromGame pre");
            data.refreshFromGame(game);
            if (Defines.isL()) Defines.loge("SAVE", "refreshFromGame");
			getGameList().gameListDataMap.put(globalID, data);
			 saveGameList();
            if (Defines.isL()) Defines.loge("SAVE", "saveGameList");
		} else {
			GameListData data = getGameList().gameListDataMap.get(globalID);
            if (Defines.isL()) Defines.loge("SAVE", "refreshFromGame pre 1");
			data.refreshFromGame(game);
            if (Defines.isL()) Defines.loge("SAVE", "refreshFromGame 1");
			 saveGameList();
            if (Defines.isL()) Defines.loge("SAVE", "saveGameList 1");
		}
	}

	/**
	 * Goes through getGameList, so the first call loads the list from preferences.
	 */
	public boolean isInGameList(String globalGameID) {
		return getGameList().globalIDs.contains(globalGameID);
	}

	/**
	 * A null nameInPref means the main key of the game; callers pass the ":NEW" key or another key
	 * explicitly.
	 */
	public synchronized Game loadGameFromPhone(String globalGameID, String nameInPref) {
        return loadGameFromJson(null, getSaveJsonStream(nameInPref == null ? getGameNameInPref(globalGameID) : nameInPref));
	}


    /**
     * Restores the links the JSON does not hold, for every unit; passing null collects the units
     * from the map first. Obsolete types are removed from the map and skipped, while unknown ones
     * throw. The owner is looked up by global ID, then by stored index, then falls back to the
     * neutral player. For example, a playerIndex of 7 with four players lands on playerNeutral.
     */
    public static void jsonToGameInitUnitsFillReferences(Game res, ArrayList<Unit> allUnits) {
        if (allUnits == null) {
            allUnits = res.mWorldMap.getAllPlayerUnits(null, 0);
        }
        for (Unit unit: allUnits) {
            if (!FileHandling.isUnitExistsInGame(unit.type)) {
                if (Defines.obsoleteUnitTypes != null && Defines.obsoleteUnitTypes.contains(unit.type)) {
					res.mWorldMap.deleteUnitTypeFromMap(unit.type);
					continue;
				} else {
					throw  new RuntimeException(C_MSG_OLD_APP_VERSION + unit.type + " typename:" + unit.unitTypeName);
				}
            }
            // Carried units come back without a link to their carrier, so each one is pointed back
            // to the carrier that holds it.
            if (unit.canCarry() && unit.isCarryingCurrently()) {
                for (Unit onboarded: unit.getCarriedUnitsForReading()) {
                    onboarded.carriedBy = unit;
                }
            }
            Player player = res.getPlayerByID(unit.playerGlobalID);
            if (player == null) { //fall back to the stored index, then to the neutral player
                try {
                    player = res.players[unit.playerIndex];
                } catch (ArrayIndexOutOfBoundsException e) {
                    player = res.playerNeutral;
                }
            }
            if (player != null) {
                unit.setPlayer(player);
                // A player restored without a color gets orange, so later drawing code has a color
                // to use.
                if (player.getColor() == null) {
                    player.setColor(Defines.EColors.ORANGE);
                }
            }
            if (unit.weaponEffectAffects != null) {
                for (Unit.EffectAffect affect: unit.weaponEffectAffects) {
                    // Caster ID 0 or null means no caster; other IDs are resolved against this
                    // same unit list.
                    if (affect.effectCasterUnitID != null && affect.effectCasterUnitID != 0) {
                        affect.effectCasterUnit = res.mWorldMap.getUnitByID(affect.effectCasterUnitID, allUnits);
                    }
                }
            }
            if (unit.inventory != null) {
                unit.inventory.setNewOwnerUnit(unit);
            }
        }


    }

	/**
	 * A JSON string takes precedence over a stream; a stream is read with Gson's JsonReader and
	 * closed afterwards. After parsing, every cross-object reference is rebuilt. One of the two
	 * inputs must be non-null, otherwise res stays null and the loop over players fails.
	 */
	public synchronized Game loadGameFromJson(String jsonstr, InputStream jsonstream) {
        Game res = null;

        if (jsonstr != null) {
            res = getGson().fromJson(jsonstr, Game.class);
        } else if (jsonstream != null) {
            JsonReader reader = new JsonReader(new InputStreamReader(jsonstream));
            res = getGson().fromJson (reader, Game.class);
            try { jsonstream.close(); } catch (Exception e) {}
        }

        // Unit samples must exist before unit checks such as FileHandling.isUnitExistsInGame run
        // below.
        if (UnitSamples.isSamplesUnInitialized()) {
            Game.units.setContextIfNull(this.context);
            UnitSamples.initSamplesNOT_USED(null, false);
        }

        int index = 0;
        for (Player p: res.players) {
            // Names longer than 50 characters are cut to 50.
            if (p.name.length() > 50) {
                p.name = p.name.substring(0, 50);
            }
            if (p.isNeutral()) {
                // The array slot of a neutral player is replaced with the playerNeutral instance
                // and given its index, so both fields refer to the same object.
                res.players[index] = res.playerNeutral;
                res.players[index].playerIndex = index;
            }
            index++;
        }

        ArrayList<Unit> allUnits = res.mWorldMap.getAllPlayerUnits( null, 0);
        jsonToGameInitUnitsFillReferences(res, allUnits);


        // Saves hold mega units in singular form, as saveGameToPhone wrote them; this brings them
        // back to the expanded form the live game uses.
        res.mWorldMap.generateMegaUnitsToExpanded();


		// The current player exists only as an index in the JSON; the index must be valid for
		// players.
		res.turnHandler.currentPlayer = res.players[res.turnHandler.currentPlayerIndex];

		// Messages store only sender and target IDs, so the Player objects are looked up again.
		for (GameMessages.MessageLogItem item: res.getGameMessages().getMessages()) {
			if (item.senderPlayerGlobalID != null) {
				item.senderPlayer = res.getPlayerByID(item.senderPlayerGlobalID);
			}
			if (item.targetPlayerGlobalID != null) {
				item.targetPlayer = res.getPlayerByID(item.targetPlayerGlobalID);
			}
		}


        // Gets the same unit list, so triggers link to the unit objects that were just fixed up.
        TriggerManager.updateTriggerReferences(res, allUnits);


        return res;
	}

	/**
	 * Loads a server copy that is held as zipped Base64 text.
	 */
	private synchronized Game  loadGameFromB64Zip(String base64zipped) {
        Log.v("STREAMREAD", "netgames STREAMREAD!!");
        return loadGameFromJson(null, getJsonStreamFromB64zip(base64zipped));
    }

	/**
	 * The next getGameList call rereads the list from preferences, so changes not yet written by
	 * saveGameList are dropped.
	 */
	public synchronized void clearCache() {
		gameList = null;
	}

	volatile GameList gameList;
	
	/**
	 * Loads the list lazily; a missing key or JSON that parses to null gives an empty list. The
	 * map is created whenever it is absent, because the JSON may lack it.
	 */
	public synchronized GameList getGameList()
	{
		if (gameList == null)
		{
			String text = Prefs.getString(context, GAME_LIST, null);
			if (text != null)
			{
				gameList = getGson().fromJson(text, GameList.class);
			}
			
			if (gameList == null)
			{
				gameList = new GameList();
				gameList.globalIDs = new ArrayList<String>();
			}
		}
		if (gameList.gameListDataMap == null)
		{
			gameList.gameListDataMap = new HashMap<String, GameListData>();
		}
		
		return gameList;
	}
	public synchronized void delGame(String globalGameID)
	{
		delGame(globalGameID, true);
	}
	/**
	 * Acts only if the ID was in the list. It removes both save keys and unregisters the game from
	 * XP collection, writing account data only when that call reports a change. With saveList
	 * false the caller must write the list later, for example after deleting several games.
	 */
	public synchronized void delGame(String globalGameID, boolean saveList)
	{
		// Called for its side effect: it ensures the gameList field is loaded before it is used
		// directly.
		getGameList();
		boolean delete = gameList.globalIDs.remove(globalGameID);
		if (delete) {
			if (saveList) {
				saveGameList();
			}
			String nameInPref = getGameNameInPref(globalGameID);
			String text = Prefs.getString(context,nameInPref, null);
			if (text != null) {
				Prefs.remove(context, nameInPref);
			}
			delGameNewVersion(globalGameID);
            AccountDataHandler adh = new AccountDataHandler();
            if (adh.getAccountData().getXp().unregisterGameAsCollected(globalGameID)) {
               adh.saveAccountData();
            }


		}
	}

    public void delGameNewVersion(String globalGameID) {
        String nameInPref = getGameNameInPrefNewGameVersion(globalGameID);
        Prefs.remove(context, nameInPref);

    }

	/**
	 * Does nothing while the list is not loaded, so an unloaded list is never written over the
	 * stored one.
	 */
	public synchronized void saveGameList()
	{
		if (gameList == null)
		{
			return;
		}
		String text = getGson().toJson(gameList);
		Prefs.setString(context, GAME_LIST, text);
	}
	public GameListData getGameListData(String globalGameID) {
        if (gameList != null) {
            return gameList.gameListDataMap.get(globalGameID);
        } else {
            return getGameList().gameListDataMap.get(globalGameID);
        }
	}

    /**
     * A stored mapName matches both the bare name and the "tmx/" form, so "island" matches
     * "island" and "tmx/island". The first match in list order wins, and draft designs are skipped
     * unless includeDraftMaps is set.
     */
    public String getGlobalIDForMapName(String mapName, boolean includeDraftMaps) {
        String tmx = "tmx/" + mapName;
        for (String id: getGameList().globalIDs) {
            GameListData data = getGameListData(id);
            if (includeDraftMaps || !data.isMapDesignDraft) {
                if (ZTSPacket.cmpString(data.mapName, mapName) || ZTSPacket.cmpString(data.mapName, tmx) ) {
                    return id;
                }
            }
        }
        return null;
    }

    public ArrayList<String> getGlobalIDsForMapName(String mapName, boolean includeDraftMaps) {
        String tmx = "tmx/" + mapName;
        ArrayList<String> res = new ArrayList<>();
        for (String id: getGameList().globalIDs) {
            GameListData data = getGameListData(id);
            if (includeDraftMaps || !data.isMapDesignDraft) {
                if (ZTSPacket.cmpString(data.mapName, mapName) || ZTSPacket.cmpString(data.mapName, tmx) ) {
                    res.add(id);
                }
            }
        }
        return res;
    }

    /**
     * Drafts are excluded; each game goes through delGame, which writes the list every time.
     * Returns the number of IDs found.
     */
    public synchronized int delGamesOfThisMapName(String mapName) {
        ArrayList<String> ids = getGlobalIDsForMapName(mapName, false);
        int i = 0;
        for (String id: ids) {
            delGame(id);
            i++;
        }
        return i;
    }
	
	/**
	 * Changes the upload-pending flag and writes the list at once; unknown IDs are ignored.
	 */
	private synchronized void setGameSyncStatus(String globalID, boolean status) {
		GameListData listData = getGameListData(globalID);
        if (listData != null) {
            listData.needSendToServer = status;
            saveGameList();
        }
	}
    private synchronized void setGameWaitNextTurnMinutes(String globalID, int maxNextTurnMinutes) {
        GameListData listData = getGameListData(globalID);
        if (listData != null) {
            listData.waitNextTurnMinutes = maxNextTurnMinutes;
            saveGameList();
        }
    }
	private synchronized void setGameDownloadStatus(String globalID, boolean status) {
		GameListData listData = getGameListData(globalID);
        if (listData != null) {
            listData.isUnderDownload = status;
        }
	}
	/**
	 * Marks the current upload version as already notified; the list is not written here.
	 */
	private synchronized void setLastNewTurnVersionAlreadyNotified(String globalID) {
		GameListData listData = getGameListData(globalID);
		if (listData != null) {
			listData.lastNewTurnVersionAlreadyNotified = listData.uploadVersion;
		}
	}
	
	/**
	 * Builds the list in two passes, so games shown as "your turn" come first and the others
	 * follow. Only entries whose map Maps.getMap knows as FIX or MP_SCENARIO, or draft designs in
	 * the second pass, are considered. For example, with network true and asDrafts false, a
	 * network game waiting for the logged player goes into the first pass and one waiting for
	 * someone else into the second.
	 */
	public synchronized ArrayList<String> getFileteredGameList (boolean network,  Boolean loadMPScenarios, boolean asDrafts) {
		GameList gl = getGameList();

        if (loadMPScenarios == null) {
            loadMPScenarios = false;
        }
        ArrayList <String> list = new ArrayList <String> ();
        String logged = AccountFragment.getLoggedPlayerGlobalID(context);
        Log.v("MAP LISTED", "---------------------------------- START of getFileteredGameList listing maps");
        for (String globalGameID: gl.globalIDs)
        {
            GameListData listData = gl.gameListDataMap.get(globalGameID);
            MapIdent mapIdent = Maps.getMap(listData.mapName);
            loadMPScenarios = true;
            if (mapIdent != null) {
                if (mapIdent.mapType == Maps.EMapTypes.FIX || (loadMPScenarios && mapIdent.mapType == Maps.EMapTypes.MP_SCENARIO)) {
                    GameListData listData2 = gl.gameListDataMap.get(globalGameID);
                    boolean yourTurnGame = showAsYourTurnGame(logged, listData2);
                    if (listData2.isNetworkGame == network && yourTurnGame && asDrafts == listData.isMapDesignDraft ) {
                        list.add(globalGameID);
                    }
                }
            }
        }

        for (String globalGameID: gl.globalIDs)
        {
            GameListData listData = gl.gameListDataMap.get(globalGameID);
            MapIdent mapIdent = Maps.getMap(listData.mapName);

            // Operator precedence groups this as (known map of a listed type) or draft, so a draft
            // is considered even when its map is unknown.
            if (mapIdent != null && (mapIdent.mapType == Maps.EMapTypes.FIX || (loadMPScenarios && mapIdent.mapType == Maps.EMapTypes.MP_SCENARIO)) || listData.isMapDesignDraft) {

                GameListData listData2 = gl.gameListDataMap.get(globalGameID);
                boolean yourTurnGame = showAsYourTurnGame(logged, listData2);
                // Outside draft mode, entries must match the network flag and not be "your turn".
                // In draft mode, the only test is that the entry is a draft.
                if (((listData2.isNetworkGame == network && !yourTurnGame) || asDrafts) &&
                        (asDrafts == listData.isMapDesignDraft)) {
                    list.add(globalGameID);
                }
            }
        }


        return list;
	}

    /**
     * "Your turn" means the game waits for the logged player, or it waits and carries the
     * showAsItWereCurrentPlayerTurn override, or it is over and still needs its collect button.
     */
    private boolean showAsYourTurnGame(String logged, GameListData listData) {
        boolean yourTurnGame = listData.gameStatus == EGameStatus.WAIT_PLAYER_TURN && ZTSPacket.cmpString(logged, listData.currentPlayerGlobalID);
        if (!yourTurnGame && listData.gameStatus == EGameStatus.WAIT_PLAYER_TURN) {
            if (listData.showAsItWereCurrentPlayerTurn) {
                yourTurnGame = true;
            }
        }

        if (listData.gameStatus == EGameStatus.GAME_OVER && !yourTurnGame) {
           if (listData.needsCollectButton) {
               yourTurnGame = true;
           }
        }
        return yourTurnGame;
    }

    /**
     * One-letter status codes sent to the server; statuses not listed map to null.
     */
    public String getGameStatusNetFormat(EGameStatus gameStatus) {
        switch (gameStatus) {
            case GAME_OVER:
                return "O";
            case WAIT_JOINER:
                return "W";
            case WAIT_PLAYER_TURN:
                return "P";
            default:
                return null;
        }
    }
    /**
     * Reverse of getGameStatusNetFormat; any other text, null included, gives null.
     */
    public Game.EGameStatus getGameStatusFromNetFormat(String s) {
        if (ZTSPacket.cmpString(s, "O")) {
            return EGameStatus.GAME_OVER;
        }
        if (ZTSPacket.cmpString(s, "W")) {
            return EGameStatus.WAIT_JOINER;
        }
        if (ZTSPacket.cmpString(s, "P")) {
            return EGameStatus.WAIT_PLAYER_TURN;
        }
        return null;
    }


    /**
     * Parsed upload reply; savedVersion stays -1 when the reply carried no version.
     */
    class  ResultData{
        int savedVersion = -1;
        ENetSendGameToServerAttempt resultCode;
    }
	
	public void netSendGameToServerIfNeeded(Context context, String globalID, boolean handleOldStyleDLStatus) {
        netSendGameToServerIfNeeded (context,  globalID,   null, handleOldStyleDLStatus, false);
    }
	/**
	 * Returns true only when an upload task was started. The game must be in the list; nothing is
	 * sent while nobody is logged in or the sync flag is clear. The push target stays empty when
	 * no player info matches or the logged player has the turn, so no notice goes to the sender.
	 */
	public synchronized boolean netSendGameToServerIfNeeded(Context context, String globalID, OnNetSendGameToServerAttemptListener param, boolean handleOldStyleDLStatus,
                                                            boolean watchdogMode) {
		String globalPlayerID = AccountDataHandler.getLoggedPlayerGlobalID(context);

        if (ZTSPacket.isStrEmpty(globalPlayerID)) {
			return false; //Not logged in, never send
		}
		
		GameListData listData = getGameList().gameListDataMap.get(globalID);
		if (!listData.needSendToServer) {
			return false; //nothing to send
		}

        String nextTurnPlayerGlobalID = listData.currentPlayerGlobalID;
        MapCreateParamPlayer currentMPP = listData.getCurrentPlayerInfo();
        String gcmRegID = "";
        if (currentMPP == null || ZTSPacket.cmpString(listData.currentPlayerGlobalID, listData.loggedPlayerGlobalID)) {

        } else {
            gcmRegID = currentMPP.playerGcmRegID;
		}

        String savename = getGameNameInPref(globalID);

        // Sends the zipped text of the main save key exactly as stored, without unzipping it.
        String zipped = getSave(savename, true);
        final byte[] savedata = zipped.getBytes();
        new netSendGameToServer(context, savedata, globalID, listData.gameStatus, nextTurnPlayerGlobalID, param, handleOldStyleDLStatus,
                gcmRegID, listData.uploadVersion, watchdogMode, Maps.isTMXFreeMapID(listData.mapName), listData.reliabilityFilter).execute();
		return true;
	}

    /**
     * Starts the download task; urlStrForPreCheck and currentVersion together allow the full
     * download to be skipped when the server has nothing newer.
     */
    public void startNetDownloadGame(Context context, String gameID, String urlStr, String urlStrForPreCheck,
                                     OnNetDownloadGameAsyncTaskLastStepListener param,
                                     OnNetDownloadGameAsyncTaskFinishedListener onNetDownloadGameAsyncTaskFinishedListener, Integer currentVersion) {
        NetDownloadGameAsyncTask task = new NetDownloadGameAsyncTask( gameID, context, LocalSaveManager.this, urlStr, urlStrForPreCheck, param, onNetDownloadGameAsyncTaskFinishedListener,
                currentVersion);
        WeakReference weakReference = new WeakReference(task);
        task.execute();
    }

    /**
     * Result codes built from the server's reply text by translateSendGameResult.
     */
    public static enum ENetSendGameToServerAttempt
	{
		OK,
		VERSION_DIFF_DO_REFRESH,
		CONTENT_IS_NULL,
		BANNED,
		NULLRESULT,
	}
	public interface OnNetSendGameToServerAttemptListener {
		 void OnNetSendGameToServerAttempt(ENetSendGameToServerAttempt result);
	}


	/**
	 * Non-static inner class, so doInBackground can use this LocalSaveManager's
	 * getGameStatusNetFormat and translateSendGameResult.
	 */
	class netSendGameToServer extends AsyncTask<String, Void, String>
	{
		byte[] zipped;
		String globalID;
		Game.EGameStatus gameStatus;
		String nextPlayerID;
        int knownGameVersion;
		OnNetSendGameToServerAttemptListener onNetSendGameToServerAttemptListener;
		boolean needDlStatusSwitching;
        String gcmNotifyThisPlayerGcmRegIDOnNextTurn;
        boolean shortTimeoutWithRetries;
        boolean isNonTMXMap;
        Integer reliabilityFilter;
        Context context;

		public netSendGameToServer(Context context, byte[] zipped, String id, Game.EGameStatus gameStatus, String nextPlayerID,
                                   OnNetSendGameToServerAttemptListener onNetSendGameToServerAttemptListener, boolean needDlStatusSwitching,
                                   String gcmRegID, int knownGameVersion, boolean shortTimeoutWithRetries, boolean isNontmx, Integer reliabilityFilter) {
			this.context = context;
			this.zipped = zipped;
			this.globalID = id;
			this.gameStatus = gameStatus;
            this.reliabilityFilter = reliabilityFilter;
            // A null filter is replaced by NO_FILTER, so the filter query parameter always has a
            // value.
            if (reliabilityFilter == null)  {
                this.reliabilityFilter = Defines.PlayerFilterType.NO_FILTER ;
            }
			this.nextPlayerID = nextPlayerID;
			this.onNetSendGameToServerAttemptListener = onNetSendGameToServerAttemptListener;
			this.needDlStatusSwitching = needDlStatusSwitching;
            this.gcmNotifyThisPlayerGcmRegIDOnNextTurn = gcmRegID;
            this.knownGameVersion = knownGameVersion;
            this.shortTimeoutWithRetries = shortTimeoutWithRetries;
            this.isNonTMXMap = isNontmx;
		}
		@Override
		protected void onPostExecute(String result) {
			Log.v("GAME-SENT", "Milestone post exec, result:" + result);

            if (Defines.needGoogleCloudMessaging()) {
                if (!ZTSPacket.isStrEmpty(gcmNotifyThisPlayerGcmRegIDOnNextTurn)) {
                    Log.v("GAME-SENT", "Milestone GCM start");
                    Google.callGCMSendMessageYourTurn(context, gcmNotifyThisPlayerGcmRegIDOnNextTurn, globalID);
                    Log.v("GAME-SENT", "Milestone GCM end");
                }

            }

			ResultData resultData = translateSendGameResult(result);
			if (onNetSendGameToServerAttemptListener != null) {
				Log.v("GAME-SENT", "Milestone listener call");
				onNetSendGameToServerAttemptListener.OnNetSendGameToServerAttempt(resultData.resultCode);
				Log.v("GAME-SENT", "Milestone listener call end");
			} 
			Log.v("GAME-SENT", "Milestone onpostexec end");
		}
		@Override
		protected String doInBackground (String... jsons) {
			Log.v("GAME-SENT", "START: id:" + globalID);
			
			boolean needSave = true;
			String response = null;
            // With no connection only the wait minutes are reset to 0; the sync flag stays set, so
            // a later call will retry.
            if (!ZTSPacket.isInternetConnected(context, false)) {
                //not sent, only the wait minutes are saved
                saveGameSyncedWithOptions(context, ESaveGameOptions.MULTI_WAIT_MINUTES, null, null, globalID, false , 0);
                Log.v("GAME-SENT", "Milestone save2:" + globalID);
                Log.v("GAME-SENT", "Milestone XX FULLEND:" + globalID);
                return null;
            }
			// Marks the entry as downloading for the length of the upload; it is cleared again
			// after the try block, whatever the outcome.
			if (needDlStatusSwitching) {
				saveGameSyncedWithOptions(context, ESaveGameOptions.DL_STATUS, null, null, globalID, true, 0);
			}
            Log.v("GAME-SENT", "Milestone1: START: id:" + globalID);
			HttpURLConnection connection = null;
			DataOutputStream outputStream = null;
			
			String urlServer = Defines.URL_SAVE_GAME;
			
			String lineEnd = "\r\n";
			String twoHyphens = "--";
			String boundary =  "*****";
			
			try
			{
				String encodedGlobalID = URLEncoder.encode(globalID, "UTF-8");
				String encodedSender = URLEncoder.encode(AccountDataHandler.getLoggedPlayerGlobalID(context), "UTF-8");
				// Query parameters carry the project prefix, sender, game ID, status code, next
				// player, known version, app version, non-TMX flag, filter and
				// GameUploadManager.getH(); the sender and ID are URL-encoded.
				URL url = new URL(ZTSHttp.safeHttpsUrl(urlServer)  + "?project=" + Defines.APP_PREFIX + "&user=" + encodedSender + "&id=" + encodedGlobalID + "&status=" + getGameStatusNetFormat(gameStatus) +
                        "&nextplayer=" + nextPlayerID  + "&ver=" + knownGameVersion +
                        "&appver=" + Application.getCurrentAppVersionCodeFromManifest() + "&nontmx=" + (isNonTMXMap ? "Y" : "N") + "&filter=" + this.reliabilityFilter + "&h=" + GameUploadManager.getH() );
				
			    
				Log.v("GAME-SENT", "Milestone111: START: id:" + globalID);
				
			    // Open a HTTP  connection to  the URL
			    connection = (HttpURLConnection) url.openConnection();
				Log.v("GAME-SENT", "Milestone222: START: id:" + globalID);
			    
			    connection.setUseCaches(false);
			    connection.setDoOutput(true); // Allow Outputs
                // Connect timeout comes from Defines and read timeout is 10 seconds; a timeout
                // surfaces as SocketTimeoutException, which the IOException handler catches.
                connection.setConnectTimeout(Defines.MAX_TIMEOUT_MS_ON_NET_CALLS);

			    connection.setReadTimeout(10 * 1000);
			    connection.setRequestMethod("POST"); // Use a post method.
			    connection.setRequestProperty("Connection", "Keep-Alive");
			    connection.setRequestProperty("Cache-Control", "no-cache");
			    // The multipart body is written by hand: boundary line, disposition header naming
			    // file map.map, blank line, raw save bytes, then the closing boundary with its
			    // trailing "--".
			    connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

			    outputStream = new DataOutputStream(  connection.getOutputStream());

                Log.v("GAME-SENT", "Milestone222.1: ouput opened: id:" + globalID);

			    outputStream.writeBytes(twoHyphens + boundary + lineEnd); 
			    outputStream.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";" +
			    		"filename=\"" 
			                            + "map.map" +"\"" + lineEnd);
			    outputStream.writeBytes(lineEnd);
			     
			    outputStream.write(zipped);
                outputStream.writeBytes(lineEnd);
			    outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
			 
			    outputStream.flush();
			    outputStream.close();
			                         
			    Log.v("GAME-SENT", "Milestone3: START: id (with set readtimeout):" + globalID);
			   
 		    InputStream responseStream =  new
                        BufferedInputStream(connection.getInputStream());
					Log.v("GAME-SENT", "Milestone3.1: response stream fetched:" + globalID);
     		BufferedReader responseStreamReader =  
                        new BufferedReader(new InputStreamReader(responseStream));
					Log.v("GAME-SENT", "Milestone3.1: response stream reader ready:" + globalID);

     		String line = "";
                    StringBuilder stringBuilder = new StringBuilder();

            // Lines are joined without separators, so a reply such as "OK-12" arrives as one
            // string.
            while ((line = responseStreamReader.readLine()) != null) {
                    stringBuilder.append(line);
            }
                    responseStreamReader.close();
					Log.v("GAME-SENT", "Milestone321: START: id:" + globalID);


            response = stringBuilder.toString();
            responseStream.close();
                    
			Log.v("GAME-SENT", "Milestone32: START: id:" + globalID);
			Log.v("GAME-SENT", "Milestone33: START: id:" + globalID);

			connection.disconnect();
			
			Log.v("GAME-SENT", "Milestone333: START: id:"+ globalID + " response:" + response);

			ResultData resultData = translateSendGameResult(response);
			// On OK, a reported version becomes the entry's uploadVersion; then the sync flag is
			// cleared and the wait minutes reset in one call, so the fallback reset below is
			// skipped.
			if (resultData.resultCode == ENetSendGameToServerAttempt.OK) {
				if (resultData.savedVersion > -1) {
					LocalSaveManager ls = getLs(this.context);
					GameListData gameListData = ls.getGameListData(globalID);
					gameListData.uploadVersion = resultData.savedVersion;
					ls.saveGameList();
				}
				saveGameSyncedWithOptions(context, ESaveGameOptions.SYNC_STATUS, ESaveGameOptions.MULTI_WAIT_MINUTES, null, globalID, false , 0);
				needSave = false; //already saved
			}
			// On a version conflict the sync flag is cleared too, so this copy is not re-sent; the
			// other codes leave it set for a retry.
			if (resultData.resultCode == ENetSendGameToServerAttempt.VERSION_DIFF_DO_REFRESH) {
				Log.e("GAME-SENT", "VERSION_DIFF_DO_REFRESH Milestone3331: START: id:" + globalID);
				saveGameSyncedWithOptions(context, ESaveGameOptions.SYNC_STATUS, null, null, globalID, false, 0);
			}
			 
			 
			 } 
			 catch (IOException e)
			 {
				 e.printStackTrace();
			 }
			Log.v("GAME-SENT", "Milestone2: START: id:" + globalID);

			if (needDlStatusSwitching) {
				saveGameSyncedWithOptions(context, ESaveGameOptions.DL_STATUS, null, null, globalID, false, 0);
				Log.v("GAME-SENT", "Milestone save1:" + globalID);

			}
            // Still true for every outcome except OK; resets only the wait minutes.
            if (needSave) {
				//Still not saved
				saveGameSyncedWithOptions(context, ESaveGameOptions.MULTI_WAIT_MINUTES, null, null, globalID, false , 0);
                Log.v("GAME-SENT", "Milestone save2:" + globalID);

            }
			Log.v("GAME-SENT", "Milestone XX FULLEND:" + globalID);

			return response;
		}
	}

    /**
     * A reply starting with OK is success, with any version after a dash. For example, "OK-15"
     * gives OK and version 15, and "OK" gives OK and -1. The three known error words map to their
     * codes, and any other reply maps to NULLRESULT.
     */
    private ResultData translateSendGameResult(String result) {
        ResultData resultData = new ResultData();
        Log.e("GAME-SENT", "result:" + result);

        resultData.resultCode = ENetSendGameToServerAttempt.VERSION_DIFF_DO_REFRESH;
        if (result != null && result.startsWith("OK")) {
            resultData.resultCode = ENetSendGameToServerAttempt.OK;
        } else if (ZTSPacket.cmpString(result, "VERSION_DIFF_DO_REFRESH")) {
            resultData.resultCode = ENetSendGameToServerAttempt.VERSION_DIFF_DO_REFRESH;
        } else if (ZTSPacket.cmpString(result, "CONTENT_IS_NULL")) {
            resultData.resultCode = ENetSendGameToServerAttempt.CONTENT_IS_NULL;
        } else if (ZTSPacket.cmpString(result, "BANNED")) {
            resultData.resultCode = ENetSendGameToServerAttempt.BANNED;
        } else {
            resultData.resultCode = ENetSendGameToServerAttempt.NULLRESULT;
        }

        if (resultData.resultCode == ENetSendGameToServerAttempt.OK) {
            if (result != null && result.contains("-")) {
                String[] splited = result.split("-");
                // The text after the first dash is parsed by Tools.stringToInt with -1 as its
                // fallback.
                int version = Tools.stringToInt(splited[1], -1);
                resultData.savedVersion = version;
            }
        }

        Log.e("GAME-SENT", "result analyzed:" + resultData.resultCode + " id:" + resultData.savedVersion);
        return resultData;
    }

    /**
     * Download outcomes; getNiceTextForENetGameListResult turns each into a message resource.
     */
    enum ENetGameListResult {
		OK,
		NO_NETWORK,
		CONNECT_PROBLEM,
		JSON_PROBLEM,
		NO_GAMES_FOUND,
        NO_NEW_VERSION_NO_UNPACK_OCCURED
	}

	/**
	 * OK and any value not listed map to the generic OK text.
	 */
	public static int getNiceTextForENetGameListResult (ENetGameListResult result) {
		switch (result)
		{
		case CONNECT_PROBLEM: return R.string.network_list_result_CONNECT_PROBLEM;
		case JSON_PROBLEM: return R.string.network_list_result_JSON_PROBLEM;
		case NO_GAMES_FOUND: return R.string.network_list_result_NO_GAMES_FOUND;
		case NO_NETWORK: return R.string.network_list_result_NO_NETWORK;
        case NO_NEW_VERSION_NO_UNPACK_OCCURED: return R.string.network_list_result_NO_NEW_VERSION_NO_UNPACK_OCCURED;

        }
		return R.string.ZTS_Ok;
	}
		
	/**
	 * Called on the background thread before the task ends; returning true means the listener has
	 * handled the final list state, and the default DL_STATUS and wait-minutes update is skipped.
	 */
	public interface OnNetDownloadGameAsyncTaskLastStepListener {
		boolean OnNetDownloadGameAsyncTaskLastStep(NetGameResult result);
	}
    public interface OnNetDownloadGameAsyncTaskFinishedListener {
        void OnNetDownloadGameAsyncTaskFinished(NetGameResult result);
    }


    /**
     * Non-static inner class, created by the download task through localSaveManager.new.
     */
    public class NetGameResult
    {
        String gameGlobalID;
        public String  currentPlayerHavingTheTurn;
        ENetGameListResult result;
        public Game game;
        public Drawable  drawableIntroImage;
        public int newVersion;
        String friendliness;
        int waitForNextTurnInMinutes;

        /**
         * friendliness comes straight from the server reply; only the exact words FRIEND and BAN
         * are recognized.
         */
        public boolean isFriend() {
            return ZTSPacket.cmpString(friendliness, "FRIEND");
        }

        public boolean isBanned() {
            return ZTSPacket.cmpString(friendliness, "BAN");
        }

    }

	/**
	 * Static task that reaches its LocalSaveManager through a field and holds the context only
	 * through a WeakReference, so a running download does not keep that context from being
	 * garbage-collected.
	 */
	private static class NetDownloadGameAsyncTask extends AsyncTask<Void, Void, NetGameResult>
	{
        String url;
        String urlForPrecheck;
		String gameGlobalID;
		private WeakReference<Context> contextWeakRef;
		LocalSaveManager localSaveManager;
        Integer onlyIfNewerThenThisVersion;
		OnNetDownloadGameAsyncTaskLastStepListener onNetDownloadGameAsyncTaskLastStepListener;
        OnNetDownloadGameAsyncTaskFinishedListener onNetDownloadGameAsyncTaskFinishedListener;


        private NetDownloadGameAsyncTask(String id, Context context, LocalSaveManager localSaveManager, String url,
                                        String urlForPrecheck,
                                        OnNetDownloadGameAsyncTaskLastStepListener onXpCollectLogic, OnNetDownloadGameAsyncTaskFinishedListener onNetDownloadGameAsyncTaskFinishedListener,  Integer onlyIfNewerThenThisVersion) {
            contextWeakRef = new WeakReference<Context>(context);
            this.gameGlobalID = id;
            this.localSaveManager = localSaveManager;
            this.url = ZTSHttp.safeHttpsUrl(url);
            this.onlyIfNewerThenThisVersion = onlyIfNewerThenThisVersion;
            this.onNetDownloadGameAsyncTaskFinishedListener = onNetDownloadGameAsyncTaskFinishedListener;
            this.onNetDownloadGameAsyncTaskLastStepListener = onXpCollectLogic;
            this.urlForPrecheck = ZTSHttp.safeHttpsUrl(urlForPrecheck);
        }

        /**
         * Gson target for the server reply; every field is text and the numeric ones are parsed by
         * hand below.
         */
        class ResultingGame {
            String id;
            String currplayer;
            String content;
            String gamuploadversion;
            String gamwaitminutes;
            String friendliness;
            String netstatus;
        }
		@Override
		protected NetGameResult doInBackground(Void ... params)
		{
            NetGameResult result = localSaveManager.new NetGameResult();
			URL requestUrl = null;

            // Returns before DL_STATUS is set, so a missing connection leaves the download flag
            // unchanged.
            if (!ZTSPacket.isInternetConnected(contextWeakRef.get(), false)) {
                result.result = ENetGameListResult.NO_NETWORK;
                return result;
            }

            saveGameSyncedWithOptions(contextWeakRef.get(), ESaveGameOptions.DL_STATUS, null, null, gameGlobalID, true, 0);




			HttpURLConnection connection = null;
            BufferedReader br = null;
			try
			{
                ResultingGame g = null;
                int version = 0;

                // The precheck runs only when both a known version and a precheck URL are given.
                // It reads just the version; a missing or invalid version leaves 0, which forces
                // the full download.
                if (onlyIfNewerThenThisVersion != null && urlForPrecheck != null) {
                    requestUrl = new URL(urlForPrecheck);
                    connection = (HttpURLConnection)requestUrl.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setDoOutput(false);
                    connection.setConnectTimeout(Defines.MAX_TIMEOUT_MS_ON_NET_CALLS);
                    connection.connect();
                    br = new BufferedReader(
                            new InputStreamReader(connection.getInputStream()));

                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    String resultJsonStr = sb.toString();
                    Log.v("NET_GAMELIST", "Precheck return:" + resultJsonStr);
                    g = new Gson().fromJson(resultJsonStr, ResultingGame.class);
                    try {
                        version = Integer.valueOf(g.gamuploadversion).intValue();
                    } catch (NumberFormatException e) {
                        Log.e("NET_GAMELIST", "Precheck ERROR converting VERSION to integer!: " + g.gamuploadversion);
                    } catch (NullPointerException n) {
                        Log.e("NET_GAMELIST", "Precheck ERROR no GSON DATA! r not exists: ");
                    }

                    //disconnect
                    try {
                        connection.disconnect();
                    } catch (Exception e) {

                    }
                }

                // the full game is only downloaded if the precheck did not show the known version as current
                if (onlyIfNewerThenThisVersion == null || version == 0 || (version > (onlyIfNewerThenThisVersion))) {
				requestUrl = new URL(url);

				 connection = (HttpURLConnection)requestUrl.openConnection(); 

				 connection.setRequestMethod("GET");
                 connection.setDoOutput(false);
                 connection.setConnectTimeout(Defines.MAX_TIMEOUT_MS_ON_NET_CALLS);
                 connection.connect();
                 br = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()));
					    
			    StringBuilder sb = new StringBuilder();
			    String line;
			    while ((line = br.readLine()) != null) {
			        sb.append(line);
			    }
			    String resultJsonStr = sb.toString();
				Log.v("NET_GAMELIST", "return:" + resultJsonStr);
				g = new Gson().fromJson(resultJsonStr, ResultingGame.class);
				version = 0;
                try {
                    version = Integer.valueOf(g.gamuploadversion).intValue();
                } catch (NumberFormatException e) {
                    Log.e("NET_GAMELIST", "ERROR converting VERSION to integer!: " + g.gamuploadversion);

                } catch (NullPointerException n) {
                    Log.e("NET_GAMELIST", "Precheck ERROR no GSON DATA! r not exists: ");
                }
                }

                // g is null when no request ran or Gson returned null, which it does for an empty
                // body. Throwing JsonSyntaxException routes that case to the JSON_PROBLEM handler.
                if (g == null) {
                    throw new JsonSyntaxException("The resulting game r is null");
                }

                result.waitForNextTurnInMinutes = 0;
                try {
                    // Missing or invalid wait minutes keep the default of 0.
                    result.waitForNextTurnInMinutes = Integer.valueOf(g.gamwaitminutes);
                } catch (Exception e) {}

				result.friendliness = g.friendliness;

				Log.v("NET_GAMELIST", "Wait time for next turn:" + result.waitForNextTurnInMinutes);

                // Same test again, now with the version from the full download when one ran; a
                // skipped download ends as NO_NEW_VERSION_NO_UNPACK_OCCURED.
                if (onlyIfNewerThenThisVersion == null || version == 0 || (version > (onlyIfNewerThenThisVersion))) {
                    Log.v("NET_GAMELIST", "NEED REFRESH version old:" + onlyIfNewerThenThisVersion + " new:" + version);

                    boolean resultAvailable = g != null && !(g.content == null || g.content.length() == 0);
                    if (!resultAvailable) {
                        result.result = ENetGameListResult.JSON_PROBLEM;
                    } else {
                        result.currentPlayerHavingTheTurn = g.currplayer;
                        result.newVersion = version;
                        // The game is decoded only after resources have loaded; otherwise the
                        // result is OK with a null game. A decode failure likewise keeps OK, with
                        // a null game and a placeholder image.
                        if (GameForm.isResourcesLoadSequenceFinished)
                        {
                        try {
                        result.game =  localSaveManager.loadGameFromB64Zip(g.content);

                        result.drawableIntroImage = result.game.mWorldMap.generateIntroImage(result.game);
                        } catch (Exception e) {
                            result.game = null; 
                            result.drawableIntroImage = ZTSApplication.getContext().getResources().getDrawable(R.drawable.ic_action_search);
                            Log.e("AO*: GAME LOAD ERROR", "badgame:" + gameGlobalID + " e:" + Log.getStackTraceString(e));
                        } 
                        }
                        result.result = ENetGameListResult.OK;
                    }
                } else {
                    Log.v("NET_GAMELIST", "NO NEED TO REFRESH version old:" + onlyIfNewerThenThisVersion + " new:" + version);
                    result.result = ENetGameListResult.NO_NEW_VERSION_NO_UNPACK_OCCURED;
                }
			}
			 catch (SocketTimeoutException e) {
		    	result.result = ENetGameListResult.CONNECT_PROBLEM; 
				e.printStackTrace();
			}
			 catch (IOException e) {
			result.result = ENetGameListResult.CONNECT_PROBLEM; 
			e.printStackTrace();
			}
			catch (JsonSyntaxException e) {
                     result.result = ENetGameListResult.JSON_PROBLEM;
						e.printStackTrace();
					}
			 finally {//disconnect
				 // Reader and connection are closed whatever the outcome, and errors while closing
				 // are ignored.
				 if (br != null) {
					 try {
						 br.close();
					 } catch (final IOException e) {
					 }
				 }
				 if (connection != null) {
					 try
					    {
					 connection.disconnect();
					    } catch (Exception e) {}
				 }
			     }
			
			
			boolean lastStepHandled = false;
			if (onNetDownloadGameAsyncTaskLastStepListener != null) {
                 lastStepHandled = onNetDownloadGameAsyncTaskLastStepListener.OnNetDownloadGameAsyncTaskLastStep(result);
			}
             // Unless the listener took over, this clears the download flag and stores the
             // server's wait minutes, which are 0 when none were received.
             if (!lastStepHandled) {
					saveGameSyncedWithOptions(contextWeakRef.get(), ESaveGameOptions.DL_STATUS, ESaveGameOptions.MULTI_WAIT_MINUTES, null, gameGlobalID, false, result.waitForNextTurnInMinutes);
            }
			
			return result;
		}
    @Override
    protected void onPostExecute(NetGameResult result)
    {
        super.onPostExecute(result);
        if (this.onNetDownloadGameAsyncTaskFinishedListener != null) {
            this.onNetDownloadGameAsyncTaskFinishedListener.OnNetDownloadGameAsyncTaskFinished(result);
        }

    }
  }


}
