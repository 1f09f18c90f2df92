/*
 * Static helpers for invites: sending the invite email with the player's referral ID, deriving
 * that ID, and collecting an invite's prize. Collecting sends the invite ID to the server. On an
 * OK result it hands the prize type and count to Gifts with the friend gem source, shows the
 * returned message if asked to, and then broadcasts a refresh so open invite lists reload. Errors
 * and the no-account case are shown in an OK-only dialog on the given activity.
 */
package com.tellevan.strategylibrary.account.invites;

import android.app.Activity;
import android.util.Base64;
import android.view.View;

import com.library.zts.Prefs;
import com.library.zts.ZTSHttp;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.account.Gifts;
import com.tellevan.strategylibrary.account.shop.GemIncome;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;

public class InvitesManager {


    /**
     * Only players with an account can invite, since the email carries their referral ID.
     */
    public static void sendInviteEmail(Activity activity) {
        if (AccountDataHandler.hasAccount()) {
            String refID = getUserReferralID();
            // The iOS link is added only when one is configured.
            if (!Tools.isStrEmpty(Defines.URL_INVITE_LINK_IOS)) {
                ZTSPacket.sendAnyEmail(activity, null, "Let\u2019s play " + Lang.getString("app_name"),
                        "The best turn based strategy on Android: " + Defines.URL_INVITE_LINK + "\n\n And on iOS: " + Defines.URL_INVITE_LINK_IOS + "\n\n Please use this code as referral ID: " + refID);
            } else {
                ZTSPacket.sendAnyEmail(activity, null, "Let\u2019s play " + Lang.getString("app_name"),
                        "The best turn based strategy on Android: " + Defines.URL_INVITE_LINK + "\n\n Please use this code as referral ID: " + refID);
            }

            // Records the time of this send, in milliseconds, under TS_INVITE_SENT.
            Prefs.set("TS_INVITE_SENT", System.currentTimeMillis());
        } else {
            final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(activity);
            dialog.txtTitle.setText(R.string.ZTS_Information);
            dialog.txtMsg.setText(R.string.invite_err_not_logged);
            dialog.btCancel.setVisibility(View.GONE);
            dialog.setCancelable(false);
            dialog.btOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.cancel();
                }
            });
            dialog.show();
        }
    }

    /**
     * Returns ? when no player is logged in; otherwise it returns the global ID's bytes in Base64.
     * With the DEFAULT flag the result ends in a line break, so "abc" gives YWJj followed by a
     * newline.
     */
    public static String getUserReferralID() {
        String gUID = AccountDataHandler.getLoggedPlayerGlobalID();
        if (gUID == null) {
            return "?";
        }
        return Base64.encodeToString(gUID.getBytes(), Base64.DEFAULT);
    }


    /**
     * needconfirmMsg decides whether a successful collect shows its message, while failures always
     * show one.
     */
    public static void netInviteCollect(final Activity activity, final boolean needconfirmMsg, final Invite invi) {
        String gUID = AccountDataHandler.getLoggedPlayerGlobalID();
        new ZTSHttp.httpGet(Defines.URL_USER_INVITES_COLLECT + "?project=" + Defines.APP_PREFIX + "&user=" + gUID + "&ui=" + invi.inviteID,
                new ZTSHttp.OnHttpFinishedListener() {
                    @Override
                    public void OnHttpFinished(ZTSHttp.ResponsePack response) {

                        if (Tools.handleNetTechnicalError(activity, response)) return;

                        // Used as is for any result other than OK or INVALID_PARAM, with the
                        // server's result code appended.
                        String message = "Invite handling : unknown error code:" + response.result;
                        boolean isResponseOK = false;
                        if (ZTSPacket.cmpString(response.result, "OK")) {
                            isResponseOK = true;
                            // On OK, Gifts receives the prize type, count and friend source, and
                            // the message it returns replaces the default.
                            message = Gifts.collectAndReturnMsg(message, invi.prizeType, invi.prizeCount, GemIncome.EGemSources.FRIEND, true);
                        } else if (ZTSPacket.cmpString(response.result, "INVALID_PARAM")) {
                            // For INVALID_PARAM, the response data holds the text to show.
                            message = response.resultData;
                        }

                        // A success with needconfirmMsg false shows nothing; every other outcome
                        // gets an OK-only dialog.
                        if (needconfirmMsg || !isResponseOK) {
                            final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(activity);
                            dialog.txtTitle.setText(R.string.ZTS_Information);
                            dialog.txtMsg.setText(message);
                            dialog.btCancel.setVisibility(View.GONE);
                            dialog.setCancelable(false);
                            dialog.btOK.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.cancel();
                                }
                            });
                            dialog.show();
                        }

                        if (isResponseOK) { // refresh the invite lists so they show the collected item
                            InviteListFragment.refreshListsWithBroadcast(activity, "");
                        }
                    }
                }).execute("");
    }
}
