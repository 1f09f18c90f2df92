/*
 * Keeps each game's chat history in preferences as Base64 text of compressed Gson JSON, and
 * renders it into a TextView as HTML. sendChatMessage puts a new message at the front of the
 * cache, redraws the view, then posts every message still lacking a dbID. The server answers with
 * hashKey-to-dbID pairs, which are written back into the cache. loadChatToTextView draws the cache
 * at once, then downloads the server list, merges in unposted local messages, saves the result and
 * draws again. A null dbID marks a message as not yet posted, and hashKey identifies a message
 * until the server gives it an ID.
 */
package com.tellevan.strategylibrary;

import android.app.Activity;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.TextView;

import com.google.gson.Gson;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSHttp;
import com.library.zts.ZTSPacket;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.andengine.util.adt.array.ArrayUtils;

public class Chat {

    /**
     * The key is built by string concatenation, so a null gameID gives the prefix followed by
     * "null".
     */
    public static String getChatCachePrefName(String gameID) {
        return SettingsFragment.PREF_KEY_GAME_CHAT_PREFIX + gameID;
    }

    /**
     * Returns null when the preference is absent or empty, or when Base64 decoding, decompression
     * or parsing throws. A non-null result can still have a null chatListItems array, so callers
     * must check both.
     */
    public static ChatList getChatCache(String gameID) {
        ChatList ret = null;
        String jsonzipB64 = ZTSPacket.Prefs.getString(ZTSApplication.getContext(), getChatCachePrefName(gameID), "");
        if (!ZTSPacket.isStrEmpty(jsonzipB64)) {
            try {
                ret = new Gson().fromJson(ZTSPacket.Zip.decompress(Base64.decode(jsonzipB64, Base64.DEFAULT)), ChatList.class);
            } catch (Exception e) {
                // Unreadable cache, treated as no cached chat
            }
        }
        return ret;
    }

    /**
     * Synchronized on the Chat class, so two saves never interleave. An empty list is never
     * stored; the preference is removed instead. Returns false only when compression throws, and
     * in that case the stored value is left unchanged.
     */
    public static synchronized boolean saveChatCache(String gameID, ChatList cl) {
        boolean ok = false;
        if (cl == null || cl.chatListItems == null || cl.chatListItems.length == 0) {
            // Erase cache
            ZTSPacket.Prefs.remove(ZTSApplication.getContext(), getChatCachePrefName(gameID));
            ok = true;
        } else {
            String glJsoned = (new Gson()).toJson(cl);
            String zipped = null;
            try {
                zipped = Base64.encodeToString(ZTSPacket.Zip.compress(glJsoned), Base64.DEFAULT);
            } catch (IOException e) {
            }
            if (zipped != null) {
                ZTSPacket.Prefs.setString(ZTSApplication.getContext(), getChatCachePrefName(gameID), zipped);
                ok = true;
            }
        }
        return ok;
    }

    /**
     * Puts cli at the front of the cached list, which is kept newest first. Example: cache [C,B,A]
     * is reversed to [A,B,C], copied into [A,B,C,null], gets D in the last slot, and is reversed
     * again to [D,C,B,A].
     */
    public static void addMessage(ChatListItem cli) {
        ChatList cl = getChatCache(cli.globalGameID);
        if (cl == null) {
            cl = new ChatList();
        }
        if (cl.chatListItems == null) {
            cl.chatListItems = new ChatListItem[1];
        } else {
            //Expand
            ArrayUtils.reverse(cl.chatListItems);
            ChatListItem[] newlist = new ChatListItem[cl.chatListItems.length + 1];
            for (int i = 0; i < cl.chatListItems.length; i++) {
                newlist[i] = cl.chatListItems[i];
            }
            cl.chatListItems = newlist;
        }
        // When the array has just been created, this last slot is also its only slot.
        cl.chatListItems[cl.chatListItems.length - 1] = cli;

        ArrayUtils.reverse(cl.chatListItems);

        // Save
        saveChatCache(cli.globalGameID, cl);
    }

