/*
 * Connects the app to the map market server through asynchronous ZTSHttp requests. These requests
 * list uploaded maps, download or load one map, fetch and render comments, post a comment or
 * status change, and upload a draft map. Each request builds a URL from the project prefix and
 * query parameters. For results marked "OK", resultData holds zipped JSON, which is unzipped and
 * parsed by Gson into the inner classes whose field names match the JSON keys. Comments go round a
 * loop: loadCommentsToTextView renders them and stores the user's own comment as the view's tag,
 * marketChatClick reads that tag to prefill its dialog, and after marketMapReviseOrComment
 * finishes, the comments are loaded into the same view again.
 */
package com.tellevan.strategylibrary;

import android.app.Activity;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSHttp;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.core.ZTS.ZTSMultiToggleButton;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.Maps;

public class Marketplace {

    /**
     * Called by marketMapDownload once the request has passed the technical error check.
     */
    public interface OnMarketMapDownloadFinishedListener {
        void onMarketMapDownloadFinished();
    }

    /**
     * Sends the download request with the map id string, upload post id, user and the rating as
     * query values, appended exactly as passed. Only the technical error check gates the callback;
     * the response body is not read here.
     */
    public static void marketMapDownload(final Activity activity, String mapIdStr, int mupId, String userID, int setRating,
                                         final OnMarketMapDownloadFinishedListener onMapDownloadFinishedListener) {
        String url = Defines.URL_MARKET_MAP_DOWNLOAD + "?project="+
                Defines.APP_PREFIX+"&mapidstr="+mapIdStr+
                "&mupid="+mupId+
                "&user="+userID+"&gem="+setRating;
        new ZTSHttp.httpGet(url, new ZTSHttp.OnHttpFinishedListener(){
            @Override
            public void OnHttpFinished(ZTSHttp.ResponsePack presult)
            {
                // handleNetTechnicalError returns true when the request failed, and in that case
                // the listener is never called.
                if (Tools.handleNetTechnicalError(activity,presult)){//there was an error, leave without results
                    return;
                }

                if (onMapDownloadFinishedListener != null)
                    onMapDownloadFinishedListener.onMarketMapDownloadFinished();
            }
        }).execute("");
    }




    /**
     * Body of a comment or status change that marketMapReviseOrComment turns into JSON with Gson,
     * so the field names are the keys the server receives.
     */
    public static class MarketMapChange {
        int userID;
        Integer mupID;
        String mapKey;
        String setTo;
        String msg;
        Integer rating;

        public MarketMapChange(Integer _mupID, String _mapKey, String _setTo, Integer _rating, String _msg) {
            // An empty logged-in id gives userID 0; any other value must parse as an integer, or
            // Integer.valueOf throws NumberFormatException.
            String senderID = AccountDataHandler.getLoggedPlayerGlobalID(ZTSApplication.getContext());
            if (ZTSPacket.isStrEmpty(senderID)){
                this.userID = 0;
            }else{
                this.userID = Integer.valueOf(senderID);
            }

            this.mupID = _mupID;
            this.mapKey = _mapKey;
            this.setTo = _setTo;
            this.msg = _msg;
            this.rating = _rating;
            // A null setTo or "NOCHG" means no status change. Any other value is prefixed to the
            // message. For example, "FIXABLE" with "ok" becomes "[&#8658;fixable]ok".
            // encodeCommentText keeps that arrow entity, and getCommentTextForModifying strips the
            // prefix again.
            if (_setTo==null || ZTSPacket.cmpString(_setTo,"NOCHG")){
                //there is no change, we keep our message as is
            }else{
                //we have a change so we have to indicate it in our message info text and revision
                this.msg = "["+"&#8658;"+_setTo.toLowerCase()+"]"+this.msg;
            }

        }
    }

    /**
     * Gson target for queryMarketMapList; the array stays null when the JSON has no matching key.
     */
    public class MarketMapList {
        MarketMapListItem[] marketMapListItem;
    }

    /**
     * queryMarketMapList sends these as the pub parameter: PUBLIC as "P", OWN as "O", and
     * TO_REVISE falls to the else branch as "R".
     */
    public enum EMarketListMode {PUBLIC, TO_REVISE, OWN}

