/*
 * Keeps per-game chat histories in shared preferences as gzipped Gson JSON, newest message first,
 * and syncs them with a chat server over HTTP. Sending builds a ChatListItem, inserts it at the
 * head of the cached list, redraws the view from cache and posts every entry without a dbID. The
 * server reply maps each message's hashKey to its stored dbID, which is written back into the
 * cache. Loading first renders whatever is cached, then fetches the server list, merges in unsent
 * local entries and the read marker, saves, and renders again. Moderators can edit a message,
 * which is re-posted alone, or open a ban/unban dialog for its sender.
 */
package com.tellevan.strategylibrary.messaging;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.library.zts.Prefs;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSHttp;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.AccountFragment;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.GameSetupFragment;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.SettingsFragment;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.cosmetics.CosmCommon;
import com.tellevan.strategylibrary.player.PlayerInfo;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutionException;

public class Chat {
    public static final int C_MAX_CHR_PER_CHAT_MSG = 250;

    /**
     * Serialized as a whole into one preference per game. chatListItems is kept newest first;
     * lastReadDbID holds the dbID of the newest stored message the user has seen, and is 0 until
     * one has been marked.
     */
    public static class ChatList {
        ArrayList<ChatListItem> chatListItems;
        int lastReadDbID = 0;

        /**
         * are there any cached messages?
         */
        public boolean hasMessages() {
            return chatListItems != null && chatListItems.size() > 0;
        }