    /**
     * Sends every cached message whose dbID is null to the server in one request. The filtered
     * list is only a local snapshot and is never saved, so messages already posted stay in the
     * cache. Messages whose reply fails or cannot be parsed keep a null dbID, so the next call
     * sends them again.
     */
    public static void postPendingMessages(final String gameID, final Activity activity) {
        final ChatList cl = getChatCache(gameID);
        if (cl != null) {
            // First - deleting posted messages from the list
            ArrayList<ChatListItem> newlist = new ArrayList<ChatListItem>();
            // A message with a dbID has already been stored by the server and is left out of the
            // upload.
            for (int i = 0; i < cl.chatListItems.length; i++) {
                if (cl.chatListItems[i].dbID == null) {
                    // No DBID, add to posting list
                    newlist.add(cl.chatListItems[i]);
                }
            }
            int i = 0;
            cl.chatListItems = new ChatListItem[newlist.size()];
            for (ChatListItem ncli : newlist) {
                cl.chatListItems[i] = ncli;
                i++;
            }


            // Posting list
            final String glJsoned = (new Gson()).toJson(cl);
            String zipped = null;
            try {
                zipped = Base64.encodeToString(ZTSPacket.Zip.compress(glJsoned), Base64.DEFAULT);
            } catch (IOException e) {
            }
            if (zipped != null) {
                String zippedf = zipped;

                // Pack and send
                new ZTSHttp.httpPostFileAttachment(activity, zippedf.getBytes(), Defines.URL_CHAT_POST_MESSAGES + "?project=" + Defines.APP_PREFIX, new ZTSHttp.OnHttpFinishedListener() {
                    @Override
                    public void OnHttpFinished(ZTSHttp.ResponsePack result) {
                        boolean hasTechnicalError = result.hasTechnicalError();
                        if (!hasTechnicalError) {
                            try {
                                String resstr = "Finished:";
                                // The reply must be Base64 of compressed JSON holding hashKey and
                                // dbID pairs. Any exception in this block is swallowed, which
                                // leaves the cache untouched.
                                ChatHashIDRels c = (new Gson()).fromJson(ZTSPacket.Zip.decompress(Base64.decode(result.resultData, Base64.DEFAULT)), ChatHashIDRels.class);

                                // The cache is read again rather than reusing the snapshot that
                                // was sent. Messages added while the request was in flight would
                                // be lost if the old snapshot were saved.
                                ChatList cl = getChatCache(gameID);
                                boolean wasChange = false;
                                for (ChatHashIDRel chatHashIDRel : c.chatHashIDRelItems) {
                                    resstr += chatHashIDRel.hashKey + "=" + chatHashIDRel.dbID + ";";

                                    // Pairs whose hashKey is no longer in the cache are ignored.
                                    ChatListItem cli = cl.getItemByHash(chatHashIDRel.hashKey);
                                    if (cli != null) {
                                        cli.dbID = chatHashIDRel.dbID;
                                        wasChange = true;
                                    }
                                }

                                // Save cache if anything has changed
                                if (wasChange) {
                                    saveChatCache(gameID, cl);
                                }

                            } catch (Exception ex) {
                            }
                        }
                    }
                }).
                        execute("");
            }

        }

    }

    /**
     * Draws the cached messages oldest first as HTML. Entries with senderID 0 skip the visibility
     * checks and show only the bold sender name. An ID that failed to parse also becomes 0, so
     * such senders are shown the same way. ALL_PLAYERS messages are never filtered out.
     */
    public static void loadChatToTextViewLocal(final Activity activity, final String gameIDToLoad, final TextView txChat, final GameSetupFragment.PlayersData players, final int emptyText, final boolean placeTimes) {
        int biggestMessageID = 0;
        ChatList cl = getChatCache(gameIDToLoad);
        String observerID = AccountFragment.getLoggedPlayerGlobalID(activity);

        if (cl != null && cl.hasMessages()) {
            // Current time in seconds, passed with each serverUnixTs to build the relative time
            // text.
            long unixTime = System.currentTimeMillis() / 1000L;
            // This reverses only the freshly read copy; the stored cache stays newest first.
            ArrayUtils.reverse(cl.chatListItems);
            StringBuilder sb = new StringBuilder();
            int i = 0;
            for (ChatListItem cli : cl.chatListItems) {
                if (cli != null) {
                    if (cli.senderID != 0) {
                        // Skip messages the observer is not allowed to see
                        if (cli.targetType == ETargetType.ALL_ALLIES && !players.isPlayerInTeamWithPlayer(observerID, String.valueOf(cli.senderID))
                                || cli.targetType == ETargetType.SINGLE_PLAYER && !ZTSPacket.cmpString(String.valueOf(cli.targetUserID), observerID) && !ZTSPacket.cmpString(String.valueOf(cli.senderID), observerID)
                                ) {
                            continue;
                        }
                        // Black is used when the sender is not in the players map. Otherwise the
                        // color enum's name is used as the HTML color name.
                        String colorText = "black";
                        GameSetupFragment.PlayerData pd = players.playerDataMap.get(String.valueOf(cli.senderID));
                        if (pd != null) {
                            Defines.EColors col = players.playerDataMap.get(String.valueOf(cli.senderID)).color;
                            colorText = col.name();
                        }


                        String timeTxt = "";
                        // A message with no server timestamp yet (0), such as one still pending,
                        // gets no time prefix.
                        if (cli.serverUnixTs > 0)
                            timeTxt = "<strong>"+Defines.getTimeString(cli.serverUnixTs, unixTime)+" </strong>";


                        sb.append(timeTxt);
                        sb.append("<font color='");
                        sb.append(colorText);
                        sb.append("'>");
                        sb.append("# ");
                        sb.append("</font>");
                        sb.append("<strong>");
                        // The name and text are HTML-escaped so that user text cannot add markup.
                        // String.valueOf turns a null into the text "null".
                        sb.append(TextUtils.htmlEncode(String.valueOf(cli.senderName)));
                        sb.append("</strong>");
                    } else {
                        sb.append("<strong>");
                        sb.append(TextUtils.htmlEncode(String.valueOf(cli.senderName)));
                        sb.append("</strong>");
                    }

                    sb.append(":");
                    sb.append(TextUtils.htmlEncode(String.valueOf(cli.getMessageText())));
                    sb.append("<br>");
                    if (cli.dbID != null && biggestMessageID < cli.dbID) {
                        biggestMessageID = cli.dbID;
                    }
                    i++;
                }
            }

            txChat.setText(Html.fromHtml(sb.toString()), TextView.BufferType.SPANNABLE);
            VisualPack.textViewScrollBottom(txChat);
        } else {
            // An emptyText of 0 leaves whatever the view already shows.
            if (emptyText > 0) txChat.setText(activity.getString(emptyText));
        }
    }