    public class MarketMapListItem {

        String mupStatus;
        int mapGlobalID;
        String campName;
        String mapKey;
        int versionNr;
        int campOrder;
        int downloads;
        int gemPrice;
        int reviseMupId;
        Float stars;
        int ownerUsID;
        /**
         * A pending revision takes priority over the public post: reviseMupId 7 and publicMupId 42
         * give 7, while reviseMupId 0 gives 42.
         */
        public int getMupID(){
            if (reviseMupId>0) return reviseMupId; else return publicMupId;
        }
        int publicMupId;
        String ownerUserName;
    }

    /**
     * Fetches the market list for the logged-in user in the chosen mode. The listener is called
     * only on success; on a technical error, a result other than "OK", or a parse failure, the
     * caller gets no callback at all.
     */
    public static void queryMarketMapList(final Activity activity, final OnLoadFromServerFinishedListener onFinishedListener,
                                          EMarketListMode mode){
        String finalUrl = Defines.URL_MARKET_GET_MAP_LIST +"?project="+
                Defines.APP_PREFIX+
                "&user="+AccountDataHandler.getLoggedPlayerGlobalID(activity);

        if (mode == EMarketListMode.PUBLIC){
            finalUrl=finalUrl+"&pub=P";
        }else if (mode == EMarketListMode.OWN){
            finalUrl=finalUrl+"&pub=O";
        }else{
            finalUrl=finalUrl+"&pub=R"; //revise
        }
        new ZTSHttp.httpGet(finalUrl, new ZTSHttp.OnHttpFinishedListener(){
            @Override
            public void OnHttpFinished(ZTSHttp.ResponsePack presult)
            {

                // This returns silently without a toast or dialog, so callers must not wait on the
                // listener to clear a loading state.
                if (presult.hasTechnicalError() ||
                        !ZTSPacket.cmpString(presult.result,"OK")) return;//there was an error, leave without results



                try{
                    // resultData comes zipped; it is unzipped into a JSON string before Gson maps
                    // it onto MarketMapList.
                    MarketMapList dt = new Gson().fromJson(ZTSPacket.Serializing.getStringUnzipped(presult.resultData),
                            MarketMapList.class);
                    if (onFinishedListener!=null) onFinishedListener.OnLoadFromServerFinished(dt);

                }catch (Exception e){
                    // A parse failure is only logged, and the listener is skipped.
                    Log.e("MARKET", "Error loading message:"+Log.getStackTraceString(e));


                }

            }
        }).execute("");
    }