        /**
         * if this cache contains nonread message?
         */
        public boolean hasNewMessage() {
            // The list is scanned from its first (newest) entry, and only entries with a dbID count;
            // messages not yet stored on the server never mark the chat as unread.
            if (chatListItems != null) {
                for (int i = 0; i < chatListItems.size(); i++) {
                    ChatListItem cli = chatListItems.get(i);
                    if (cli.dbID != null) {
                        // Equal IDs mean the newest stored message was already read; for example
                        // lastReadDbID 0 with a newest dbID of 5 reports unread.
                        if (lastReadDbID == cli.dbID)
                            return false;
                        //newest persisted message differs from last read one
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * mark last message as read within this chatroom
         */
        public void setLastMessageRead() {
            // The global unread flag is cleared even when the list is empty. Only the in-memory
            // lastReadDbID changes here, so callers must save the list afterwards for the marker
            // to persist, as both local loaders do.
            Prefs.setString(ZTSApplication.getContext(), SettingsFragment.PREF_KEY_CACHE_HAS_UNREAD_CHAT, "N");
            if (chatListItems != null) {
                for (int i = 0; i < chatListItems.size(); i++) {
                    ChatListItem cli = chatListItems.get(i);
                    // Entries without a dbID are skipped, so an unsent message at the head never
                    // becomes the read marker; with no stored message at all, lastReadDbID keeps
                    // its old value.
                    if (cli.dbID != null) {
                        lastReadDbID = cli.dbID;
                        return;
                    }
                }

            }
        }

        /**
         * Linear search returning the first entry with an equal hashKey, or null when none
         * matches. The list itself must be non-null.
         */
        public ChatListItem getItemByHash(int hashKey) {
            for (ChatListItem cli : chatListItems) {
                if (hashKey == cli.hashKey)
                    return cli;
            }
            return null;
        }
    }

    /**
     * One pair from the server's reply to a post: the client-side hashKey of a sent message and
     * the dbID the server stored it under.
     */
    public class ChatHashIDRel {
        int hashKey;
        Integer dbID;
    }

    /**
     * Gson target for the whole post reply; postPendingMessages iterates its array and copies each
     * dbID onto the cached item with the same hashKey.
     */
    public class ChatHashIDRels {
        ChatHashIDRel[] chatHashIDRelItems;
    }

    /**
     * One chat message. A null dbID means the server has not confirmed storing it;
     * postPendingMessages sends exactly those entries, and the reply fills the field in.
     */
    public static class ChatListItem {
        /**
         * does message exists on server?
         */
        Integer dbID;
        /**
         * message creators globalID
         */
        int senderID;
        /**
         * message creator name
         */
        String senderName;

        /**
         * text of message
         */
        String msg;
        /**
         * type of message - allplayers/allies/oneplayer
         */
        ETargetType targetType;
        /**
         * target or null on client
         */
        String targetUserName;
        /**
         * target or 0 on client (globalID)
         */
        int targetUserID;
        /**
         * timestamp in Unix Time at server side
         */
        long serverUnixTs;
        /**
         * Client creation time in milliseconds, set once by init and part of the hashKey.
         */
        long ts;
        String globalGameID;
        /**
         * hash key of message
         */
        int hashKey;
        /**
         * Numeric cosmetic ID held as a string, or null when no avatar is selected; hasAvatar and
         * getAvatarID parse it.
         */
        public String avatar;
        public PlayerInfo.EAvatarType avatarType;

        /**
         * A senderGlobalID that is null or not an integer leaves senderID at 0, the value the
         * renderers and the audience filter treat as a sender without a player, shown to everyone.
         * init runs last, so the hash covers the final senderID and msg.
         */
        public ChatListItem(String globalGameID, String senderName, String senderGlobalID, ETargetType targetType, String msg) {
            this.globalGameID = globalGameID;
            this.senderName = senderName;
            this.senderID = 0;

            try {
                this.senderID = Integer.valueOf(senderGlobalID);
            } catch (Exception e) {

            }
            this.targetType = targetType;
            this.msg = msg;
            init();
        }

        /**
         * Same fallback for the target: an unparsable targetUserID becomes 0, so
         * isPlayerAuthorized then compares the current user ID against the string 0.
         */
        public ChatListItem(String globalGameID, String senderName, String senderGlobalID, ETargetType targetType, String msg, String targetUserName, String targetUserID) {
            this(globalGameID, senderName, senderGlobalID, targetType, msg);
            this.targetUserID = 0;

            try {
                this.targetUserID = Integer.valueOf(targetUserID);
            } catch (Exception e) {

            }
            this.targetUserName = targetUserName;

        }

        public void setUnixTimeToNow() {
            // Seconds, not milliseconds, matching serverUnixTs; a non-zero value makes both
            // renderers print a time prefix for the row.
            this.serverUnixTs = System.currentTimeMillis() / 1000;
        }

        private void init() {
            ts = System.currentTimeMillis();
            // senderID + ts is numeric addition before the string concatenation, so sender 7 at ts
            // 1000 with msg hi hashes the string 1007hi. This hash ties a sent message to the
            // server's reply and lets the refresh merge skip entries the server already returned.
            hashKey = (senderID + ts + msg).hashCode();
        }

        public boolean hasAvatar() {
            // An empty or non-numeric avatar counts as none; getAvatarID then returns 0.
            return !Tools.isStrEmpty(avatar) && Tools.isNumeric(avatar);
        }

        public int getAvatarID() {
            return Tools.isNumeric(avatar) ? Integer.valueOf(avatar) : 0;
        }

        public String getMessageText() {
            return msg;
        }
    }


    /**
     * Audience of a message; isPlayerAuthorized restricts ALL_ALLIES and SINGLE_PLAYER rows for
     * display, while ALL_PLAYERS rows always pass.
     */
    public enum ETargetType {
        ALL_PLAYERS,
        ALL_ALLIES,
        SINGLE_PLAYER
    }


    //GLOBAL - server Messaging
    public static void addMessage(ChatListItem cli) {
        // Reversing, appending and reversing back puts cli at the head. For a cache [C,B,A] the
        // list becomes [A,B,C], then [A,B,C,D], then [D,C,B,A]. With no cache a new ChatList is
        // started, and the result is saved at once, so a following postPendingMessages finds the
        // new entry.
        ChatList chatList = Chat.getChatCache(cli.globalGameID);
        if (chatList == null)
            chatList = new ChatList();
        //newest should be first

        if (chatList.chatListItems == null) {
            chatList.chatListItems = new ArrayList<ChatListItem>();
        } else {
            //make it asc order
            Collections.reverse(chatList.chatListItems);
            // The copy gives the list a fresh ArrayList holding the same entries in ascending
            // order before the append.
            final ArrayList<ChatListItem> newList = new ArrayList<ChatListItem>();
            for (int i = 0; i < chatList.chatListItems.size(); i++)
                newList.add(chatList.chatListItems.get(i));
            chatList.chatListItems = newList;
        }

        chatList.chatListItems.add(cli);
        //return desc order
        Collections.reverse(chatList.chatListItems);
        saveChatCache(cli.globalGameID, chatList);
    }

    /**
     * Serializes the edited list, gzips it and posts it, then blocks on get() until the request
     * finishes. Returns false when zipping fails or the wait is interrupted or the task throws;
     * otherwise true, without inspecting the response.
     */
    public static boolean postModeratedMessages(ChatList updatedMessages, final Activity param) {
        String strToSend = ZTSPacket.Serializing.getStringZipped((new Gson()).toJson(updatedMessages));
        if (null == strToSend)
            return false;
        try {
            new ZTSHttp.httpPostFileAttachment(strToSend.getBytes(), Defines.URL_CHAT_POST_MODERATED_MESSAGES + "?project=" + Defines.APP_PREFIX, new ZTSHttp.OnHttpFinishedListener() {

                @Override
                public void OnHttpFinished(ZTSHttp.ResponsePack _rp) {
                    boolean isTechnicalErr = _rp.hasTechnicalError();

                }
            }).execute("").get();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        } catch (ExecutionException e) {
            e.printStackTrace();
            return false;
        }
        return true;

    }

    /**
     * Reads the cache for the game, keeps only entries with a null dbID and posts them gzipped; a
     * missing cache means nothing to send. The call returns before the reply arrives.
     */
    @SuppressWarnings({"unchecked", "unused"})
    public static void postPendingMessages(final String globalGameID, final Activity appContext) {
        ChatList pendingMessages = Chat.getChatCache(globalGameID);
        if (null == pendingMessages)
            return;
        //keep only messages not yet persisted on server

        final ArrayList<ChatListItem> messagesTemp = new ArrayList<ChatListItem>();
        // A stored cache has a non-empty list, because saveChatCache removes the preference
        // instead of saving an empty one.
        for (int i = 0; i < pendingMessages.chatListItems.size(); i++) {
            if (pendingMessages.chatListItems.get(i).dbID == null) {
                messagesTemp.add(pendingMessages.chatListItems.get(i));
            }
        }
        // This filtered list is only sent, never saved, so the stored cache keeps all its entries.
        pendingMessages.chatListItems = new ArrayList<ChatListItem>();
        for (ChatListItem cli : messagesTemp)
            pendingMessages.chatListItems.add(cli);


        String strToSend = ZTSPacket.Serializing.getStringZipped((new Gson()).toJson(pendingMessages));
        if (null == strToSend)
            return;
        // The reply is handled asynchronously in the listener below, after this method has
        // returned.
        new ZTSHttp.httpPostFileAttachment(strToSend.getBytes(), Defines.URL_CHAT_POST_MESSAGES + "?project=" + Defines.APP_PREFIX, new ZTSHttp.OnHttpFinishedListener() {

            @Override
            public void OnHttpFinished(ZTSHttp.ResponsePack _rp) {
                boolean isTechnicalErr = _rp.hasTechnicalError();
                if (!isTechnicalErr) {

                    try {
                        // Any failure to unzip, parse or look up here falls into the catch and
                        // leaves the cache as it was, so the entries keep a null dbID and are sent
                        // again by the next postPendingMessages.
                        final String repResultJsonStr = ZTSPacket.Serializing.getStringUnzipped(_rp.resultData);

                        ChatHashIDRels messageRels = (new Gson()).fromJson(repResultJsonStr, ChatHashIDRels.class);
                        // The cache is read again here rather than reusing pendingMessages, so the
                        // dbIDs go into the current stored list, including entries added while the
                        // request was out, and not into the filtered copy.
                        ChatList cl = getChatCache(globalGameID);

                        boolean modifiedChat = false;
                        String debugData = "Finished:";
                        for (ChatHashIDRel messageRel : messageRels.chatHashIDRelItems) {
                            debugData += messageRel.hashKey + "=" + messageRel.dbID + ";";
                            //find item by hashKey
                            ChatListItem clItem = cl.getItemByHash(messageRel.hashKey);
                            // Reply pairs whose hashKey has no entry in the current cache are
                            // ignored.
                            if (clItem != null) {
                                clItem.dbID = messageRel.dbID;
                                modifiedChat = true;
                            }
                        }
                        //if something modified (dbids refreshed) - save
                        if (modifiedChat)
                            saveChatCache(globalGameID, cl);
                    } catch (Exception e) {
                    }
                }
            }
        }).execute("");
    }

    /**
     * One preference key per game; a null globalGameID, used for the global chat, is concatenated
     * as the text null.
     */
    public static String getChatCachePrefName(String globalGameID) {
        return SettingsFragment.PREF_KEY_GAME_CHAT_PREFIX + globalGameID;
    }

    /**
     * Returns null when nothing is stored or when unzipping or parsing fails; callers treat both
     * cases as no history.
     */
    public static ChatList getChatCache(String globalGameID) {
        final Context a = ZTSApplication.getContext();
        final String prefName = getChatCachePrefName(globalGameID);
        final String dataStringGZIPped = Prefs.getString(a, prefName, "");
        ChatList cacheData = null;
        if (!ZTSPacket.isStrEmpty(dataStringGZIPped)) {
            try {
                final String dataString = ZTSPacket.Serializing.getStringUnzipped(dataStringGZIPped);
                cacheData = new Gson().fromJson(dataString, ChatList.class);
            } catch (Exception e) {
            }
        }
        if (cacheData == null) {
            return null;
        }
        return cacheData;
    }

    /**
     * Synchronized so saves from the UI and from HTTP callbacks do not interleave. A null or empty
     * list removes the preference and counts as success; a zip failure returns false and keeps the
     * previously stored value.
     */
    public static synchronized boolean saveChatCache(String globalGameID, ChatList cacheData) {
        final Context a = ZTSApplication.getContext();
        final String prefName = getChatCachePrefName(globalGameID);
        if (cacheData == null || cacheData.chatListItems == null || cacheData.chatListItems.size() == 0) {
            Prefs.remove(a, prefName);
            return true;
        }

        final String dataStringUnzipped = (new Gson()).toJson(cacheData);
        String dataStringZipped;
        dataStringZipped = ZTSPacket.Serializing.getStringZipped(dataStringUnzipped);
        if (dataStringZipped == null)
            return false;
        Prefs.setString(a, prefName, dataStringZipped);
        return true;
    }

    public interface OnLoadFromServerFinishedListener {
        public void OnLoadFromServerFinished();
    }


    /**
     * load data to textview from cache
     */
    public static void loadChatToTextViewLocal(final Activity appContext, final String globalGameID, final TextView txChat, final GameSetupFragment.PlayersData players, final int placeNoMessagesCaptionOnAreaResID, boolean placeDaysAndDates, boolean showModerationTargets) {
        // An empty game ID means the global chat; isGameRelated then suppresses the target markers
        // in each row.
        final boolean isGameRelated = !ZTSPacket.isStrEmpty(globalGameID);
        ChatList chatData = getChatCache(globalGameID);
        final String currentUserID = AccountFragment.getLoggedPlayerGlobalID(appContext);
        if (chatData != null && chatData.hasMessages()) {
            // Marking read and saving happen before the reverse below, so the stored list stays
            // newest first; the reversed list is only used for rendering and is not saved again.
            chatData.setLastMessageRead();
            saveChatCache(globalGameID, chatData);

            // One current time in seconds is taken for all rows, so each row's time text is
            // computed against the same moment.
            final long nowUnixTs = System.currentTimeMillis() / 1000;
            //redirect messages from desc to asc (newest on bottom)
            Collections.reverse(chatData.chatListItems);
            //now append ordered messages
            final SpannableStringBuilder ssb = new SpannableStringBuilder();
            int cntMidder = 0;
            // Entries with senderID 0 bypass the audience filter; all others go through
            // isPlayerAuthorized against the logged-in player.
            for (ChatListItem cli : chatData.chatListItems) {

                //if not player then abort
                if (cli != null && (cli.senderID == 0 || isPlayerAuthorized(players, currentUserID, cli, cli.targetType))) {
                    if (!showModerationTargets)
                        Chat.appendFormattedMsgToList(players, isGameRelated, nowUnixTs, ssb, cli);
                    else {
                        //append button
                        ClickableSpan clickableSpan = new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {

                            }
                        };
                        // The marker span covers the three characters of (!) starting at the
                        // current end of the builder.
                        final int pos = ssb.toString().length();
                        ssb.append("(!)");
                        ssb.setSpan(clickableSpan, pos, pos + 3,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


                        Chat.appendModeratorFormattedMsgToList(players, isGameRelated, nowUnixTs, ssb, cli);
                    }
                    if (cli.dbID != null && cntMidder < cli.dbID)
                        cntMidder = cli.dbID;
                }
            }

            // Normal rows are HTML source text, so the builder's string is parsed here; moderation
            // rows are plain text with spans and are set directly so their clickable markers
            // survive.
            if(!showModerationTargets) {
                //make text clickable
                Spanned sp = Html.fromHtml(ssb.toString());
                txChat.setText(sp, TextView.BufferType.SPANNABLE);
            }
            else
            {
                txChat.setText(ssb);
            }
            // LinkMovementMethod lets clickable spans and parsed links in the text react to taps.
            txChat.setMovementMethod(LinkMovementMethod.getInstance());
            VisualPack.textViewScrollBottom(txChat);
        } else if (placeNoMessagesCaptionOnAreaResID > 0) {
            txChat.setText(Lang.getString(placeNoMessagesCaptionOnAreaResID));
        }
    }

    public static void loadChatToListViewLocal(final Activity appContext, final String globalGameID, final ListView lvChat, final GameSetupFragment.PlayersData players, final int placeNoMessagesCaptionOnAreaResID, boolean placeDaysAndDates, boolean showModerationTargets) {
        final boolean isGameRelated = !ZTSPacket.isStrEmpty(globalGameID);
        ChatList chatData = getChatCache(globalGameID);
        final String currentUserID = AccountFragment.getLoggedPlayerGlobalID(appContext);
        if (chatData != null && chatData.hasMessages()) {
            chatData.setLastMessageRead();
            saveChatCache(globalGameID, chatData);

            //redirect messages from desc to asc (newest on bottom)
            Collections.reverse(chatData.chatListItems);
            // The list is reversed to oldest first before the adapter gets it; unlike the TextView
            // path, no isPlayerAuthorized call is made here.
            ChatListArrayAdapter listAdapter = new ChatListArrayAdapter(appContext, R.layout.chat_list_item, android.R.id.text1, chatData.chatListItems, lvChat, players, showModerationTargets);
            ListAdapter _la = lvChat.getAdapter();
            // Hands the previous adapter's cacheAvatarImages object to the new adapter instead of
            // starting it with a fresh one.
            if(_la != null && _la instanceof  ChatListArrayAdapter )
            {
                listAdapter.cacheAvatarImages = ((ChatListArrayAdapter) _la).cacheAvatarImages;
            }
            lvChat.setAdapter(listAdapter);
            // Selecting the last row scrolls to the newest message, which is at the bottom after
            // the reverse.
            lvChat.setSelection(listAdapter.getCount() - 1);

        }
    }


    /**
     * append found message to list
     */
    private static int appendModeratorFormattedMsgToList(GameSetupFragment.PlayersData players, boolean isGameRelated, long nowUnixTs, SpannableStringBuilder ssb, ChatListItem cli) {

        // Plain-text row for the moderation view, shaped like T # Bob@*:hi plus a newline, where T
        // is the time text when serverUnixTs is set; senders with ID 0 get only their name. Target
        // markers appear only in game chats. Returns the index where the message text starts.
        if (cli.senderID != 0) {

            String chatTimeText = cli.serverUnixTs > 0 ? Defines.getTimeString(cli.serverUnixTs, nowUnixTs) + " " : "";
            ssb.append(chatTimeText);
            ssb.append("# ");
            ssb.append(cli.senderName);
        } else {
            ssb.append(cli.senderName);
        }

        if(isGameRelated)
        {
            if(cli.targetType == ETargetType.ALL_PLAYERS)
            {
                ssb.append("@*");
            }
            else if(cli.targetType == ETargetType.SINGLE_PLAYER)
            {
                ssb.append("@" + cli.targetUserName);
            }
        }
        ssb.append(":");
        final int rowStartIdx = ssb.toString().length();
        ssb.append(cli.getMessageText());
        ssb.append("\n");
        return rowStartIdx;
    }


    /**
     * append found message to list
     */
    private static int appendFormattedMsgToList(GameSetupFragment.PlayersData players, boolean isGameRelated, long nowUnixTs, SpannableStringBuilder ssb, ChatListItem cli) {
        // Builds HTML source for one row: optional bold time, a # in the sender's player color,
        // the escaped bold name, a target marker and the escaped text, ending in br. A null
        // senderName is shown as username null: and the ID. Returns the start index of the message
        // text.
        final String senderNameTxt = cli.senderName == null ? "username null:" + cli.senderID : cli.senderName;


        // Falls back to black when the sender is not in playerDataMap or has no color; otherwise
        // the EColors constant name serves as the HTML color name.
        String colorStr = "black";

        if (cli.senderID != 0) {

            // players must be non-null whenever a message has a non-zero sender.
            if (players.playerDataMap.get(String.valueOf(cli.senderID)) != null) {
                Defines.EColors oppColor = Defines.EColors.NO_PLAYER;
                try {
                    oppColor = players.playerDataMap.get(String.valueOf(cli.senderID)).color;
                } catch (Exception e) {
                }

                if (oppColor != null)
                    colorStr = oppColor.name();
            }

            // Messages built by sendChatMessage never get serverUnixTs set, so their rows show no
            // time until a server refresh replaces them.
            String chatTimeText = cli.serverUnixTs > 0 ? "<strong>" + Defines.getTimeString(cli.serverUnixTs, nowUnixTs) + " " + "</strong>" : "";
            ssb.append(chatTimeText);
            ssb.append("<font color='");
            ssb.append(colorStr);
            ssb.append("'>");
            ssb.append("# ");
            ssb.append("</font>");
            ssb.append("<strong>");
            ssb.append(TextUtils.htmlEncode(senderNameTxt));
            ssb.append("</strong>");
        } else {
            ssb.append("<strong>");
            ssb.append(TextUtils.htmlEncode(senderNameTxt));
            ssb.append("</strong>");
        }

        if (isGameRelated) {
            if (cli.targetType == ETargetType.ALL_PLAYERS) {
                ssb.append("@*");
            } else if (cli.targetType == ETargetType.SINGLE_PLAYER) {
                // The @ and target name are escaped together, so characters in the name cannot
                // open HTML tags.
                ssb.append(TextUtils.htmlEncode("@" + cli.targetUserName));
            }
        }
        ssb.append(":");
        final int rowStartIdx = ssb.toString().length();
        //user text is escaped, it is rendered as html
        final String msgText = cli.getMessageText();
        ssb.append(msgText == null ? null : TextUtils.htmlEncode(msgText));
        ssb.append("<br>");
        return rowStartIdx;
    }

    /**
     * ouput of target filtered according to current account
     */
    private static boolean isPlayerAuthorized(GameSetupFragment.PlayersData players, String currentUserID, ChatListItem cli, ETargetType targetType) {
        // ALL_ALLIES rows pass only if the current player shares a team with the sender;
        // SINGLE_PLAYER rows pass only if the current player is the target or the sender, compared
        // as strings, e.g. targetUserID 42 matches currentUserID 42. ALL_PLAYERS rows always pass.
        boolean res = true;
        res = targetType != ETargetType.ALL_ALLIES || players.isPlayerInTeamWithPlayer(currentUserID, String.valueOf(cli.senderID));
        //recipient is this client ID?
        res = res && (targetType != ETargetType.SINGLE_PLAYER || ZTSPacket.cmpString(String.valueOf(cli.targetUserID), currentUserID) || ZTSPacket.cmpString(String.valueOf(cli.senderID), currentUserID));

        return res;
    }

    /**
     * Edit dialog for one message. OK overwrites cli.msg, posts a one-item list and waits for it,
     * then reloads the global chat into the ListView in moderation mode; the neutral button opens
     * the ban dialog for the sender.
     */
    public static void showModerateDialog(final Activity appContext, final ListView adapter, final GameSetupFragment.PlayersData players, final ChatListItem cli) {
        final VisualPack.ArtDialog a = VisualPack.ArtDialog.makeArtDialog(appContext, R.layout.dialog_dialog_chat_global);
        final EditText input = (EditText)a.visibleLayout.findViewById(R.id.edMessage);
        input.setText(cli.getMessageText());

        a.txtTitle.setText(R.string.dialog_game_setup_chat_modify_title);
        a.txtMsg.setText(R.string.dialog_game_setup_chat_modify_msg);


        a.btNeutral.setVisibility(View.VISIBLE);
        a.btNeutral.setText(R.string.account_user_status_ban);

        a.btOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newText = input.getText().toString();
                cli.msg = newText;
                ChatList cl = new ChatList();
                cl.chatListItems = new ArrayList<ChatListItem>();
                cl.chatListItems.add(cli);
                Chat.postModeratedMessages(cl, appContext);
                Chat.loadChatToListView(appContext, null, adapter, players, true, true);
                a.cancel();
            }

        });
        a.btNeutral.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBanDialog(appContext, cli);

            }
        });

        // The layout parameters are copied from the window and applied after show, giving the
        // dialog full screen width.
        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(a.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;

        a.show();
        a.getWindow().setAttributes(lp);
    }

    /**
     * OK bans and the neutral button unbans cli.senderID through AccountFragment.netUserBanUnban,
     * each then closing the dialog; the cancel button is only made visible here.
     */
    private static void showBanDialog(final Activity appContext, final ChatListItem cli) {
        final AccountDataHandler adh = new AccountDataHandler();

        final VisualPack.ArtDialog dialogBan = VisualPack.ArtDialog.makeArtDialog(appContext);
        dialogBan.txtTitle.setText(R.string.ZTS_Information);
        dialogBan.txtMsg.setText(Lang.getString(R.string.account_user_status_ban_dialog_text) + "(" + cli.senderName+")");
        dialogBan.btCancel.setVisibility(View.VISIBLE);
        dialogBan.btNeutral.setVisibility(View.VISIBLE);
        dialogBan.btNeutral.setText(R.string.account_user_status_unban);
        dialogBan.btNeutral.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AccountFragment.netUserBanUnban(adh, appContext, cli.senderID, false);
                dialogBan.cancel();
            }
        });
        dialogBan.btOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountFragment.netUserBanUnban(adh, appContext, cli.senderID, true);
                dialogBan.cancel();
            }
        });
        dialogBan.btOK.setText(R.string.account_user_status_ban);
        dialogBan.show();

    }

    /**
     * load data to textview
     */
    public static void loadChatToTextView(final Activity appContext, final String globalGameIDToLoad, final TextView txChat, final GameSetupFragment.PlayersData players, final boolean placeDaysAndDates, final boolean showModerationTargets) {
        // Draws the cached history at once, then refreshes from the server and draws again once
        // the refresh has saved; if the request fails, the first drawing stays.
        Log.e("CHAT", "Loading from local");
        loadChatToTextViewLocal(appContext, globalGameIDToLoad, txChat, players, 0, placeDaysAndDates, showModerationTargets);
        Log.e("CHAT", "Loading from net");
        loadChatFromServerToPrefs(appContext, globalGameIDToLoad, new OnLoadFromServerFinishedListener() {

            @Override
            public void OnLoadFromServerFinished() {
                Log.e("CHAT", "Loading from net ready");
                loadChatToTextViewLocal(appContext, globalGameIDToLoad, txChat, players, 0, placeDaysAndDates, showModerationTargets);
                Log.e("CHAT", "Loading from called local");
            }
        }, null);
    }

    /**
     * load data to listview
     */
    public static void loadChatToListView(final Activity appContext, final String globalGameIDToLoad, final ListView lvChat, final GameSetupFragment.PlayersData players, final boolean placeDaysAndDates, final boolean showModerationTargets) {
        // Same two-step load as loadChatToTextView, with the ListView adapter as target.
        Log.e("CHAT", "Loading from local");
        loadChatToListViewLocal(appContext, globalGameIDToLoad, lvChat, players, 0, placeDaysAndDates, showModerationTargets);
        Log.e("CHAT", "Loading from net");
        loadChatFromServerToPrefs(appContext, globalGameIDToLoad, new OnLoadFromServerFinishedListener() {

            @Override
            public void OnLoadFromServerFinished() {
                Log.e("CHAT", "Loading from net ready");
                loadChatToListViewLocal(appContext, globalGameIDToLoad, lvChat, players, 0, placeDaysAndDates, showModerationTargets);
                Log.e("CHAT", "Loading from called local");
            }
        }, null);
    }

    /**
     * call server for data refreshing from server to local storage for later usage
     */
    public static void loadChatFromServerToPrefs(final Activity appContext, final String globalGameIDToLoad, final OnLoadFromServerFinishedListener listener, ChatList chatList) {
        // A null game ID requests the global chat: gameid is left empty and at most 50 rows are
        // asked for. The ID is URL-encoded, and an encoding failure is rethrown unchecked.
        String url;
        try {
            final String gameIDEncoded = globalGameIDToLoad != null ? URLEncoder.encode(globalGameIDToLoad, "UTF-8") : "";
            final String maxRows = globalGameIDToLoad == null ? "&maxrows=50" : "";
            url = Defines.URL_CHAT_READ_MESSAGES + "?project=" + Defines.APP_PREFIX + "&gameid=" + gameIDEncoded + maxRows;
        } catch (Exception e) {
            throw new RuntimeException("read chat messages url assemble: innye...:" + Log.getStackTraceString(e));
        }
        new ZTSHttp.httpGet(url, new ZTSHttp.OnHttpFinishedListener() {

            @Override
            public void OnHttpFinished(ZTSHttp.ResponsePack _rp) {
                Log.e("CHAT", "Loading from net - on finished");
                boolean isTechnicalErr = _rp.hasTechnicalError();
                // Only a response without technical error and with result OK is applied; otherwise
                // the cache is untouched and the listener is not called.
                if (!isTechnicalErr && ZTSPacket.cmpString(_rp.result, "OK")) {
                    try {
                        // The server list replaces the cached list for this game; lastReadDbID
                        // and messages not yet stored on the server are carried over from the old
                        // cache, so the read marker and unsent messages survive a refresh.
                        final ChatList chat = (new Gson()).fromJson(ZTSPacket.Serializing.getStringUnzipped(_rp.resultData), ChatList.class);
                        ChatList cachedChat = getChatCache(globalGameIDToLoad);
                        if (cachedChat != null) {
                            chat.lastReadDbID = cachedChat.lastReadDbID;
                            if (cachedChat.chatListItems != null) {
                                if (chat.chatListItems == null)
                                    chat.chatListItems = new ArrayList<ChatListItem>();
                                final ArrayList<ChatListItem> unsent = new ArrayList<ChatListItem>();
                                for (ChatListItem cli : cachedChat.chatListItems)
                                    if (cli.dbID == null && chat.getItemByHash(cli.hashKey) == null)
                                        unsent.add(cli);
                                // Inserting at index 0 keeps the unsent entries at the head,
                                // matching the newest-first order. An entry the server list
                                // already holds by hashKey is not added twice.
                                chat.chatListItems.addAll(0, unsent);
                            }
                        }

                        // The listener runs only after the save, so the reload it triggers reads
                        // the merged list; a parse failure skips both.
                        saveChatCache(globalGameIDToLoad, chat);
                        if (listener != null)
                            listener.OnLoadFromServerFinished();
                        Log.e("CHAT", "Loading from net - totally finished");
                    } catch (Exception e) {
                        Log.e("CHAT", "Error loading message:" + Log.getStackTraceString(e));
                    }
                }

            }
        }).execute("");
    }

    public static void sendChatMessage(Activity appContext, String globalGameID, String newMessage, ETargetType chatRecipients, TextView txChat, GameSetupFragment.PlayersData players, String currentPlayerID, boolean placeDaysAndDates, boolean showModerationTargets) {
        // Whitespace-only input is ignored and the text is trimmed. The current player must be in
        // playerDataMap, whose name and globalID become the sender. The message is cached first so
        // the redraw shows it and the post finds it with a null dbID.
        if (newMessage.trim().length() > 0) {
            ChatListItem cli = new ChatListItem(globalGameID, players.playerDataMap.get(currentPlayerID).name, players.playerDataMap.get(currentPlayerID).globalID, chatRecipients, newMessage.trim());

            Chat.addMessage(cli);
            Chat.loadChatToTextViewLocal(appContext, globalGameID, txChat, players, 0, placeDaysAndDates, showModerationTargets);
            Chat.postPendingMessages(globalGameID, appContext);
        }
    }

    public static void sendChatMessageListBased(Activity activity, String globalGameID, String newMessage, ETargetType chatRecipients, ListView lvChat, GameSetupFragment.PlayersData players, String currentPlayerID, boolean placeDaysAndDates, boolean showModerationTargets) {
        // Besides the steps of sendChatMessage, records the selected avatar cosmetic, null when
        // the selection is 0 or less, and stamps the time so the row shows it before the server
        // confirms.
        if (newMessage.trim().length() > 0) {
            final AccountDataHandler adh = new AccountDataHandler();
            int avatarSelected = adh.getAccountData().getSelectedCosmetic(CosmCommon.ECosmeticType.AVATAR);
            String avatarID = avatarSelected > 0 ? avatarSelected + "" : null;

            ChatListItem cli = new ChatListItem(globalGameID, players.playerDataMap.get(currentPlayerID).name, players.playerDataMap.get(currentPlayerID).globalID, chatRecipients, newMessage.trim());
            cli.avatar = avatarID;
            cli.setUnixTimeToNow();
            Chat.addMessage(cli);

            Chat.loadChatToListViewLocal(activity, globalGameID, lvChat, players, 0, placeDaysAndDates, showModerationTargets);
            Chat.postPendingMessages(globalGameID, activity);
        }

    }
}
