/*
 * Offers three choices: review the app in the store for a one-time gem reward, go on to the social
 * sharing screen, or close. The store choice runs the same three-dialog sequence as
 * GemsourceCallManager.callMarketReview, with these differences: it uses its own message strings,
 * builds AccountDataHandler with the activity, and has no completion listener. The once-only
 * reward is guarded by the account data's rateTime field, which is stamped and saved when gems are
 * granted.
 */
package com.tellevan.strategylibrary.gems;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.VisualPack.ArtDialog;
import com.tellevan.strategylibrary.account.shop.GemIncome;
import com.tellevan.strategylibrary.files.FileManager;

/**
 * This Fragment helps us walk through different promotion-types, like the market and Facebook.
 *
 */

public class PromoteEntranceFragment extends Fragment
{
    public PromoteEntranceFragment()
    {

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View viewGroup = inflater.inflate(R.layout.promote_entrance,
                container, false);

        final Button btMarket = (Button) viewGroup.findViewById(R.id.btMarket);
        btMarket.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // First dialog: its OK button opens the store link and leads on to the
                // confirmation question.
                final ArtDialog dialog = ArtDialog.makeArtDialog(getActivity());
                dialog.txtTitle.setText(R.string.ZTS_Information);
                dialog.txtMsg.setText(R.string.promote_market_stage1);
                dialog.btOK.setText(R.string.promote_market_stage1_button);
                dialog.btOK.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // we open the market link
                        ZTSPacket.showWebUrl(getActivity(), Defines.URL_MARKET_LINK);

                        // we display the next dialog : "did you enter anything?
                        final ArtDialog dialog2 = ArtDialog.makeArtDialog(getActivity());
                        dialog2.txtTitle.setText(R.string.ZTS_Information);
                        dialog2.txtMsg.setText(R.string.promote_market_stage2);

                        // Confirming here is taken at the user's word; nothing checks that a
                        // review was actually posted.
                        dialog2.btOK.setOnClickListener(new OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                // The failure text stays when rateTime already holds a timestamp,
                                // which means gems were granted before.
                                int messageID = R.string.promote_market_stage3_fail;


                                AccountDataHandler accountDataHandler = new AccountDataHandler(getActivity());
                                // Null and zero both mean not yet rewarded, the same test as
                                // GemsourceCallManager.isMarketReviewRewarded.
                                if (accountDataHandler.getAccountData().rateTime == null||accountDataHandler.getAccountData().rateTime==0)
                                {
                                    // reward if not previously rewarded
                                    accountDataHandler.getAccountData().rateTime = System.currentTimeMillis();
                                    // Gems are added with the RATE source and saved together with
                                    // the new rateTime, so the reward cannot be earned again
                                    // unless rateTime is cleared.
                                    accountDataHandler.getAccountData().gemAdd(Defines.GEM_REWARD_GOOGLE_PLAY,GemIncome.EGemSources.RATE);
                                    accountDataHandler.saveAccountData();
                                    messageID = R.string.promote_market_stage3;
                                }

                                // Result dialog with a single OK button that only closes it.
                                final ArtDialog dialogTY = ArtDialog.makeArtDialog(getActivity());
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
                                // The question dialog closes only after the result dialog is up,
                                // so a dialog stays visible throughout.
                                dialog2.cancel();
                            }
                        });
                        dialog2.show();
                        dialog.cancel();
                    }
                });
                dialog.show();
            }
        });

        final Button btFbOrOther = (Button) viewGroup.findViewById(R.id.btFbOrOther);
        btFbOrOther.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // FLAG_ACTIVITY_CLEAR_TOP brings an existing Promote instance forward and removes
                // the activities above it in the task, instead of stacking a second copy.
                Intent intent = new Intent(getActivity(), Promote.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
        final Button btCancel = (Button) viewGroup.findViewById(R.id.btCancel);
        btCancel.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Finishing the host activity closes the whole screen, not just this fragment.
                getActivity().finish();
            }
        });

        if (true)
        {
            // The menu typeface is loaded once from the assets and set on all three buttons.
            Typeface typeface = FileManager.typefaceCreate(getActivity().getAssets(), Defines.FONT_MENU);
            Button buttons[] = new Button[]{btFbOrOther, btMarket, btCancel};
            for (Button aButton : buttons)
                aButton.setTypeface(typeface);
        }

        return viewGroup;
    }

}