    /**
     * Loads the map of the given market upload post (mup) from the server.
     */
    public static void getMarketMap(int mupId, final Activity activity, final OnMapLoadFromServerFinishedListener onMapLoadFinishedListener){

        // Builds the request from the upload post id alone, with no user parameter.
        String url = Defines.URL_MARKET_GET_MAP +"?project="+
                Defines.APP_PREFIX+
                "&mup="+mupId;

        new ZTSHttp.httpGet(url, new ZTSHttp.OnHttpFinishedListener(){
            @Override
            public void OnHttpFinished(ZTSHttp.ResponsePack presult)
            {

                Log.e("MARKET","Loading map from net - on finished");

                // dt stays null on a request error or a parse exception, so the listener below
                // always runs and gets null in those cases.
                MapIdent dt = null;
                if (presult.hasTechnicalError() ||
                        !ZTSPacket.cmpString(presult.result,"OK")) {
                    //error: the listener gets a null map
                }else{
                    try {
                        dt = new Gson().fromJson(ZTSPacket.Serializing.getStringUnzipped(presult.resultData),
                                MapIdent.class);

                        Log.e("MARKET","Loading from net - totally finished");
                    }catch (Exception e){
                        Log.e("MARKET", "Error loading message:"+Log.getStackTraceString(e));
                    }
                }

                // The raw response pack goes along so the caller can check result or
                // resultInternal when the map is null.
                if (onMapLoadFinishedListener!=null) onMapLoadFinishedListener.OnMapLoadFromServerFinished(dt, presult);
            }
        }).execute("");
    }
    /**
     * Fetches up to 50 comments for the map and the given user, then renders them into txView. The
     * optional listener receives the parsed data before the view is filled.
     */
    public static void loadCommentsToTextView(final Activity activity, final String mapKey, final TextView txView,
    final OnLoadMarketMapCommentsFromServerFinishedListener onFinishedListener){
        String finalUrl = null;
        String player = AccountFragment.getLoggedPlayerGlobalID(activity);
        try {
            finalUrl = Defines.URL_MARKET_GET_COMMENTS + "?project="+
                    Defines.APP_PREFIX+
                    "&mapkey="+mapKey+"&user="+player+"&maxrows=50";

        }catch (Exception e){
            // Any exception while building the URL is rethrown unchecked with its stack trace in
            // the message.
            throw new RuntimeException("Market: read chat messages url assemble: innye...:"+Log.getStackTraceString(e));
        }

        new ZTSHttp.httpGet(finalUrl, new ZTSHttp.OnHttpFinishedListener(){
            @Override
            public void OnHttpFinished(ZTSHttp.ResponsePack presult)
            {

                Log.e("MARKET","Loading from net - on finished");

                // Only a technical error shows a toast, and only when activity is not null. A
                // result other than "OK" without a technical error leaves the view unchanged and
                // skips the listener.
                if (presult.hasTechnicalError()){

                    if (null != activity) {
                        Toast.makeText(activity, Lang.getString(R.string.warning_no_internet_to_load_comments)
                                + "- err:"+presult.resultInternal, Toast.LENGTH_LONG).show();
                    }

                }else if (ZTSPacket.cmpString(presult.result, "OK")) {
                    try {
                        MarketMapComments dt = new Gson().fromJson(ZTSPacket.Serializing.getStringUnzipped(presult.resultData),
                                MarketMapComments.class);

                        // The listener runs before rendering, so it has already been told even if
                        // loadCommentsToTextViewFromList later throws and the exception is only
                        // logged.
                        if (onFinishedListener!=null) onFinishedListener.onLoadMarketMapCommentsFromServerFinished(dt);

                        loadCommentsToTextViewFromList(txView, dt);

                        Log.e("MARKET","Loading from net - totally finished");
                    }catch (Exception e){

                        Log.e("MARKET", "Error loading message:"+Log.getStackTraceString(e));
                    }
                }

            }
        }).execute("");
    }

    /**
     * Builds one HTML string for all comments and sets it on the view. Entries with senderID 0
     * show only the bold sender name; others show the optional time and a "#" marker before the
     * name. A rating from 1 upwards adds five star entities, and the comment text follows on its
     * own line.
     */
    public static void loadCommentsToTextViewFromList(TextView txView, MarketMapComments listMarketMapComments) {
        // On null or empty data the view keeps its earlier text and tag untouched.
        if (listMarketMapComments == null || !listMarketMapComments.hasComments()) return;

        StringBuilder finalMessage = new StringBuilder();


        // Seconds, to match serverUnixTs; Defines.getTimeString gets both values and formats the
        // comment time against the present.
        long currentUnixTime = System.currentTimeMillis()/1000;
        for (MarketMapComment marketMessageComment: listMarketMapComments.marketMapComments) {
            // A null slot in the server array is skipped rather than rendered.
            if (marketMessageComment == null) continue;
            if (marketMessageComment.senderID != 0) {//normal message
                finalMessage.append(marketMessageComment.serverUnixTs > 0 ? "<strong>" + Defines.getTimeString(marketMessageComment.serverUnixTs, currentUnixTime) + " </strong>" : "");
                finalMessage.append("<font color='black'># </font><strong>");
                // Sender names are HTML-encoded so that markup in a name shows as text;
                // String.valueOf turns a null name into "null".
                finalMessage.append(TextUtils.htmlEncode(String.valueOf(marketMessageComment.senderName)));
                finalMessage.append("</strong>");
            }else{
                finalMessage.append("<strong>");
                finalMessage.append(TextUtils.htmlEncode(String.valueOf(marketMessageComment.senderName)));
                finalMessage.append("</strong>");
            }
            // A rating of 0, which marketChatClick sends when no stars are set, draws no stars at
            // all.
            if ((marketMessageComment.rating != null) && marketMessageComment.rating > 0) {
                finalMessage.append("(");
                // i runs from 1 to 5, so a rating of 3 gives three filled stars and two empty
                // ones, and any rating above 5 gives five filled.
                for (int i = 1; i < 6; i++) {
                    if (marketMessageComment.rating >= i) {
                        finalMessage.append("&#9733;");
                    } else {
                        finalMessage.append("&#9734;");
                    }
                }
                finalMessage.append(")");
            }
            finalMessage.append(":<br>");
            finalMessage.append(encodeCommentText(marketMessageComment.getCommentText()));
            finalMessage.append("<br>");
        }
        // The tag is set only when the user's own comment has text; otherwise any tag from an
        // earlier load stays on the view.
        if (listMarketMapComments.currentUserComment != null && !ZTSPacket.isStrEmpty(listMarketMapComments.currentUserComment.comment)){
            //kept on the view so marketChatClick can prefill the user's own comment
            txView.setTag(listMarketMapComments.currentUserComment);
        }
        // Html.fromHtml turns the strong and font tags, the line breaks and the entities into
        // styled spans.
        txView.setText(Html.fromHtml(finalMessage.toString()), TextView.BufferType.SPANNABLE);
    }

