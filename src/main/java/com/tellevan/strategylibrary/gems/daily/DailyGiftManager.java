/*
 * Runs the daily-gift screen: a gate checks the account and app version, then a full-screen dialog
 * is inflated and filled from the server over HTTP GET. The packs response is unzipped and parsed
 * by Gson into ResponseDailyPacks; if its isH flag is false only a message is shown, otherwise
 * each pack's box is drawn and the collect button is set up. Tapping collect calls the collect
 * endpoint, and on "OK" the gift is granted locally, the caller's refresh listener runs, and the
 * same view is reloaded and redrawn from the server. Every network method reports through a
 * listener and throws a RuntimeException if that listener is null.
 */
package com.tellevan.strategylibrary.gems.daily;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSHttp;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Application;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.MainMenuFragment;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.account.Gifts;
import com.tellevan.strategylibrary.account.shop.GemIncome;
import com.tellevan.strategylibrary.core.FragmentActivityLocalized;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.cosmetics.CosmCommon;
import com.tellevan.strategylibrary.server.GameUploadManager;

public class DailyGiftManager {

    /**
     * Only a logged-in account on a current app version reaches showDailyDialog. Every other case
     * gets a one-button warning dialog, and the old-version case also gets a store link button.
     */
    public static void showDailyDialogCaller(Activity activity,OnRefreshGiftButtonNeedListener onRefreshGiftButtonNeedListener) {
        boolean bHasAccount = AccountDataHandler.hasAccount();
        Application.VersionInfo versionInfo = Application
                .hasOldAppVersion();
        if(bHasAccount && !versionInfo.hasOldAppVersion()) {
            showDailyDialog(activity,onRefreshGiftButtonNeedListener); //User is logged and have actual versions

        }
        else {
            VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(activity);

            artDialog.txtTitle.setText(R.string.ZTS_Warning);

            // Set only in the old-version branch, so the market link button is added just for that
            // message.
            boolean needDownloadLink = false;
            if(!bHasAccount) {
                artDialog.txtMsg.setText(R.string.daily_not_logged_in);
            }
            else if(versionInfo.hasOldAppVersion()) {
                artDialog.txtMsg.setText(R.string.daily_wrong_version);
                needDownloadLink = true;
            }
            else {
                artDialog.txtMsg.setText("You can not access DailyGift for reason: 15");
            }

            artDialog.btCancel.setVisibility(View.GONE);

            if(needDownloadLink) MainMenuFragment.addDialogMarketLinkButton(activity, artDialog);

            artDialog.btOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    artDialog.cancel();
                }
            });

            artDialog.show();
        }

    }

    /**
     * The layout is inflated once and handed to netFillFromServer before show(). The boxes and
     * collect button are filled in whenever the server answers, which can be after the dialog is
     * already visible.
     */
    public static void showDailyDialog(Activity activity,OnRefreshGiftButtonNeedListener onRefreshGiftButtonNeedListener) {
        final Dialog dialog = new Dialog(activity, R.style.Theme_App_NoNav);


        View view = activity.getLayoutInflater().inflate(R.layout.daily_gift, null);

        // Close buttons are wired before any server data arrives, so the dialog can be dismissed
        // even if loading never finishes.
        initCloseButtons(dialog, view);

        netFillFromServer(view,activity,onRefreshGiftButtonNeedListener);

        dialog.setContentView(view);

        dialog.setTitle(R.string.dialogtc_title);

        dialog.show();

        //Fullscreen dialog box

        Window window = dialog.getWindow();

        FragmentActivityLocalized.hideSystemBarsOnWindow(window); // fullscreen
    }

    /**
     * Also used after a successful collect to redraw the same view. A null response, which means
     * the data could not be decoded, leaves the view as it is and shows no message. An isH of
     * false shows the HSH dialog and draws nothing.
     */
    public static void netFillFromServer(View view,Activity activity,OnRefreshGiftButtonNeedListener onRefreshGiftButtonNeedListener) {

        netLoadDailyPacksFromServer(activity,new OnLoadDailyPacksFromServerFinishedListener() {
            @Override
            public void onLoadDailyPacksFromServerFinished(ResponseDailyPacks responseDailyPacks) {

                if(responseDailyPacks != null) {

                    if (!responseDailyPacks.isH) {
                        showHshMessage(activity);
                    } else { //Хеш прошел проверку

                        redrawBoxes(responseDailyPacks, view, activity);

                        initCollectButtonAndText(responseDailyPacks, view, activity,onRefreshGiftButtonNeedListener);
                    }
                }
            }
        });

    }

    /**
     * Future items are reordered first. Each pack then fills the box picked by its dayPosition and
     * is labelled with its day number, e.g. day 4 gives "Day 4". The count label is "x" plus the
     * amount only above one: an amount of 3 gives "x3", an amount of 1 gives an empty label.
     */
    public static void redrawBoxes(ResponseDailyPacks responseDailyPacks,View view,Activity activity) {

        responseDailyPacks.reOrderFutureItems(); //Be sure future items is not need reorder

        for(DailyPack dailyPack:responseDailyPacks.packs) {
            // Only the first item of each pack is drawn, so a pack whose items list is empty makes
            // get(0) throw.
            DailyItem itemScheme = dailyPack.items.get(0); //На текущий момент всегда только одно вложение

            int res = Gifts.getProperDrawable(itemScheme.giftType,itemScheme.amount);

            String count = itemScheme.amount > 1 ? "x" + itemScheme.amount : "";

            String dayName = "Day " + dailyPack.day;

            String hoverMsg = getBoxHoverText(itemScheme);

            setPack(activity,view, dailyPack.dayPosition, dailyPack.state, dayName, res, count, hoverMsg);
        }
    }

    /**
     * Text is the gift-name prefix, then the rarity name capitalized with a trailing space, then
     * the capitalized gift name, then a rarity description. LEGENDARY uses its own description
     * string, COMMON adds none, and any other rarity formats the generic string with its name. A
     * null rarity drops both rarity parts.
     */
    public static String getBoxHoverText(DailyItem itemScheme) {
        String rarityPrefix = "";
        String japaneseWordRarity = "";

        CosmCommon.ECosmeticRarity rarity = Gifts.getCosmeticItemRarity(itemScheme.giftType);
        if(rarity != null) {
            String rarityName = Tools.capitalize(rarity.name().toLowerCase());
            rarityPrefix = rarityName + " ";
            if(rarity == CosmCommon.ECosmeticRarity.LEGENDARY)
                japaneseWordRarity = Lang.getString(R.string.gift_rarity_description_legendary);
            else if(rarity == CosmCommon.ECosmeticRarity.COMMON)
                japaneseWordRarity =  "";
            else japaneseWordRarity = Lang.getString(R.string.gift_rarity_description,rarityName);
        }
        String giftNameSecure = Lang.getString(R.string.gift_name_prefix);
        String giftName = Gifts.getPrizeNiceName(itemScheme.giftType);

        return giftNameSecure + " " + rarityPrefix + Tools.capitalize(giftName) + japaneseWordRarity;
    }

    /**
     * Made non-cancelable, so back presses and outside taps do nothing and only OK closes it.
     * Shown when the packs response has isH false.
     */
    public static void showHshMessage(Activity activity) {

        VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(activity);

        artDialog.txtTitle.setText(R.string.ZTS_Information);
        artDialog.txtMsg.setText("HSH problem on retrieving collectibles");

        artDialog.btCancel.setVisibility(View.GONE);

        artDialog.setCancelable(false);

        artDialog.btOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                artDialog.cancel();
            }
        });

        artDialog.show();
    }

    /**
     * Same non-cancelable single-OK pattern. Used for the granted-gift text and for unrecognised
     * server results.
     */
    public static void showMessageReceived(Activity activity,String msg) {

        VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(activity);

        artDialog.txtTitle.setText(R.string.ZTS_Information);
        artDialog.txtMsg.setText(msg);

        artDialog.btCancel.setVisibility(View.GONE);

        artDialog.setCancelable(false);

        artDialog.btOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                artDialog.cancel();
            }
        });

        artDialog.show();
    }

    /**
     * The box view is found by resource name "item" plus displayNumber, e.g. 3 looks up id
     * "item3". If no such id exists, findViewById returns null and the calls below throw. The
     * state picks the border, whether the image is grayscaled, whether the check mark shows and
     * whether the texts are enabled.
     */
    public static void setPack(Activity activity,View view, int displayNumber, DailyPack.EPackState state, String dayText, int imgRes, String countText, String txtHover) {

        Drawable img;
        int backGround;
        Context ctx = ZTSApplication.getContext();

        // These defaults stay in effect for any state the switch does not list.
        backGround = R.drawable.daily_gift_boder;
        img = ctx.getResources().getDrawable(imgRes);

        boolean bDrawCheckMark = false;
        boolean bActive = true;
        switch (state) {
            case FUTURE:
                backGround = R.drawable.daily_gift_boder;
                img = ctx.getResources().getDrawable(imgRes);
                break;
            case TODAY:
                backGround = R.drawable.daily_gift_boder_today;
                img = ctx.getResources().getDrawable(imgRes);
                break;
            // TODAY_RECEIVED keeps the today border but is grayscaled, disabled and check-marked
            // like RECEIVED. Only the border tells the two apart.
            case TODAY_RECEIVED:
                bActive = false;
                bDrawCheckMark = true;
                backGround = R.drawable.daily_gift_boder_today;
                img = ctx.getResources().getDrawable(imgRes);
                img = Tools.convertToGrayscale(img);
                break;
            case RECEIVED:
                bActive = false;
                bDrawCheckMark = true;
                backGround = R.drawable.daily_gift_boder_received;
                img = ctx.getResources().getDrawable(imgRes);
                img = Tools.convertToGrayscale(img);
                break;
        }

        // Получаем блок
        int blockId = ctx.getResources().getIdentifier("item" + displayNumber, "id", ctx.getPackageName());
        View item = view.findViewById(blockId);

        item.setElevation(4);

        // setOutlineAmbientShadowColor exists only from API 28 (P), so older devices skip it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) item.setOutlineAmbientShadowColor(0xDEC000);

        // Фон блока
        item.setBackgroundResource(backGround);

        // Текст (день)
        TextView txt = item.findViewById(R.id.dayTxt);
        txt.setText(dayText);
        txt.setEnabled(bActive);
        txt.setVisibility(View.VISIBLE);

        TextView txtImg = item.findViewById(R.id.dayImg);
        txtImg.setBackground(img);

        txtImg.setText(countText);
        txtImg.setVisibility(View.VISIBLE);
        txtImg.setEnabled(bActive);

        // Tapping the gift image opens an info dialog showing the text built by getBoxHoverText.
        txtImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(activity);

                artDialog.txtTitle.setText(R.string.ZTS_Information);
                artDialog.txtMsg.setText(txtHover);

                artDialog.btCancel.setVisibility(View.GONE);

                artDialog.btOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        artDialog.cancel();
                    }
                });

                artDialog.show();
            }
        });

        // Галочка
        ImageView check = item.findViewById(R.id.imgCheckMark);
        // GONE rather than INVISIBLE, so unchecked boxes reserve no space for the mark.
        check.setVisibility(bDrawCheckMark ? View.VISIBLE : View.GONE);

    }

    /**
     * Both the top close view and the bottom button share one listener that cancels the dialog.
     */
    public static void initCloseButtons(Dialog dialog, View view) {

        View btClose = view.findViewById(R.id.btClose);
        Button btCloseBottom = view.findViewById(R.id.btClose2);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        };

        btClose.setOnClickListener(onClickListener);
        btCloseBottom.setOnClickListener(onClickListener);

        Tools.setButtonOrTextFontAndColor(btCloseBottom);

    }

    /**
     * Shows the collect button only when the response says today's pack is collectable. Otherwise
     * it shows the response's requirement message in its place.
     */
    public static void initCollectButtonAndText(ResponseDailyPacks responseDailyPacks,View view, Activity activity,OnRefreshGiftButtonNeedListener onRefreshGiftButtonNeedListener) {


        Button btCollect = view.findViewById(R.id.btCollect);
        TextView txtRequirement = view.findViewById(R.id.txtRequirement);

        boolean isTodayPackCollectable = responseDailyPacks.isTodayPackCollectable();

        if(isTodayPackCollectable) {
            btCollect.setVisibility(View.VISIBLE);
            txtRequirement.setVisibility(View.GONE);
            btCollect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The button is hidden as soon as it is tapped, before the request runs, so it
                    // cannot start a second request. It stays hidden if the server answers
                    // anything but "OK", until the next redraw.
                    btCollect.setVisibility(View.GONE);

                    // Taken from the response this button was built from, so its dayPosition is
                    // the one sent to the server and its first item is the one granted.
                    final DailyPack todayPack = responseDailyPacks.getTodayPack();

                    netSetCollectedToday(activity, todayPack.dayPosition, new OnNetSetCollectedTodayFinishedListener() {
                        @Override
                        public void OnNetSetCollectedTodayFinished() {


                            DailyItem dailyItem = todayPack.items.get(0);
                            boolean isCollectTodayPack = true;
                            // The gift is granted locally only after the server accepted the
                            // collect, and the returned text is shown to the player.
                            String msg = Gifts.collectAndReturnMsg(null, dailyItem.giftType, dailyItem.amount, GemIncome.EGemSources.DAILY,isCollectTodayPack);

                            showMessageReceived(activity, msg);

                            onRefreshGiftButtonNeedListener.onRefreshGiftButtonNeed();

                            // Reloads the packs so the boxes and button reflect the server's state
                            // after the collect.
                            netFillFromServer(view,activity,onRefreshGiftButtonNeedListener);

                        }
                    });


                }
            });

            Tools.setButtonOrTextFontAndColor(btCollect);

        }
        else {
            btCollect.setVisibility(View.GONE);
            txtRequirement.setText(responseDailyPacks.getNonCollectableMessage());
            txtRequirement.setVisibility(View.VISIBLE);
        }

    }

    /**
     * The query string is built by plain concatenation of project prefix, logged player global id
     * and the GameUploadManager.getH value. The listener check runs before the request, so a null
     * listener fails right away instead of inside the callback.
     */
    public static void netLoadDailyPacksFromServer(Activity activity, OnLoadDailyPacksFromServerFinishedListener onLoadDailyPacksFromServerFinishedListener) {

        String urlLoadPacks = Defines.URL_DAILY_LOAD_PACKS + "?"
                + "project=" + Defines.APP_PREFIX + "&"
                + "user=" + AccountDataHandler.getLoggedPlayerGlobalID(ZTSApplication.getContext()) + "&"

                + "h=" + GameUploadManager.getH();


        if(onLoadDailyPacksFromServerFinishedListener == null) {
            throw new RuntimeException("Wrong call to netLoadDailyPacksFromServer, no listener set");
        }

        new ZTSHttp.httpGet(urlLoadPacks,  new ZTSHttp.OnHttpFinishedListener() {
            @Override
            public void OnHttpFinished(ZTSHttp.ResponsePack response) {
                // A true return from handleNetTechnicalError ends handling here, and the listener
                // is not called.
                if (!Tools.handleNetTechnicalError(activity, response)) {
                    if (ZTSPacket.cmpString(response.result, "OK")) {
                        try {
                            // Any failure in unzipping or JSON parsing lands in the catch and
                            // reports null, which netFillFromServer ignores.
                            String dailyPacksResult = ZTSPacket.Serializing.getStringUnzipped(response.resultData);

                            Gson gson = new Gson();

                            ResponseDailyPacks responseDailyPacks = gson.fromJson(dailyPacksResult, ResponseDailyPacks.class);

                            if(onLoadDailyPacksFromServerFinishedListener != null) {
                                onLoadDailyPacksFromServerFinishedListener.onLoadDailyPacksFromServerFinished(responseDailyPacks);
                            }
                        }
                        catch (Exception e) {
                            if(onLoadDailyPacksFromServerFinishedListener != null) {
                                onLoadDailyPacksFromServerFinishedListener.onLoadDailyPacksFromServerFinished(null);
                            }
                        }

                    } else {
                        // Any result other than OK shows a message instead of calling the listener.
                        showMessageReceived(activity, "Unknown server response: " + response.result);
                    }
                }
            }
        }).execute("");

    }

    /**
     * dayPosition is sent as the day parameter. Only an "OK" result calls the listener. "ALREADY"
     * shows the already-collected warning, and any other result shows its raw text. A technical
     * error, checked with hasTechnicalError, produces nothing at all.
     */
    public static void netSetCollectedToday(Activity activity, int dayPosition, OnNetSetCollectedTodayFinishedListener onNetSetCollectedTodayFinishedListener) {

        String urlSetCollected = Defines.URL_DAILY_COLLECT + "?"
                + "project=" + Defines.APP_PREFIX + "&"
                + "user=" + AccountDataHandler.getLoggedPlayerGlobalID(ZTSApplication.getContext()) + "&"
                + "day=" + dayPosition + "&"
                + "h=" + GameUploadManager.getH();


        if(onNetSetCollectedTodayFinishedListener == null) {
            throw new RuntimeException("Wrong call to netSetCollectedToday, no listener set");
        }

        new ZTSHttp.httpGet(urlSetCollected,  new ZTSHttp.OnHttpFinishedListener() {
            @Override
            public void OnHttpFinished(ZTSHttp.ResponsePack pack) {
                if (!pack.hasTechnicalError()) {

                    if (ZTSPacket.cmpString(pack.result, "OK")) {

                        onNetSetCollectedTodayFinishedListener.OnNetSetCollectedTodayFinished();
                    }
                    else if(ZTSPacket.cmpString(pack.result,"ALREADY")) {
                        VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(activity);

                        artDialog.txtTitle.setText(R.string.ZTS_Warning);
                        artDialog.txtMsg.setText(R.string.daily_already_collected);

                        artDialog.btCancel.setVisibility(View.GONE);

                        artDialog.btOK.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                artDialog.cancel();
                            }
                        });

                        artDialog.show();

                    }
                    else {
                        showMessageReceived(activity, "Unknown server response: " + pack.result);
                    }

                }
            }
        }).execute("");

    }

    /**
     *  Asks the server whether today's gift has not been collected yet; the listener receives true if the answer is "Y"
     */
    public static void netNotYetCollectedToday(OnNetNotYetCollectedTodayFinishedListener onNetNotYetCollectedTodayFinishedListener) {

        // Same project, user and h parameters as the other endpoints, with no day parameter.
        String urlWasNotyetCollectedToday = Defines.URL_DAILY_WAS_NOT_COLLECT_TODAY + "?"
                + "project=" + Defines.APP_PREFIX + "&"
                + "user=" + AccountDataHandler.getLoggedPlayerGlobalID(ZTSApplication.getContext()) + "&"
                + "h=" + GameUploadManager.getH();



        if(onNetNotYetCollectedTodayFinishedListener == null) {
            throw new RuntimeException("Wrong call to netSetCollectedToday, no listener set");
        }

        new ZTSHttp.httpGet(urlWasNotyetCollectedToday,  new ZTSHttp.OnHttpFinishedListener() {
            @Override
            public void OnHttpFinished(ZTSHttp.ResponsePack pack) {
                if (!pack.hasTechnicalError()) {

                    // Checks resultData, not result. Any value other than exactly "Y" counts as
                    // already collected, and on a technical error the listener is never called.
                    boolean todayNotYetCollected = ZTSPacket.cmpString(pack.resultData,"Y");

                    onNetNotYetCollectedTodayFinishedListener.OnNetNotYetCollectedTodayFinished(todayNotYetCollected);


                }
            }
        }).execute("");

    }

    /**
     * Called only when the collect endpoint answers "OK".
     */
    public interface OnNetSetCollectedTodayFinishedListener {
        public void OnNetSetCollectedTodayFinished();
    }

    /**
     * Receives true when the server's result data was "Y".
     */
    public interface OnNetNotYetCollectedTodayFinishedListener {
        public void OnNetNotYetCollectedTodayFinished(boolean bCollectable);
    }

    /**
     * Receives null when the server said "OK" but the data could not be unzipped or parsed.
     */
    public interface OnLoadDailyPacksFromServerFinishedListener {
        public void onLoadDailyPacksFromServerFinished(ResponseDailyPacks responseDailyPacks);
    }

    /**
     * Called after a successful collect, before the dialog reloads, so the caller can update its
     * own gift button.
     */
    public interface OnRefreshGiftButtonNeedListener {
        public void onRefreshGiftButtonNeed();
    }

}
