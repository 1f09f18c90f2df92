/*
 * Runs the store review reward as a chain of dialogs. The first dialog opens the store link, the
 * second asks whether the user left a review, and confirming grants a one-time gem reward and
 * shows a result dialog. The account data's rateTime field records whether the reward was already
 * given; isMarketReviewRewarded reads it and setMarketReviewUnRewarded clears it. An optional
 * listener is told when a reward is granted.
 */
package com.tellevan.strategylibrary.gems;

import android.app.Activity;
import android.view.View;
import android.view.View.OnClickListener;

import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.VisualPack.ArtDialog;
import com.tellevan.strategylibrary.account.shop.GemIncome;

public class GemsourceCallManager
{
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // markets
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public static void callMarketReview(final Activity activity, final OnMarketReviewFinishedListener onMarketReviewFinishedListener)
    {
        final ArtDialog dialog = ArtDialog.makeArtDialog(activity);
        dialog.txtTitle.setText(R.string.ZTS_Information);
        dialog.txtMsg.setText(R.string.promote_market_v2_stage1);
        dialog.btOK.setText(R.string.promote_market_v2_stage1_button);
        dialog.btOK.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The store page opens first. The follow-up question dialog is built and shown
                // next, and the first dialog is closed only after it.
                ZTSPacket.showWebUrl(activity, Defines.URL_MARKET_LINK);

                // we display the next dialog : "did you enter anything?
                final ArtDialog dialog2 = ArtDialog.makeArtDialog(activity);
                dialog2.txtTitle.setText(R.string.ZTS_Information);
                dialog2.txtMsg.setText(R.string.promote_market_v3_stage2);

                dialog2.btOK.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Defaults to the failure text, which stays when the reward was already
                        // granted.
                        int messageID = R.string.promote_market_v2_stage3_fail;


                        AccountDataHandler accountDataHandler = new AccountDataHandler();
                        // The user's confirmation is taken at their word; nothing checks that a
                        // review was actually posted.
                        if (!isMarketReviewRewarded(accountDataHandler))
                        {
                            // reward if not previously rewarded
                            accountDataHandler.getAccountData().rateTime = System.currentTimeMillis();
                            // Gems are added with the RATE source and saved together with the new
                            // rateTime. A repeat confirmation then finds rateTime set and changes
                            // nothing.
                            accountDataHandler.getAccountData().gemAdd(Defines.GEM_REWARD_GOOGLE_PLAY, GemIncome.EGemSources.RATE);
                            accountDataHandler.saveAccountData();
                            messageID = R.string.promote_market_v2_stage3;

                            // The listener runs only when gems were actually granted, and it may
                            // be null.
                            if (onMarketReviewFinishedListener != null)
                                onMarketReviewFinishedListener.onMarketReviewFinished();
                        }

                        // Result dialog with a single OK button that closes it; the question
                        // dialog is closed only after this one is shown.
                        final ArtDialog dialogTY = ArtDialog.makeArtDialog(activity);
                        dialogTY.txtTitle.setText(R.string.ZTS_Information);
                        dialogTY.txtMsg.setText(messageID);
                        dialogTY.btCancel.setVisibility(View.GONE);
                        dialogTY.btOK.setOnClickListener(new OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                dialogTY.cancel();
                            }
                        });
                        dialogTY.show();
                        dialog2.cancel();
                    }
                });
                dialog2.show();
                dialog.cancel();
            }
        });
        dialog.show();
    }
    public static boolean isMarketReviewRewarded(AccountDataHandler accountDataHandler)
    {
        // A null and a zero rateTime both count as not rewarded; any other timestamp means the
        // gems were already given.
        return (accountDataHandler.getAccountData().rateTime != null && accountDataHandler.getAccountData().rateTime != 0);
    }

    // clears the market review reward mark
    public static void setMarketReviewUnRewarded()
    {
        // Setting rateTime to null and saving lets the next review confirmation grant gems again.
        AccountDataHandler accountDataHandler = new AccountDataHandler();
        accountDataHandler.getAccountData().rateTime = null;
        accountDataHandler.saveAccountData();
    }



    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // interfaces/callbacks/etc
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public static interface OnMarketReviewFinishedListener{
        /**
         * Called from the confirmation click, after the reward has been saved.
         */
        public void onMarketReviewFinished();
    }
}