    /**
     * htmlEncode turns "&#8658;" into "&amp;#8658;"; the replace restores it so the arrow renders.
     * A null text becomes "null" through String.valueOf.
     */
    private static String encodeCommentText(String text) {
        //the status change arrow added by MarketMapChange is kept as an entity
        return TextUtils.htmlEncode(String.valueOf(text)).replace("&amp;#8658;", "&#8658;");
    }

    /**
     * Serializes postData to JSON, zips it and posts it as a file attachment. If zipping returns
     * null, the method returns early and the listener is never called.
     */
    public static void marketMapReviseOrComment(final Activity activity, MarketMapChange postData,
                                                final OnMarketMapReviseOrCommentFinishedListener onFinishedListener) {
        String json = new Gson().toJson(postData);
        String compressed = ZTSPacket.Serializing.getStringZipped(json);
        if (compressed == null) return;
        String url = Defines.URL_MARKET_REVISE_OR_COMMENT +"?project="+
                Defines.APP_PREFIX;

        new ZTSHttp.httpPostFileAttachment(compressed.getBytes(), url, new ZTSHttp.OnHttpFinishedListener() {
            @Override
            public void OnHttpFinished(ZTSHttp.ResponsePack presult) {

                // On a technical error the listener is skipped, so the comment view is not
                // reloaded.
                if (Tools.handleNetTechnicalError(activity, presult)){//there was an error, leave without results
                    return;
                }
                // The server's result text itself is shown as the message when it is not "OK".
                if (!ZTSPacket.cmpString(presult.result, "OK")){
                    final VisualPack.ArtDialog dlg = VisualPack.ArtDialog.makeArtDialog(activity);
                    dlg.txtTitle.setText(R.string.ZTS_Information);
                    dlg.txtMsg.setText(presult.result);
                    dlg.btCancel.setVisibility(View.GONE);
                    dlg.btOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dlg.cancel();
                        }
                    });
                    dlg.show();
                }

                // This runs after the dialog is shown, even for a result other than "OK", so the
                // caller still reloads the comments.
                if (onFinishedListener != null) onFinishedListener.onMarketMapReviseOrCommentFinished();
            }
        }).execute("");

    }




    /**
     * Uploads the edited draft map with the gem award, map type and campaign name and order. Both
     * outcomes end in an information dialog, and no callback is given to the caller.
     */
    public static void sendMap(final Game game, final Activity activity, final int howMuchGemsToAward, String campName, int campOrder){
        String mapType = "SKIRMISH";
        // A FIX map is posted as type "RANDOM"; every other map type is posted as "SKIRMISH".
        if (game.modifiedMapIdent.mapType== Maps.EMapTypes.FIX) mapType = "RANDOM"; else mapType="SKIRMISH";
        String json = GameUtils.sendEditDraftGenerateJson(game);

        String playerID = AccountFragment.getLoggedPlayerGlobalID(activity);

        String compressed = ZTSPacket.Serializing.getStringZipped(json);
        // If zipping fails, the method returns without any message to the user.
        if (compressed == null)
            return;

        String url = Defines.URL_MARKET_POST_MAP+"?project="+
                Defines.APP_PREFIX+"&user="+playerID+
                    "&gems="+howMuchGemsToAward+"&ty="+mapType+
                        "&camp="+campName+"&campnr="+campOrder;

        new ZTSHttp.httpPostFileAttachment(compressed.getBytes(), url, new ZTSHttp.OnHttpFinishedListener(){
            @Override
            public void OnHttpFinished(ZTSHttp.ResponsePack presult)
            {
                if (presult.hasTechnicalError() || !ZTSPacket.cmpString(presult.result,"OK")){
                    //posting failed, show the error info
                    String techInfo = presult.hasTechnicalError() ? "\n\n"+presult.resultInternal : "";
                    final String msg = Lang.getString(R.string.market_send_draft_tech_error) + techInfo + "\n\n" + presult.result+
                            "\n\n"+presult.resultData;
                    // "WAIT_FOR_REVISION" is replaced by a localized text about post limits; every
                    // other failure shows the full assembled message.
                    String displayMsg = (ZTSPacket.cmpString(presult.result,"WAIT_FOR_REVISION")) ? Lang.getString(R.string.market_send_draft_error_no_more_map_post) : msg;
                    final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(activity);
                    dialog.txtTitle.setText(R.string.ZTS_Information);
                    dialog.txtMsg.setText(displayMsg);
                    dialog.btCancel.setVisibility(View.GONE);
                    dialog.btOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.cancel();
                        }
                    });

                    dialog.show();

                    // This return keeps the success dialog below from also opening after a
                    // failure.
                    return;
                }

                // Reached only when the post succeeded with "OK".
                final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(activity);
                dialog.txtTitle.setText(R.string.ZTS_Information);
                dialog.txtMsg.setText(R.string.ZTS_Finished);
                dialog.btCancel.setVisibility(View.GONE);
                dialog.btOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
                dialog.show();
            }
        }).execute("");

    }


    /**
     * Gson target for loadCommentsToTextView. currentUserComment is the requesting user's own
     * comment, which ends up as the view's tag for marketChatClick to reuse.
     */
    public class MarketMapComments{
        MarketMapComment[] marketMapComments;
        Float ratingAverage;
        MarketMapComment currentUserComment;
        /**
         * Returns false for both a missing array and an empty one, which makes the renderer return
         * early.
         */
        public boolean hasComments(){
            return (marketMapComments != null && marketMapComments.length > 0);
        }
    }

    /**
     * One comment as sent by the server. senderID 0 marks an entry that the renderer shows without
     * a time or the "#" marker.
     */
    public class MarketMapComment {
        String senderName;
        String comment;
        Integer rating;
        int senderID;
        long serverUnixTs;

        public String getCommentText() {
            return comment;
        }

        /**
         * Cuts everything up to the first "]" to drop the status prefix added by MarketMapChange.
         * For example, "[&#8658;fixable]ok" becomes "ok". Any text containing "]" is cut there,
         * prefix or not.
         */
        public String getCommentTextForModifying() {
            String comment = getCommentText();

            if (comment.contains("]")){
                comment = comment.substring(comment.indexOf("]")+1);
            }
            return comment;
        }
    }

    public static interface OnLoadMarketMapCommentsFromServerFinishedListener{
        public void onLoadMarketMapCommentsFromServerFinished(MarketMapComments listMarketMapComments);
    }

    public static interface OnLoadFromServerFinishedListener{
        public void OnLoadFromServerFinished(MarketMapList namesOfMaps);
    };


    /**
     * Receives a null map on failure, together with the response pack that explains it.
     */
    public static interface OnMapLoadFromServerFinishedListener{
        public void OnMapLoadFromServerFinished(MapIdent fileNameOnServer, ZTSHttp.ResponsePack presult);
    };

    public static interface OnMarketMapReviseOrCommentFinishedListener{
        public void onMarketMapReviseOrCommentFinished();
    }



    /**
     * Returns the string resource id of the first failed check, or null when the map may be
     * posted. The order decides which message appears: with maxTurnsFor2Star at 0 and no intro
     * text, only the star message comes back.
     */
    public static Integer checkMapMarketPostable(Game game) {
        if ((game.modifiedMapIdent.maxTurnsFor2Star==0) || (game.modifiedMapIdent.maxTurnsFor3Star==0)) {
            return R.string.market_map_post_check_stars;
        }else if (!game.modifiedMapIdent.hasIntroText()) {
            return R.string.market_map_post_check_intro;
        }else if (game.modifiedMapIdent.starterPlayer == null) {
            return R.string.market_map_post_check_starterplayer;
        }else if (!AccountFragment.isUserAbleToModifMaps()){
            // The played-map check applies only to users who cannot modify maps: their map needs a
            // global id in the local save, or the post is refused.
            if (LocalSaveManager.getLs(ZTSApplication.getContext())
                    .getGlobalIDForMapName(game.modifiedMapIdent.mapKey, false)==null) {
                return R.string.market_map_post_check_is_played_map;
            }
        }
        return null;
    }

    /**
     * Opens the rate-and-comment dialog, prefilled from the view's tag when one is set. On OK it
     * sends the change and then reloads the comments into txComments.
     */
    public static void marketChatClick(final Activity activity, final Integer mupId, final String mapKey, final TextView txComments){

        final  VisualPack.ArtDialog dialog=VisualPack.ArtDialog.makeArtDialog(activity, R.layout.dialog_market_rate_comment);
        final EditText edComment = (EditText) dialog.visibleLayout.findViewById(R.id.edComment);
        final RatingBar ratingBar =  (RatingBar) dialog.visibleLayout.findViewById(R.id.ratingBar);

        if (txComments != null && txComments.getTag()!=null){
            // The cast relies on the tag being the MarketMapComment that
            // loadCommentsToTextViewFromList stored.
            MarketMapComment cmt = (MarketMapComment) txComments.getTag();
            edComment.setText(cmt.getCommentTextForModifying());
            if (cmt.rating != null) ratingBar.setRating(cmt.rating);
        }

        final ZTSMultiToggleButton btStatus = (ZTSMultiToggleButton)  dialog.visibleLayout.findViewById(R.id.btStatus);


            // Only moderators see the status toggle; its three keys are the setTo values
            // MarketMapChange understands, and it starts at index 0, "NOCHG".
            if (AccountFragment.isUserTesterMarketModerator()){
                btStatus.setVisibility(View.VISIBLE);
                ZTSMultiToggleButton.StateItem[] stateItems = new ZTSMultiToggleButton.StateItem[3];
                stateItems[0] = new ZTSMultiToggleButton.StateItem("NoChange", null, "NOCHG");
                stateItems[1] = new ZTSMultiToggleButton.StateItem("Needs fixes", null, "FIXABLE");
                stateItems[2] = new ZTSMultiToggleButton.StateItem("Publishing", null, "PUBLISHED");
                btStatus.initButton(stateItems, 0);
            }else{
                btStatus.setVisibility(View.GONE);
            }

        dialog.txtTitle.setText(R.string.dialog_market_comment_title);
        dialog.txtMsg.setVisibility(View.GONE);
        dialog.btOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This returns before dialog.cancel, so profane text leaves the dialog open for
                // editing.
                if(Defines.isProfaneTextAndWarn(activity, edComment.getText().toString())) return;
                // The moderator check is repeated at click time; non-moderators always send
                // "NOCHG", so they cannot add a status prefix.
                String to = AccountFragment.isUserTesterMarketModerator() ? btStatus.getCurrentStateKey() : "NOCHG";
                // Math.round turns the float rating into a whole star count, for example 3.5 to 4,
                // and an unset bar gives 0.
                marketMapReviseOrComment(activity, new Marketplace.MarketMapChange(mupId, mapKey,
                                to,
                                Math.round(ratingBar.getRating()),
                                edComment.getText().toString()), new OnMarketMapReviseOrCommentFinishedListener() {
                            @Override
                            public void onMarketMapReviseOrCommentFinished() {
                                // A null listener is passed because only the text view needs
                                // refreshing.
                                if (txComments != null) loadCommentsToTextView(activity, mapKey, txComments, null);
                            }
                        });
                // The dialog closes right away without waiting for the server to reply.
                dialog.cancel();
            }
        });
        // The neutral button closes the dialog without sending anything.
        dialog.btNeutral.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.show();

    }
}