    /**
     * The view is drawn twice: once from the cache right away, and once after the download has
     * finished. If the download fails, the listener is never called and only the first drawing
     * remains.
     */
    public static void loadChatToTextView(final Activity activity, final String gameIDToLoad, final TextView txChat, final GameSetupFragment.PlayersData players, final boolean placeTimes) {
        Log.e("CHAT", "Loading from local");
        loadChatToTextViewLocal(activity, gameIDToLoad, txChat, players, 0, placeTimes);
        Log.e("CHAT", "Loading from net");
        loadChatFromServerToPrefs(activity, gameIDToLoad, new OnLoadFromServerFinishedListener() {
            @Override
            public void OnLoadFromServerFinished() {
                Log.e("CHAT", "Loading from net ready");
                loadChatToTextViewLocal(activity, gameIDToLoad, txChat, players, 0, placeTimes);
                Log.e("CHAT", "Loading from called local");
            }
        }, null);
    }


    /**
     * A null gameIDToLoad sends an empty gameid with a limit of 50 rows. The result is then cached
     * under the prefix plus "null".
     */
    public static void loadChatFromServerToPrefs(final Activity activity, final String gameIDToLoad, final OnLoadFromServerFinishedListener onLoadFromServerFinishedListener, final ChatList currentLocalChatList) {
        String url = "";
        try {
            String gameIDToSend = "";
            if (gameIDToLoad != null) {
                gameIDToSend = URLEncoder.encode(gameIDToLoad, "UTF-8");
            }
            String maxrowsPart = "";
            if (gameIDToLoad == null) {
                maxrowsPart = "&maxrows=50"; // 50 latest messages
            }
            url = (Defines.URL_CHAT_READ_MESSAGES + "?project=" + Defines.APP_PREFIX + "&gameid=" + gameIDToSend + maxrowsPart);
        } catch (Exception e) {
            throw new RuntimeException("read chat messages url assemble: innye..."+":" + Log.getStackTraceString(e));
        }

        new ZTSHttp.httpGet(activity, url, new ZTSHttp.OnHttpFinishedListener() {
            @Override
            public void OnHttpFinished(ZTSHttp.ResponsePack result) {
                Log.e("CHAT", "Loading from net - on finished");
                // Only a reply with no technical error and a result of exactly "OK" updates the
                // cache.
                if (!result.hasTechnicalError() && ZTSPacket.cmpString(result.result, "OK")) {
                    try {
                        ChatList cl = (new Gson()).fromJson(ZTSPacket.Zip.decompress(Base64.decode(result.resultData, Base64.DEFAULT)), ChatList.class);
                        // The downloaded list replaces the cached list for this game, except that
                        // local messages not yet posted are kept in front of it.
                        ChatList local = getChatCache(gameIDToLoad);
                        if (local != null && local.chatListItems != null) {
                            ArrayList<ChatListItem> merged = new ArrayList<ChatListItem>();
                            for (ChatListItem lcli : local.chatListItems) {
                                // A local message is kept only if it has no dbID and its hashKey
                                // is not in the download. Example: local [X pending, Y with dbID
                                // 5] and server [Y] merge into [X, Y].
                                if (lcli != null && lcli.dbID == null && (cl == null || !cl.hasMessages() || cl.getItemByHash(lcli.hashKey) == null)) {
                                    merged.add(lcli);
                                }
                            }
                            if (!merged.isEmpty()) {
                                if (cl == null) cl = new ChatList();
                                if (cl.hasMessages()) {
                                    for (ChatListItem scli : cl.chatListItems) {
                                        merged.add(scli);
                                    }
                                }
                                cl.chatListItems = merged.toArray(new ChatListItem[merged.size()]);
                            }
                        }
                        // When the server list is empty and nothing is pending, this call erases
                        // the game's cache.
                        saveChatCache(
                                gameIDToLoad,
                                cl);
                        // The listener runs only after a successful save. Errors are logged, and
                        // the listener is not called.
                        if (onLoadFromServerFinishedListener != null)
                            onLoadFromServerFinishedListener.OnLoadFromServerFinished();
                        Log.e("CHAT", "Loading from net - totally finished");
                    } catch (Exception e) {
                        Log.e("CHAT", "Error loading message:" + Log.getStackTraceString(e));
                    }
                }
            }
        }).execute("");
    }

