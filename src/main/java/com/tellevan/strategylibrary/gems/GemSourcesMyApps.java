/*
 * Grants gems for installing the apps listed in Defines.gemSourceMyApps, with one button per app
 * and up to five buttons. A press checks that the app is installed, records it as rewarded in the
 * account data, adds the gems and saves. Each app therefore pays out at most once, until
 * setUnRewarded clears the record. The record is a string of comma-wrapped app IDs, read by the
 * static checks isRewardedAlready and isAllOfMyAppRewarded.
 */
package com.tellevan.strategylibrary.gems;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.account.shop.GemIncome;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.files.FileManager;

public class GemSourcesMyApps extends DialogFragment {

    Typeface font;

    /**
     * Optional parent fragment whose app checkboxes are refreshed after a reward. Nothing happens
     * when it is null.
     */
    GemSourcesFragment gemSourcesFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Chooses the outcome text in three cases: the default error text when the app is not
     * installed, the "already" text when it was rewarded before, and the success text when a
     * reward is granted. Only a grant with a positive amount shows the gem collect dialog; every
     * other case shows a plain info dialog.
     */
    private void handleButtonPress(int which) {
        String resultTxt = Lang.getString(R.string.gemsources_myapps_err);
        Defines.GemSourceMyApp app = Defines.gemSourceMyApps[which];
        boolean collectGifts = false;
        int collectGiftsAmount = 0;
        if (isMyAppInstalled(app)) {
            AccountDataHandler ah = new AccountDataHandler();
            if (!isRewardedAlready(ah, app)) {

                collectGiftsAmount = Defines.GEM_REWARD_MY_APP_INSTALL;
                resultTxt = ZTSPacket.repStr(ZTSApplication.getContext(), R.string.gemsources_myapps_ok, collectGiftsAmount);
                collectGifts = true;
                // The marker is appended before saving, so later presses for the same app take the
                // "already" path.
                ah.getAccountData().gemSourcesMyAppsRewardedApps += getAppStoreString(app);
                ah.getAccountData().gemAdd(collectGiftsAmount, GemIncome.EGemSources.APP);
                ah.saveAccountData();
                //update checkboxes
                if (gemSourcesFragment != null) {
                    gemSourcesFragment.updateCheckBoxApps();
                }
            } else {
                resultTxt = Lang.getString(R.string.gemsources_myapps_already);
            }
        }



        if (collectGifts && collectGiftsAmount > 0) {
            VisualPack.showGeneralGemsCollectDialog(getActivity(), Tools.tx("ZTS_Information"), resultTxt, collectGiftsAmount, 0, true);
        } else {
            final VisualPack.ArtDialog builderError = VisualPack.ArtDialog.makeArtDialog(getActivity());
            builderError.txtTitle.setText(R.string.ZTS_Information);
            builderError.txtMsg.setText(resultTxt);

            builderError.btCancel.setVisibility(View.GONE);
            builderError.btOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    builderError.cancel();
                }
            });
            builderError.show();
        }

    }


    /**
     * A null record means no app has been rewarded yet, so the result is false.
     */
    public static boolean isRewardedAlready(AccountDataHandler ah, Defines.GemSourceMyApp app) {
        String appStr = getAppStoreString(app);
        return (ah.getAccountData().gemSourcesMyAppsRewardedApps != null && ah.getAccountData().gemSourcesMyAppsRewardedApps.contains(appStr));
    }

    /**
     * Setting the record to null makes every app claimable again.
     */
    public static void setUnRewarded() {
        AccountDataHandler ah = new AccountDataHandler();
        ah.getAccountData().gemSourcesMyAppsRewardedApps = null;
        ah.saveAccountData();
    }

    /**
     * setRetainInstance keeps the fragment across activity re-creation. The returned instance lets
     * the caller keep a reference to it.
     */
    public static GemSourcesMyApps callMyAppsDialog(Activity act) {
        GemSourcesMyApps dlg = new GemSourcesMyApps();
        dlg.setRetainInstance(true);
        dlg.show(act.getFragmentManager(), "tag");
        return dlg;
    }

    /**
     * Commas on both sides make contains match whole IDs only: ",1," is not found in ",12,".
     */
    private static String getAppStoreString(Defines.GemSourceMyApp app) {
        return "," + app.id + ",";
    }

    /**
     * A null handler is replaced by a fresh one. A null app list returns true, since nothing is
     * left to reward.
     */
    public static boolean isAllOfMyAppRewarded(AccountDataHandler ah) {
        if (ah == null) {
            ah = new AccountDataHandler();
        }
        if (Defines.gemSourceMyApps != null) {
            for (Defines.GemSourceMyApp app : Defines.gemSourceMyApps) {
                if (!isRewardedAlready(ah, app)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean isMyAppInstalled(Defines.GemSourceMyApp app) {
        return ZTSPacket.isAppInstalled(ZTSApplication.getContext(), app.apk);
    }

    /**
     * Buttons beyond the configured app count are hidden, and all of them are hidden when the list
     * is null. This lets the layout's five buttons cover lists of zero to five apps.
     */
    private void setListener(Button button, final int whichItem) {
        if (Defines.gemSourceMyApps != null && Defines.gemSourceMyApps.length > whichItem) {
            button.setText(Defines.gemSourceMyApps[whichItem].name);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleButtonPress(whichItem);
                }
            });
            button.setTypeface(font);
        } else {
            button.setVisibility(View.GONE);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.gemsources_my_apps, container);
        final Button btClose;


        btClose = (Button) rootView.findViewById(R.id.btClose);

        if (btClose != null) {
            btClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        // The font is loaded before the setListener calls because each call applies it to its
        // button.
        font = FileManager.typefaceCreate(getActivity().getAssets(), Defines.FONT_MENU);
        Button button;
        button = (Button) rootView.findViewById(R.id.btMyApp1);
        setListener(button, 0);
        button = (Button) rootView.findViewById(R.id.btMyApp2);
        setListener(button, 1);
        button = (Button) rootView.findViewById(R.id.btMyApp3);
        setListener(button, 2);
        button = (Button) rootView.findViewById(R.id.btMyApp4);
        setListener(button, 3);
        button = (Button) rootView.findViewById(R.id.btMyApp5);
        setListener(button, 4);

        return rootView;
    }



    /**
     * Builds the same dimmed, transparent window as the in-app shop dialog, which a touch outside
     * cancels.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog builder = new Dialog(getActivity(), R.style.Theme_Transparent_Light);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.gemsources_in_app, null);


        ColorDrawable colorDrawable = new ColorDrawable(Color.BLACK);
        colorDrawable.setAlpha(130);
        builder.getWindow().setBackgroundDrawable(colorDrawable);
        builder.getWindow().setContentView(dialogView);

        WindowManager.LayoutParams lp = builder.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;

        builder.setCanceledOnTouchOutside(true);
        return builder;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