    /**
     * An empty msg does nothing. Otherwise the sender's name and global ID come from the players
     * entry for loggedUser, and the new item has a null dbID, so the postPendingMessages call that
     * follows sends it.
     */
    public static void sendChatMessage(final Activity activity, final String gameIDToLoad, String msg, ETargetType targetType, final TextView txChat, final GameSetupFragment.PlayersData players, String loggedUser, boolean placeTimes) {
        //CHAT
        if (msg.length() > 0) {
            addMessage(new ChatListItem(gameIDToLoad, players.playerDataMap.get(loggedUser).name, players.playerDataMap.get(loggedUser).globalID, targetType, msg));

            loadChatToTextViewLocal(activity, gameIDToLoad, txChat, players, 0, placeTimes);

            postPendingMessages(gameIDToLoad, activity);
        }
    }

    /**
     * One chat message as serialized by Gson. dbID and serverUnixTs come from the server, while
     * hashKey and ts are set when the message is created.
     */
    public static class ChatListItem {
        Integer dbID;
        long serverUnixTs;

        String globalGameID;
        String senderName;
        int senderID;
        ETargetType targetType;
        String targetUserName;
        int targetUserID;
        int hashKey;
        long ts;
        String msg;

        public String getMessageText() {
            return msg;
        }

        /**
         * senderID stays 0 when senderGlobalIDStr is null or not an integer.
         */
        public ChatListItem(String globalGameID, String senderName, String senderGlobalIDStr, ETargetType targetType, String msg) {
            this.globalGameID = globalGameID;
            this.senderName = senderName;
            senderID = 0;
            try {
                senderID = Integer.valueOf(senderGlobalIDStr);
            } catch (Exception ex){};
            this.targetType = targetType;
            this.msg = msg;
            init();
        }

        /**
         * The hash is computed inside the delegated constructor, before the target fields are set,
         * so the target does not affect hashKey. targetUserID stays 0 when its string does not
         * parse.
         */
        public ChatListItem(String globalGameID, String senderName, String senderGlobalIDStr, ETargetType targetType, String msg, String targetUserName, String targetUserGlobalIDStr) {
            this(globalGameID, senderName, senderGlobalIDStr, targetType, msg);
            targetUserID = 0;
            try {
                targetUserID = Integer.valueOf(targetUserGlobalIDStr);
            } catch (Exception ex){};
            this.targetUserName = targetUserName;
        }

        /**
         * senderID is added to the millisecond timestamp as a long before concatenation. Example:
         * senderID 7, ts 1000 and msg "hi" give the string "1007hi", and its hashCode becomes
         * hashKey.
         */
        private void init() {
            ts = System.currentTimeMillis();
            String toHash = "" + (senderID + ts) + msg;
            hashKey = toHash.hashCode();
        }
    }

    public static class ChatList {

        ChatListItem[] chatListItems;

        /**
         * Linear scan that returns the first item with the given hashKey, or null if none matches.
         * It requires a non-null array with no null items.
         */
        public ChatListItem getItemByHash(int hashKey) {
            ChatListItem ret = null;
            for (ChatListItem chatListItem : chatListItems) {
                if (hashKey == chatListItem.hashKey) {
                    ret = chatListItem;
                    break;
                }
            }
            return ret;
        }

        public boolean hasMessages() {
            return chatListItems != null && chatListItems.length > 0;
        }
    }

    public interface OnLoadFromServerFinishedListener {
        void OnLoadFromServerFinished();
    }

    /**
     * Shape of the reply to a post: one entry per message the server stored.
     */
    public class ChatHashIDRels {
        ChatHashIDRel[] chatHashIDRelItems;
    }

    public class ChatHashIDRel {
        Integer dbID;
        int hashKey;
    }

    /**
     * Chooses who may see a message. The renderer filters ALL_ALLIES and SINGLE_PLAYER messages
     * and shows ALL_PLAYERS messages to everyone.
     */
    enum ETargetType {
        ALL_PLAYERS, ALL_ALLIES, SINGLE_PLAYER
    }
}
